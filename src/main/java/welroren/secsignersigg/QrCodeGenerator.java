package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Draws QR codes, for example of the onboarding and TOTP links shown to the mobile app.
 */
public final class QrCodeGenerator
{
    /** Pixels per module of the code. */
    private static final int SCALE = 4;

    /** Width of the quiet zone around the code, in modules. */
    private static final int MARGIN = 4;

    private QrCodeGenerator()
    {
    }

    /**
     * @return the QR code of the UTF-8 text as a black and white image, or {@code null} if the
     *         text does not fit into a QR code
     */
    public static BufferedImage createImage(String text)
    {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, MARGIN);
        BitMatrix matrix;
        try {
            // A width and height of 0 make the writer return the code at its smallest size, one
            // bit per module with the margin included. For example, a 21-module code plus 2 × 4
            // margin modules is 29 modules, which makes a 116 × 116 pixel image.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        }
        catch (WriterException | IllegalArgumentException e) {
            Logger.logError("Could not encode the QR code: " + e.getMessage());
            return null;
        }
        BufferedImage image = new BufferedImage(matrix.getWidth() * SCALE, matrix.getHeight() * SCALE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Integer division maps each 4 × 4 pixel block to one module.
                image.setRGB(x, y, matrix.get(x / SCALE, y / SCALE) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }

    /** @return whether bit {@code index} (0 the lowest) of the value is set */
    public static boolean getBit(int value, int index)
    {
        // The unsigned shift keeps bit 31 from being sign-extended. Java takes the index modulo
        // 32, so index 32 reads bit 0.
        return ((value >>> index) & 1) != 0;
    }
}
