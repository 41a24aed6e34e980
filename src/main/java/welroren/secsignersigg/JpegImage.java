/*
 * Wraps a decoded JPEG color model and writable raster as an ImageBase, taking the size and sample
 * model from the raster and reporting a fixed format name, image type 1 and the description
 * image/jpeg.
 */
package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class JpegImage extends ImageBase
{
  public JpegImage(ColorModel paramColorModel, WritableRaster paramWritableRaster)
  {
    super(paramWritableRaster.getWidth(), paramWritableRaster.getHeight());
    colorModel = paramColorModel;
    sampleModel = paramWritableRaster.getSampleModel();
    raster = paramWritableRaster;
  }
  
  @Override
  public String getFormatName()
  {
    return "welroren.image.jpeg.JPEGImage";
  }
  
  @Override
  public int getImageType()
  {
    return 1;
  }
  
  @Override
  public String getDescription()
  {
    return "image/jpeg";
  }
}
