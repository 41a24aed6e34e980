package welroren.secsignersigg;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * Decodes a BMP held in a ByteArrayBitInputStream into a WritableRaster and ColorModel. read must
 * run before getImage, or both fields are still null.
 */
public class BmpDecoder implements FormatTag {
    private WritableRaster raster;
    private ColorModel colorModel;

    /***
     * color map for decoding
     */
    private byte[] colorMap;

    /***
     * bytes per colormap entry
     */
    private int colorMapStride = 4;

    /***
     * color masks for 16bit formated bitmaps
     */
    private int[] colorMasks;

    public BmpDecoder() {

    }

    /***
     * reads the bitmap infoheader and data
     *
     * @param in
     * @throws BmpFormatException
     */
    public void read(ByteArrayBitInputStream in) throws IOException, BmpFormatException {
        // A null stream returns without decoding and leaves raster and colorModel untouched.
        if (in == null)
            return;
        // The stream length is kept so the stream can be left at its end after the free seeks
        // below.
        long imagePosition = in.getLength();

        // Decoding always starts at the file header, wherever the stream was left.
        in.seek(0);

        StreamDataInput sdi = new StreamDataInput(in);
        long fileLength = sdi.getPosition();

        // 0 - 1 bitmap signature
        int bfType = sdi.readShort();
        // 0x4D42 is the "BM" signature when its two bytes are read least-significant first.
        if (bfType != 0x4D42) {
            throw new BmpFormatException("wrong value for bfType rather it is a bitmap");
        }

        boolean bit1, bit4, bit8, bit24, bitcore, os2v2;

        int bfSize, bfReserved1, bfReserved2,
                bfOffBits, biSize, biWidth, biHeight, biPlanes, biCompression, biCompressedSize, biColorUsed,
                biHXPelsPerMeter, biHYPelsPerMeter, biImportant;
        short biBitCount;

        // 2 - 5 size of file in bytes
        bfSize = sdi.readInt();
        // One int covers both 2-byte reserved fields (bytes 6 - 9), so the next read lands on
        // offset 10.
        bfReserved1 = sdi.readInt();
        // skip reserved bytes
        // should be 0
        // 6 - 9 reserved
        // 10 - 13 file offset to PixelArray
        bfOffBits = sdi.readInt();
        // The pixel data offset must lie within fileLength; the palette and mask reads are placed
        // relative to it.
        if (bfOffBits < 0 || bfOffBits > fileLength) {
            throw new BmpFormatException("invalid file offset to bitmap data: " + bfOffBits);
        }
        // 14 - 17 bitmap infoheader size
        biSize = sdi.readInt();
        bitcore = os2v2 = false;

        // size of infoheader should be 40, 12 or 64
        if (biSize == 12) {
            bitcore = true;
        }
        if (biSize == 64) {
            os2v2 = true;
        }
        // All four flags are true for any header of 40 bytes or more; only bit4 is consulted
        // below.
        bit1 = bit4 = bit8 = bit24 = biSize >= 40;

        // 18 - 21 bitmap width
        if (bitcore) {

            // The 12-byte core header stores width and height as 16-bit values.
            biWidth = (int) sdi.readShort();
        } else {
            biWidth = sdi.readInt();
        }

        // 22 - 25 bitmap heigth in rows
        if (bitcore) {
            biHeight = (int) sdi.readShort();
        } else {
            biHeight = sdi.readInt();
        }

        // 26 - 27 bitmap planes,
        // must be 1
        biPlanes = sdi.readShort();
        // 28 - 29 bitmap bpp
        // 1,4,8,16,24,32
        // 0 for linked images
        biBitCount = sdi.readShort();

        // 30 - 33 compression method
        biCompression = 0;
        // Estimate for headers that carry no size field: width * height * bytes per pixel, e.g.
        // 10x10 at 4 bpp gives 100 * 0.5 = 50.
        biCompressedSize = (int) (Math.abs(biWidth) * Math.abs(biHeight) * (biBitCount / 8f));
        biColorUsed = 0;
        biImportant = 0;
        // Compression and palette fields exist only in headers of 40+ bytes that are not core or
        // OS/2 V2; otherwise compression stays 0 (uncompressed) and the palette size comes from
        // the bit count.
        if (!(bitcore || os2v2) && bit4) {
            // 0 = nothing
            // 1 = rle8
            // 2 = rle4
            // 3 = bitfields -> 16 or 32 bpp
            biCompression = sdi.readInt();
            // 34 - 37 size of picture data
            biCompressedSize = sdi.readInt();
            // 38 - 41 pixels per meter
            // horizontal
            biHXPelsPerMeter = sdi.readInt();
            // vertical
            biHYPelsPerMeter = sdi.readInt();
            // 42 - 45 colors in colormap
            // | maximum number of colors
            biColorUsed = sdi.readInt();
            // 46 - 49 required colors in colormap
            biImportant = sdi.readInt();

        }


        //read colormap
        if (biBitCount <= 8) {
            // calculate the colormap length
            // from bpp if biColorUsed == 0
            if (biColorUsed == 0) {
                // Default palette size is 2^bpp, e.g. 2 entries for 1 bpp, 256 for 8 bpp.
                biColorUsed = 1 << biBitCount;
            }
            // decode colormap
            // check if there are colors defined
            if (biColorUsed > 0) {
                // values per entry in colormap
                int esiz = bitcore ? 3 : 4;
                // Core headers use 3-byte B,G,R entries; all others use 4 bytes, the last
                // reserved.
                colorMapStride = esiz;
                // the colormap has to be stored before the pixel array
                if (biColorUsed > bfOffBits / esiz) {
                    throw new BmpFormatException("colormap with " + biColorUsed + " entries does not fit in front of the bitmap data");
                }
                // size of whole colormap
                int csiz = biColorUsed * esiz;
                // check if header is big enough to contain the colormap
                if ((bfOffBits - 14 - biSize) < csiz) {
                    // 14 is the file header size, so this is the gap between info header and pixel
                    // data. A too-small gap is only logged; the palette is still read from
                    // bfOffBits - csiz.
                    Logger.logInfo("bitmap header (" + headerName(biSize) + ") has not enough space to store a colormap with " + csiz / esiz + " entries");
                }
                // seek to colormap
                sdi.seek(bfOffBits - csiz);

                // read colormap
                colorMap = new byte[csiz];
                // Entries stay in file order B,G,R(,reserved); the row readers index +2, +1, +0 to
                // emit R,G,B.
                sdi.readFully(colorMap);
            }

        }

        // Compression 3 is only read from headers of 40+ bytes. For 16 and 32 bpp no palette seek
        // happened, so the three masks come straight after the 40-byte info fields.
        if (biCompression == 3) {
            if (biBitCount == 16 || biBitCount == 32) {
                if ((bfOffBits - 14 - biSize) < 12) {
                    Logger.logInfo("bitmap header (" + headerName(biSize) + ") has not enough space to store colormask");
                }
                colorMasks = new int[3];
                colorMasks[0] = sdi.readInt();
                colorMasks[1] = sdi.readInt();
                colorMasks[2] = sdi.readInt();
            }
        }


        // seek to pixel array
        sdi.seek(bfOffBits);


        // read raster data
        // heigth in pixels
        int theight = Math.abs(biHeight);
        // width in pixels
        int twidth = Math.abs(biWidth);
        // After Math.abs a negative value is only possible for Integer.MIN_VALUE. The * 3 cap
        // keeps the 3-byte-per-pixel raster within int range.
        if (theight < 0 || twidth < 0 || (long) twidth * theight * 3 > Integer.MAX_VALUE) {
            throw new BmpFormatException("invalid bitmap dimensions " + biWidth + "x" + biHeight);
        }
        //rowlength in Bytes
        int sl = (int) (twidth * (biBitCount / 8f) + 0.5f);
        // sl + 4 allows for up to 3 padding bytes, so theight padded rows still fit an int.
        if (sl < 0 || (long) theight * (sl + 4L) > Integer.MAX_VALUE) {
            throw new BmpFormatException("invalid bitmap row length " + sl);
        }
        int rlength = theight * sl;
        // Uncompressed data is sized from the unpadded rows; RLE data uses the header size (or the
        // estimate above).
        int maxlength = biCompression == 0 ? rlength : biCompressedSize;
        // The RLE readers allocate maxlength bytes and readFully them, so the size must fit
        // between bfOffBits and the end.
        if ((biCompression == 1 || biCompression == 2)
                && (maxlength < 0 || maxlength > fileLength - bfOffBits)) {
            throw new BmpFormatException("invalid size of compressed bitmap data: " + maxlength);
        }
        //padding count is 0 means we do not need to add padding if image is RGB
        int npad = sl % 4, ilength = sl;
        // File rows are padded to 4 bytes, e.g. sl 5 gives ilength 8, and 24 bpp width 10 gives sl
        // 30 and ilength 32.
        if (npad != 0)
            ilength += 4 - npad;


        // Default interleaved byte raster; the 4, 8, 16, 24 and 32 bpp readers write 3 bytes per
        // pixel into it. Only the 1 bpp case replaces both.
        colorModel = new ComponentColorModel(
                ColorSpace.getInstance(ColorSpace.CS_sRGB),
                ImageConstants.RGB_BITS_ALT,
                false,
                false,
                Transparency.OPAQUE,
                DataBuffer.TYPE_BYTE);
        raster = colorModel.createCompatibleWritableRaster(
                twidth,
                theight);
        switch (biBitCount) {
            case 1: {
                // Drops the reserved bytes at indices 3 and 7 of 4-byte entries, e.g. a 2-entry
                // palette goes from 8 bytes to 6.
                byte[] colMap = new byte[colorMap.length - (bitcore ? 0 : 2)];
                for (int k = 0, l = 0; k < colorMap.length; k++) {
                    if (!bitcore && (k == 3 || k == 7)) {
                        continue;
                    } else {
                        colMap[l++] = colorMap[k];
                    }
                }

                PaletteTable p = new PaletteTable(colMap, false, false, 0, 2);

                colorModel = new IndexColorModel(
                        1, 2, p.getHighBytes(), p.getMidBytes(), p.getLowBytes());
                // Packed raster with 1 bit per pixel, so one row takes (twidth + 7) / 8 bytes.
                raster = Raster.createPackedRaster(
                        DataBuffer.TYPE_BYTE,
                        twidth,
                        theight,
                        1, 1, null);
                // Passes the unpadded packed row length, e.g. 2 bytes for width 10; read1Bit pads
                // it to 4 itself.
                read1Bit(sdi, bfOffBits, biWidth, biHeight, biCompression, (twidth + 7) / 8);
                break;
            }
            case 4: {
                read4Bit(sdi, bfOffBits, biBitCount, biWidth, biHeight, rlength, biCompression, maxlength, ilength);
                break;
            }
            case 8: {
                read8Bit(sdi, bfOffBits, biBitCount, biWidth, biHeight, rlength, biCompression, maxlength, ilength);
                break;
            }
            // Empty case: 16 bpp falls through to the shared 16/32 handling.
            case 16: {
            }
            case 32: {
                if (colorMasks == null) {
                    if (biBitCount == 16) {
                        // Masks used when none were read: 5-5-5 for 16 bpp, 8-8-8 for 32 bpp.
                        colorMasks = new int[]{0x00007C00, 0x000003E0, 0x0000001F};
                    } else {
                        colorMasks = new int[]{0x00FF0000, 0x0000FF00, 0x000000FF};
                    }
                }
                read16Or32Bit(sdi, bfOffBits, biBitCount, biWidth, biHeight, rlength, biCompression, ilength);
                break;
            }
            // Every other bit count, including 24, is read as 24-bit RGB.
            default: {
                read24Bit(sdi, bfOffBits, biWidth, biHeight, rlength, biCompression, ilength);
                break;
            }

        }

        //reset to data end position
        in.seek(imagePosition);

    }

