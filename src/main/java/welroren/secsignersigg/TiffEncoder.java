package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * a tiff image encoder utility class
 */
public class TiffEncoder {

    private TiffDirectory options;
    private long[] stripByteCounts;
    private boolean invertBilevel;
    private int photometricMode = -1;


    /**
     * constructs a tiff encoder with default values
     */
    public TiffEncoder(){
        this(null);
    }

    /**
     * constructs a tiff encoder with specified options
     */
    public TiffEncoder(TiffDirectory options){
        this.options = options != null ? options : new TiffDirectory();
    }

     /**
     * Writes the fields of a TIFF document to a byte sequence. A signature is a subset of a TIFF document
     * and is not a valid TIFF document on its own.
     * @param image the signature image to export
     * @param signatureType 1296891946 selects big endian output, any other value little endian output
     * @return the tiff signature as byte sequence
     * @throws IOException
     * @throws DecodeException
     */
    public static final byte[] buildSignature(TiffImage image, int signatureType) throws IOException, DecodeException{
        if (image == null) {
            return new byte[0];
        }
        final GrowableByteBuffer out = new GrowableByteBuffer();
        CountingDataOutput writer;
        if (signatureType == 1296891946){
            writer = new DataOutputWrapper(out);
        }
        else {
            writer = new LittleEndianDataOutput(out);
        }

        final Collection<TiffField> entries = image.getDirectory().getEntries();
        for (TiffField entry : entries) {
            int tag = entry.getTag();
            switch (tag) {
                case 50571:
                case 50572:
                case 50573:
                case 273:
                case 279:
                case 324:
                case 325:
                    // these tags are not part of the signature data
                    continue;
                default:
                    break;
            }
            writer.writeShort(entry.getTag());
            writer.writeShort(entry.getType());
            writer.writeInt(entry.getCount());
            if (entry.getValueByteCount() == 4){
                writer.writeInt((int) entry.getOffset());
            }
            else if (entry.getValueByteCount() <= 4){
                switch(entry.getType()){
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                        final byte[] b = entry.getBytes();
                        Objects.requireNonNull(b, "The value of a TIFF object to encode for signature is null.");
                        writer.write(b);
                        for (int j = entry.getValueByteCount(); j < 4; j++){
                            writer.write(0);
                        }
                        break;
                    case 3:
                    case 8:
                        writer.writeShort((int) entry.getOffset());
                        writer.writeShort(0);
                        break;
                    default:
                         writer.writeInt((int) entry.getOffset());
                         break;
                }
            }
        }
        for (TiffField entry : entries) {
            int tag = entry.getTag();
            switch (tag) {
                case 50571:
                case 50572:
                case 50573:
                case 273:
                case 279:
                case 324:
                case 325:
                    continue;
                default:
                    if (entry.getValueByteCount() <= 4) {
                        continue;
                    }
                    switch(entry.getType()){
                        case 1:
                        case 2:
                        case 6:
                            writer.write(entry.getStringValue().getBytes(StandardCharsets.UTF_8));
                                break;
                        case 3:
                        case 8:
                            for (int i = 0; i < entry.getCount(); i++){
                                writer.writeShort(entry.getIntValue(i));
                            }
                            break;
                        case 4:
                        case 9:
                            for (int i = 0; i < entry.getCount(); i++){
                                writer.writeInt(entry.getIntValue(i));
                            }
                            break;
                        case 5:
                            for (int i = 0; i < entry.getCount(); i++){
                                Rational ratio = (Rational) entry.getValue(i);
                                writer.writeInt(ratio.getNumerator());
                                writer.writeInt(ratio.getDenominator());
                            }
                            break;
                        case 7:
                            final byte[] b = entry.getBytes();
                            writer.write(b);
                            break;
                        case 11:
                            for (int i = 0; i < entry.getCount(); i++){
                                writer.writeFloat(entry.getFloatValue(i));
                            }
                            break;
                        default:
                            throw new DecodeException("Unsuppoprted TIFF signature directory entry offset type: " + entry.getType());
                    }
            }
        }

        // writing the image raw strip data
        for (int i = 0; i < image.getStripCount(); i++) {
            writer.write(image.getStripData(i));
        }
        final byte[] result = out.toByteArray();
        writer.close();
        return result;
    }


    /**
     * Encodes every page of a TIFF document to its own byte array
     * @param image the image to encode
     * @return the byte arrays, one per page
     * @throws IOException
     * @throws TiffException
     * @throws DecodeException
     * @throws ImageConversionException
     */
    public synchronized byte[][] encodePages(RenderedImage image) throws IOException, TiffException, DecodeException, ImageConversionException{
        byte[][] result;
        GrowableByteBuffer out_buffer = new GrowableByteBuffer();
        CountingDataOutput out = new DataOutputWrapper(out_buffer);
        if (image instanceof TiffDocument) {
            TiffDocument doc = (TiffDocument) image;
            result = new byte[doc.getProgress()][];
            for (int i = 0; i < doc.getProgress(); i++) {
                TiffImage page = (TiffImage) doc.getPage(i);
                writePage(page, out);
                out.close();
                result[i] = out_buffer.toByteArray();
                out_buffer = new GrowableByteBuffer();
                out = new DataOutputWrapper(out_buffer);
            }
        }
        else if (image instanceof TiffImage) {
            TiffImage page = (TiffImage) image;
            writePage(page, out);
            out.close();

            result = new byte[1][];
            result[0] = out_buffer.toByteArray();
        }
        else {
            TiffDocument doc = new TiffDocument();
            doc.addImage(image);
            TiffImage page = (TiffImage) doc.getPage(0);
            writePage(page, out);
            out.close();
            result = new byte[1][];
            result[0] = out_buffer.toByteArray();
        }
        return result;
    }

