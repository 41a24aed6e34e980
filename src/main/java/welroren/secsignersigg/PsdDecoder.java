/*
 * Decodes a Photoshop image from a byte stream into a raster of 8-bit gray or RGB components with
 * a matching ComponentColorModel. readPsd checks the magic bytes, reads the header and rejects
 * unsupported modes and oversize images. It then skips the resource and layer sections and fills
 * the raster from RLE-packed or raw planar channel data, interleaving the channels per pixel.
 * toImageSource wraps the two fields that readPsd sets, so it belongs after a successful readPsd.
 */
package welroren.secsignersigg;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Arrays;

/**
 * decoder for the photoshop file format.
 */
public class PsdDecoder {

    private WritableRaster raster;
    private ColorModel colorModel;

    /**
     * Parse a psd image.
     * 
     * @param istr
     *            inputstream to parse
     * @throws IOException
     *             when image cannot be loaded
     * @throws ImageException
     *             when file format cannot be handled
     */
    public void readPsd(ByteArrayBitInputStream istr)
            throws IOException, ImageException {
        istr.getLength();
        int height;
        int width;

        istr.seek(0);
        byte[] header = new byte[4];
        istr.readFully(header);
        if (!Arrays.equals(header, ImageConstants.PSD_MAGIC)) {
            throw new ImageException("image data has wrong header: "
                    + HexUtil.toHex(header));
        }

        istr.readShort(); // psd version
        istr.skip(6); // Reserved

        // After the version and six reserved bytes come the channel count, height, width, depth
        // (ignored) and color mode.
        short channels = istr.readShort();
        height = istr.readInt();
        width = istr.readInt();
        istr.readShort(); // depth
        short mode = istr.readShort();

        if (width <= 0 || height <= 0 || channels <= 0) {
            throw new ImageException("invalid psd image dimensions: " + width
                    + "x" + height + " with " + channels + " channels");
        }

        // Mode 1 gives a one-component gray model and mode 3 an sRGB model; every other mode
        // throws.
        switch (mode) {
            case 1:
                colorModel =
                        new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                                ImageConstants.BITS_8,
                                false,
                                false,
                                Transparency.OPAQUE,
                                DataBuffer.TYPE_BYTE);
                break;

            case 3:
                colorModel =
                        new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                ImageConstants.RGB_BITS_ALT,
                                false,
                                false,
                                Transparency.OPAQUE,
                                DataBuffer.TYPE_BYTE);
                break;