    /***
     * reads 1 bit indexed data into java raster,
     * will not save a decoded version of this image
     *
     * @param sdi
     * @param bfOffBits   file offset to image data
     * @param iwidth      actual width of image in pixels
     * @param iheight     actual height of image in rows
     * @param biCompression compression method
     * @param ilength     bytes per row
     * @throws IOException
     * @throws BmpFormatException
     */
    private final void read1Bit(StreamDataInput sdi,
                                int bfOffBits,
                                int iwidth,
                                int iheight,
                                int biCompression,
                                int ilength) throws IOException, BmpFormatException {

        long fsize = sdi.getLength();

        sdi.seek(bfOffBits);

        // init values
        int offset;
        // A positive height marks bottom-up storage, so rows fill the raster from its last row
        // backward; a negative height is top-down. Example: width 10, height 4, ilength 2 gives
        // offsets 6, 4, 2, 0.
        int step = ilength;
        int rlength = ilength;
        // forward rows
        if (iheight > 0) {
            // start after last row
            offset = Math.abs(((iwidth + 7) / 8) * iheight) - ilength;
            // step backward
            step = -ilength;
        } else {
            // reverse
            // start at the first row
            offset = 0;
            // step forward rows
            step = ilength;
        }

        //its a 1bit index image
        if (biCompression == 0x0000) {
            // Rows are copied straight into the raster's backing array.
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();
            // read raster data
            byte[] row = new byte[(ilength + 3) & ~3];
            // Each file row is read with its padding to 4 bytes, but only rlength packed bytes are
            // copied.
            for (int i = 0, toRead = Math.abs(iheight); i < toRead; i++) {
                sdi.readFully(row);
                System.arraycopy(row, 0, rast, offset, rlength);
                // set next row
                offset += step;
            }
            //reset to bitmap end data
            sdi.seek(fsize);
            return;
        }
        throw new BmpFormatException(compressionName(biCompression) + " encoded 1bit bicolor bitmaps are not supported");
    }

