package welroren.secsignersigg;

/**
 * Utility class for analysing PDF imagedata.
 */
public class ImageCodec {

    /**
     * Determine the dimensions of PDF image data.
     *
     * @param imagedata the image data
     * @return the dimensions, or FloatSize.ZERO if they cannot be determined
     */
    public static FloatSize getImageSize(byte[] imagedata) {
        // SVG data is not measured and reports ZERO like unreadable data, so callers cannot tell
        // the two apart.
        if (StringUtil.isSvg(imagedata, null)) {
            return FloatSize.ZERO;
        }
        try {
            final ImageBase image = ImageDecoder.readImage(imagedata);
            if (image != null) {
                return new FloatSize(image.getWidth(), image.getHeight());
            }
        } catch (Exception ex) {
            Logger.logError("Cannot parse PDF imagedata: " + ex);
            Logger.logException(ex);
        }
        return FloatSize.ZERO;
    }

    /**
     * Converts the image data using the given decode values.
     *
     * @param ibytes  the image data
     * @param decode  the decode values
     * @param isJpeg  whether the image data is a JPEG
     * @return the modified image data to use
     */
    public static byte[] processImage(final byte[] ibytes, final float[] decode, boolean isJpeg) {
        return ImageConverter.flattenOnBackground(ibytes, decode, isJpeg);
    }

    public static Pair<byte[], Boolean> processImageWithMask(final byte[] ibytes, final float[] maskColor) {
        return ImageConverter.squareImage(ibytes, maskColor);
    }

    public static String getColorSpaceName(final byte[] ibytes) {
        final String result;
        final int t = ImageDecoder.getImageSubtype(ibytes);
        // Only subtypes 1 and 3 get a color space of their own. Every other result, including
        // undetectable data, maps to gray.
        if (t == 1) {
            result = "/DeviceRGB";
        } else if (t == 3) {
            result = "/DeviceCMYK";
        } else {
            result = "/DeviceGray";
        }
        return result;
    }
}
