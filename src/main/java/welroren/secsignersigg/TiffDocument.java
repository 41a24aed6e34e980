/*
 * Holds a multi-page TIFF as a list of TiffImage pages and an index to a current page, and
 * presents the whole document as one RenderedImage by forwarding raster, size and model queries to
 * that page. Pages come from decoded bytes in loadBytes, from other documents, or from any
 * RenderedImage that createPage turns into a baseline TIFF directory with one uncompressed strip.
 * The forwarding getters first call ensureValidPage, which resets the page that is current at the
 * time and then reselects a valid index. toBytes passes the document to ImageWriter, and
 * insertSignature stores signature bytes as an extra field of one page.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class TiffDocument extends ImageBase implements TiffConstants, MultiImage
{
    private List<TiffImage> pages; //IFDs encoded as RenderedImages (TIFFImage)
    /**
     * Index into pages of the page that the RenderedImage getters forward to; setPage(int) stores
     * only indexes inside the list.
     */
    private int pageIndex;
    // written back as the byte order when encoding
    private int ifdOffset;
    /**
     * Original encoded bytes, used only by getRawChunk; reset sets this back to null.
     */
    private byte[] rawData;
    /**
     * Only loadBytes fills this, copying it from a decoded document; getDescriptionText and
     * getMessage turn null into an empty string.
     */
    private String description;
    
    public TiffDocument()
    {
        this.pages = new ArrayList<>();
        this.pageIndex = 0;
    }
    
    /**
     * Returns bytes from offset up to but excluding upTo, clipped at the end of rawData; with 100
     * bytes, offset 90 and upTo 120 give a 10-byte chunk. Returns null when no raw data is set.
     */
    public byte[] getRawChunk(long offset, long upTo)
    {
        if(hasRawData())
        {
            int length = (int) (upTo - offset);
            if(offset + length > rawData.length) 
                length = (int)(rawData.length-offset);
            
            byte[] rawDataChunk = new byte[length];
            try
            {
                // If the copy throws, the error and sizes are logged and the chunk array is still
                // returned instead of an exception.
                System.arraycopy(rawData, (int) offset, rawDataChunk, 0, rawDataChunk.length);
            } catch(Exception e) 
            {
                Logger.logInfo("_rawData.length: " + rawData.length + " startOffset: " + offset + " rawDataChunk.length: " + rawDataChunk.length);
                Logger.logException(e);
            }
            return rawDataChunk;
        }
        return null;
    }
    
    public void setRawData(byte[] data)
    {
        this.rawData = data;
    }
    
    public boolean hasRawData()
    {
        return (rawData != null);
    }
    
    /**
     * A whole document contributes all of its pages, a TiffImage is appended as it is, and any
     * other image is converted with its pixel data; an ImageConversionException is logged and
     * nothing is added.
     */
    public void addImage(RenderedImage image)
    {
        if(image instanceof TiffDocument)
            addDocument((TiffDocument)image);
        else if(image instanceof TiffImage)
            addPage((TiffImage)image);
        else
            try
            {
                addPage(toTiffPage(image));
            } catch(ImageConversionException ex)
            {
                Logger.logError("Could not add image to tiff document: " + ex.getMessage());
            }
    }
    
    public TiffImage toTiffPage(RenderedImage image) throws ImageConversionException, DecodeException, IfdException
    {
        return createPage(image, false);
    }
    
    /**
     * Builds a directory with standard TIFF tags for one uncompressed strip: 254 subfile type, 256
     * and 257 width and length, 259 compression 1, 273 strip offset, 284 planar configuration 1
     * and 296 resolution unit 2, plus photometric, bits per sample, orientation, rows per strip,
     * samples per pixel and strip byte count. Field type 3 is SHORT and 4 is LONG. With headerOnly
     * the pixels are not converted, and the page keeps the raster and models.
     */
    public TiffImage createPage(RenderedImage image, boolean headerOnly) throws ImageConversionException, DecodeException, IfdException
    {
        if(image == null)
            throw new ImageConversionException("cannot convert null instance of RenderedImage");
        SampleModel sm = image.getSampleModel();
        ColorModel cm = image.getColorModel();
        int length = sm.getNumBands();
        int bpp = cm.getPixelSize();
        // At least three bands and at least 24 bits per pixel count as RGB.
        boolean isRgb = length >= 3 && bpp >= 24;
        boolean isBgr = false;
        boolean isCmyk = !cm.getColorSpace().isCS_sRGB() && ImageUtils.isCmykColorSpace(image);
        if(sm instanceof ComponentSampleModel)
        {
            ComponentSampleModel csm = (ComponentSampleModel) sm;
            int[] offsets = csm.getBandOffsets();
            // An interleaved layout such as {2,1,0}, where band 0 sits at offset 2 and band 2 at
            // offset 0, is BGR; its red and blue bytes are swapped below so the strip is in RGB
            // order.
            if(offsets != null && offsets.length >= 3)
                isBgr = (offsets[0] == 2 && offsets[2] == 0);
        }
        
        byte[] pixels = null;
        if(!headerOnly)
        {
            boolean isTrueColor = (length == 4 && bpp == 32);
            if(isCmyk)
            {
                pixels = ImageConverter.rasterToBytes(image.getData());
                // CMYK bytes are inverted when the color space class name contains "Inverted".
                if(cm.getColorSpace().getClass().getName().contains("Inverted"))
                    pixels = ImageUtils.invertBytes(pixels);
            } else
            {
                try
                {
                    pixels = ImageConverter.sampleModelToBytes(image.getData(), sm, isTrueColor);
                } catch(ImageReadException e)
                {
                    throw new ImageConversionException(e.getMessage(), e);
                }
                if(isBgr && isRgb)
                    pixels = ImageConverter.swapRedBlue(pixels);
            }
            // Converted 4-band 32-bit and CMYK pages are described as three 8-bit samples, so they
            // take the RGB branch below. A 4-band 32-bit page built with headerOnly keeps length 4
            // and bpp 32 and gets photometric 5 with four samples.
            if(isTrueColor || isCmyk)
            {
                length = 3;
                bpp = 24;
            }
        }
        // fields: tag, field type, count, value
        Ifd ifd = new Ifd();
        ifd.addField(new TiffField(254, 4, 1, 0));
        ifd.addField(new TiffField(256, 3, 1, image.getWidth()));
        ifd.addField(new TiffField(257, 3, 1, image.getHeight()));
        ifd.addField(new TiffField(259, 3, 1, 1));
        ifd.addField(new TiffField(273, 4, 1, 0));
        ifd.addField(new TiffField(284, 3, 1, 1));
        ifd.addField(new TiffField(296, 3, 1, 2));
        
        // For one band at one bit, photometric depends on the low byte of palette entry 1. With
        // entries black then white, that byte is 0xFF, so Math.abs gives 1 and the page is
        // BlackIsZero (1). With white then black it is 0, so the page is WhiteIsZero (0).
        if(length == 1 && bpp == 1) // bi-tonal image
        {
            byte rgb[] = new byte[2];
            rgb[0] = (byte) cm.getRGB(0);
            rgb[1] = (byte) cm.getRGB(1);
            
            int photometricInterpretation = Math.abs(rgb[1]);
            if(photometricInterpretation != 0)
                photometricInterpretation = 1;
            
            ifd.addField(new TiffField(262, 3, 1, photometricInterpretation));
            ifd.addField(new TiffField(258, 3, 1, 1));
        } else if(length == 1 && bpp == 8) //greyscale
        {
            ifd.addField(new TiffField(262, 3, 1, 1));
            ifd.addField(new TiffField(258, 3, 1, 8));
        } else if(length == 3 && bpp == 24) // RGB
        {
            ifd.addField(new TiffField(262, 3, 1, 2));
            ifd.addField(new TiffField(258, 3, 3, new short[] { 8, 8, 8 }));
        } else if(length == 3 && bpp == 32)
        {
            ifd.addField(new TiffField(262, 3, 1, 2));
            ifd.addField(new TiffField(258, 3, 3, new short[] { 8, 8, 8 }));
        } else if(length == 4 && bpp == 32)
        {
            ifd.addField(new TiffField(262, 3, 1, 5));
            ifd.addField(new TiffField(258, 3, 4, new short[] { 8, 8, 8, 8 }));
        } else
        {
            // Every other band and bit-depth combination is tagged as palette color (3) with a
            // single sample of bpp bits.
            ifd.addField(new TiffField(262, 3, 1, 3));
            ifd.addField(new TiffField(258, 3, 1, bpp));
        }
        ifd.addField(new TiffField(274, 3, 1, 1));
        // Rows per strip equal to the image height puts the whole image into one strip.
        ifd.addField(new TiffField(278, 3, 1, image.getHeight()));
        ifd.addField(new TiffField(277, 3, 1, length));
        if(!headerOnly && pixels != null)
        {
            // With converted pixels, the strip byte count is the length of the byte array handed
            // to the page.
            ifd.addField(new TiffField(279, 4, 1, pixels.length));
            return new TiffImage(this, ifd, pixels);
        } else
        {
            Raster raster = image.getData();
            // Without converted pixels, the count is the number of elements in the raster's data
            // buffer.
            ifd.addField(new TiffField(279, 4, 1, raster.getDataBuffer().getSize()));
            return new TiffImage(this, ifd, image.getData(), cm, sm);
        }
    }
    
    public void addPage(TiffImage page)
    {
        pages.add(page);
    }
    
    /**
     * Appends the same TiffImage objects that the other document holds and replaces this
     * document's ifdOffset with the other's.
     */
    public void addDocument(TiffDocument document)
    {
        this.ifdOffset = document.getIfdOffset();
        pages.addAll(document.pages);
    }

    @Override
    public int getProgress()
    {
        // Page count; the page indexes checked in this class must stay below it.
        return pages.size();
    }
    
    /**
     * A TiffImage is stored only when the index is inside the list. Any other image is converted
     * with only its header fields and set at that index through List.set. In both cases
     * setPage(int) then selects the index, which it ignores when out of range.
     */
    public void setPage(int page, RenderedImage image)
    {
        if(image instanceof TiffImage)
        { //nothing more to fiddle with
            if(page >= 0 && page < getProgress())
                pages.set(page, (TiffImage)image);
        } else
        {
            try
            {
                // true: only the header fields are built, the pixel data is not converted
                TiffImage newPage = createPage(image, true);
                if(newPage != null)
                    pages.set(page, newPage);
            } catch(ImageConversionException ex)
            {
                Logger.logWarning("couldnt convert RenderedImage to set as new page " + page + ": " + ex.getMessage());
            }
        }
        setPage(page);
    }
    
    @Override
    public void setPage(int page)
    {
        // Out-of-range indexes leave the selection unchanged without any error.
        if(page < 0 || page >= getProgress())
            return;
        Object p = pages.get(page);
        if(p == null)
            throw new IllegalArgumentException("page " + page + " is null");
        if(!(p instanceof TiffImage))
            throw new IllegalArgumentException("page " + page + " isn't a TIFFImage");
        // clear the current image's data
        if(getCurrentPage() != null)
            getCurrentPage().reset();
        this.pageIndex = page;
    }
    
    @Override
    public int getPageCount()
    {
        return pages.size();
    }
    
    /**
     * Returns null only for an empty list, and otherwise relies on pageIndex being inside the
     * list.
     */
    private final TiffImage getCurrentPage()
    {
        if(pages.isEmpty())
            return null;
        return pages.get(pageIndex);
    }
    
    @Override
    public RenderedImage getPage(int page)
    {
        // Unlike the forwarding getters, this neither validates nor changes the current page.
        return pages.get(page);
    }
    
    public TiffImage getTiffPage(int page)
    {
        return (TiffImage) getPage(page);
    }
    
    @Override
    public List<TiffImage> getImages()
    {
        // Returns a new list, so adding to it or removing from it leaves pages unchanged, but the
        // TiffImage objects are shared.
        return new ArrayList<>(pages);
    }
    
    public void setIfdOffset(int value)
    {
        this.ifdOffset = value;
    }
    
    public int getIfdOffset()
    {
        return ifdOffset;
    }

    @Override
    public WritableRaster getRaster()
    {
        ensureValidPage();
        return getCurrentPage().getRaster();
    }
    
    public Iterator<TiffImage> pageIterator()
    {
        return pages.iterator();
    }

    @Override
    public boolean isMultiPage()
    {
        ensureValidPage();
        return getCurrentPage().isMultiPage();
    }

    @Override
    public boolean isEncoded()
    {
        ensureValidPage();
        return getCurrentPage().isEncoded();
    }

    @Override
    public boolean isEmpty()
    {
        ensureValidPage();
        return getCurrentPage().isEmpty();
    }
    
    /**
     * Keeps pageIndex when it is in bounds and otherwise selects page 0. Either way, setPage
     * resets the page that is current before the call, so each forwarding getter resets the
     * current page before reading from it. With no pages, getCurrentPage returns null to the
     * caller.
     */
    private final void ensureValidPage()
    {
        if(pageIndex > -1 && pageIndex < getProgress())
            setPage(pageIndex);
        else
            setPage(0);
    }
    
    public float getFloatWidth()
    {
        ensureValidPage();
        return getCurrentPage().getWidth();
    }

    public float getFloatHeight()
    {
        ensureValidPage();
        return getCurrentPage().getHeight();
    }

    @Override
    public int getWidth()
    {
        // The cast truncates toward zero, so a width of 99.7 is reported as 99.
        return (int) getFloatWidth();
    }
    
    @Override
    public int getHeight()
    {
        return (int) getFloatHeight();
    }
    
    @Override
    public int getMinX()
    {
        ensureValidPage();
        return getCurrentPage().getMinX();
    }

    @Override
    public int getMinY()
    {
        ensureValidPage();
        return getCurrentPage().getMinY();
    }

    @Override
    public ColorModel getColorModel()
    {
        ensureValidPage();
        return getCurrentPage().getColorModel();
    }

    @Override
    public SampleModel getSampleModel()
    {
        ensureValidPage();
        return getCurrentPage().getSampleModel();
    }

    @Override
    public Raster getData()
    {
        ensureValidPage();
        return getCurrentPage().getData();
    }

    @Override
    public Raster getData(Rectangle rectangle)
    {
        ensureValidPage();
        return getCurrentPage().getData(rectangle);
    }

    @Override
    public Raster getTile(int i, int i1)
    {
        ensureValidPage();
        return getCurrentPage().getTile(i, i1);
    }

    @Override
    public String getFormatName()
    {
        return "welroren.image.tiff.TIFFDocument";
    }

    @Override
    public int getImageType()
    {
        return 0;
    }

    @Override
    public String getDescription()
    {
        return "image/tiff";
    }
    
    /**
     * A null array is ignored and keeps the current state. Otherwise the document is cleared and
     * the bytes are decoded. A decoded TiffDocument hands over its page list, raw bytes, offset
     * and description, and the list object itself is shared. Any other decoded image goes through
     * addImage.
     */
    public void loadBytes(byte[] bytes) throws ImageReadException, ImageConversionException
    {
        if(bytes == null)
            return;
        reset();
        this.pageIndex = 0;
        try
        {
            ImageBase iml = ImageDecoder.readImage(bytes); // let's try to read anything we are able to
            if(iml instanceof TiffDocument)
            {
                TiffDocument idoc = (TiffDocument) iml;
                this.rawData = idoc.rawData;
                this.pages = idoc.pages;
                this.ifdOffset = idoc.ifdOffset;
                this.description = idoc.description;
            } else
            {
                addImage(iml);
            }
        } catch(Exception ex)
        {
            // ImageReadException passes through unchanged; every other failure is logged and
            // wrapped in ImageConversionException.
            if(ex instanceof ImageReadException)
                throw (ImageReadException) ex;
            Logger.logException(ex);
            throw new ImageConversionException("error loading new image data: " + ex.getMessage(), ex);
        }
    }
    
    public String getDescriptionText()
    {
        return (description != null ? description : "");
    }
    
    @Override
    public void reset()
    {
        // Clears each page and empties the list, but keeps description, ifdOffset and pageIndex.
        if(pages != null)
        {
            for(TiffImage page : pages)
                if(page != null)
                    page.clear(true);
            pages.clear();
        } else
            pages = new ArrayList<>(1);
        rawData = null;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        int pageNum = 0;
        Iterator<TiffImage> iter = pageIterator();
        while(iter.hasNext())
        {
            TiffImage page = iter.next();
            // Pages are numbered from 1 in this text.
            sb.append("tiffimage: page ").append(++pageNum).append("\n");
            sb.append(page.toString()).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Encodes every page through ImageWriter, with the inverted and reduced flags set and the byte
     * order taken from ifdOffset. An UnsupportedImageTypeException becomes a ParseException at
     * offset 0, and IOException passes through.
     */
    public byte[] toBytes() throws ParseException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        TiffDirectory params = new TiffDirectory();
        params.setInverted(true);
        params.setReduced(true);
        try
        {
            params.setByteOrder(getIfdOffset());
            ImageWriter.writeImage(baos, this, params);
        } catch(UnsupportedImageTypeException e)
        {
            throw new ParseException("Could not encode the TIFF image: " + e.getMessage(), 0);
        }
        return baos.toByteArray();
    }
    
    @Override
    public int getMaximum()
    {
        return 7;
    }

    @Override
    public String getMessage()
    {
        return getDescriptionText();
    }
    
    /**
     * Takes a signature byte array and writes it as a field of a given page in this tiff
     * 
     * @param signature
     * @param signedPage
     */
    public void insertSignature(byte[] signature, int signedPage) throws ParseException, DecodeException, IfdException
    {
        Objects.requireNonNull(signature, "The signature to insert into the TIFF is null.");
        // Rejects both -1 and the page count itself, since valid indexes run from 0 to
        // getProgress() - 1.
        if(signedPage < 0 || signedPage >= getProgress())
            throw new ParseException("TIFF signature index " + signedPage + " is invalid.", 0);
        // Type 7 is the TIFF UNDEFINED type, so the count equals the number of signature bytes and
        // the bytes are stored as they are.
        TiffField sigField = new TiffField(50571, 7, signature.length, signature);
        TiffImage page = pages.get(signedPage);
        // The field is handed to the selected page's own directory handling, and no other page is
        // changed.
        page.readEntry(sigField);
    }
}