    /***
     * reads 4 bit indexed data into java raster,
     * will not save a decoded version of this image
     *
     * @param sdi
     * @param bfOffBits
     * @param biBitCount  number of image bits
     * @param iwidth      actual width of image in pixels
     * @param iheight     actual height of image in rows
     * @param length
     * @param biCompression compression format
     * @param maxlength
     * @param ilength
     * @throws IOException
     * @throws BmpFormatException
     */
    private final void read4Bit(StreamDataInput sdi,
                                int bfOffBits,
                                short biBitCount,
                                int iwidth,
                                int iheight,
                                int length,
                                int biCompression,
                                int maxlength,
                                int ilength) throws IOException, BmpFormatException {
        long se = sdi.getPosition();
        long fe = sdi.getLength();


        sdi.seek(bfOffBits);


        // init values
        int rn = 0, offset = 0;
        // Raster bytes per row, used as the step between output rows.
        int blength = raster.getNumBands() * iwidth;
        int step = blength;
        // forward rows
        if (iheight > 0) {
            // start after last row
            offset = iwidth * iheight * 3 - blength;
            // step backward
            step = -blength;
        } else {
            // reverse
            // start at the first row
            offset = 0;
            // step forward rows
            step = blength;
        }


        if (biCompression == 0) {
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();
            // read raster data
            byte[] row = new byte[ilength];
            // One expanded R,G,B row, reused for every row; without a palette it stays zero.
            byte[] brow = new byte[iwidth * 3];
            // init bounds
            for (int i = 0; rn < Math.abs(iheight); i += ilength, rn++) {
                sdi.readFully(row);
                // convert if needed
                if (colorMap != null) {
                    // Each source byte holds two pixels, high nibble left, so 6 output bytes are
                    // written per byte. Example: 0x3A looks up entries 3 and 10 at 3 * stride and
                    // 10 * stride.
                    for (int pos = 0, i1 = 0; i1 < brow.length - 5; i1 += 6) {
                        int x = row[pos] & 0xFF;
                        int xh = ((x & 0xF0) >> 4) * colorMapStride;
                        int xl = ((x & 0x0F)) * colorMapStride;
                        brow[i1 + 0] = colorMap[xh + 2];
                        brow[i1 + 1] = colorMap[xh + 1];
                        brow[i1 + 2] = colorMap[xh];
                        brow[i1 + 3] = colorMap[xl + 2];
                        brow[i1 + 4] = colorMap[xl + 1];
                        brow[i1 + 5] = colorMap[xl];
                        pos++;
                    }
                }
                System.arraycopy(brow, 0, rast, offset, blength);
                //next row
                offset += step;
            }
        } else if (biCompression == 2) {
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();

            // read raster data
            byte[] data = new byte[maxlength];
            sdi.readFully(data);

            // RLE4 decodes to one byte per pixel, so the decoded row is the width padded to 4,
            // e.g. width 10 gives 12.
            int compWith = Math.abs(iwidth);
            int compHeight = Math.abs(iheight);
            int npad = compWith;
            int nrem = npad % 4;
            if (nrem != 0) {
                npad += (4 - nrem);
            }
            int flength = npad;

            // decode the data
            byte[] in = BmpDecoder.decodeRle(data, compHeight, flength, biBitCount);

            byte[] row = new byte[flength];
            byte[] brow = new byte[iwidth * 3];
            // init bounds
            for (int i = 0; i < in.length; i += flength, rn++) {
                // split mutlibyte pixels to rows
                System.arraycopy(in, i, row, 0, flength);
                // convert if needed
                if (colorMap != null) {
                    // << 2 multiplies by 4, the entry size: RLE only occurs with 40+ byte headers,
                    // which always use 4-byte entries.
                    for (int k = 0, l = 0; k < brow.length - 2; k += 3) {
                        int x = (row[l] & 0xFF) << 2;
                        brow[k + 0] = colorMap[x + 2];
                        brow[k + 1] = colorMap[x + 1];
                        brow[k + 2] = colorMap[x];
                        l++;
                    }
                }
                System.arraycopy(brow, 0, rast, offset, blength);
                //next row
                offset += step;
            }
        } else {

            throw new BmpFormatException(compressionName(biCompression) + " encoded grayscale bitmaps are not supported");
        }
        //reset to bitmap end data
        sdi.seek(fe);
    }

