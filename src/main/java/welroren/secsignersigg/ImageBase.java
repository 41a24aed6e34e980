package welroren.secsignersigg;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class for single-tile images backed by a writable raster.
 */
public abstract class ImageBase implements RenderedImage, ImageConstants
{
    /**
     * Creates an AWT image from encoded image bytes.
     *
     * @param bytes
     *            the byte array of the image content
     * @return the image, or null if the bytes are null
     */
    public static Image createAwtImage(byte[] bytes)
    {
        if (null == bytes)
            return null;
        
        return Toolkit.getDefaultToolkit().createImage(bytes);
    }

    protected ColorModel colorModel;
    protected SampleModel sampleModel;
    protected WritableRaster raster;
    protected Properties properties;
    protected int width;
    protected int height;

    /**
     * Defaults to a 1x1 size. The raster stays null until setSource is called.
     */
    protected ImageBase()
    {
        this (1, 1);
    }

    /**
     * The width and height stored here are not used by getWidth or getHeight, which read the
     * raster instead.
     */
    protected ImageBase(int width, int height)
    {
        this.width = width;
        this.height = height;
        this.properties = new Properties();
    }

    /**
     * Shares the source image's raster and color model without copying them. A null source leaves
     * the state unchanged and returns null.
     */
    protected ImageBase setSource(BufferedImage sourceImage)
    {
        if (sourceImage == null)
            return null;

        this.colorModel = sourceImage.getColorModel();
        this.raster = sourceImage.getRaster();
        this.sampleModel = this.raster.getSampleModel();
        return this;
    }

    public String getFormatName()
    {
        return "abstract welroren.image.Image";
    }

    public int getImageType()
    {
        return -1;
    }

    public abstract String getDescription();

    public int getProgress()
    {
        return 1;
    }

    public RenderedImage getPage(int pageNbr)
    {
        return this;
    }

    public boolean isMultiPage()
    {
        return false;
    }

    public boolean isEncoded()
    {
        return false;
    }

    public void setPage(int nbr)
    {

    }

    /**
     * Always false here, whether or not a raster has been set.
     */
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Gets the width in pixels of this RenderedImage
     *
     * @return width
     */
    @Override
    public int getWidth()
    {
        return getRaster().getWidth();
    }

    /**
     * Gets the height in pixels of this RenderedImage
     *
     * @return height
     */
    @Override
    public int getHeight()
    {
        return getRaster().getHeight();
    }

    /**
     * Gets the X coordinate of the upper left pixel of this RenderedImage.
     *
     * @return minX
     */
    @Override
    public int getMinX()
    {
        return getRaster().getMinX();
    }

    /**
     * Gets the Y coordinate of the upper left pixel of this RenderedImage.
     *
     * @return minY
     */
    @Override
    public int getMinY()
    {
        return getRaster().getMinY();
    }

    /**
     * Gets the minimum tile index in the x direction. Always 0 for welroren.image.Image.
     */
    @Override
    public int getMinTileX()
    {
        return 0;
    }

    /**
     * Gets the minimum tile index in the y direction. Always 0 for welroren.image.Image.
     */
    @Override
    public int getMinTileY()
    {
        return 0;
    }

    /**
     * Gets the number of tiles in the x direction. Always 1 for welroren.image.Image.
     */
    @Override
    public int getNumXTiles()
    {
        return 1;
    }

    /**
     * Gets the number of tiles in the y direction. Always 1 for welroren.image.Image.
     */
    @Override
    public int getNumYTiles()
    {
        return 1;
    }

    /**
     * Gets the X offset of the tile grid relative to the origin.
     *
     * @return getRaster().getSampleModelTranslateX()
     */
    @Override
    public int getTileGridXOffset()
    {
        return getRaster().getSampleModelTranslateX();
    }

    /**
     * Gets the Y offset of the tile grid relative to the origin.
     *
     * @return getRaster().getSampleModelTranslateY()
     */
    @Override
    public int getTileGridYOffset()
    {
        return getRaster().getSampleModelTranslateY();
    }

    /**
     * Gets the height of a tile (the raster's height).
     */
    @Override
    public int getTileHeight()
    {
        return getRaster().getHeight();
    }

    /**
     * Gets the width of a tile (the raster's width).
     */
    @Override
    public int getTileWidth()
    {
        return getRaster().getWidth();
    }

