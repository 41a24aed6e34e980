/*
 * Converts raw pixel data between color layouts and reduces color or gray data to
 * one-byte-per-pixel black and white. Rasters are first flattened into byte arrays, either by
 * extractPixelBytes or sampleModelToBytes, and those arrays then feed cmykToRgb, swapRedBlue,
 * toGrayscale or packIntsToBytes. For mono output, convertColorData thresholds directly or hands
 * off to toGrayscale and then convertGrayscale, whose dithering passes finish in quantizeErrors.
 * Palette indices are expanded to RGB or RGBA, with an alpha byte taken from an index or color
 * range. Encoded images are decoded with ImageIO to flatten them onto a background, pad them to a
 * square or copy them to ARGB.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

/**
 * Static-only utility; the only shared state is the constant weight tables below, so calls need no
 * ordering.
 */
public final class ImageConverter {

    /** Luminance coefficients for RGB to gray conversions, adds up to 1.0 for 100% white */
    private static final double[] grayWeights = {0.30, 0.59, 0.11};

    /**
     * Floyd-Steinberg weights in the order right, below-left, below, below-right, as used by case
     * 302; they sum to 16/16, so the whole quantization error is passed on.
     */
    private static final double[] floydWeights = {7.0 / 16.0, 3.0 / 16.0, 5.0 / 16.0, 1.0 / 16.0};

    /**
     * Only indexes 0, 1, 2, 3, 4 and 7 are read by case 303: right, two-right, below-left, below,
     * below-right and two-below. Six eighths are used, so 3/4 of each error is spread and 1/4 is
     * dropped.
     */
    private static final double[] diffusionWeights = {1.0 / 8, 1.0 / 8, 1.0 / 8, 1.0 / 8, 1.0 / 8,
            0, 0, 1.0 / 8, 0, 0};

    /**
     * Both flags false selects the branch that works on the raw signed bytes instead of normalised
     * components.
     */
    public static byte[] rasterToBytes(final Raster raster) {
        return rasterToBytes(raster, false, false);
    }

    /**
     * Keeps highQualityCMYK false, so the inverted path subtracts K from each of C, M and Y.
     */
    public static byte[] rasterToBytes(final Raster raster, boolean invertCMYK) {
        return ImageConverter.cmykToRgb(extractPixelBytes(raster), invertCMYK);
    }

    public static byte[] rasterToBytes(final Raster raster, boolean invertCMYK, boolean highQualityCMYK) {
        return cmykToRgb(extractPixelBytes(raster), invertCMYK, highQualityCMYK);
    }

    public static byte[] cmykToRgb(final byte[] bytes, boolean invertCMYK) {
        return cmykToRgb(bytes, invertCMYK, false);
    }

