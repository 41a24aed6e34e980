/*
 * forward first hides the controller's parent frame, then passes the signing outcome unchanged to
 * the callback; both fields must be set before it is called.
 */
package welroren.secsignersigg;

public class SigningBridge {
	private SignatureVerificationPanel controller;
	private SigningCallback callback;
	

    protected void forward(boolean isValid, String imageUrl, byte[][] signatures, String[] errors) {
		controller.setParentFrameVisible(false);
    	callback.onSigned(isValid, imageUrl, signatures, errors);
	}
}
