package welroren.secsignersigg;

/**
 * external listener to watch for progress of image-export
 */
public interface ProgressListener3
{
  /**
   * Progress report with two int values and a float value.
   */
  void onProgress(int step, int total, float percentage);
}
