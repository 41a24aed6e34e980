/*
 * Holds TIFF writing options: byte order, compression scheme, tiling, the reduced, inverted,
 * multi-page and sparse flags, image size, and a map of TiffField values keyed by Integer. The
 * byte-order and compression setters reject unsupported values with TiffException; the other
 * setters store their value as given.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.HashMap;

/**
 * TiffDirectory.
 */
public class TiffDirectory extends ImageWriteOptions
    {
    private HashMap<Integer, TiffField> entries   = new HashMap<Integer, TiffField >();
    private int                         byteOrder;
    private int                         compression2;
    private boolean                     tiled;
    private boolean                     reduced;
    private boolean                     inverted;
    private boolean                     multiPage;
    private boolean                     sparse;
    private int                         imageWidth;
    private int                         imageLength;

    public TiffDirectory()
        {
        super();

        // format and compression are inherited from ImageWriteOptions. compression2 is the field
        // that setCompressionScheme changes and getCompressionScheme returns; both compression
        // fields start at 1.
        format       = 0;
        compression  = 1;
        byteOrder    = 1296891946; // "MM" (Motorola) byte order
        compression2 = 1;
        tiled        = false;
        reduced      = false;
        inverted     = false;
        // -1 width and length mean no image size has been set yet.
        imageWidth   = -1;
        imageLength  = -1;
        }

    /**
     * @param byteOrder
     */
    public void setByteOrder(int  byteOrder) throws TiffException
        {
        // Only "II" (Intel) and "MM" (Motorola) byte orders are accepted
        if ((byteOrder != 1229531648) && (byteOrder != 1296891946))
            throw new TiffException("byteorder " + byteOrder + " is not supported");

        // Reached only for the two accepted values, so byteOrder always holds one of them.
        this.byteOrder = byteOrder;
        }

    /**
     * @return int
     */
    public int getByteOrder()
        {
        return (byteOrder);
        }

    /**
     * @param compBits
     */
    public void setCompressionScheme(int compBits) throws TiffException
        {
        // Compression schemes that cannot be written
        if ((compBits == 6)     ||
            (compBits == 7)     ||
            (compBits == 32766) ||
            (compBits == 32771) ||
            (compBits == 32809) ||
            (compBits == 34661) ||
            (compBits == 34676) ||
            (compBits == 34677) ||
            (compBits == 34715))
            {
            // The listed scheme numbers are refused, and the message names them through
            // TiffImage.compressionName; any other number is stored without a check.
            throw new TiffException("compression " + TiffImage.compressionName(compBits) + " is not supported");
            }

        this.compression2 = compBits;
        }

    /**
     * @return int
     */
    public int getCompressionScheme()
        {
        return (compression2);
        }

    /**
     * @param tiled
     */
    public void setTiled(boolean tiled)
        {
        this.tiled = tiled;
        }

    /**
     * @return boolean
     */
    public boolean isTiled()
        {
        return(tiled);
        }

    /**
     * @param reduced
     */
    public void setReduced(boolean reduced)
        {
        this.reduced = reduced;
        }

    /**
     * @return boolean
     */
    public boolean isReduced()
        {
        return(reduced);
        }

    /**
     * @param inverted
     */
    public void setInverted(boolean inverted)
        {
        this.inverted = inverted;
        }

    /**
     * @return boolean
     */
    public boolean isInverted()
        {
        return(inverted);
        }

    /**
     * @return boolean
     */
    public boolean isMultiPage()
        {
        // multiPage and sparse are never assigned in this class, so they stay false.
        return(multiPage);
        }

    /**
     * @return boolean
     */
    public boolean isSparse()
        {
        return(sparse);
        }

    /**
     * @return the TIFF fill order of the written data: 1, the most significant bit first
     */
    public int getFillOrder()
        {
        return(1);
        }

    /**
     * @return java.util.Collection
     */
    public Collection<TiffField> getEntries()
        {
        // values() is a view of the map, so later changes to entries show through the returned
        // collection.
        return(entries.values());
        }

    /**
     * @param width
     */
    public void setImageWidth(int width)
        {
        imageWidth = width;
        }

    /**
     * @return int
     */
    public int getImageWidth()
        {
        return(imageWidth);
        }

    /**
     * @param length
     */
    public void setImageLength(int length)
        {
        imageLength = length;
        }

    /**
     * @return int
     */
    public int getImageLength()
        {
        return(imageLength);
        }
    }
