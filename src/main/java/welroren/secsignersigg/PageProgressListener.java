/*
 * Callback interface that reports a page operation's progress as an int.
 */
package welroren.secsignersigg;

public interface PageProgressListener
{
	public void onProgress(int progress);
}
