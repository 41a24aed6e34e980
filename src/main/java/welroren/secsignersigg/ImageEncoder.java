/*
 * Encodes a RenderedImage to JPEG bytes in memory and returns null for a null image. One path
 * writes with ImageIO's default writer settings through a buffered stream. The other takes the
 * first jpg writer and sets explicit compression at the highest quality before writing.
 */
package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ImageEncoder
{
  public static byte[] encodeJpeg(RenderedImage paramRenderedImage, boolean paramBoolean)
    throws IOException
  {
    if (paramRenderedImage == null) {
      return null;
    }
    // The width-times-height initial capacity is only a sizing hint; the array still grows when
    // the JPEG turns out larger.
    ByteArrayOutputStream baos = new ByteArrayOutputStream(paramRenderedImage.getWidth() * paramRenderedImage.getHeight());
    if (paramBoolean)
    {
      BufferedOutputStream bos = new BufferedOutputStream(baos);
      ImageIO.write(paramRenderedImage, "jpeg", bos);
      bos.close();
    }
    else
    {
      ImageWriter localImageWriter = ImageIO.getImageWritersByFormatName("jpg").next();
      ImageWriteParam localImageWriteParam = localImageWriter.getDefaultWriteParam();
      // Mode 2 is ImageWriteParam.MODE_EXPLICIT, and only that mode lets the quality of 1.0 on the
      // next line take effect.
      localImageWriteParam.setCompressionMode(2);
      localImageWriteParam.setCompressionQuality(1.0F);
      MemoryCacheImageOutputStream localMemoryCacheImageOutputStream = new MemoryCacheImageOutputStream(baos);
      Throwable localThrowable3 = null;
      try
      {
        localImageWriter.setOutput(localMemoryCacheImageOutputStream);
        localImageWriter.write(null, new IIOImage(paramRenderedImage, null, null), localImageWriteParam);
        localImageWriter.dispose();
      }
      catch (Throwable localThrowable2)
      {
        localThrowable3 = localThrowable2;throw localThrowable2;
      }
      finally
      {
        // Closing the cache stream flushes its buffered bytes into baos, so it has to happen
        // before toByteArray. If the write already failed, a second failure from close is attached
        // to it as suppressed.
        if (localMemoryCacheImageOutputStream != null) {
          if (localThrowable3 != null) {
            try
            {
              localMemoryCacheImageOutputStream.close();
            }
            catch (Throwable localThrowable5)
            {
              localThrowable3.addSuppressed(localThrowable5);
            }
          } else {
            localMemoryCacheImageOutputStream.close();
          }
        }
      }
    }
    return baos.toByteArray();
  }
}