    /**
     * Reads four bytes per pixel in C, M, Y, K order and writes three. A null input gives null,
     * not an empty array.
     */
    public static byte[] cmykToRgb(final byte[] bytes, boolean invertCMYK, boolean highQualityCMYK) {
        if(bytes == null) {
            return null;
        }

        // Output holds three bytes for every whole group of four, e.g. 8 input bytes give 6 output
        // bytes.
        final byte[] colorData = new byte[(bytes.length / 4) * 3];
        int byteswritten = 0;
        final byte[] temparray = new byte[3];

        // In the inverted branches each component is scaled to 0..1 and the output channel is 255
        // * (1 - component). The other branches use the signed byte values directly.
        if(invertCMYK) {
            if(highQualityCMYK) {
                final float[] rgb = new float[3];
                for(int i = 0; i < bytes.length; i += 4) {
                    final float c = (bytes[i] & 0xff) / 255F;
                    final float m = (bytes[i+1] & 0xff) / 255F;
                    final float y = (bytes[i+2] & 0xff) / 255F;

                    rgb[0] = c;
                    rgb[1] = m;
                    rgb[2] = y;

                    // conv to srgb
                    for(int j = 0; j < 3; j++) {
                        float value = rgb[j];
                        if(value < 0) {
                            value = 0;
                        }
                        if(value < 0.0031308f) {
                            rgb[j] = 12.92f * value;
                        } else {
                            if(value > 1) {
                                value = 1;
                            }
                            rgb[j] = (float) (1.055 * Math.pow(value, 1 / 2.4) - 0.055);
                        }
                    }

                    // Only C, M and Y feed the result here and K is not read. Example: C byte 64
                    // gives c = 0.251, and 255 * 0.749 truncates to 191.
                    temparray[0] = (byte) (255 * (1-c));
                    temparray[1] = (byte) (255 * (1-m));
                    temparray[2] = (byte) (255 * (1-y));
                    System.arraycopy(temparray, 0, colorData, byteswritten, 3);
                    byteswritten += 3;
                }
            } else {
                for(int i = 0; i < bytes.length; i += 4) {
                    final float c = (bytes[i] & 0xff) / 255F;
                    final float m = (bytes[i + 1] & 0xff) / 255F;
                    final float y = (bytes[i + 2] & 0xff) / 255F;
                    final float k = (bytes[i + 3] & 0xff) / 255F;

                    final float[] rgb = new float[]{c * k, m * k, y * k};

                    for(int j = 0; j < 3; j++) {
                        float value = rgb[j];
                        if(value < 0) {
                            value = 0;
                        }
                        if(value < 0.0031308f) {
                            rgb[j] = 12.92f * value;
                        } else {
                            if(value > 1) {
                                value = 1;
                            }
                            rgb[j] = (float) (1.055 * Math.pow(value, 1 / 2.4) - 0.055);
                        }
                    }

                    // K is added to each component and the sum is floored at 0. Example: c = 0.2
                    // and k = 0.5 give 255 * 0.3 = 76.5, stored as 76; any c + k of 1 or more
                    // gives 0.
                    temparray[0] = (byte) (255 * Math.max(0, 1-(c + k)));
                    temparray[1] = (byte) (255 * Math.max(0, 1-(m + k)));
                    temparray[2] = (byte) (255 * Math.max(0, 1-(y + k)));
                    System.arraycopy(temparray, 0, colorData, byteswritten, 3);
                    byteswritten += 3;
                }
            }
        } else {
            if(highQualityCMYK) {
                for(int i = 0; i < bytes.length; i += 4) {
                    // The subtraction runs in int arithmetic on the signed byte and is narrowed
                    // back to a byte. For example, a sample of 10 gives -9, which is stored as
                    // 0xF7.
                    temparray[0] = (byte) (1 - bytes[i]);
                    temparray[1] = (byte) (1 - bytes[i + 1]);
                    temparray[2] = (byte) (1 - bytes[i + 2]);
                    System.arraycopy(temparray, 0, colorData, byteswritten, 3);
                    byteswritten += 3;
                }
            } else {
                for(int i = 0; i < bytes.length; i += 4) {
                    final byte k = bytes[i + 3];

                    // K is summed in before subtracting, again in int arithmetic. For example, C =
                    // 10 and K = 20 give 1 - 30 = -29, stored as 0xE3.
                    temparray[0] = (byte) (1 - (bytes[i] + k));
                    temparray[1] = (byte) (1 - (bytes[i + 1] + k));
                    temparray[2] = (byte) (1 - (bytes[i + 2] + k));
                    System.arraycopy(temparray, 0, colorData, byteswritten, 3);
                    byteswritten += 3;
                }
            }
        }

        return colorData;
    }

    /**
     * Builds an 8-bit sRGB destination of width * height pixels, interleaved with
     * ImageConstants.RGB_INDICES and a scanline stride of width * 3. Three-band sources are
     * color-converted from the given ICC space by ColorConvertOp, so width and height should match
     * the source raster. Any other band count goes through the CMYK byte path instead, and the ICC
     * space and hints are not applied to it.
     */
    public static Raster convertRaster(int width, int height, final Raster raster, final ICC_ColorSpace colorSpace, final RenderingHints hints) {
        final ColorConvertOp colorConvertOp = new ColorConvertOp(colorSpace,
                ColorSpace.getInstance(ColorSpace.CS_sRGB), hints);
        final DataBufferByte rgbBuffer = new DataBufferByte(width * height
                * 3);
        final WritableRaster destRgbRaster = Raster.createInterleavedRaster(rgbBuffer, width, height,
                width * 3, 3,
                ImageConstants.RGB_INDICES, null);

        if(raster.getNumBands() == 3) {
            colorConvertOp.filter(raster, destRgbRaster);
        } else {
            // For non-3-band rasters this uses the non-inverted, high-quality CMYK path, which
            // reads C, M and Y from each four-byte group.
            final byte[] cmyk = rasterToBytes(raster, false, true);
            byte[] data = rgbBuffer.getData();
            // Copies only the shorter of the two lengths so neither array is overrun; destination
            // bytes that are not covered stay zero.
            System.arraycopy(cmyk, 0, data, 0, Math.min(data.length, cmyk.length));
        }

        return destRgbRaster;
    }

