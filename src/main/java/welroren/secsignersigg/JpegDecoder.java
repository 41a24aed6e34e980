/*
 * Decodes JPEG data into a color model and a writable raster kept on the instance, which
 * createImage and toBufferedImage then wrap. read goes through ImageIO.read and keeps the image's
 * own model and raster. loadFromBytes decodes only a raster through readRaster and builds a new
 * ComponentColorModel for it in a color space the caller chooses. One of the two loaders must run
 * before either wrapper, because until then both fields are null.
 */
package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class JpegDecoder
  implements ImageDecoder3
{
  private WritableRaster raster;
  private ColorModel colorModel;
  private static final byte[] zigzagOrder = { 0, 1, 5, 6, 14, 15, 27, 28, 2, 4, 7, 13, 16, 26, 29, 42, 3, 8, 12, 17, 25, 30, 41,
      43, 9, 11, 18, 24, 31, 40, 44, 53, 10, 19, 23, 32, 39, 45, 52, 54, 20, 22, 33, 38, 46, 51, 55, 60, 21, 34,
      37, 47, 50, 56, 59, 61, 35, 36, 48, 49, 57, 58, 62, 63 };
  private static final byte[] markerBytes = { 73, 67, 67, 95, 80, 82, 79, 70, 73, 76, 69 };
  
  public BufferedImage read(InputStream paramInputStream)
    throws IOException
  {
    // ImageIO.read returns null rather than throwing when no reader accepts the stream, hence the
    // explicit check.
    BufferedImage image = ImageIO.read(paramInputStream);
    if (image == null) {
      throw new IOException("Couldn't read jpg-image from stream using ImageIO");
    }
    colorModel = image.getColorModel();
    raster = image.getRaster();
    return image;
  }
  
  public void loadFromBytes(byte[] paramArrayOfByte, int paramInt)
    throws IOException
  {
    byte[] tableData = null;
    Raster tmpRaster = readRaster(paramArrayOfByte, tableData, false);
    if (tmpRaster == null) {
      throw new IOException("Couldn't read jpg-image from data using sun-classes");
    }
    tmpRaster.getNumDataElements();
    int bandCount = tmpRaster.getNumBands();
    int transferType = tmpRaster.getTransferType();
    
    // Four bands are treated as color plus alpha. The value 3 is Transparency.TRANSLUCENT and 1 is
    // OPAQUE, so a 3-band raster gets an opaque model and a 4-band raster a translucent model with
    // non-premultiplied alpha, both at 8 bits per band.
    int transparency = bandCount == 4 ? 3 : 1;
    boolean alpha = bandCount == 4;
    int[] bitDepths = new int[bandCount];
    Arrays.fill(bitDepths, 8);
    
    // paramInt must be one of the ColorSpace CS_ constants; getInstance throws
    // IllegalArgumentException for any other value.
    ColorSpace colorSpace = ColorSpace.getInstance(paramInt);
    
    colorModel = new ComponentColorModel(colorSpace, bitDepths, alpha, false, transparency, transferType);
    // BufferedImage construction in toBufferedImage needs a WritableRaster, so a read-only raster
    // is replaced by a compatible writable one.
    if ((tmpRaster instanceof WritableRaster)) {
      raster = ((WritableRaster)tmpRaster);
    } else {
      raster = tmpRaster.createCompatibleWritableRaster();
    }
  }
  
  /**
   * Returns the first image of paramArrayOfByte1 as a Raster. It returns null when no reader is
   * found or when decoding throws, and in that case the exception is logged. When
   * paramArrayOfByte2 is non-null, it is given to the same reader first and its stream metadata
   * read, so the reader has consumed that data before the image becomes its input. paramBoolean
   * chooses a full read(0) instead of readRaster.
   */
  public static Raster readRaster(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, boolean paramBoolean)
  {
    try
    {
      ImageReader reader = ImageIO.getImageReadersBySuffix("jpg").next();
      if (reader == null)
      {
        // The fallback scans jpeg readers for the first one that reports canReadRaster; if none
        // does, the last reader tried is kept.
        Iterator semi_reader = ImageIO.getImageReadersByFormatName("jpeg");
        do
        {
          if (!semi_reader.hasNext()) {
            break;
          }
          reader = (ImageReader)semi_reader.next();
        } while (!reader.canReadRaster());
      }
      if (reader == null) {
        return null;
      }
      if (paramArrayOfByte2 != null)
      {
        ResettableByteStream tableStream = new ResettableByteStream(paramArrayOfByte2);
        ImageInputStream tableInputStream = ImageIO.createImageInputStream(tableStream);
        reader.setInput(tableInputStream);
        reader.getStreamMetadata();
        tableStream.close();
      }
      ResettableByteStream inputStream = new ResettableByteStream(paramArrayOfByte1);
      ImageInputStream iis = ImageIO.createImageInputStream(inputStream);
      reader.setInput(iis);
      Raster localRaster;
      if (paramBoolean) {
        localRaster = reader.read(0).getRaster();
      } else {
        localRaster = reader.readRaster(0, null);
      }
      iis.close();
      inputStream.close();
      return localRaster;
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
    return null;
  }
  
  public static boolean isReadable(byte[] paramArrayOfByte)
  {
    return false;
  }
  
  public ImageBase createImage()
  {
    return new JpegImage(colorModel, raster);
  }
  
  public BufferedImage toBufferedImage()
  {
    return new BufferedImage(colorModel, raster, false, null);
  }
}