    /***
     * reads 8 bit indexed data into java raster,
     * will not save a decoded version of this image
     *
     * @param sdi
     * @param bfOffBits  file offset to image data
     * @param biBitCount number of image bits
     * @param iwidth     actual width of image in pixels
     * @param iheight    actual height of image in rows
     * @param length
     * @param biCompression compression format
     * @param maxlength
     * @param ilength
     */
    private final void read8Bit(StreamDataInput sdi,
                                int bfOffBits,
                                short biBitCount,
                                int iwidth,
                                int iheight,
                                int length,
                                int biCompression,
                                int maxlength,
                                int ilength) throws IOException, BmpFormatException {
        long se, fe;
        se = sdi.getPosition();
        fe = sdi.getLength();

        sdi.seek(bfOffBits);


        // init values
        int rn = 0, offset = 0;
        // Raster bytes per row; a positive height again fills from the last row backward.
        int blength = raster.getNumBands() * iwidth;
        int step = blength;
        // forward rows
        if (iheight > 0) {
            // start after last row
            offset = iwidth * iheight * 3 - blength;
            // step backward
            step = -blength;
        } else {
            // reverse
            // start at the first row
            offset = 0;
            // step forward rows
            step = blength;
        }


        //its a 8bit index image
        if (biCompression == 0) {
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();
            // read raster data
            byte[] row = new byte[ilength];
            byte[] brow = new byte[iwidth * 3];
            // init bounds
            for (int i = 0; rn < Math.abs(iheight); i += ilength, rn++) {
                sdi.readFully(row);
                // convert if needed
                if (colorMap != null) {
                    for (int pos = 0, i1 = 0; i1 < brow.length - 2; i1 += 3) {
                        // One palette index per byte, scaled by the entry size of this header.
                        int x = (row[pos] & 0xFF) * colorMapStride;
                        brow[i1 + 0] = colorMap[x + 2];
                        brow[i1 + 1] = colorMap[x + 1];
                        brow[i1 + 2] = colorMap[x];
                        pos++;
                    }
                }
                System.arraycopy(brow, 0, rast, offset, blength);
                //next row
                offset += step;
            }
        } else if (biCompression == 1) {
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();

            // read raster data
            byte[] data = new byte[maxlength];
            sdi.readFully(data);

            // decode the data
            byte[] in = BmpDecoder.decodeRle(data, Math.abs(iheight), ilength, biBitCount);

            byte[] row = new byte[ilength];
            byte[] brow = new byte[iwidth * 3];
            // init bounds
            for (int i = 0; i < in.length; i += ilength, rn++) {
                // split mutlibyte pixels to rows
                System.arraycopy(in, i, row, 0, ilength);
                // convert if needed
                if (colorMap != null) {
                    for (int k = 0, l = 0; k < brow.length - 2; k += 3) {
                        // Same 4-byte entry size as in read4Bit, since RLE8 needs a 40+ byte
                        // header.
                        int x = (row[l] & 0xFF) << 2;
                        brow[k + 0] = colorMap[x + 2];
                        brow[k + 1] = colorMap[x + 1];
                        brow[k + 2] = colorMap[x];
                        l++;
                    }
                }
                System.arraycopy(brow, 0, rast, offset, blength);
                //next row
                offset += step;
            }
        } else {

            throw new BmpFormatException(compressionName(biCompression) + " encoded grayscale bitmaps are not supported");
        }

        //reset to bitmap end data
        sdi.seek(fe);
    }

