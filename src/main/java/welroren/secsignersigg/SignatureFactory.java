/*
 * Declares a factory with two methods, returning a PinCallback and a MessageDialog.
 */
package welroren.secsignersigg;

public interface SignatureFactory {

	PinCallback createSignature(X509Cert certificate, Integer tokenIndex, Integer index, String pin, boolean sha1Constant, boolean validate, boolean includeCa);
	MessageDialog createReference(String msg1, String msg2);
}
