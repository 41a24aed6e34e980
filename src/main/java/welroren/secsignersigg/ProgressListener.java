/*
 * A callback that receives a text together with a boolean result on each progress report.
 */
package welroren.secsignersigg;

public interface ProgressListener {
	public void onProgress(String data, boolean result);
}
