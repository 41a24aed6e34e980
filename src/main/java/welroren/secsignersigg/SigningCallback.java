/*
 * Receives a signing outcome: a validity flag, an image URL, the signature byte arrays and error
 * texts.
 */
package welroren.secsignersigg;

public interface SigningCallback {
	public void onSigned(boolean isValid, String imageUrl, byte[][] signatures, String[] errors);
}
