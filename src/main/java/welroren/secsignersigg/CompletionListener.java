/*
 * Callback that receives three result byte arrays on success, or a cancellation.
 */
package welroren.secsignersigg;

public interface CompletionListener {

    public void onSuccess(byte[] pkcs7, byte[] attrib, byte[] rawattrib);

    public void onCancel();
}
