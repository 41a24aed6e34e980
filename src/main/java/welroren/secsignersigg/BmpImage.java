package welroren.secsignersigg;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Wraps a decoded color model and raster; the given references are stored as they are.
 */
public class BmpImage extends ImageBase {

    /***
     * @param colorModel the image color model of the new image
     * @param raster     the new image raster
     */
    public BmpImage(ColorModel colorModel, WritableRaster raster) {
        // Width and height come from the raster, so raster must not be null.
        super(raster.getWidth(), raster.getHeight());
        this.colorModel = colorModel;
        this.sampleModel = raster.getSampleModel();
        this.raster = raster;
    }

    @Override
    public String getFormatName() {
        return "welroren.image.bmp.BMPImage";
    }

    @Override
    public int getImageType() {
        return 4;
    }

    @Override
    public String getDescription() {
        return "application/bmp";
    }
}
