package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Reader of PNG image data. The decoding is handed on to the JDK's ImageIO; the image is
 * returned as {@link ImageBase} like the other decoders' images.
 */
public class PngReader
{
  private BufferedImage image;

  public void load(final InputStream in) throws IOException
  {
    // ImageIO.read returns null when no installed reader recognises the data. Any format it reads
    // is accepted, not only PNG. The stream is not closed here.
    image = ImageIO.read(in);
    if (image == null)
      throw new ImageReadException("no png image data found");
  }

  public ImageBase createImage()
  {
    // Called before load, this gives a holder with a null image.
    final BufferedImageHolder holder = new BufferedImageHolder();
    holder.setSource(image);
    return holder;
  }
}