    /**
     * Returns a reference to the image ColorModel.
     *
     * @return ColorModel colorModel
     */
    @Override
    public ColorModel getColorModel()
    {
        return colorModel;
    }

    /**
     * Returns a reference to the image SampleModel.
     *
     * @return SampleModel sampleModel
     */
    @Override
    public SampleModel getSampleModel()
    {
        return sampleModel;
    }

    /**
     * Returns the image's underlying writable raster.
     *
     * @return WritableRaster raster
     */
    public WritableRaster getRaster()
    {
        return raster;
    }

    /**
     * This image has no source images.
     */
    @Override
    public Vector<RenderedImage> getSources()
    {
        return null;
    }

    /**
     * Returns this image as a single tile. The tile index must be (0, 0) and the image data
     * is returned by getRaster().
     *
     * @param tileX
     *            Must be 0
     * @param tileY
     *            Must be 0
     */
    @Override
    public Raster getTile(int tileX, int tileY)
    {
        if (tileX == 0 && tileY == 0)
            return getRaster();
        
        throw new ArrayIndexOutOfBoundsException ("welroren.image.Image only has one tile (0,0)");
    }

    /**
     * Creates a data raster for this image.
     *
     * @return a copy of the current raster, or of an empty rectangle if there is no raster
     */
    @Override
    public Raster getData()
    {
        // The rectangle is placed at minX and minY, so it matches the raster bounds even for a
        // child raster.
        Raster r1 = getRaster();
        Rectangle r;
        
        if (r1 != null)
        {
            int x = r1.getMinX ();
            int y = r1.getMinY ();
            int width = r1.getWidth ();
            int height = r1.getHeight ();
            
            r = new Rectangle (x, y, width, height);
            r.setLocation (x, y);
        }
        else
            r = new Rectangle (0, 0, 0, 0);
        
        return getData (r);
    }

    /**
     * Creates a data raster for the given rectangle within this image.
     */
    @Override
    public Raster getData(Rectangle r)
    {
        WritableRaster dest = Raster.createWritableRaster(getRaster().getSampleModel(), r.getLocation());

        int x = r.x, y = r.y;
        int w = r.width;
        int h = r.height;

        // Integral transfer types are copied as raw data elements, and the rest pixel by pixel.
        // The row buffer is reused on every iteration.
        if (getRaster().getTransferType() <= DataBuffer.TYPE_INT)
        {
            Object obj = null;

            for (int i = y; i < y + h; i++)
            {
                obj = getRaster().getDataElements(x, i, w, 1, obj);
                dest.setDataElements(x, i, w, 1, obj);
            }
        }
        else
        {
            int[] pixel = null;

            for (int i = y; i < y + h; i++)
            {
                pixel = getRaster().getPixels(x, i, w, 1, pixel);
                dest.setPixels(x, i, w, 1, pixel);
            }
        }

        return dest;
    }

    /**
     * Copies this image's data elements into the rows of the given raster.
     *
     * @param dest
     *            the raster to process, or null if a copy of the image data should be
     *            created
     * @return <code>dest</code> if it is non-null, otherwise a new WritableRaster
     */
    @Override
    public WritableRaster copyData(WritableRaster dest)
    {
        // A null dest returns a fresh copy of the data. Otherwise each row of dest is read from
        // this image and written into dest.
        if (dest == null)
        {
            return (WritableRaster)getData();
        }

        int x = dest.getMinX();
        int y = dest.getMinY();
        int w = dest.getWidth();
        int h = dest.getHeight();
        Object obj = null;

        for (int i = y; i < y + h; i++)
        {
            obj = getRaster().getDataElements(x, i, w, 1, obj);
            dest.setDataElements(x, i, w, 1, obj);
        }

        return dest;
    }

    @Override
    public String[] getPropertyNames()
    {
        // Both property lookups return null when properties has been cleared.
        if (properties == null)
            return null;
        
        return properties.keySet().toArray(new String[0]);
    }

    @Override
    public Object getProperty(String name)
    {
        if (properties == null)
            return null;
        
        return properties.getProperty (name);
    }

    @Override
    public String toString()
    {
        return getFormatName() + ": type=" + getImageType() + "   cm=" + colorModel + "   r=" + raster;
    }

    /**
     * Drops the raster and models, which leaves the accessors that use getRaster throwing until
     * setSource is called again.
     */
    public void reset()
    {
        this.sampleModel = null;
        this.colorModel = null;
        this.raster = null;
    }
}
