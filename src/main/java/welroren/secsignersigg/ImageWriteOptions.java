package welroren.secsignersigg;

/**
 * options for image export: compression mode, export format
 * and an optional progress listener.
 */
public class ImageWriteOptions
{
  /** stores compression mode */
  protected int compression = 0;

  /** optional stores given format for further use */
  protected int format = -100;

  /** optional parameter to watch progress of image-export */
  protected ImageExportProgressListener progressListener;

  /**
   * sets the compression mode; only values from -1 to 3 are accepted,
   * other values are ignored.
   */
  public void setCompression(final int compressionMode)
  {
    // Values outside -1..3 are dropped silently and the previous mode stays in effect, 0 by
    // default.
    if (compressionMode >= -1 && compressionMode <= 3)
      this.compression = compressionMode;
  }

  /**
   * returns selected compression, see {@link #setCompression(int)} for details.
   */
  public int getCompression()
  {
    return this.compression;
  }

  /**
   * returns optional progress-listener or null if none assigned.
   */
  public ImageExportProgressListener getListener()
  {
    return this.progressListener;
  }

  /**
   * returns optional set format (0 for tiff)
   * or -100 if not set. this value is evaluated while exporting.
   */
  public int getFormat()
  {
    // -100 is the marker for "not set"; the writer then picks tiff only for tiff image types.
    return this.format;
  }
}
