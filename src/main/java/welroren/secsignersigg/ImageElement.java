/*
 * Places an image on a page as an image XObject. setImageData reads or takes the natural size and
 * converts the bytes, populateDictionary writes them as a DCT-encoded image stream, and
 * appendContent draws the image by name. The image is scaled to the element's size, or to its
 * natural size where that size is 0. The page assigns the name and registers the dictionary before
 * content is appended.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.imageio.ImageIO;

public class ImageElement extends PageElement {

  private byte[] imageData;

  /**
   * Pixel size read from the data, or the explicit size passed to setImageData. It is always
   * written as the XObject's Width and Height.
   */
  private int naturalWidth;

  private int naturalHeight;

  /**
   * Default constructor.
   */
  public ImageElement() {
    super();
  }

  @Override
  public void validate() {
    super.validate();
    // Zero width or height is allowed and means the natural size is used; only negative values
    // fail.
    if (imageData == null) {
      throw new IllegalStateException("Image data cannot be null");
    }
    if (getWidth() < 0) {
      throw new IllegalStateException("Width cannot be less than 0");
    }
    if (getHeight() < 0) {
      throw new IllegalStateException("Height cannot be less than 0");
    }
  }

  @Override
  public boolean isXObject() {
    return true;
  }

  @Override
  public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder builder) {
    super.appendContent(documentBuilder, page, builder);

    // Example: bounds of 0x0 with a 640x480 image draw at 640x480.
    int imageWidth = getWidth() == 0 ? this.naturalWidth : getWidth();
    int imageHeight = getHeight() == 0 ? this.naturalHeight : getHeight();
    // The converted y is the top edge in PDF coordinates, so the image is translated down by its
    // height, and the cm matrix scales the unit image square to the drawn size. Example: page
    // height 800, bounds y 100, height 50 gives y 700 and a bottom edge at 650.
    Rectangle rect = page.convertRectangle(getBounds());

    // Place image in page content
    builder.append(imageWidth).append(" 0 0 ").append(imageHeight).append(" ").append(rect.getX()).append(" ").append(rect.getY() - imageHeight).append(" cm\n").append("/").append(getName()).append(" Do\n");
  }

  @Override
  public void populateDictionary(PdfDictionary dictionary) {
    try {
      // Write the type and format of the image
      dictionary.putEntry("Type", PdfName.XOBJECT);
      dictionary.putEntry("Subtype", PdfName.IMAGE);
      // DCTDecode marks the stream as JPEG data, matching the conversion done in setImageData.
      dictionary.putEntry("Filter", PdfName.DCT_DECODE);
      dictionary.putEntry("ColorSpace", new PdfName(ImageCodec.getColorSpaceName(this.imageData)));
      dictionary.putEntry("Width", new PdfInteger(this.naturalWidth));
      dictionary.putEntry("Height", new PdfInteger(this.naturalHeight));
      dictionary.putEntry("BitsPerComponent", PdfInteger.EIGHT);

      // Write the image data stream
      dictionary.setStreamData(this.imageData, false);
    } catch (ParseException e) {
      // Failures are logged, not thrown, so the dictionary may be left partly filled.
      Logger.logExceptionWithMessage(e, "Cannot write SubDictionary stream content");
    }
  }

  public ImageElement setImageData(byte[] data) throws IOException {
    return setImageData(data, 0, 0);
  }

  public ImageElement setImageData(byte[] data, int imageWidth, int imageHeight) throws IOException {
    // The natural size is read only when either dimension is missing; otherwise the explicit
    // sizes are stored as the natural size.
    if (imageWidth <= 0 || imageHeight <= 0) {
      // If the image width or height weren't manually set,
      // read the natural size from the image data
      BufferedImage original = ImageIO.read(new ByteArrayInputStream(data));
      // ImageIO returns null when no installed reader recognises the data.
      if (original == null) {
        throw new IOException("Couldn't read image data");
      }
      this.naturalWidth = original.getWidth();
      this.naturalHeight = original.getHeight();
    } else {
      this.naturalWidth = imageWidth;
      this.naturalHeight = imageHeight;
    }

    // Conversion runs in both branches, so explicit sizes skip only the decode, not the
    // processing.
    this.imageData = ImageCodec.processImage(data, null, false);

    if (this.imageData == null) {
      throw new IOException("Couldn't convert image data to JPEG");
    }
    return this;
  }

}