    /**
     * Never returns null: a null raster, or a component layout that is not recognised, yields an
     * empty array. Component models are read through getDataElements, other byte rasters hand back
     * their backing array, and anything else is treated as int-backed and unpacked four bytes per
     * pixel.
     */
    private static byte[] extractPixelBytes(final Raster raster) {
        if(raster == null) {
            return new byte[0];
        }
        byte[] bytes = null;
        SampleModel sampleModel = raster.getSampleModel();
        if(sampleModel instanceof ComponentSampleModel) {
            final ComponentSampleModel csampleModel = (ComponentSampleModel) sampleModel;
            final int[] offsets = csampleModel.getBandOffsets();
            if(offsets == null || offsets.length < 3) {
                // unknown interleaving, ignore
            } else if(offsets[0] == 0 && offsets[2] == 2) {
                // RGB interleaved bytes
                sampleModel = csampleModel;
                // Negative sample-model translates turn raster coordinates into sample-model
                // coordinates, so a child raster reads only its own region. With a null target,
                // getDataElements allocates a fresh array.
                bytes = (byte[]) sampleModel
                        .getDataElements(
                                -raster.getSampleModelTranslateX(),
                                -raster.getSampleModelTranslateY(),
                                raster.getWidth(), raster.getHeight(), null,
                                raster.getDataBuffer());
            } else if(offsets[0] == 3 && offsets[2] == 1) {
                // CMYK band interleaved
                sampleModel = csampleModel;
                bytes = (byte[]) sampleModel
                        .getDataElements(
                                -raster.getSampleModelTranslateX(),
                                -raster.getSampleModelTranslateY(),
                                raster.getWidth(), raster.getHeight(), null,
                                raster.getDataBuffer());
            }
        } else if(raster.getTransferType() == DataBuffer.TYPE_BYTE) {
            // DataBufferByte.getData returns the buffer's own array, so writes to the result show
            // up in the raster. For a child raster the array may also cover pixels outside it.
            DataBufferByte dataBuffer = (DataBufferByte) raster.getDataBuffer();
            // packed pixels
            bytes = dataBuffer.getData();
        } else {
            // word packed pixels ?
            DataBufferInt dataBuffer = (DataBufferInt) raster.getDataBuffer();
            int[] intSamples = dataBuffer.getData();
            // Each int becomes the bytes at bits 16, 8 and 0, then the top byte. For example,
            // 0x11223344 gives 22 33 44 11.
            bytes = intsToBytes(intSamples, 4);
        }
        return bytes == null ? new byte[0] : bytes;
    }

    /**
     * Reverses the first and third byte of every triple into a new array, e.g. [1, 2, 3] becomes
     * [3, 2, 1]. The length must be a multiple of three, since i + 2 is read for each triple. A
     * null input gives null.
     */
    public static byte[] swapRedBlue(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        byte[] colorData = new byte[bytes.length];
        for(int i = 0; i < bytes.length; i += 3) {
            colorData[i] = bytes[i + 2];
            colorData[i + 1] = bytes[i + 1];
            colorData[i + 2] = bytes[i];
        }
        return colorData;
    }

    /**
     * Reads the gray byte data of the raster and converts it with
     * {@link #convertGrayscale(byte[], int, int, int, int)}.
     *
     * @param raster        The image raster to convert
     * @param convertTo     The conversion type (301, 302 or 303)
     * @param monoThreshold The 0-255 value to use as b&w cutoff threshold
     * @return the converted gray data
     */
    public static byte[] getRasterData(final Raster raster, final int convertTo,
                                       final int monoThreshold) {
        // The cast needs a byte-backed raster. The whole backing array is passed on, with the
        // raster's own width and height.
        final DataBufferByte dataBuffer = (DataBufferByte) raster.getDataBuffer();
        final byte[] javaPixels = dataBuffer.getData();
        return convertGrayscale(javaPixels, raster.getWidth(), raster
                .getHeight(), convertTo, monoThreshold);
    }

