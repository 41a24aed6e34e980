/*
 * Checked exception for SAML errors that carries only a message string.
 */
package welroren.secsignersigg;

public class SamlException extends Exception {
	public SamlException (String string) {
		super(string);
	}

}