    /**
     * writes the strip data of one page
     * @throws TiffException
     * @throws DecodeException
     */
    private final void writePage(TiffImage image, CountingDataOutput out) throws TiffException, DecodeException, IOException{

        TiffField field;
        final Ifd ifd = image.getDirectory();
        field = ifd.getField(273);
        if (field == null){
            field = ifd.getField(324);
        }
        int[] stripOffsets = new int[field.getCount()];
        Map<Integer, TiffField> directoryData = buildTags(image);
        int compression = options.getCompressionScheme();
        int photometricMode = image.getDirectory().getPhotometric();
        boolean tiled = options.isTiled();
        boolean reduced = options.isReduced();
        boolean useRaw = options.isInverted() || (reduced && (photometricMode == 4 || photometricMode == 2 || photometricMode == 3));

        // fax compressions need bilevel image data
        if (!useRaw && tiled && (compression == 4 || compression == 3 || compression == 2)){
            if (!ImageUtils.isBilevel(image)){
                TiffDocument doc = new TiffDocument();
                try {
                    doc.addImage(ImageUtils.toDefaultBilevel(image));
                    image = (TiffImage) doc.getPage(0);
                }
                catch (Exception e){
                    Logger.logException(e);
                }
            }
        }
        writeEncodedStrips(0l, out, stripOffsets, directoryData, image);
    }


    /**
     * returns a tiff representation of the image, errors are logged
     */
    public synchronized byte[] encode(RenderedImage image){
        GrowableByteBuffer out = new GrowableByteBuffer();
        writeImage(image, out);
        return out.toByteArrayOrBuffer(false);
    }


