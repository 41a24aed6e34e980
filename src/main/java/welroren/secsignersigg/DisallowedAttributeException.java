/*
 * Defines a business exception for a QBEPattern condition that is not allowed; its message names
 * the condition number and, optionally, the attribute.
 */
package welroren.secsignersigg;

/**
 * Exception indicating a disallowed attribute
 *
 */
public class DisallowedAttributeException extends BoException {
	
	private static final long serialVersionUID = 100003L;

	public DisallowedAttributeException() {
	}
	
	public DisallowedAttributeException(String message) {
		super(message);
	}
	
	/**
	 * Disallowed QBEPattern condition
	 *  
	 * @param condition
	 */
	public DisallowedAttributeException(final int condition) {
		super(buildMessage(condition, null));
	}
	
	/**
	 * Disallowed QBEPattern condition
	 *  
	 * @param condition
	 */
	public DisallowedAttributeException(final int condition, String attribute) {
		super(buildMessage(condition, attribute));
	}
	
	/**
	 * For example, condition 3 with attribute "name" gives: Attribute QBEPattern Condition "3" is
	 * not allowed. name; with a null attribute the trailing part is left out.
	 */
	private static String buildMessage(final int condition, String attribute) {
		StringBuilder message = new StringBuilder("Attribute ");
		message.append("QBEPattern Condition \"").append(condition).append("\"").append(" is not allowed.");
		if (attribute != null) {
			message.append(" ").append(attribute);
		}
		return message.toString();
	}
}