    /**
     * Converts gray image data to black and white: 301 by plain threshold,
     * 302 and 303 with error diffusion dithering.
     *
     * @param data          gray data, one byte per pixel
     * @param width         image width
     * @param height        image height
     * @param convertTo     The conversion type (301, 302 or 303)
     * @param monoThreshold The 0-255 value to use as b&w cutoff threshold
     * @return the converted data, one byte per pixel
     */
    public static byte[] convertGrayscale(final byte[] data, final int width, final int height,
                                          final int convertTo, final int monoThreshold) {
        // The cutoff is clamped to 0..255, e.g. 300 becomes 255 and -5 becomes 0. Case 301
        // compares raw bytes against it.
        final int cutoff = Math.min(255, Math.max(0, monoThreshold));
        // The dithering cases compare normalised values against cutoff / 256, e.g. 128 gives 0.5.
        final float normedCutoff = cutoff / (float) (256);
        final float black = 0;
        final float white = 1;
        byte[] converted;

        switch (convertTo) {
            // Any code other than 301, 302 or 303 is rejected.
            default:
                throw new UnsupportedOperationException("unsupported convertion " + convertTo
                        + " of gray data");

            case 301:
                // mono
                converted = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    // Byte -1 is 0xFF (white). With a cutoff of 128, a gray of 128 becomes 0xFF
                    // and a gray of 127 becomes 0.
                    converted[i] = (data[i] & 0xff) >= cutoff ? (byte) -1 : (byte) 0;
                }
                return converted;

            case 302:
                // Floyd-Steinberg error diffusion:
                //          x     7/16
                //   3/16  5/16   1/16

                float[][] errorsnext = new float[height][width + 1];

                // Pixel x is stored in column x + 1, and column 0 stays zero. This spare left
                // column lets the below-left write at the first pixel land in range.
                for (int x = 0, u = 1; x < width; x++, u++) {
                    for (int y = 0; y < height; y++) {
                        // Scales each gray to 0..1, e.g. 51 becomes 0.2.
                        errorsnext[y][u] = (data[x + (y) * width] & 0xff) / 255F;
                    }
                }
                // Stops before the last row so y + 1 is always valid, and the inner loop stops
                // before the last pixel column. Both of these are thresholded directly in
                // quantizeErrors.
                for (int y = 0; y < height - 1; y++) {
                    for (int x = 1; x < width; x++) {
                        final float val = errorsnext[y][x];
                        final double err;

                        // For example, a value of 0.6 against a cutoff of 0.5 becomes white, with
                        // err = -0.4. The right neighbour then receives 7/16 of that, which is
                        // -0.175.
                        if (val < normedCutoff) {
                            err = val - black;
                            errorsnext[y][x] = black;
                        } else {
                            err = val - white;
                            errorsnext[y][x] = white;
                        }

                        // Every neighbour update is clamped to 0..1 by addError after the weighted
                        // error is added.
                        errorsnext[y][x + 1] = addError(errorsnext[y][x + 1], (floydWeights[0] * err));
                        errorsnext[y + 1][x - 1] = addError(errorsnext[y + 1][x - 1],
                                (floydWeights[1] * err));
                        errorsnext[y + 1][x] = addError(errorsnext[y + 1][x], (floydWeights[2] * err));
                        errorsnext[y + 1][x + 1] = addError(errorsnext[y + 1][x + 1],
                                (floydWeights[3] * err));
                    }
                }

                return quantizeErrors(errorsnext, data, width, height, cutoff, false);

            case 303:
                // error diffusion with 1/8 weights:
                //         x    1/8  1/8
                //  1/8   1/8   1/8
                //        1/8

                errorsnext = new float[height][width + 1];

                for (int x = 0, u = 1; x < width; x++, u++) {
                    for (int y = 0; y < height; y++) {
                        errorsnext[y][u] = (data[x + (y) * width] & 0xff) / 255F;
                    }
                }
                // The bounds y < height - 2 and x < width - 1 keep the y + 2 and x + 2 writes
                // inside the padded array.
                for (int y = 0; y < height - 2; y++) {
                    for (int x = 1; x < width - 1; x++) {
                        final float val = errorsnext[y][x];
                        final double err;

                        if (val < normedCutoff) {
                            err = val - black;
                            errorsnext[y][x] = black;
                        } else {
                            err = val - white;
                            errorsnext[y][x] = white;
                        }

                        errorsnext[y][x + 1] = addError(errorsnext[y][x + 1], diffusionWeights[0] * err);
                        errorsnext[y][x + 2] = addError(errorsnext[y][x + 2], diffusionWeights[1] * err);

                        errorsnext[y + 1][x - 1] = addError(errorsnext[y + 1][x - 1], diffusionWeights[2] * err);
                        errorsnext[y + 1][x] = addError(errorsnext[y + 1][x], diffusionWeights[3] * err);
                        errorsnext[y + 1][x + 1] = addError(errorsnext[y + 1][x + 1], diffusionWeights[4] * err);

                        // Index 7 is the only nonzero weight in the second half of
                        // diffusionWeights.
                        errorsnext[y + 2][x] = addError(errorsnext[y + 2][x], diffusionWeights[7] * err);

                    }
                }

                return quantizeErrors(errorsnext, data, width, height, cutoff, false);

        }
    }

    /**
     * Maps padded column x + 1 back to output index x + y * width and scales by 255. A value of 1
     * becomes byte -1 (0xFF, white) and 0 stays 0. Inverted output flips every bit. Afterwards the
     * last column and last row are recomputed from the original gray data against cutoffValue,
     * overriding whatever the diffusion left there.
     */
    private static byte[] quantizeErrors(final float[][] errors, byte[] data, final int width,
                                         final int height, final int cutoffValue, final boolean inverted) {

        byte[] converted = new byte[data.length];

        // Quantize output
        int u = 1;
        if (inverted) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // The complement swaps the two levels, so 0xFF becomes 0x00 and 0x00 becomes
                    // 0xFF.
                    converted[x + (y) * width] = (byte) (~((byte) (errors[y][u] * 255)));
                }
                u++;
            }
        } else {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    converted[x + (y) * width] = (byte) (errors[y][u] * 255);
                }
                u++;
            }
        }
        // last column and last row are thresholded directly
        for (int x = width - 1; x < width; x++) {
            for (int y = 0; y < height; y++) {
                final int gray = data[x + (y) * width] & 0xff;
                final int color = gray < cutoffValue ? 0 : -1;
                converted[x + (y) * width] = inverted ? (byte) ~((byte) color) : (byte) color;
            }
        }
        // Runs once, with y = height - 1.
        for (int y = height - 1; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int gray = data[x + (y) * width] & 0xff;
                final int color = gray < cutoffValue ? 0 : -1;
                converted[x + (y) * width] = inverted ? (byte) ~((byte) color) : (byte) color;
            }
        }

        return converted;
    }

    /**
     * Keeps the accumulated values inside 0..1 so errors spread over several steps cannot run
     * away. For example, 0.9 + 0.3 returns 1.0.
     */
    private static float addError(final float pixelColor, final double weightError) {
        float temp = (float) (pixelColor + weightError);
        if (temp > 1.0) {
            return (float) 1.0;
        }
        if (temp < 0.0) {
            return (float) 0.0;
        }
        return temp;
    }

    /**
     * Produces one gray byte per pixel of rgbBytes bytes. Only the final weighted branch can run,
     * because all three selector flags are constant false.
     */
    public static byte[] toGrayscale(final byte[] pixels, final int rgbBytes) {
        byte[] gray;

        final boolean useRedChannel = false;
        final boolean useAverageGray = false;
        final boolean useAverageGray2 = false;
        // Three-byte pixels start at offset 0; any other size skips the first byte of each pixel,
        // e.g. the alpha byte of ARGB data.
        int yy = rgbBytes == 3 ? 0 : 1;

        // Any trailing partial pixel is ignored, e.g. 14 bytes at four bytes per pixel give 3 gray
        // values.
        gray = new byte[pixels.length / rgbBytes];
        int j = 0;

        if (useRedChannel) {
            while (j < gray.length) {
                gray[j] = (byte) (pixels[yy] & 0xff);
                j++;
                yy += rgbBytes;
            }
        } else if (useAverageGray2) {
            while (j < gray.length) {
                gray[j] = (byte) ((pixels[yy] + pixels[yy + 1] + pixels[yy + 2]) / 3);
                j++;
                yy += rgbBytes;
            }
        } else if (useAverageGray) {
            while (j < gray.length) {
                gray[j] = (byte) (((pixels[yy] & 0xff) + (pixels[yy + 1] & 0xff) + (pixels[yy + 2] & 0xff)) / 3);
                j++;
                yy += rgbBytes;
            }

        } else {
            // Uses unsigned channel values and rounds the weighted sum. For example, (200, 100,
            // 50) gives 60 + 59 + 5.5 = 124.5, which rounds to 125.
            while (j < gray.length) {
                // Greyscale data via weighted gray color technique
                gray[j] = (byte) Math.round((pixels[yy] & 0xff) * grayWeights[0]
                        + (pixels[yy + 1] & 0xff) * grayWeights[1] + (pixels[yy + 2] & 0xff)
                        * grayWeights[2]);
                j++;
                yy += rgbBytes;
            }
        }
        return gray;
    }

    /**
     * Converts raw RGB color data into black and white output, by threshold
     * (301) or via gray data with dithering (302, 303).
     *
     * @param rawImageData  raw color data
     * @param rgbBytes      number of bytes per pixel; with other than 3 the first byte of each pixel is skipped
     * @param width         image width
     * @param height        image height
     * @param outputType    the conversion type (301, 302 or 303)
     * @param monoThreshold the 0-255 cutoff value used by threshold and dithered conversions
     * @return the converted data, one byte per pixel
     */
    public static byte[] convertColorData(final byte[] rawImageData, final int rgbBytes,
                                          final int width, final int height, final int outputType, final int monoThreshold) {
        // Case 301 thresholds the weighted gray directly and skips any intermediate gray array.
        // Cases 302 and 303 build gray data first and dither it.
        switch (outputType) {
            default:
                throw new UnsupportedOperationException("unsupported convertion " + outputType
                        + " of color data");
            case 301: {
                byte[] converted = new byte[rawImageData.length / rgbBytes];

                // threshold sanity check
                int threshold = monoThreshold < 0 || monoThreshold > 255 ? 128 : monoThreshold;

                // Uses the same pixel start offset rule as toGrayscale.
                int i = 0, yy = rgbBytes == 3 ? 0 : 1;

                final int white = -1;
                final int black = 0;
                while (i < converted.length) {
                    // Same weights as toGrayscale. For example, (200, 100, 50) gives 125, which
                    // falls below a threshold of 128 and so becomes black.
                    int bw = (int) Math.round((rawImageData[yy] & 0xff) * grayWeights[0]
                            + (rawImageData[yy + 1] & 0xff) * grayWeights[1]
                            + (rawImageData[yy + 2] & 0xff) * grayWeights[2]);
                    converted[i] = bw >= threshold ? (byte) white : (byte) black;
                    i++;
                    yy += rgbBytes;
                }

                return converted;
            }
            case 302:
            case 303: {
                // The threshold is passed on unchanged here; convertGrayscale then clamps it, so
                // an out-of-range value becomes 0 or 255 instead of 128.
                byte[] pixels = toGrayscale(rawImageData, rgbBytes);
                return convertGrayscale(pixels, width, height, outputType, monoThreshold);
            }
        }
    }

    /**
     * Uses the default channel order of bits 16, 8 and 0, with the alpha byte kept.
     */
    public static byte[] intsToBytes(final int[] intSamples, int bytesPerPixel) {
        return packIntsToBytes(intSamples, bytesPerPixel, null, false);
    }

    /**
     * Each int yields three bytes, plus a fourth when bytesPerPixel is 4. The array, sized
     * intSamples.length * bytesPerPixel, is therefore filled exactly only for 3 or 4.
     */
    public static byte[] packIntsToBytes(final int[] intSamples, int bytesPerPixel, final int[] offsets, final boolean ignoreAlpha) {
        // Dropping the alpha byte shrinks each pixel to three bytes. With four bytes per pixel the
        // top byte of each int is written last.
        if (ignoreAlpha && bytesPerPixel == 4) {
            bytesPerPixel--;
        }

        // Caller offsets are used only when there are exactly three. For example, a BGR int model
        // with offsets {0, 8, 16} gives bytes in R, G, B memory order, while a four-entry ARGB
        // list falls back to {16, 8, 0}.
        int[] mappedOffsets = offsets != null && offsets.length == 3 ? offsets : new int[] {16, 8, 0};
        byte[] packedBytes = new byte[intSamples.length * bytesPerPixel];
        int i = 0;

        for (int j = 0; j < intSamples.length; j++) {
            // The unsigned shift plus mask isolates one byte. For example, 0xFF336699 gives 33, 66
            // and 99, then FF as the fourth byte.
            packedBytes[i++] = (byte)((intSamples[j] >>> mappedOffsets[0]) & 0xff);
            packedBytes[i++] = (byte)((intSamples[j] >>> mappedOffsets[1]) & 0xff);
            packedBytes[i++] = (byte)((intSamples[j] >>> mappedOffsets[2]) & 0xff);
            if (bytesPerPixel == 4) {
                packedBytes[i++] = (byte)((intSamples[j] >>> 24) & 0xff);
            }
        }

        return packedBytes;
    }

    /**
     * Delegates with ignoreAlpha false, so four-band int data keeps its alpha byte.
     */
    public static byte[] sampleModelToBytes(final Raster raster, final SampleModel sampleModel) throws ImageReadException {
        return sampleModelToBytes(raster, sampleModel, false);
    }

    /**
     * A null raster or sample model gives null. Byte data is read as interleaved RGB when the band
     * offsets say so, and otherwise the backing array is returned. Int data is packed using the
     * bit offsets of a single-pixel-packed model. Any other data type throws ImageReadException.
     */
    public static byte[] sampleModelToBytes(final Raster raster, final SampleModel sampleModel, boolean ignoreAlpha) throws ImageReadException {
        if (sampleModel == null || raster == null) {
            return null;
        }

        byte[] rgbData = null;
        int dataType = sampleModel.getDataType();
        if (dataType == DataBuffer.TYPE_BYTE) {
            // plain RGB / BGR bytes
            if (sampleModel instanceof ComponentSampleModel) {
                ComponentSampleModel csampleModel = (ComponentSampleModel) sampleModel;
                int[] offsets = csampleModel.getBandOffsets();
                if (offsets == null || offsets.length < 3) {
                    // unknown interleaving, ignore
                } else if (offsets[0] == 0 && offsets[2] == 2) {
                    // RGB interleaved bytes
                    rgbData = (byte[]) sampleModel
                            .getDataElements(
                                    -raster.getSampleModelTranslateX(),
                                    -raster.getSampleModelTranslateY(),
                                    raster.getWidth(), raster.getHeight(), null,
                                    raster.getDataBuffer());
                }
            }
            // This fallback also covers BGR-ordered offsets such as {2, 1, 0}. It returns the
            // raster's own backing array with bytes in storage order.
            if (rgbData == null) {
                final DataBufferByte dataBuffer = (DataBufferByte) raster.getDataBuffer();
                // packed pixels
                rgbData = dataBuffer.getData();
            }
        } else if (dataType == DataBuffer.TYPE_INT) {
            // int packed pixels
            DataBufferInt dataBuffer = (DataBufferInt) raster.getDataBuffer();
            int[] intSamples = dataBuffer.getData();
            int[] offsets = null;
            if (sampleModel instanceof SinglePixelPackedSampleModel) {
                SinglePixelPackedSampleModel sppsm = (SinglePixelPackedSampleModel) sampleModel;
                offsets = sppsm.getBitOffsets();
            }
            // The band count serves as bytes per pixel, so four bands with ignoreAlpha set give
            // three bytes per pixel.
            rgbData = packIntsToBytes(intSamples, sampleModel.getNumBands(), offsets, ignoreAlpha);
        } else {
            throw new ImageReadException("unknown type of imagedata: " + dataType);
        }
        return rgbData;
    }

    /**
     * Expands packed palette indices, most significant bits first, into RGB triples from a palette
     * with three bytes per entry. Each row starts on a fresh byte. With a null palette or 16 bits
     * per component, the input array itself is returned.
     */
    public static byte[] unpackIndexed(final int width, final int height, final int bitsPerComponent, final byte[] rgbPalette, final byte[] indexedBits) {
        if (rgbPalette == null || bitsPerComponent == 16) {
            return indexedBits;
        }

        int count = 0, rowCount = 0;
        byte[] iessence = new byte[width * height * 3];
        for (int i = 0; i < indexedBits.length; i++) {
            // The byte is sign-extended, but the mask below strips the extra high bits. At 8 bits
            // the shift is 0, the mask is 0xff, and the index stays within 0..255.
            int bits = indexedBits[i];
            for (int bitOps = 0; bitOps < 8; bitOps += bitsPerComponent) {
                int bitShift = 8 - bitsPerComponent;
                bitShift -= bitOps;
                int maskValue = (1 << bitsPerComponent) - 1;
                // For example, at 2 bits per index the byte 0b00011011 yields indices 0, 1, 2 and
                // 3, using shifts of 6, 4, 2 and 0.
                int pixelBits = (bits >> bitShift) & maskValue;
                int colorIndex = pixelBits * 3;
                iessence[count++] = rgbPalette[colorIndex];
                iessence[count++] = rgbPalette[colorIndex + 1];
                iessence[count++] = rgbPalette[colorIndex + 2];
                rowCount++;
                // When a row ends mid-byte, the remaining bits are skipped. At 2 bits and width 3,
                // the fourth index in the byte above is dropped.
                if (rowCount == width) {
                    rowCount = 0;
                    break;
                }
            }
        }
        return iessence;
    }

    /**
     * Works like unpackIndexed but appends an alpha byte per pixel. Alpha is 0 when the palette
     * index lies in the inclusive range transparentColor[0]..[1], and 0xff otherwise, including
     * when the range is null.
     */
    public static byte[] unpackIndexedRgba(final int width, final int height, final int bitsPerComponent, final byte[] rgbPalette, final byte[] indexedBits, final int[] transparentColor) {
        if (rgbPalette == null || bitsPerComponent == 16) {
            return indexedBits;
        }

        int count = 0, rowCount = 0;
        // The shift by two multiplies by four, giving four bytes per pixel.
        byte[] iessence = new byte[(width * height) << 2];
        for (int i = 0; i < indexedBits.length; i++) {
            int bits = indexedBits[i];
            for (int bitOps = 0; bitOps < 8; bitOps += bitsPerComponent) {
                int bitShift = 8 - bitsPerComponent;
                bitShift -= bitOps;
                int maskValue = (1 << bitsPerComponent) - 1;
                int pixelBits = (bits >> bitShift) & maskValue;
                int colorIndex = pixelBits * 3;
                iessence[count++] = rgbPalette[colorIndex];
                iessence[count++] = rgbPalette[colorIndex + 1];
                iessence[count++] = rgbPalette[colorIndex + 2];
                iessence[count++] = (byte) (inRange(pixelBits, transparentColor) ? 0 : 0xff);
                rowCount++;
                if (rowCount == width) {
                    rowCount = 0;
                    break;
                }
            }
        }
        return iessence;
    }

    /**
     * arrayTR holds inclusive min/max pairs per component, e.g. {rmin, rmax, gmin, gmax, bmin,
     * bmax}. The result is true only if every component fits its pair. For example, {0, 10, 0, 10,
     * 0, 10} matches (5, 5, 5) but not (5, 20, 5). A null range gives false.
     */
    private static boolean inRangeAll(final int[] number, final int[] arrayTR) {
        if(arrayTR == null) {
            return false;
        }
        for(int i = 0; i < number.length; i++) {
            int current = number[i];
            if(!(current >= arrayTR[i * 2] && current <= arrayTR[(i * 2) + 1]))
                return false;
        }
        return true;
    }

    /**
     * Inclusive single range check; a null range counts as no match.
     */
    private static boolean inRange(final int number, final int[] arrayTR) {
        return arrayTR != null && number >= arrayTR[0] && number <= arrayTR[1];
    }

    /**
     * Draws the image onto an opaque RGB image, filling transparent areas
     * with the background color (white if none is given). Unless flatten is
     * set, images detected as format type 1 are returned unchanged.
     *
     * @param imageBytes      raw image
     * @param background      RGB background color components, or null for white
     * @param flatten         (flatten always)
     * @return RGB image without an alpha channel, or null on error
     */
    public static byte[] flattenOnBackground(byte[] imageBytes, final float[] background, boolean flatten) {
        // Decoded pixels are drawn with drawImage's background color, which fills transparent
        // areas, and the result is re-encoded as JPEG. Any failure is logged and gives null. This
        // includes ImageIO.read returning null when no reader fits, and background components
        // outside 0..1, which the float Color constructor rejects.
        if (!flatten && ImageFormatDetector.detectFormat(imageBytes) == 1) {
            return imageBytes;
        } else {
            try {
                final BufferedImage withTransparency = ImageIO.read(new ByteArrayInputStream(imageBytes));
                final BufferedImage cmyk = new BufferedImage(withTransparency.getWidth(),
                        withTransparency.getHeight(), BufferedImage.TYPE_INT_RGB);
                final Graphics2D g2 = cmyk.createGraphics();
                Color color;
                if (background != null){
                    color = new Color(background[0], background[1], background[2]);
                }else {
                    color = Color.WHITE;
                }
                // No image observer is needed here.
                g2.drawImage(withTransparency, 0, 0, color, null);
                return ImageEncoder.encodeJpeg(cmyk, false);
            } catch (final Exception e) {
                Logger.logException(e);
            }
        }
        return null;
    }

    /**
     * Pads the shorter side so the image becomes square and centres it by half the difference.
     * Integer division puts any odd extra pixel on the right or bottom. For example, 100x103
     * becomes 103x103 drawn at x = 1, leaving 2 spare columns on the right. The Boolean is true
     * only when new bytes were produced; failures are logged and return the input unchanged with
     * false.
     */
    public static Pair<byte[], Boolean> squareImage(final byte[] imageBytes, final float[] background) {
        if (imageBytes == null) {
            return null;
        }

        try {
            final BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
            int addW = 0, addH = 0;
            int targetDim;
            if (image.getWidth() == image.getHeight()) {
                return Pair.of(imageBytes, false);
            } else if (image.getWidth() < image.getHeight()) {
                // add x-axis
                targetDim = image.getHeight();
                addW = (image.getHeight() - image.getWidth()) / 2;
            } else {
                // add y-axis
                targetDim = image.getWidth();
                addH = (image.getWidth() - image.getHeight()) / 2;
            }
            // A difference of one pixel halves to 0, so for example 100x101 is returned unchanged
            // with false.
            if (addW == 0 && addH == 0) {
                return Pair.of(imageBytes, false);
            }
            boolean hasTransparency = image.getColorModel().hasAlpha();
            BufferedImage cmyk;
            // Images with alpha keep a transparent ARGB canvas. Opaque images get an RGB canvas
            // filled with the background color, or white when none is given.
            if (hasTransparency){
                cmyk = new BufferedImage(targetDim, targetDim, BufferedImage.TYPE_INT_ARGB);
            }else {
                cmyk = new BufferedImage(targetDim, targetDim, BufferedImage.TYPE_INT_RGB);
            }
            final Graphics2D g2 = cmyk.createGraphics();
            if (!hasTransparency) {
                Color color;
                if (background != null){
                    color = new Color(background[0], background[1], background[2]);
                }else {
                    color = Color.WHITE;
                }
                g2.setColor(color);
                g2.fillRect(0, 0, targetDim, targetDim);
            }
            g2.drawImage(image, addW, addH, null, null);
            if (hasTransparency){
                // Padded images with transparency are encoded through encodeRaw, and opaque ones
                // as PNG.
                return Pair.of(ImageWriter.encodeRaw(cmyk), true);
            } else {
                return Pair.of(ImageWriter.encodePng(cmyk), true);
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return Pair.of(imageBytes, false);
    }

    /**
     * ICC_Profile.getInstance throws IllegalArgumentException for data it cannot parse, and that
     * exception propagates out of this method.
     */
    public static boolean hasValidIccProfile(final byte[] headerBytes){

        final ICC_Profile iccProfile= ICC_Profile.getInstance(headerBytes);
        ICC_ColorSpace iccColorSpace = new ICC_ColorSpace(iccProfile);

        return iccColorSpace.getProfile() != null;
    }

    /**
     * Appends an alpha byte to each RGB triple. Alpha is 0 when every channel falls within its
     * min/max pair in alphaColorRGBrange, and 0xff otherwise, including when the range is null.
     * Bytes beyond the last whole triple are dropped.
     */
    public static byte[] addColorKeyAlpha(byte[] colorData, int[] alphaColorRGBrange){

        int numPixels = colorData.length / 3;
        byte[] palettecolor = new byte[numPixels << 2];

        int count = 0;

        for (int i = 0; i < numPixels; i++) {
            byte r = colorData[3 * i];
            byte g = colorData[3 * i + 1];
            byte b = colorData[3 * i + 2];

            palettecolor[count++] = r;
            palettecolor[count++] = g;
            palettecolor[count++] = b;
            // Masking with 0xff makes channels compare unsigned, so for example 200 is tested as
            // 200 rather than -56.
            palettecolor[count++] = (byte) (inRangeAll(new int[]{r & 0xff, g & 0xff, b & 0xff}, alphaColorRGBrange) ? 0 : 0xff);
        }

        return palettecolor;
    }

    /**
     * Draws the source into a new ARGB image of the same size. The returned image has its own
     * pixels, and the graphics context is disposed after the single draw.
     */
    public static BufferedImage copyToArgb(final BufferedImage image) {
        BufferedImage argbimage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = argbimage.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return argbimage;
    }

}
