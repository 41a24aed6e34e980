package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image-decoder for the supported pixel formats. The decoded
 * image is returned as {@link ImageBase}.
 */
public class ImageDecoder
{
  /** length of the jbig2 signature, used to size the buffer for format detection */
  public static final int signatureLength = ImageConstants.JBIG2_MAGIC.length;

  /**
   * determines the number of images in the given imagedata.
   * tiff and jbig2 data are asked for their image count, the
   * other detected formats count as one image. 0 is returned
   * if no format is detected.
   */
  public static int getImageCount(final byte[] data)
  {
    // Each format counts through its own decoder: tiff counts its directories, jbig2 its pages,
    // every other recognised format is a single image.
    final int imageType = ImageFormatDetector.detectFormat(data);
    // 0 = tiff
    if (imageType == 0)
      return TiffDecoder.countIfds(data);
    // 1 = jpeg, 2 = gif, 3 = png, 4 = bmp, 5 = psd
    if (imageType >= 1 && imageType <= 5)
      return 1;
    // 6 = jbig2
    if (imageType == 6)
      return Jbig2Decoder.countPages(data);

    // Unrecognised data, including a null or too short array, counts as zero images rather than
    // failing.
    return 0;
  }

  /**
   * reads image-data from byte-array.
   * returns a subclass of {@link ImageBase}.
   * @throws IOException exception during i/o operations
   * @throws ImageReadException no image-data available or graphic formats not supported!
   */
  public static ImageBase readImage(final byte[] data) throws ImageReadException, IOException
  {
    final ByteArrayBitInputStream imageStream = new ByteArrayBitInputStream(data);
    try
    {
      return ImageDecoder.decodeImage(imageStream);
    }
    catch (final ImageException e)
    {
      throw new ImageReadException(e.getMessage(), e);
    }
  }

  private static ImageBase decodeImage(final ByteArrayBitInputStream stream) throws ImageReadException, IOException, ImageFormatException, ImageDataException, ImageException
  {
    // A result of -1 matches no case below and ends in the final ImageReadException.
    final int imageType = ImageDecoder.detectFormat(stream);
    switch (imageType)
    {
      case 1: // jpeg
        final JpegDecoder jpegDecoder = new JpegDecoder();
        try
        {
          jpegDecoder.read(stream);
        }
        catch (final Exception e)
        {
          // Rewinds so the error report receives the whole input rather than the bytes after the
          // failure point.
          stream.seek(0);
          // An IllegalArgumentException is reported with code 1002, every other failure with 1000;
          // the method then still returns whatever image the decoder holds.
          if (e instanceof IllegalArgumentException)
            jpegDecoder.loadFromBytes(stream.toByteArray(), 1002);
          else
            jpegDecoder.loadFromBytes(stream.toByteArray(), 1000);
        }
        return jpegDecoder.createImage();
      case 2: // gif
        // Gif data goes through ImageIO instead of an own decoder and is wrapped so callers still
        // get an ImageBase.
        final BufferedImage gifImage = ImageIO.read(stream);
        final BufferedImageHolder gifDecoder = new BufferedImageHolder();
        gifDecoder.setSource(gifImage);
        return gifDecoder;
      case 0: // tiff
        final TiffDecoder tiffDecoder = new TiffDecoder();
        try
        {
          tiffDecoder.decode(stream);
        }
        catch (final Exception e)
        {
          Logger.logException(e);
          // Tiff errors are logged and rethrown with the cause kept, unlike jpeg errors, which are
          // only reported.
          throw new ImageReadException("error decoding tiff-image: " + e.getMessage(), e);
        }
        return tiffDecoder.getImage();
      case 4: // bmp
        final BmpDecoder bmpDecoder = new BmpDecoder();
        bmpDecoder.read(stream);
        return bmpDecoder.getImage();
      case 3: // png
        final PngReader pngDecoder = new PngReader();
        pngDecoder.load(stream);
        return pngDecoder.createImage();
      case 5: // psd
        final PsdDecoder psdDecoder = new PsdDecoder();
        psdDecoder.readPsd(stream);
        return psdDecoder.toImageSource();
      case 6: // jbig2
        final Jbig2Decoder jbig2Decoder = new Jbig2Decoder();
        jbig2Decoder.decode(stream);
        return jbig2Decoder.getImage();
    }

    // Reached for -1 and for any type without a case above.
    throw new ImageReadException("no image data available or graphic format not supported!");
  }

  /**
   * returns the subtype of given image data: 3 for jpeg data
   * accepted by {@link JpegDecoder#isReadable(byte[])}, otherwise 1.
   *
   * <pre>
   * getImageSubtype(new byte[128]) == 1</pre>
   */
  public static int getImageSubtype(final byte[] data)
  {
    // The rgb check runs only on data already detected as jpeg; everything else, including
    // unrecognised data, is subtype 1.
    if (ImageFormatDetector.detectFormat(data) == 1 && JpegDecoder.isReadable(data))
      return 3;

    return 1;
  }

  private static int detectFormat(final ByteArrayBitInputStream stream)
  {
    try
    {
      // Holds the stream length, not the read position, so the seek back below moves to the end of
      // the stream.
      final long originalOffsetpos = stream.getLength();
      // Only a stream whose position is not 0 is sniffed; at position 0 the method falls through
      // to -1.
      if (stream.getPosition() != 0)
      {
        // One byte longer than the jbig2 signature, the size used for format detection; readFully
        // needs at least this many bytes.
        final byte[] sign = new byte[ImageDecoder.signatureLength + 1];
        stream.seek(0);
        stream.readFully(sign);
        stream.seek(originalOffsetpos);
        return ImageFormatDetector.detectFormat(sign);
      }
    }
    catch (final Exception e1)
    {
      // A failed read is logged and turned into -1, so the caller throws "not supported" instead
      // of the read error.
      Logger.logException(e1);
    }

    return -1;
  }
}
