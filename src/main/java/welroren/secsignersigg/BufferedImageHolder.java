package welroren.secsignersigg;

/**
 * Image in GIF format
 */
public class BufferedImageHolder extends ImageBase {

    /**
     * Leaves colorModel unset until it is assigned elsewhere.
     */
    public BufferedImageHolder() {
    }

    @Override
    public String getFormatName() {
        return "welroren.image.gif.GIFImage";
    }

    @Override
    public int getImageType() {
        return 2;
    }

    @Override
    public String getDescription() {
        return "image/gif";
    }

    /***
     * @return true unless the color model uses one bit per pixel
     */
    @Override
    public boolean isMultiPage() {
        // colorModel must be set before this call; every pixel size except 1 reports multi-page.
        return colorModel.getPixelSize() != 1;
    }
}