    private final void writeImage(RenderedImage image, GrowableByteBuffer out_buffer){

        long pointer = 0;
        ImageExportProgressListener progressListener = options.getListener();
        try {
            CountingDataOutput out;
            if (options.getByteOrder() == 1296891946){
                out = new DataOutputWrapper(out_buffer);
                out.write(ImageConstants.TIFF_BE_HEADER);
            }
            else {
                out = new LittleEndianDataOutput(out_buffer);
                out.write(ImageConstants.TIFF_LE_HEADER);
            }

            // the first directory follows the 4 byte offset field
            pointer = out.position() + 4L;

            if (image != null) {
                out.writeInt((int) pointer);
                out.writeTimestamp(pointer);

                if (image instanceof TiffDocument) {
                    final TiffDocument doc = (TiffDocument) image;
                    int i = 0;
                    int numPages = doc.getProgress();
                    final Iterator<TiffImage> iterator = doc.pageIterator();
                    while (iterator.hasNext()) {
                        final TiffImage page = iterator.next();
                        final long last_pointer = writeDirectory(page, out);

                        if (progressListener != null){
                            progressListener.onProgress(numPages, i, (float) i / (float) numPages);
                        }
                        // write pointer to next directory
                        if (iterator.hasNext()) {
                            out.writeTimestamp(out.position()-4);
                            out.writeInt((int) last_pointer);
                            out.writeTimestamp(last_pointer);
                        }
                        i++;
                    }
                }
                else {
                    if (image instanceof TiffImage) {
                        final TiffImage page = (TiffImage) image;
                        writeDirectory(page, out);
                    }
                    else {
                        TiffDocument doc = new TiffDocument();
                        doc.addImage(image);
                        TiffImage page = (TiffImage) doc.getPage(0);
                        writeDirectory(page, out);
                    }
                }
            }
            else{
                out.writeInt(0);
            }
        }
        catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Writes one image file directory together with the data it points to.
     * @return the position behind the written data
     */
    private final long writeDirectory(TiffImage image, CountingDataOutput out) throws DecodeException, TiffException, IOException{
        final Ifd ifd = image.getDirectory();
        TiffField field;

        int compression = options.getCompressionScheme();
        int photometricMode = ifd.getPhotometric();

        boolean tiled = options.isTiled();
        boolean reduced = options.isReduced();
        boolean useRaw = options.isInverted() || (reduced && (photometricMode == 4 || photometricMode == 2 || photometricMode == 3));

        // fax compressions need bilevel image data
        if (!useRaw && tiled && (compression == 4 || compression == 3 || compression == 2)){
            if (!ImageUtils.isBilevel(image)){
                TiffDocument doc = new TiffDocument();
                try {
                    doc.addImage(ImageUtils.toDefaultBilevel(image));
                    image = (TiffImage) doc.getPage(0);
                }
                catch (Exception e){
                    Logger.logException(e);
                }
            }
        }

        stripByteCounts = null; // reset before the tags are collected

        Map<Integer, TiffField> directoryData = buildTags(image);
        if ((field = directoryData.get(325)) != null){
            field.setType(4);
            directoryData.put(325, field);
        }
        if ((field = directoryData.get(279)) != null){
            field.setType(4);
            directoryData.put(279, field);
        }
        if ((field = directoryData.get(262)) != null) {
            if (((int) field.getOffset()) != ifd.getPhotometric()){}
        }
        if (useRaw){
            directoryData.put(262, new TiffField(262, 3, 1, ifd.getPhotometric()));
        }
        else if (field == null){
            directoryData.put(262, new TiffField(262, 3, 1, 0));
        }
        if (invertBilevel && !useRaw && compression == 4){
            directoryData.get(262).setOffset(0L);
        }
        List<Integer> sortedKeys = new ArrayList<>(directoryData.keySet());
        Collections.sort(sortedKeys);

        // number of entries
        out.writeShort(sortedKeys.size());
        long entryPointer = out.position();
        // the data is written behind the entries (12 bytes each) and the 4 byte pointer to the next directory
        long pointer = entryPointer + 4L + sortedKeys.size() * 12;

        // position of the strip offset value that is filled in after the padding in the sparse case
        long timeCapsulePointer = 0;
        // the strip offset field that is updated in the sparse case
        TiffField timeCapsuleField = null;
        // position of the strip byte count value that is filled in after the strips in the sparse case
        long byteCountPointer = 0;

        for (Integer sortedKey : sortedKeys) {
            out.writeTimestamp(entryPointer);
            field = directoryData.get(sortedKey);
            int tag = field.getTag();
            // tag, type and count of the entry
            out.writeShort(field.getTag());
            out.writeShort(field.getType());
            out.writeInt(field.getCount());


            if (field.getValueByteCount() <= 4) {
                // values of up to 4 bytes are written into the entry itself
                switch (tag) {
                    case 259:
                        out.writeShort((int) field.getOffset());
                        out.writeShort(0);
                        break;
                    case 273:
                    case 324:
                        if (field.getCount() != 1) {
                            throw new DecodeException("wrong number of values for tag " + TiffField.tagName(field.getTag()));
                        }
                        out.writeInt((int) pointer);
                        field.setOffset(pointer);
                        if (options.isSparse()){
                            // remember the position to write the offset after the padding
                            timeCapsulePointer = out.position() - 4;
                            timeCapsuleField = field;
                        }
                        else {
                            final int[] outOffsets = new int[1];
                            if (useRaw){
                                pointer = writeRawStrips(pointer, out, outOffsets, image);
                            }
                            else {
                                pointer = writeEncodedStrips(pointer, out, outOffsets, directoryData, image);
                            }
                        }
                        break;
                    case 279:
                    case 325:
                        byteCountPointer = out.position();
                        if (stripByteCounts == null) {
                            out.writeInt((int) field.getOffset());
                        } else {
                            if (field.getType() == 3 && (long) Short.MAX_VALUE > stripByteCounts[0]) {
                                out.writeShort((short) stripByteCounts[0]);
                                out.writeShort(0);
                            } else {
                                out.writeInt((int) stripByteCounts[0]);
                            }
                        }
                        break;
                    default:
                        if (field.getType() == 3 || field.getType() == 8)
                        {
                            int dfield = (int) field.getOffset();
                            out.writeShort(dfield & 0xffff);
                            if (field.getValueByteCount() == 4){ // case of 2 shorts written to 4 bytes
                                out.writeShort((dfield >> 16) & 0xffff);
                            }
                            else {
                                out.writeShort(0);
                            }
                        } else {
                            out.writeInt((int) field.getOffset());
                        }
                }
                entryPointer += 12;
            }
            else {
                // larger values are written behind the directory, the entry holds their offset
                switch (tag) {
                    case 273:
                    case 324:
                        final long returnPointer = out.position();
                        final int[] outOffsets = new int[field.getCount()];
                        if (useRaw){
                            pointer = writeRawStrips(pointer, out, outOffsets, image);
                        }
                        else {
                            pointer = writeEncodedStrips(pointer, out, outOffsets, directoryData, image);
                        }
                        field.setOffset(pointer);

                        // setting data offset for this entry
                        out.writeTimestamp(returnPointer);
                        out.writeInt((int) pointer);

                        final long current_position = out.position();
                        // writing the offsets
                        out.writeTimestamp(pointer);
                        for (int offset : outOffsets) {
                            out.writeInt(offset);
                            pointer += 4;
                        }
                        entryPointer += 12;

                        out.writeTimestamp(current_position);

                        break;
                    case 325:
                    case 279:
                            out.writeInt((int) pointer);
                            field.setOffset(pointer);
                            entryPointer = out.position();
                            out.writeTimestamp(pointer);
                            for (long stripByteCount : stripByteCounts) {
                                if (field.getType() == 3 && (long) Short.MAX_VALUE > stripByteCount) {
                                    out.writeShort((short) stripByteCount);
                                    pointer += 2;
                                } else {
                                    out.writeInt((int) stripByteCount);
                                    pointer += 4;
                                }
                            }
                        break;
                    default:
                        out.writeInt((int) pointer);
                        field.setOffset(pointer);
                        entryPointer = out.position();
                        out.writeTimestamp(pointer);
                        switch (field.getType()) {
                            case 1:
                            case 2:
                            case 6: {
                                byte[] data = field.getStringValue().getBytes(StandardCharsets.UTF_8);
                                out.write(data);
                                pointer += data.length;
                                break;
                            }
                            case 3:
                            case 8:
                                for (int i = 0; i < field.getCount(); i++) {
                                    out.writeShort(field.getIntValue(i));
                                    pointer += 2;
                                }
                                break;
                            case 4:
                            case 9:
                                for (int i = 0; i < field.getCount(); i++) {
                                    out.writeInt(field.getIntValue(i));
                                    pointer += 4;
                                }
                                break;
                            case 5:
                                for (int i = 0; i < field.getCount(); i++) {
                                    Rational ratio = (Rational) field.getValue(i);
                                    out.writeInt(ratio.getNumerator());
                                    out.writeInt(ratio.getDenominator());
                                    pointer += 8;
                                }
                                break;
                            case 7: {
                                byte[] data = field.getBytes();
                                out.write(data);
                                pointer += data.length;
                                break;
                            }
                            case 11:
                                for (int i = 0; i < field.getCount(); i++) {
                                    out.writeFloat(field.getFloatValue(i));
                                    pointer += 4;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        }

        if (options.isSparse()) {
            byte[] sparseBadge = new byte[255];
            out.write(sparseBadge);
            pointer += sparseBadge.length;
        }


        if (options.isSparse() && timeCapsuleField != null) {
            // the strip data follows the padding, so its offset is written now
            out.writeTimestamp(timeCapsulePointer);
            out.writeInt((int) pointer);
            timeCapsuleField.setOffset(pointer);
            final int[] outOffsets = new int[1];
            if (useRaw){
                pointer = writeRawStrips(pointer, out, outOffsets, image);
            }
            else {
                pointer = writeEncodedStrips(pointer, out, outOffsets, directoryData, image);
            }
            if (byteCountPointer != 0) {
                out.writeTimestamp(byteCountPointer);
                out.writeInt((int) stripByteCounts[0]);
            }

        }

        out.writeTimestamp(entryPointer);
        out.writeInt(0);

        return pointer;
    }


    /**
     * Collects all fields that are needed to write the image.
     */
    private final Map<Integer, TiffField> buildTags(TiffImage image) throws TiffException{

        TiffField field;
        final Ifd ifd = image.getDirectory();
        int i, numSamples, dataType;
        int numExtraSamples = 0;
        int samplesExtraType = 0;

        Map<Integer, TiffField> tags = new HashMap<>(15);
        invertBilevel = false;

        TiffField fimageWidth = image.getDirectory().getField(256);
        TiffField imgageWidth = new TiffField(256, (fimageWidth == null) ? 4 : (int) fimageWidth.getType(), 1, image.getWidth());

        TiffField fimageHeight = image.getDirectory().getField(257);
        TiffField imageHeight = new TiffField(257, (fimageHeight == null) ? 4 : (int) fimageHeight.getType(), 1, image.getHeight());

        tags.put(256, imgageWidth);
        tags.put(257, imageHeight);

        if (options.isMultiPage()){
            // DateTime field in the TIFF date format, terminated by a null character
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String eos = String.valueOf('\u0000');
            String imageDescription = dateFormat.format(new Date()) + eos;
            TiffField imgDescriptionField = new TiffField(306, 2, imageDescription.length(), imageDescription);
            tags.put(306, imgDescriptionField);
        }

        ColorSpace cs;
        int [] sampleSize;

        boolean reduced = options.isReduced();
        boolean useRaw = options.isInverted() && ((ifd.getStripOffsets().length > 0) || (ifd.getStripByteCounts().length > 0));
        int photometric = ifd.getPhotometric();

        if (useRaw){
            for (TiffField entry : ifd.getEntries()){
                tags.putIfAbsent(entry.getTag(), entry);
            }
            for (TiffField entry :  options.getEntries()) {
                tags.putIfAbsent(entry.getTag(), entry);
            }
            return tags;
        }
        if (!useRaw && reduced && (photometric == 4 || photometric == 2 || photometric == 3)){
            for (TiffField entry : ifd.getEntries()){
                tags.putIfAbsent(entry.getTag(), entry);
            }
            for (TiffField entry :  options.getEntries()) {
                tags.putIfAbsent(entry.getTag(), entry);
            }
            stripByteCounts = new long[1];
            return tags;
        }

        if (options.getFillOrder() == 0) {}
        boolean tiled = false;

        options.setImageWidth(image.getWidth());
        options.setImageLength(image.getHeight());


        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        // SampleModel and ColorModel have all info about color, bits and such

        SampleModel sampleModel = image.getSampleModel();
        ColorModel colorModel = image.getColorModel();

        if (colorModel == null || sampleModel == null){
            throw new TiffException("an image without samplemodel and colormodel cant be encoded into tiff data");
        }
        numSamples = sampleModel.getNumBands();
        sampleSize = sampleModel.getSampleSize();
        short[] bitsPerSample = new short[sampleSize.length];
        for (int j = 0; j < sampleSize.length; j++){
            if (sampleSize[j] != sampleSize[0]){
                throw new TiffException("sample bits have different values, all samples must have same bitdepth");
            }
            bitsPerSample[j] = (short) sampleSize[j];
        }

        dataType = sampleModel.getDataType();
        short bits0 = bitsPerSample[0];
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                if (bits0 != 1 && bits0 != 4 && bits0 != 8) {
                    throw new TiffException("byte databuffer requires 1 4 or 8-bit data (firstBit=" + bits0 + ")");
                }
                break;
            case DataBuffer.TYPE_USHORT:
            case DataBuffer.TYPE_SHORT:
                if (bits0 != 16) {
                    throw new TiffException("short or ushort databuffer requires 16-bit data (firstBit=" + bits0 + ")");
                }
                break;
            case DataBuffer.TYPE_INT:
            case DataBuffer.TYPE_FLOAT:
                if (bits0 != 32) {
                    throw new TiffException("short or ushort databuffer requires 32-bit data (firstBit=" + bits0 + ")");
                }
                break;
            default:
                throw new TiffException("unsupported datatype of image");
        }

        if (colorModel instanceof IndexColorModel) {
            if (dataType != DataBuffer.TYPE_BYTE) {
                throw new TiffException("short pallette color image arent supported");
            }
        }

        boolean tiledOption = options.isTiled();
        int compression = options.getCompressionScheme();
        switch (compression) {
            case 2:
            case 3:
            case 4:
                if ((colorModel.getPixelSize() != 1 || numSamples != 1) && !tiledOption) {
                    throw new TiffException("compression " + TiffImage.compressionName(compression) + " requires bilevel image data");
                }
                break;
            default:
                break;
        }

        int photometricValue = 0;
        short[] colorMapShort = null;          // 3 RGB 16-bit N-array

        if (colorModel instanceof IndexColorModel) {
            byte mapRed[], mapGreen[], mapBlue[];

            IndexColorModel indexColorModel = (IndexColorModel) colorModel;

            int mapSize = indexColorModel.getMapSize();

            // check for bilevel
            if (bitsPerSample[0] == 1 && numSamples == 1) {

                if (mapSize != 2) {
                    throw new TiffException("bilevel images have to have a 2-byte indexmap");
                }

                mapRed = new byte[mapSize];
                mapGreen = new byte[mapSize];
                mapBlue = new byte[mapSize];
                indexColorModel.getReds(mapRed);
                indexColorModel.getGreens(mapGreen);
                indexColorModel.getBlues(mapBlue);

                if (((mapRed[0] & 0xff) == 0) && ((mapRed[1] & 0xff) == 0xff) &&
                        ((mapGreen[0] & 0xff) == 0) && ((mapGreen[1] & 0xff) == 0xff) &&
                        ((mapBlue[0] & 0xff) == 0) && ((mapBlue[1] & 0xff) == 0xff)) {

                    // bilevel image: index 0 is black, index 1 is white
                    photometricMode = 0;
                    photometricValue = 1;
                    // signalize that value have to be inverted
                    invertBilevel = true;
                } else if (((mapRed[0] & 0xff) == 0xff) && ((mapRed[1] & 0xff) == 0) &&
                        ((mapGreen[0] & 0xff) == 0xff) && ((mapGreen[1] & 0xff) == 0) &&
                        ((mapBlue[0] & 0xff) == 0xff) && ((mapBlue[1] & 0xff) == 0)) {
                    // bilevel image: index 0 is white, index 1 is black
                    photometricMode = 0;
                    invertBilevel = false;
                } else {
                    // bilevel image with custom colormap
                    photometricMode = 0;
                    photometricValue = 3;
                }

            } else if (numSamples == 1) {
                photometricMode = 5;
                photometricValue = 3;
            }

            // write RedGreenBlue
            if (photometricValue == 3) {
                mapSize = indexColorModel.getMapSize();
                mapRed = new byte[mapSize];
                mapGreen = new byte[mapSize];
                mapBlue = new byte[mapSize];

                indexColorModel.getReds(mapRed);
                indexColorModel.getGreens(mapGreen);
                indexColorModel.getBlues(mapBlue);

                // test if colormap already exists
                field = ifd.getField(320);
                if (field != null) {
                    // write existing entries
                    colorMapShort = field.getShortArray();
                } else {
                    // create new colormap
                    colorMapShort = new short[mapSize * 3];

                    i = 0;
                    int i_red = 0;
                    int i_green = mapSize;
                    int i_blue = mapSize * 2;
                    while (i < mapSize) {
                        colorMapShort[i_red++] = (short) ((mapRed[i] << 8) & 0xffff);
                        colorMapShort[i_green++] = (short) ((mapGreen[i] << 8) & 0xffff);
                        colorMapShort[i_blue++] = (short) ((mapBlue[i] << 8) & 0xffff);
                        i++;
                    }
                }
            }
        } else {
            cs = colorModel.getColorSpace();
            switch (cs.getType()) {
                case ColorSpace.TYPE_RGB:
                    photometricMode = 6;
                    photometricValue = 2;
                    break;
                case ColorSpace.TYPE_GRAY:
                    photometricMode = 2;
                    photometricValue = 1;
                    break;
                case ColorSpace.TYPE_CMYK:
                    photometricMode = 9;
                    photometricValue = 5;
                    break;
                default:
                    throw new TiffException("unsupported colorspace type " + cs.getType());
            }
            if (numSamples > 1) {
                numExtraSamples = numSamples - cs.getNumComponents();
            }

            if (numExtraSamples == 1 && colorModel.hasAlpha()) {
                if (colorModel.isAlphaPremultiplied()) {
                    samplesExtraType = 1;
                } else {
                    samplesExtraType = 2;
                }
            }
        }

        int tileWidth, tileLength;
        if (tiled) {
            tileWidth = options.getImageWidth() > 0 ? options.getImageWidth() : image.getTileWidth();
            tileLength = options.getImageLength() > 0 ? options.getImageLength() : image.getTileHeight();
        } else {
            tileWidth = image.getWidth();
            tileLength = options.getImageLength() > 0 ? options.getImageLength() : 8;
        }
        int tilesAcross = (tiled) ? (imgWidth + tileWidth - 1) / tileWidth : 1;
        int tilesDown = (tiled) ? (imgHeight + tileLength - 1) / tileLength : (int) Math.ceil((double) imgHeight / tileLength);
        int tileCount = (tiled) ? tilesAcross * tilesDown : tilesDown;

        stripByteCounts = new long[tileCount];
        final long[] outOffsets = new long[tileCount];

        long tileByteCounts = (long) Math.ceil(((double) bitsPerSample[0] / (double) 8) * tileWidth * numSamples);
        long tileBytes = tileByteCounts * tileLength;

        for (i = 0; i < tileCount; i++) {
            stripByteCounts[i] = tileBytes;
        }
        if (!tiled) {
            // only last strip may be smaller...
            stripByteCounts[tileCount - 1] = (imgHeight - (tileLength * (tileCount - 1))) * tileByteCounts;
        }

        tags.put(277, new TiffField(277, 3, 1, numSamples));
        if (numSamples != 1) {
            tags.put(284, new TiffField(284, 3, 1, 1));
        }
        tags.put(258, new TiffField(258, 3, numSamples, bitsPerSample));
        tags.put(259, new TiffField(259, 3, 1, compression));
        tags.put(262, new TiffField(262, 3, 1, photometricValue));

        if (tiled) {
            tags.put(322, new TiffField(322, 4, 1, tileWidth));
            tags.put(323, new TiffField(323, 4, 1, tileLength));
            tags.put(324, new TiffField(324, 4, tileCount, outOffsets));
            tags.put(325, new TiffField(325, 4, tileCount, stripByteCounts));
        } else {
            tags.put(273, new TiffField(273, 4, tileCount, outOffsets));
            tags.put(278, new TiffField(278, 4, 1, tileLength));
            tags.put(279, new TiffField(279, 4, tileCount, stripByteCounts));
        }
        if (colorMapShort != null) {
            tags.put(320, new TiffField(320, 3, colorMapShort.length, colorMapShort));
        }
        if (numExtraSamples > 0) {
            short[] extraSampleTypes = new short[numExtraSamples];
            for (i = 0; i < numExtraSamples; i++) {
                extraSampleTypes[i] = (short) samplesExtraType;
            }
            tags.put(338, new TiffField(338, 3, extraSampleTypes.length, extraSampleTypes));
        }

        if (dataType != DataBuffer.TYPE_BYTE) {
            short[] sampleFormat = new short[numSamples];
            sampleFormat[0] = 2;
            if (dataType == DataBuffer.TYPE_FLOAT) {
                sampleFormat[0] = 3;
            } else if (dataType == DataBuffer.TYPE_USHORT) {
                sampleFormat[0] = 1;
            }

            for (i = 1; i < numSamples; i++) {
                sampleFormat[i] = sampleFormat[0];
            }
            tags.put(339, new TiffField(339, 3, sampleFormat.length, sampleFormat));
        }

        if ((photometricMode == 0) && (photometricValue == 1 || photometricValue == 0) &&
                (compression == 2 || compression == 3 || compression == 4)) {

            boolean reverseFillOrder = false;
            int fillorder = reverseFillOrder ? 2 : 1;
            tags.put(266, new TiffField(266, 3, 1, fillorder));


            if (compression == 3) {
                boolean twoDimensional = true;
                boolean uncompressedMode = false;
                int t4options = 0;
                if (twoDimensional) {
                    t4options |= 1;
                }
                if (uncompressedMode) {
                    t4options |= 0x04;
                }
                tags.put(292, new TiffField(292, 4, 1, t4options));
            } else if (compression == 4) {
                tags.put(293, new TiffField(293, 4, 1, 0));
            }

        }

        // copy the other fields
        int[] tagIds = new int[]{274, 282, 283, 296, 254, 37000, 284};

        for (int tagId : tagIds) {
            if ((field = ifd.getField(tagId)) != null) {
                tags.put(tagId, field);
            }
        }
        for (TiffField entry : options.getEntries()){
            tags.putIfAbsent(entry.getTag(), entry);
        }
        return tags;
    }

    /**
     * Converts the image data strip by strip to bytes, compresses every strip
     * and writes it into the output stream.
     *
     * @param pointer the position where the strip data starts
     * @param out the output stream
     * @param flexibleOffsets receives the offset of every written strip
     * @param directoryData the fields of the directory
     * @param image the image to write
     * @return the position behind the written data
     * @throws java.io.IOException if writing fails
     */
    private final long writeEncodedStrips(long pointer, CountingDataOutput out, int[] flexibleOffsets, Map<Integer, TiffField> directoryData, TiffImage image) throws IOException, DecodeException, TiffException{
        SampleModel sm = image.getSampleModel();
        final int[] sampleSize = sm.getSampleSize();
        int dataType = sm.getDataType();
        int numSamples = sm.getNumBands();

        // strip positions
        int stripX = 0;
        int stripY = 0;
        int imgWidth = (int) directoryData.get(256).getOffset();
        int imgHeight = (int) directoryData.get(257).getOffset();
        int compression = (int) directoryData.get(259).getOffset();
        boolean useCompression = compression != 6 && compression != 7;
        // packed 1-bit data and 8-bit component data may be copied directly from the raster
        boolean copyPossible = sampleSize[0] == 1 && sm instanceof MultiPixelPackedSampleModel && dataType == DataBuffer.TYPE_BYTE
                || sampleSize[0] == 8 && sm instanceof ComponentSampleModel;
        boolean directCopy = false;
        boolean tiled = false;
        int stripWidth;
        int stripHeight;
        if (tiled){
            stripWidth = (int)directoryData.get(322).getOffset();
            stripHeight = (int)directoryData.get(323).getOffset();
            directoryData.get(324).getCount();
        }
        else {
            stripWidth = imgWidth;
            stripHeight = (int)directoryData.get(278).getOffset();
            directoryData.get(273).getCount();
        }

        // bytes of one row of a strip
        int pDataSize1 = (int) Math.ceil(((double) sampleSize[0] / (double) 8) * stripWidth * numSamples);
        byte[] stripData = null;
        // raw image bytes before compression
        byte[] sampleBytes = null;
        int[] samples = null;
        float[] sampleData = null;
        if (useCompression) {
            switch (dataType) {
                case DataBuffer.TYPE_BYTE:
                    sampleBytes = new byte[stripHeight * stripWidth * numSamples];
                    break;
                case DataBuffer.TYPE_USHORT:
                case DataBuffer.TYPE_SHORT:
                    sampleBytes = new byte[2 * stripHeight * stripWidth * numSamples];
                    break;
                case DataBuffer.TYPE_INT:
                case DataBuffer.TYPE_FLOAT:
                    sampleBytes = new byte[4 * stripHeight * stripWidth * numSamples];
                    break;
                default:
                    break;
            }
        }
        int endY = stripY + imgHeight;
        int endX = stripX + imgWidth;
        int offsetIndex = 0;
        int strip = 0;

        for (int y = stripY; y < endY; y += stripHeight) {
            int stripCountY = tiled ? stripHeight : Math.min(stripHeight, endY - y);

            // number of samples in this strip (not bytes)
            int pixelCount = stripCountY * stripWidth * numSamples;
            for (int x = stripX; x < endX; x += stripWidth) {
                Raster r = image.getData(new Rectangle(x, y, stripWidth, stripCountY));
                if (copyPossible) {
                    if (sampleSize[0] == 8) {
                        ComponentSampleModel csm = (ComponentSampleModel) r.getSampleModel();
                        int pixelStride = csm.getPixelStride();
                        int scanlineStride = csm.getScanlineStride();
                        if (pixelStride == numSamples && scanlineStride == pDataSize1) {
                            directCopy = true;
                            int[] bankIndices = csm.getBankIndices();
                            int[] bandOffsets = csm.getBandOffsets();
                            for (int band = 0; directCopy && band < numSamples; band++) {
                                if (bankIndices[band] != 0 || bandOffsets[band] != band) {
                                    directCopy = false;
                                    break;
                                }
                            }
                        } else {
                            directCopy = false;
                        }
                    } else {
                        MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel) r.getSampleModel();
                        if (mppsm.getNumBands() == 1 && mppsm.getDataBitOffset() == 0
                                && mppsm.getPixelBitStride() == 1) {
                            directCopy = true;
                        }
                    }
                }

                if (!directCopy) {
                    // read raster data from source image
                    if (dataType == DataBuffer.TYPE_FLOAT) {
                        sampleData = r.getPixels(x, y, stripWidth, stripCountY, sampleData);
                    } else {
                        samples = r.getPixels(x, y, stripWidth, stripCountY, samples);
                    }
                }

                switch (sampleSize[0]) {
                    case 1:
                        if (directCopy) {
                            byte[] rasterBytes = ((DataBufferByte) r.getDataBuffer()).getData();
                            MultiPixelPackedSampleModel mppsm = (MultiPixelPackedSampleModel) r.getSampleModel();
                            int scanlineStride = mppsm.getScanlineStride();
                            int offset = mppsm.getOffset(x - r.getSampleModelTranslateX(),
                                    y - r.getSampleModelTranslateY());
                            if (scanlineStride == pDataSize1) {
                                System.arraycopy(rasterBytes, offset, sampleBytes, 0, pDataSize1 * stripCountY);
                            } else {
                                int pos = 0;
                                for (int row = 0; row < stripCountY; row++) {
                                    System.arraycopy(rasterBytes, offset, sampleBytes, pos, pDataSize1);
                                    offset += scanlineStride;
                                    pos += pDataSize1;
                                }
                            }
                        } else {
                            int i = 0;
                            int sampleIndex = 0;
                            for (int row = 0; row < stripCountY; row++) {
                                // write complete bytes for bilevel images
                                for (int s1 = 0; s1 < stripWidth / 8; s1++) {
                                    int b = (samples[sampleIndex++] << 7 |
                                            samples[sampleIndex++] << 6 |
                                            samples[sampleIndex++] << 5 |
                                            samples[sampleIndex++] << 4 |
                                            samples[sampleIndex++] << 3 |
                                            samples[sampleIndex++] << 2 |
                                            samples[sampleIndex++] << 1 |
                                            samples[sampleIndex++]);
                                    sampleBytes[i++] = (byte) b;
                                }
                                // write rest
                                int rest = stripWidth % 8;
                                if (rest > 0) {
                                    int b = 0;
                                    for (int s1 = 0; s1 < rest; s1++) {
                                        b |= samples[sampleIndex++] << (7 - s1);
                                    }
                                    sampleBytes[i++] = (byte) b;
                                }
                            }
                        }

                        stripData = compressStrip(sampleBytes, stripCountY * ((stripWidth + 7) / 8), stripWidth, stripHeight);

                        break;
                    case 4: {
                        int i = 0;
                        int sampleIndex = 0;
                        for (int row = 0; row < stripCountY; row++) {
                            for (int s1 = 0; s1 < stripWidth / 2; s1++) {
                                int b = (samples[sampleIndex++] << 4 |
                                        samples[sampleIndex++]);
                                sampleBytes[i++] = (byte) b;
                            }
                            if ((stripWidth % 2) == 1) {
                                // write last half
                                int b = samples[sampleIndex++] << 4;
                                sampleBytes[i++] = (byte) b;
                            }
                        }

                        stripData = compressStrip(sampleBytes, stripCountY * ((stripWidth + 1) / 2), stripWidth, stripHeight);
                        break;
                    }
                    case 8:
                        if (useCompression) {
                            if (directCopy) {
                                byte[] rasterBytes = ((DataBufferByte) r.getDataBuffer()).getData();
                                ComponentSampleModel csm = (ComponentSampleModel) r.getSampleModel();
                                int offset = csm.getOffset(x - r.getSampleModelTranslateX(),
                                        y - r.getSampleModelTranslateY());
                                int scanlineStride = csm.getScanlineStride();
                                if (scanlineStride == pDataSize1) {
                                    System.arraycopy(rasterBytes, offset, sampleBytes, 0, pDataSize1 * stripCountY);
                                } else {
                                    int pos = 0;
                                    for (int row = 0; row < stripCountY; row++) {
                                        System.arraycopy(rasterBytes, offset, sampleBytes, pos, pDataSize1);
                                        offset += scanlineStride;
                                        pos += pDataSize1;
                                    }
                                }
                            } else {
                                for (int i1 = 0; i1 < pixelCount; i1++) {
                                    sampleBytes[i1] = (byte) samples[i1];
                                }
                            }
                        }
                        stripData = compressStrip(sampleBytes, pixelCount, stripWidth, stripCountY);
                        break;
                    case 16: {
                        int byteIndex = 0;
                        for (int j = 0; j < pixelCount; j++) {
                            short s = (short) samples[j];
                            sampleBytes[byteIndex++] = (byte) ((s & 0xff00) >> 8);
                            sampleBytes[byteIndex++] = (byte) (s & 0x00ff);
                        }
                        stripData = compressStrip(sampleBytes, pixelCount << 1, stripWidth, stripHeight);
                        break;
                    }
                    case 32: {
                        int byteIndex = 0;
                        if (dataType == DataBuffer.TYPE_INT) {
                            for (int j = 0; j < pixelCount; j++) {
                                int s = samples[j];
                                sampleBytes[byteIndex++] = (byte) ((s & 0xff000000) >> 24);
                                sampleBytes[byteIndex++] = (byte) ((s & 0x00ff0000) >> 16);
                                sampleBytes[byteIndex++] = (byte) ((s & 0x0000ff00) >> 8);
                                sampleBytes[byteIndex++] = (byte) (s & 0x000000ff);
                            }
                        } else {
                            for (int j = 0; j < pixelCount; j++) {
                                int s = Float.floatToIntBits(sampleData[j]);
                                sampleBytes[byteIndex++] = (byte) ((s & 0xff000000) >> 24);
                                sampleBytes[byteIndex++] = (byte) ((s & 0x00ff0000) >> 16);
                                sampleBytes[byteIndex++] = (byte) ((s & 0x0000ff00) >> 8);
                                sampleBytes[byteIndex++] = (byte) (s & 0x000000ff);
                            }
                        }
                        stripData = compressStrip(sampleBytes, pixelCount << 2, stripWidth, stripHeight);
                        break;
                    }
                    default:
                        break;
                }
                samples = null;
                sampleData = null;
                // write strip to file and update pointers
                stripByteCounts[strip++] = stripData.length;

                flexibleOffsets[offsetIndex++] = (int) pointer;

                out.writeTimestamp(pointer);
                out.write(stripData);
                pointer += stripData.length;

                stripData = null;
            }
        }
        return pointer;
    }

    /**
     * Writes the raw strip data of the image into the stream without
     * compressing or encoding it.
     *
     * @param pointer actual pointer to the outputstream
     * @param out the outputstream
     * @param flexibleOffsets the array to fill with the offsets of the written strips
     * @return the pointer position after the additinal data was written
     * @throws java.io.IOException if writing fails
     */
    private final long writeRawStrips(long pointer, CountingDataOutput out, final int[] flexibleOffsets, TiffImage image) throws IOException{

        stripByteCounts = new long[image.getStripCount()];
        out.writeTimestamp(pointer);
        for (int i_strip = 0; i_strip < image.getStripCount() && i_strip < flexibleOffsets.length; i_strip++) {
            byte[] stripData = image.getStripData(i_strip);
            out.write(stripData);
            flexibleOffsets[i_strip] = (int) pointer;
            stripByteCounts[i_strip] = stripData.length;
            pointer += stripData.length;
        }
        return pointer;
    }

    private final synchronized byte[] compressStrip(byte[] stripData, int datalen, int stripWidth, int stripHeight) throws TiffException{

        int compression = (this.options == null) ? 1 : options.getCompressionScheme();

        switch (compression) {
            case 1:
                if (stripData.length != datalen) {
                    byte [] temp = new byte[datalen];
                    System.arraycopy(stripData, 0, temp, 0, datalen);
                    return temp;
                }
                return stripData;
            case 5:
                return new LzwCompressor().compress(stripData);
            case 32773:
                return PackBitsCompressor.encodePackBits(stripData);
            case 4: {
                final boolean lsbFirst = false;

                int bufsize = stripHeight * ((int) Math.ceil(((stripWidth + 1) / 2 * 9 + 2) / 8.0) + 2) + 12;
                byte[] result = new byte[bufsize];
                CcittG4Encoder t4Encoder = new CcittG4Encoder(options, stripWidth, stripHeight, lsbFirst);

                int compressedDatalen;
                if (invertBilevel) {
                    // bilevel image have to be inverted (if bilevel image had inverted colormap)
                    byte[] inverted = new byte[stripWidth * stripHeight];
                    System.arraycopy(stripData, 0, inverted, 0, stripData.length);
                    for (int j = 0; j < inverted.length; j++) {
                        inverted[j] = (byte) (inverted[j] ^ 0xff);
                    }
                    compressedDatalen = t4Encoder.encode(inverted, result);
                } else {
                    compressedDatalen = t4Encoder.encode(stripData, result);
                }
                byte[] temp = new byte[compressedDatalen];
                System.arraycopy(result, 0, temp, 0, compressedDatalen);
                return temp;
            }
            case 8:
            case 32946:
                return new DeflateCompressor().compress(stripData);
            default:
                throw new TiffException("compression method is not implemented: " + TiffImage.compressionName(compression));
        }
    }

}
