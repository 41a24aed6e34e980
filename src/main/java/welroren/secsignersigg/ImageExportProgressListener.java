package welroren.secsignersigg;

/**
 * external listener to watch for progress of image-export
 */
public interface ImageExportProgressListener
{
  /**
   * Progress report with two int values and a float value.
   */
  void onProgress(int step, int total, float percentage);
}