    /***
     * reads 16 or 32 bit encoded data into java raster,
     * will not save a decoded version of this image
     *
     * @param sdi
     * @param bfOffBits  file offset to image data
     * @param biBitCount number of image bits
     * @param iwidth     actual width of image in pixels
     * @param iheight    actual height of image in rows
     * @param length
     * @param biCompression compression format
     * @param ilength
     * @throws BmpFormatException
     * @throws IOException
     */
    private final void read16Or32Bit(StreamDataInput sdi,
                                     int bfOffBits,
                                     int biBitCount,
                                     int iwidth,
                                     int iheight,
                                     int length,
                                     int biCompression,
                                     int ilength) throws IOException, BmpFormatException {
        long se, fe;
        se = sdi.getPosition();
        fe = sdi.getLength();

        sdi.seek(bfOffBits);


        // init values
        int offset = 0;
        // length of a single row in bytes
        int blength = raster.getNumBands() * iwidth;
        int step = blength;
        // forward rows
        if (iheight > 0) {
            // start after last row
            offset = iwidth * iheight * 3 - blength;
            // step backward
            step = -blength;
        } else {
            // reverse
            // start at the first row
            offset = 0;
            // step forward rows
            step = blength;
        }

        // 3 = bitfields is used, 0 = default masks
        if (biCompression == 3 || biCompression == 0) {

            // Per mask: trailing zero count (shift), the mask moved down to bit 0, and its level
            // count. Example: 0x7C00 gives shift 10, mask 0x1F, 32 levels. A zero mask ends with
            // shift 32 and a single level, so that channel reads as 0.
            int[] shifts = new int[3];
            int[] imasks = new int[3];
            int[] iswidth = new int[3];
            for (int k = 0; k < 3; k++) {
                int cmask = colorMasks[k];
                int nshiftbits = 0;
                for (; nshiftbits < 32; nshiftbits++) {
                    if ((cmask & 0x01) == 1)
                        break;
                    cmask >>>= 1;
                }
                shifts[k] = nshiftbits;
                imasks[k] = cmask;
                iswidth[k] = cmask + 1;
            }
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();
            // read raster data
            byte[] row = new byte[ilength];
            byte[] brow = new byte[iwidth * 3];
            // init bounds
            int i = 0;
            int rn = 0;
            if (biBitCount == 16) {
                for (; rn < Math.abs(iheight); i += ilength, rn++) {
                    sdi.readFully(row);
                    // convert if needed
                    for (int pos = 0, k = 0; k < brow.length - 2; k += 3) {
                        // 16-bit pixels are two bytes, low byte first.
                        int x = ((row[pos + 1] & 0xFF) << 8) + (row[pos] & 0xFF);
                        // Scales a channel to 0 - 255 as value * 256 / levels, e.g. 5-bit 31 gives
                        // 31 * 256 / 32 = 248 and 8-bit 255 stays 255.
                        brow[k + 0] = (byte) (((x >>> shifts[0] & imasks[0]) << 8) / iswidth[0]);
                        brow[k + 1] = (byte) (((x >>> shifts[1] & imasks[1]) << 8) / iswidth[1]);
                        brow[k + 2] = (byte) (((x >>> shifts[2] & imasks[2]) << 8) / iswidth[2]);
                        pos += 2;
                    }
                    System.arraycopy(brow, 0, rast, offset, blength);
                    //next row
                    offset += step;
                }
            } else {
                for (; rn < Math.abs(iheight); i += ilength, rn++) {
                    sdi.readFully(row);
                    // convert if needed
                    for (int pos = 0, k = 0; k < brow.length - 2; k += 3) {
                        // 32-bit pixels are four bytes, low byte first; >>> below keeps a set top
                        // bit from spreading into the channel.
                        int x = ((row[pos + 3] & 0xFF) << 24) +
                                ((row[pos + 2] & 0xFF) << 16) +
                                ((row[pos + 1] & 0xFF) << 8) +
                                (row[pos] & 0xFF);
                        brow[k + 0] = (byte) (((x >>> shifts[0] & imasks[0]) << 8) / iswidth[0]);
                        brow[k + 1] = (byte) (((x >>> shifts[1] & imasks[1]) << 8) / iswidth[1]);
                        brow[k + 2] = (byte) (((x >>> shifts[2] & imasks[2]) << 8) / iswidth[2]);
                        pos += 4;
                    }
                    System.arraycopy(brow, 0, rast, offset, blength);
                    //next row
                    offset += step;
                }
            }
        } else {
            throw new BmpFormatException(compressionName(biCompression) + " encoded 16bit color bitmaps are not supported");
        }

        //reset to bitmap end data
        sdi.seek(fe);
    }

