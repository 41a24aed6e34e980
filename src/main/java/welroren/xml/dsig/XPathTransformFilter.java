package welroren.xml.dsig;

import java.io.Serializable;

import welroren.xml.XmlNameSpaceDef;

/**
 * One filter of an XPath Filter 2.0 transform (http://www.w3.org/2002/06/xmldsig-filter2):
 * the XPath expression, the filter method and the namespace prefixes the expression uses.
 */
public class XPathTransformFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The filter attribute values of the transform, by method number.
	 */
	private static final String[] TRANSFORM_METHODS = { "intersect", "subtract", "union" };

	/**
	 * 0 intersect, 1 subtract, 2 union.
	 */
	private int transformMethod;
	private String xPathExpression;
	/**
	 * Stored as given; later changes to the caller's array show through here.
	 */
	private XmlNameSpaceDef[] nameSpacePrefixDefs;

	public int getTransformMethod() {
		return transformMethod;
	}

	/**
	 * @param transformMethod 0 (intersect), 1 (subtract) or 2 (union)
	 */
	public void setTransformMethod(int transformMethod) {
		// Not range-checked; a value outside 0..2 is kept and only fails when the method string is
		// read.
		this.transformMethod = transformMethod;
	}

	/**
	 * @return the value of the transform's Filter attribute: intersect, subtract or union
	 */
	public String getTransformMethodString() {
		// For example, 1 gives "subtract"; 3 or -1 throws ArrayIndexOutOfBoundsException here.
		return TRANSFORM_METHODS[transformMethod];
	}

	public String getXPathExpression() {
		return xPathExpression;
	}

	public void setXPathExpression(String xPathExpression) {
		this.xPathExpression = xPathExpression;
	}

	public XmlNameSpaceDef[] getNameSpacePrefixDefs() {
		return nameSpacePrefixDefs;
	}

	public void setNameSpacePrefixDefs(XmlNameSpaceDef[] nameSpacePrefixDefs) {
		this.nameSpacePrefixDefs = nameSpacePrefixDefs;
	}
}
