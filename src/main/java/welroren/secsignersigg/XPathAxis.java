package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Each axis is described by an integer constant.
 *
 */
public class XPathAxis extends CompositeExpr {
	private int axisType;
	private int length;
	
	/**
	 * Initializes an axis expression command.
	 * @param axisName The name of the axis.
	 * @throws ParseException In case the axis name is unknown.
	 */
	public XPathAxis(final String axisName) throws ParseException {
	    // The depth reported for an axis is the length of its name, so "child" gives 5 and
	    // "ancestor-or-self" gives 16.
	    length = axisName.length();

	    // Names are matched case-sensitively and exactly; "Child" or a name with surrounding
	    // blanks is rejected.
	    switch (axisName) {
	    	case "ancestor": axisType = 1; break;
	    	case "ancestor-or-self": axisType = 2; break;
	    	case "attribute": axisType = 3; break;
	    	case "child": axisType = 4; break;
	    	case "descendant": axisType = 5; break;
	    	case "descendant-or-self": axisType = 6; break;
	    	case "following": axisType = 7; break;
	    	case "following-sibling": axisType = 8; break;
	    	case "namespace": axisType = 9; break;
	    	case "parent": axisType = 10; break;
	    	case "preceding": axisType = 11; break;
	    	case "preceding-sibling": axisType = 12; break;
	    	case "self": axisType = 13; break;
	        // The error offset is always 0 because only the axis name, not its position in the
	        // expression, is known here.
	        default: throw new ParseException("Unknown axis name " + axisName, 0);
	    }
	}

	/**
	 * Returns the axis type. The axis type is represented by a single integer.
	 * @return The axis type.
	 */
	public int getAxisType() {
	    // Values run from 1 to 13 in the order of the switch above; callers comparing against
	    // these numbers depend on that order.
	    return this.axisType;
	}

	@Override
	public int getDepth() {
	    return this.length;
	}
}