    /***
     * reads 24 bit rgb data into java raster,
     * will not save a decoded version of this image
     *
     * @param sdi
     * @param bfOffBits  file offset to image data
     * @param iwidth     actual width of image in pixels
     * @param iheight    actual height of image in rows
     * @param length
     * @param biCompression compression format
     * @param ilength
     * @throws BmpFormatException
     * @throws IOException
     */
    private final void read24Bit(StreamDataInput sdi,
                                 int bfOffBits,
                                 int iwidth,
                                 int iheight,
                                 int length,
                                 int biCompression,
                                 int ilength) throws IOException, BmpFormatException {
        long se, fe;
        se = sdi.getPosition();
        fe = sdi.getLength();
        // seek to pixel array
        sdi.seek(bfOffBits);

        // 24bit rgb data
        // length of one pixel row for padding
        // init raster values
        int offset = 0;
        // length of a single row in bytes
        int blength = raster.getNumBands() * iwidth;
        // length is theight * width * 3 here, so the bottom-up start is the last raster row.
        int step = blength;
        // forward rows
        if (iheight > 0) {
            // start after last row
            offset = length - blength;
            // step backward
            step = -blength;
        } else {
            // reverse
            // start at the first row
            offset = 0;
            // step forward rows
            step = blength;
        }


        // 0 means no compression
        if (biCompression == 0) {
            byte[] rast = ((DataBufferByte) raster.getDataBuffer()).getData();
            // read raster data
            byte[] row = new byte[ilength];
            // init bounds
            int i = 0;
            int rn = 0;
            // Rows are read with their padding, but only the first blength bytes are used.
            for (; rn < Math.abs(iheight); i += ilength, rn++) {
                sdi.readFully(row);
                // convert from bgr to rgb
                for (int k = 0, z; k < blength; k += 3) {
                    // Swaps the first and third byte of each pixel in place, turning file B,G,R
                    // into R,G,B.
                    z = row[k] & 0xFF;
                    row[k] = row[k + 2];
                    row[k + 2] = (byte) z;
                }
                // append row data to raster
                System.arraycopy(row, 0, rast, offset, blength);
                // set next row
                offset += step;
            }
        } else {
            throw new BmpFormatException(compressionName(biCompression) + " encoded 24bit rgb bitmaps are not supported");
        }

        //reset to bitmap end data
        sdi.seek(fe);
    }

