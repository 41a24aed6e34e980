package welroren.secpki.bo;


/**
 * Condition for email encryption, inherits from EmailCondition
 * 
 */

public class EmailEncrCon extends EmailCondition {

	/**
	 * Adds nothing to EmailCondition; a separate type is used to tell encryption conditions apart.
	 */
	private static final long serialVersionUID = 100003L;

}
