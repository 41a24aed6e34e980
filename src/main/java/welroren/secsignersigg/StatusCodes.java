/*
 * Holds shared boxed Integer constants, deriving 100, 101 and 102 from the smaller ones.
 */
package welroren.secsignersigg;

public class StatusCodes {
	public static final Integer CODE_ONE = Integer.valueOf(1);
	public static final Integer CODE_TWO = Integer.valueOf(2);
	public static final Integer CODE_TEN = Integer.valueOf(10);
	/**
	 * Static fields initialize top to bottom, so CODE_TEN must stay above this line; if moved
	 * below, unboxing null here would throw NullPointerException.
	 */
	public static final Integer CODE_HUNDRED = CODE_TEN * CODE_TEN;
	public static final Integer CODE_HUNDRED_ONE = CODE_HUNDRED + CODE_ONE;
	public static final Integer CODE_HUNDRED_TWO = CODE_HUNDRED + CODE_TWO;

}