    /***
     * decodes a runlength compressed image
     *
     * @param in         input data
     * @param iheight    number of rows
     * @param ibPos      bytes per row
     * @param biBitCount number of image bits,
     * @return return the uncompressed data
     */
    private static byte[] decodeRle(byte[] in, int iheight, int ibPos, short biBitCount) {
        // decode running rows
        int ro = 0;
        // absolute position
        int pos = 0;

        // Rows are counted down; a finished row goes to output row iheight - nrow, so the first
        // decoded row lands at index 0.
        int nrow = iheight;

        int tpos = 0;
        int trow = 0;

        // Set by a delta escape so the next flush resumes at the delta target instead of the next
        // row start.
        boolean negFlag = false;

        byte[] out = null;

        int b8 = 8;
        int b4 = 4;
        if (biBitCount == b8) {

            byte[] row = new byte[ibPos];
            out = new byte[ibPos * iheight];

            int count = 0, val = 0;
            // Data is read in count/value pairs, so at least two bytes must remain.
            while (pos + 1 < in.length) {
                // count
                count = in[pos++] & 0xFF;
                // value(s)
                val = in[pos++] & 0xFF;
                // encoded or absolute
                if (count == 0) {
                    // A zero count is an escape: 0 ends the row, 1 ends the data, 2 is a delta, 3
                    // - 255 starts an absolute run of that many bytes.
                    switch (val) {
                        // end of row
                        case 0:
                            // End of row forces a flush only for a partly filled row, so an
                            // end-of-row just after a full row adds no empty row.
                            if (ro != 0) {
                                ro = ibPos;
                            }
                            break;
                        // end of data
                        case 1:
                            ro = ibPos;
                            // Pushes pos past the end so the loop stops after the current row is
                            // flushed.
                            pos = in.length + 1;
                            break;
                        // delta
                        case 2:
                            // A delta needs two more bytes; a truncated one ends decoding.
                            if (pos + 2 > in.length) {
                                pos = in.length;
                                break;
                            }
                            // relmove row and position
                            int nxa = in[pos++] & 0xFF;
                            int nya = in[pos++] & 0xFF;
                            negFlag = true;
                            // The delta target is remembered and the current row is flushed at
                            // once. The row buffer is not cleared, so skipped pixels keep their
                            // earlier values.
                            tpos = ro + nxa;
                            trow = nrow - nya;
                            ro = ibPos;
                            break;
                        default:
                            // Absolute runs are padded to 2 bytes, so an odd count is followed by
                            // one filler byte, e.g. val 5 skips 1.
                            int pad = val & 1;
                            // Copying stops at the row end or the input end, whichever comes
                            // first.
                            while (val > 0 && ro < ibPos && pos < in.length) {
                                row[ro++] = in[pos++];
                                val--;
                            }
                            pos += pad;
                            break;
                    }
                } else {
                    // Encoded run: the value repeats count times, clipped at the row end.
                    while (count > 0 && ro < ibPos) {
                        row[ro++] = (byte) val;
                        count--;
                    }
                }
                // A full row is stored only while nrow is in 1..iheight, so deltas that move
                // outside the image drop rows.
                if (ro == ibPos) {
                    if (nrow > 0 && nrow < (iheight + 1))
                        // append row to output
                        System.arraycopy(
                                row, 0,
                                out, (iheight - nrow) * ibPos,
                                ibPos);
                    // reset row position
                    if (negFlag) {
                        ro = tpos;
                        nrow = trow;
                    } else {
                        ro = 0;
                        nrow--;
                    }
                    negFlag = false;
                }
            }
            return out;
        } else if (biBitCount == b4) {

            byte[] row = new byte[ibPos];
            out = new byte[ibPos * iheight];
            int count = 0, val = 0;
            int ri = 0; // row index
            // ri counts flushed rows and stops decoding after iheight of them.
            while (pos + 1 < in.length && ri < iheight) {
                // count
                count = in[pos++] & 0xFF;
                // value(s)
                val = in[pos++] & 0xFF;
                // encoded or absolute
                if (count == 0) {
                    switch (val) {
                        case 0:// end of row
                            if (ro != 0) {
                                ro = ibPos;
                            }
                            break;
                        case 1:// end of data
                            ro = ibPos;
                            pos = in.length + 1;
                            break;
                        case 2:// delta
                            if (pos + 2 > in.length) {
                                pos = in.length;
                                break;
                            }
                            // relmove row and position
                            int nxa = in[pos++] & 0xFF;
                            int nya = in[pos++] & 0xFF;
                            negFlag = true;
                            tpos = ro + nxa;
                            trow = nrow - nya;
                            ro = ibPos;
                            break;
                        default:
                            // A run of val nibbles takes (val + 1) / 2 bytes, padded to an even
                            // count, e.g. val 5 takes 3 bytes plus 1 filler, val 4 takes 2 and
                            // none.
                            int pad = ((val + 1) / 2) & 1;
                            while (val > 1 && ro + 1 < ibPos && pos < in.length) {
                                // The high nibble is the left pixel; each nibble becomes its own
                                // output byte.
                                row[ro++] = (byte) ((in[pos] >> 4) & 0xF);
                                row[ro++] = (byte) (in[pos++] & 0xF);
                                val -= 2;
                            }
                            if (val == 1 && ro < ibPos && pos < in.length) {
                                row[ro++] = (byte) (((in[pos++] & 0xF0) >> 4));
                            }
                            pos += pad;
                            break;
                    }
                } else {
                    byte i1, i2;
                    // Encoded 4-bit runs alternate the two nibbles, e.g. count 5 with 0x12 gives
                    // 1,2,1,2,1.
                    i1 = (byte) ((val >> 4) & 0xF);
                    i2 = (byte) ((val) & 0xF);
                    while (count > 1 && ro + 1 < ibPos) {
                        row[ro++] = i1;
                        row[ro++] = i2;
                        count -= 2;
                    }
                    if (count == 1 && ro < ibPos) {
                        row[ro++] = i1;
                    }
                }
                if (ro == ibPos) {
                    if (nrow > 0 && nrow < (iheight + 1))
                        // append row to output
                        System.arraycopy(
                                row, 0,
                                out, (iheight - nrow) * ibPos,
                                ibPos);
                    // reset row position
                    if (negFlag) {
                        ro = tpos;
                        nrow = trow;
                    } else {
                        ro = 0;
                        nrow--;
                    }
                    negFlag = false;
                    ri++;

                }
            }
        }
        // Bit counts other than 4 and 8 return null.
        return out;
    }

    /**
     * Maps the compression code to its standard name for error messages.
     */
    private static String compressionName(int biCompression) {
        switch (biCompression) {
            case 0:
                return "BI_RGB";
            case 1:
                return "BI_RLE8";
            case 2:
                return "BI_RLE4";
            case 3:
                return "BI_BITFIELDS";
            case 4:
                return "BI_JPEG";
            case 5:
                return "BI_PNG";
            default:
                return "BI_UNKNOWN";
        }
    }

    /**
     * Maps the info header size to a header name for log messages.
     */
    private static String headerName(int biSize) {
        switch (biSize) {
            case 12:
                return "OS/2 V1 BITMAPCOREHEADER";
            case 40:
                return "Windows V3 BITMAPINFOHEADER";
            case 64:
                return "OS/2 V2";
            case 108:
                return "Windows V4 BITMAPV4HEADER";
            case 124:
                return "Windows V5 BITMAPV5HEADER";
            default:
                return "Unknown Bitmap Header";
        }
    }

    /**
     * Before read has decoded an image, both arguments are null.
     */
    public ImageBase getImage() {
        return new BmpImage(colorModel, raster);
    }

}
