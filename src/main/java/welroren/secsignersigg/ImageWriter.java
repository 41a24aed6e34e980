package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * universal image-writer.
 */
public class ImageWriter
{
  /**
   * Exports given image depending on format which is specified via {@link ImageWriteOptions#getFormat()}.
   * If no format is set, {@link TiffDocument} and {@link TiffImage} instances are exported as tiff.
   * By specifiying {@link ImageWriteOptions} compression-mode can be set up.
   * @throws IOException if occurs during i/o operations
   * @throws UnsupportedImageTypeException if illegal image-format specified
   */
  public static final void writeImage(final OutputStream outStream, final RenderedImage image, final ImageWriteOptions options) throws IOException, UnsupportedImageTypeException
  {
    // Null options behave like options with no format set.
    int saveFormat = options != null ? options.getFormat() : -100;
    // An explicit format is never overridden; only the unset marker is replaced for tiff images.
    if (saveFormat == -100 && (image instanceof TiffDocument || image instanceof TiffImage))
      saveFormat = 0;
    switch (saveFormat)
    {
      case 0: // tiff
        TiffDirectory dir;
        // A TiffDirectory passed as options is used as is, so its own settings win over a fresh
        // directory.
        if (options instanceof TiffDirectory)
          dir = (TiffDirectory)options;
        else
        {
          dir = new TiffDirectory();
          if (options != null)
            dir.setCompression(options.getCompression());
        }

        final byte[] content = new TiffEncoder(dir).encode(image);
        outStream.write(content);
        outStream.flush();
        break;
      // A second tiff variant: the same as case 0 but with setCompressionScheme(1) on a new directory;
      // without options neither compression is set.
      case -200:
        if (options instanceof TiffDirectory)
          dir = (TiffDirectory)options;
        else
        {
          dir = new TiffDirectory();
          if (options != null)
          {
            dir.setCompression(options.getCompression());
            // Runs only when options are given; a null options value leaves both compression
            // settings unchanged.
            dir.setCompressionScheme(1);
          }
        }

        final byte[] content2 = new TiffEncoder(dir).encode(image);
        outStream.write(content2);
        outStream.flush();
        break;
      default:
        // Also reached when no format is set and the image is not a tiff type.
        throw new UnsupportedImageTypeException("imagetype " + ImageWriter.describeImageType(saveFormat) + " is not supported");
    }
    // request a garbage collection shortly after the export in a background thread
    new Thread(() ->
    {
      try
      {
        // Runs on its own thread, so writeImage returns without waiting for the delay or the
        // collection.
        Thread.sleep(200);
      }
      catch (final InterruptedException e)
      {
        // ignored
      }
      System.gc();
    }).start();
  }

  /**
   * translates an imagetype into
   * readable text
   */
  public static String describeImageType(final int imageType)
  {
    switch (imageType)
    {
      case 1:
        return "JPG_IMAGE";
      case 2:
        return "GIF_IMAGE";
      case 0:
        return "TIFF_IMAGE";
      case 4:
        return "BMP_IMAGE";
      case 3:
        return "PNG_IMAGE";
      case 5:
        return "PSD_IMAGE";
      case 6:
        return "JBIG2_IMAGE";
    }

    // Every code without a name, such as -1, -100 or -200, ends here.
    return "unknown imagetype";
  }

  /**
   * encodes the image into a byte array.
   */
  public static byte[] encodeRaw(final RenderedImage image) throws IOException
  {

    return PngEncoder.toPngBytes(image);
  }

  public static byte[] encodePng(final RenderedImage image) throws IOException
  {
    return ImageEncoder.encodeJpeg(image, true);
  }
}