            default:
                throw new ImageException("psd images with mode " + mode
                        + " are ot supported");
        }

        int components = colorModel.getNumComponents();
        // The product is taken as a long so it cannot overflow. 50000 by 50000 with 3 channels is
        // 7.5 billion, above Integer.MAX_VALUE, and is rejected before any raster is allocated.
        if ((long) width * height * Math.max(channels, components) > Integer.MAX_VALUE) {
            throw new ImageException("psd image too large: " + width + "x"
                    + height + " with " + channels + " channels");
        }

        raster = colorModel.createCompatibleWritableRaster(width, height);
        istr.readInt(); // color mode length

        // Read indexed color table if present
        if (mode == 2) {
            byte[] ir = new byte[256 * 3]; // Indexed color map is 256 colors
            istr.readFully(ir);
        }

        // Skip image resource section
        istr.skipBytes(istr.readInt());

        // Skip layer and mask data
        istr.skipBytes(istr.readInt());

        int compression = istr.readShort();
        // Compression 1 is run-length coding. The packed rows are preceded by a table of signed
        // 16-bit byte counts, one per row per channel, ordered channel by channel.
        if (compression == 1) {
            if (channels > components) {
                throw new ImageException("psd images with " + channels
                        + " channels are not supported in mode " + mode);
            }
            int[] pixelLengths = new int[height * channels];

            // Read pixel lengths to enable unpacking
            int maxPixelLength = 0;
            for (int idx = 0; idx < pixelLengths.length; idx = idx + 1) {
                pixelLengths[idx] = istr.readShort();
                if (pixelLengths[idx] < 0) {
                    throw new ImageException("invalid psd row length: "
                            + pixelLengths[idx]);
                }
                // The largest row length sizes the shared read buffer, so every packed row fits in
                // it.
                if (pixelLengths[idx] > maxPixelLength) {
                    maxPixelLength = pixelLengths[idx];
                }
            }

            int pixelLen = width * channels;
            byte[] rbuf = new byte[width];
            byte[] buf = new byte[maxPixelLength];
            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();

            // Each unpacked row holds one channel, and its bytes go to every channels-th slot of
            // the interleaved row. With width 4 and 3 channels, row 1, channel 2, pixel 0 lands at
            // 1*12 + 0 + 2 = 14.
            for (int idx = 0; idx < channels; idx = idx + 1) {
                int offset = idx * height;
                for (int jdx = 0; jdx < height; jdx = jdx + 1) {
                    istr.readFully(buf, 0, pixelLengths[offset + jdx]);
                    PsdDecoder.unpackRle(buf, rbuf);

                    int cnt = 0;
                    for (int kdx = 0; kdx < pixelLen; kdx = kdx + channels) {
                        data[(jdx * pixelLen) + kdx + idx] = rbuf[cnt];
                        cnt = cnt + 1;
                    }

                }
            }

        }

        else {

            int pixelLen = width * components;
            byte[] buf = new byte[pixelLen];

            byte[] data = ((DataBufferByte) raster.getDataBuffer()).getData();

            // handle gray images as a special case
            if ((channels == 1) && (mode == 1)) {

                // A single gray channel is already row by row, so whole rows are copied until less
                // than a full row of raster space remains.
                int imgPos = 0;
                while (imgPos <= data.length - pixelLen) {
                    istr.readFully(buf);
                    System.arraycopy(buf, 0, data, imgPos, pixelLen);
                    imgPos += pixelLen;
                }

            }

            // interleave the planar color channels
            else {
                if (channels < 3) {
                    throw new ImageException("psd images with " + channels
                            + " channels are not supported in mode " + mode);
                }
                // Channels are stored as whole planes one after another. After reading a
                // width-byte row, skipping width*height - width reaches the same row in the next
                // plane: width 10 and height 5 give a skip of 40.
                int planeSkip = width * height - width;
                byte[] rbuf = new byte[width];
                byte[] gbuf = new byte[width];
                byte[] bbuf = new byte[width];

                int imgPos = 0;
                while (imgPos <= data.length - pixelLen) {

                    long startPos = istr.getLength();

                    istr.readFully(rbuf);
                    istr.skipBytes(planeSkip);
                    istr.readFully(gbuf);
                    istr.skipBytes(planeSkip);
                    istr.readFully(bbuf);

                    istr.seek(startPos + width);

                    int imgPosIn = 0;
                    // Each step fills one pixel of components bytes with red, green and blue; the
                    // imgPosIn check stops after width pixels.
                    for (int idx = 0; idx < pixelLen; idx = idx + components) {
                        if (imgPosIn >= width)
                            break;
                        buf[idx] = rbuf[imgPosIn];
                        buf[idx + 1] = gbuf[imgPosIn];
                        buf[idx + 2] = bbuf[imgPosIn];
                        imgPosIn += 1;
                    }
                    System.arraycopy(buf, 0, data, imgPos, pixelLen);
                    imgPos += pixelLen;
                }
            }
        }

    }

    /**
     * Unpacks one PackBits-style row. A header n from 0 to 127 copies the next n+1 bytes, n from
     * -127 to -1 repeats the next byte 1-n times, and -128 is ignored. Header 2 copies three
     * bytes; header -3 writes four copies.
     */
    private static void unpackRle(byte[] packed, byte[] buf) {

        for (int bufcnt = 0, count = 0; bufcnt < buf.length && count < packed.length;) {
            int test = packed[count++];
            if (test >= 0) {
                // The copy length is clamped to both the remaining input and the remaining output,
                // so short data stops early; a clamped length of 0 ends the loop.
                test = Math.min(test + 1,
                        Math.min(packed.length - count, buf.length - bufcnt));
                System.arraycopy(packed, count, buf, bufcnt, test);
                count = count + test;
                bufcnt = bufcnt + test;
                if (test == 0) {
                    break;
                }
            }
            else if (test != -128) {
                // A repeat header at the very end of the input has no byte to repeat, so decoding
                // ends.
                if (count >= packed.length) {
                    break;
                }
                byte b = packed[count++];
                // Because test is negative, bufcnt - test + 1 is the end of the run, capped at the
                // row length.
                int max = Math.min(bufcnt - test + 1, buf.length);
                while (bufcnt < max) {
                    buf[bufcnt++] = b;
                }
            }
        }
    }

    /**
     * The image data of the decoded psd image.
     */
    public ImageBase toImageSource() {
        return new PsdImage(colorModel, raster);
    }
}
