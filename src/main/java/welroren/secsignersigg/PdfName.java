package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/**
 * A PDF Name object.
 */
public class PdfName extends PdfObject
{
    /* Predefined system types */
    public static final PdfName CATALOG = new PdfName("Catalog", true);
    /**
     * Predefined names are built through the private constructor, which takes the name without the
     * leading slash.
     */
    public static final PdfName PAGES = new PdfName("Pages", true);
    public static final PdfName PAGE = new PdfName("Page", true);
    public static final PdfName STRUCT_TREE_ROOT = new PdfName("StructTreeRoot", true);
    public static final PdfName XREF = new PdfName("XRef", true);
    public static final PdfName PDF = new PdfName("PDF", true);
    public static final PdfName TEXT = new PdfName("Text", true);
    public static final PdfName XML = new PdfName("XML", true);
    public static final PdfName METADATA = new PdfName("Metadata", true);
    public static final PdfName XOBJECT = new PdfName("XObject", true);
    public static final PdfName FORM = new PdfName("Form", true);
    public static final PdfName ANNOT = new PdfName("Annot", true);
    public static final PdfName WIDGET = new PdfName("Widget", true);
    public static final PdfName SIG = new PdfName("Sig", true);
    public static final PdfName STAMP = new PdfName("Stamp", true);
    public static final PdfName IMAGE = new PdfName("Image", true);
    public static final PdfName DCT_DECODE = new PdfName("DCTDecode", true);
    public static final PdfName CCITT_FAX_DECODE = new PdfName("CCITTFaxDecode", true);
    public static final PdfName DEVICE_RGB = new PdfName("DeviceRGB", true);
    public static final PdfName DEVICE_GRAY = new PdfName("DeviceGray", true);
    public static final PdfName FONT = new PdfName("Font", true);
    public static final PdfName TYPE1 = new PdfName("Type1", true);
    public static final PdfName TYPE1C = new PdfName("Type1C", true);
    public static final PdfName TRUE_TYPE = new PdfName("TrueType", true);
    public static final PdfName WIN_ANSI_ENCODING = new PdfName("WinAnsiEncoding", true);
    public static final PdfName OPEN_TYPE = new PdfName("OpenType", true);
    public static final PdfName FLATE_DECODE = new PdfName("FlateDecode", true);
    public static final PdfName FONT_DESCRIPTOR = new PdfName("FontDescriptor", true);
    // Font names
    public static final PdfName HELVETICA = new PdfName("Helvetica", true);
    public static final PdfName INTER_18PT_REGULAR = new PdfName("Inter18pt-Regular", true);
    public static final PdfName COURIER = new PdfName("Courier", true);
    public static final PdfName ZAPF_DINGBATS = new PdfName("ZapfDingbats", true);
    /**
     * The six capitals and plus sign are a font subset tag that belongs to the name itself.
     */
    public static final PdfName TIMES_NEW_ROMAN_SUBSET = new PdfName("NDVDEA+TimesNewRomanPSMT", true);

	/**
	 * Never includes the leading slash. It is null only on an instance from the no-argument
	 * constructor before a name is assigned.
	 */
	private String name;

   /** Creates a new PdfName.
	 */
	private PdfName()
	{
	}

   /** Creates a new PdfName.
	 * 
	 * @param name The name without the leading slash.
	 */
	private PdfName(String name, boolean optimize)
	{
		// The optimize flag is not used. The name is stored exactly as given.
		this.name = name;
		return;
	}

   /** Creates a new PdfName from a Java String.
	 * 
	 * @param str A String.
	 */
	public PdfName(String str) 
		throws ParseException
	{
		// Requires the leading slash and strips it, so "/Type" becomes "Type".
		if (str == null)
			throw new ParseException("Name must not be null", 0);
		if (!str.startsWith("/"))
			throw new ParseException("Name \""+str+"\" does not start with /", 0);
		name = str.substring(1);
	}
		

	/** Returns this object as a String.
	 */
	public String getName()
	{
		return name;
	}
	
	/** Checks if the object starts with the given string.
	 * 
	 * @param value The string to be checked for.
	 */
	public boolean startsWith(String value)
	{
		if (name == null)
		{
			return false;
		}
		return name.startsWith(value);
	}
	
	/** Checks if the given PdfObject is a PdfName with the same String value.
	 * 
	 * @param obj An object.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// An instance without a name equals only itself.
		if (name == null)
		{
			return false;
		}
		// Requires the exact same class, so subclass instances never compare equal.
		if (obj.getClass() != this.getClass()) 
		{
			return false;
		}
		PdfName pdfName = (PdfName)obj;
		return name.equals(pdfName.getName());
	}
	
	/** Checks whether the object's value corresponds with the given value.
	 * 
	 * @param value Value to be checked.
	 * @return Returns true or false.
	 */
	@Override
	public boolean isType(String value)
	{
		if (name == null)
		{
			return false;
		}
		return name.equals(value);
	}

	/** Returns the string representation of this variable.
	 */
	@Override
	public String toString()
	{
		// Returns the name without the slash. Only writeTo adds it.
		return getName();
	}

	/** Writes the contents of this PdfName to the given OutputStream.
	 *
	 * @param out An OutputStream.
	 * @param encryption The PdfEncryption to use.
	 * 
	 */
	@Override
	public void writeTo(OutputStream out, PdfEncryption encryption)
		throws IOException
	{
		out.write(PdfTokens.nameSlash);
		// Name characters are written as UTF-8 without further escaping.
		out.write(name.getBytes(StandardCharsets.UTF_8));
	}

    @Override
    public PdfName copy()
    {
    	PdfName copy = new PdfName();
    	copy.name = this.name;
    	// The copy keeps this object's number and generation.
    	copy.setObjectId(this.objectNumber, this.generation);
    	return copy;    	
    }

}
