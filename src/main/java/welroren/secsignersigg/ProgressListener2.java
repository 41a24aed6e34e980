package welroren.secsignersigg;

/**
 * Receives progress values as plain integers.
 */
public interface ProgressListener2
{
	public void onProgress(int progress);
}
