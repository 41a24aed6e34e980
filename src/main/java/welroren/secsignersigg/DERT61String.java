/*
 * Turns the raw bytes of a T61String value into a DER encoding and into readable text. encodeTo
 * writes a DER header with universal tag 20, then the stored bytes unchanged. getEncodedLength
 * finds the header size by writing that header into a throwaway buffer. toIndentedString decodes
 * the bytes one by one: single bytes go through a lookup table, a byte from 0xF0 up goes through a
 * 16-entry table, and a byte from 0xC0 to 0xCF (other than 0xC4) is read together with the next
 * byte as one two-byte sequence.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Primitive ASN.1 string whose content is the raw byte array passed to the constructor; no
 * character conversion happens until toIndentedString.
 */
public class DERT61String extends Asn1Object implements Serializable
{

    @Override
    public void encodeTo(OutputStream os) throws IOException
    {
    	// 20 is the universal tag number of T61String
    	DerParser.writeDerHeader(os, 20, false, false, getContentLength());
    	os.write(content);    	
    }

	/**
	 * Protected, so instances come from this package or subclasses, typically a parser that
	 * already holds the content bytes.
	 */
	protected DERT61String(byte[] value)
	{
		super();
		setContent(value);		
	}
    //
    // number of octets its DER encoding takes up.
    //
	@Override
	public long getEncodedLength()
	{
		// The header bytes only need to be counted, not kept, so they go into a local in-memory
		// buffer that is then dropped.
		try {
			ByteArrayOutputStream baosH = new ByteArrayOutputStream();
			long lengthL = getContentLength();
			// Total size is the content length plus the byte count that writeDerHeader returns,
			// e.g. 10 content bytes plus a 2-byte header gives 12.
			long sizeL = lengthL + DerParser.writeDerHeader(baosH, 4, false, false, lengthL);
			return sizeL;
		} catch ( IOException ioe)
		{
			// A ByteArrayOutputStream is not expected to throw, so any IOException becomes an
			// unchecked Error and the method signature stays free of checked exceptions.
			throw new Error("IOException baosH: " + ioe.getMessage());
		}
	}

	/**
	 * The content length is the stored byte count, not the number of decoded characters, which can
	 * be smaller.
	 */
	@Override
	public long getContentLength()
	{
		return content.length;
	}
    /**
     * Always primitive: the content is a plain byte string with no nested ASN.1 objects.
     */
    @Override
    public boolean isPrimitive()
    {
        return true;
    }
	/**
	 * Builds one line of text from the content bytes and does not add a line break or type label.
	 */
	@Override
	public String toIndentedString(String indent, boolean printIndentFirst)
	{
		StringBuilder sb = new StringBuilder();
		// The indent is added only when the caller asks for it, so this value can be appended to a
		// line the caller has already started.
		if (printIndentFirst)
			sb.append(indent);
		int length = (int) getContentLength();
		// One char slot per input byte is enough, because every branch below writes exactly one
		// char per step and a two-byte sequence uses up two bytes.
		char[] chars = new char[length]; 
		// j counts the chars written; i counts the bytes read and can move ahead of j inside the
		// two-byte branch.
		int j = 0;
		for (int i = 0; i < length; i++, j++)
		{
			// Branch order matters: 0xC4 is checked first and passes through as the char 0xC4,
			// then bytes below 0xC0 use byteToCharTable, then 0xC0–0xCF start a two-byte sequence,
			// then 0xF0–0xFF use nibbleChars, and 0xD0–0xEF pass through as their own value.
			if ((content[i] & 0xff) == 0xc4)
				chars[j] = (char) (content[i] & 0xff);
			else if ((content[i] & 0xff) < 0xc0)
				chars[j] = (char) ((byteToCharTable[content[i] & 0xff]) & 0xff);
			else if ((content[i] & 0xff) < 0xd0)
			{
				// two-byte sequence: diacritic prefix followed by the base letter
				i++;
				// i has already moved to the second byte, so content[i-1] is the prefix and
				// selects the group, while content[i] selects the char within it; e.g. bytes 0xC2
				// 0x41 give the single char 0xC1.
				switch (content[i-1] & 0xff)
				{
				case 0xC2:
				{
					// Each inner switch lists only the second bytes it knows; any other second
					// byte takes the default case.
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0xB4;
						break;
					case 0x41:
						chars[j] = (char) 0xC1;
						break;
					case 0x43:
						chars[j] = 0x106;
						break;
					case 0x45:
						chars[j] = (char) 0xC9;
						break;
					case 0x49:
						chars[j] = (char) 0xCD;
						break;
					case 0x4C:
						chars[j] = 0x139;
						break;
					case 0x52:
						chars[j] = 0x154;
						break;
					case 0x4E:
						chars[j] = 0x143;
						break;
					case 0x4F:
						chars[j] = (char) 0xD3;
						break;
					case 0x53:
						chars[j] = 0x15A;
						break;
					case 0x55:
						chars[j] = (char) 0xDA;
						break;
					case 0x59:
						chars[j] = (char) 0xDD;
						break;
					case 0x5A:
						chars[j] = 0x179;
						break;
					case 0x61:
						chars[j] = (char) 0xE1;
						break;
					case 0x63:
						chars[j] = 0x107;
						break;
					case 0x65:
						chars[j] = (char) 0xE9;
						break;
					case 0x69:
						chars[j] = (char) 0xED;
						break;
					case 0x6C:
						chars[j] = 0x13A;
						break;
					case 0x72:
						chars[j] = 0x155;
						break;
					case 0x6E:
						chars[j] = 0x144;
						break;
					case 0x6F:
						chars[j] = (char) 0xF3;
						break;
					case 0x73:
						chars[j] = 0x15B;
						break;
					case 0x75:
						chars[j] = (char) 0xFA;
						break;
					case 0x79:
						chars[j] = (char) 0xFD;
						break;
					case 0x7A:
						chars[j] = 0x17A;
						break;
					// A second byte missing from this group gives '_' (0x5F), and both bytes are
					// still used up.
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					// Without this break, control would fall into case 0xC1, run that group's
					// switch and overwrite chars[j].
					break;
				}
				case 0xC1:
				{
					switch (content[i] & 0xff)
					{
					case 0x41:
						chars[j] = (char) 0xC0;
						break;
					case 0x45:
						chars[j] = (char) 0xC8;
						break;
					case 0x49:
						chars[j] = (char) 0xCC;
						break;
					case 0x4F:
						chars[j] = (char) 0xD2;
						break;
					case 0x55:
						chars[j] = (char) 0xD9;
						break;
					case 0x61:
						chars[j] = (char) 0xE0;
						break;
					case 0x65:
						chars[j] = (char) 0xE8;
						break;
					case 0x69:
						chars[j] = (char) 0xEC;
						break;
					case 0x6F:
						chars[j] = (char) 0xF2;
						break;
					case 0x75:
						chars[j] = (char) 0xF9;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				}
				case 0xC3:
				{
					switch (content[i] & 0xff)
					{
					case 0x41:
						chars[j] = (char) 0xC2;
						break;
					case 0x45:
						chars[j] = (char) 0xCA;
						break;
					case 0x49:
						chars[j] = (char) 0xCE;
						break;
					case 0x4A:
						chars[j] = 0x134;
						break;
					case 0x4F:
						chars[j] = (char) 0xD4;
						break;
					case 0x55:
						chars[j] = (char) 0xDB;
						break;
					case 0x57:
						chars[j] = 0x174;
						break;
					case 0x59:
						chars[j] = 0x176;
						break;
					case 0x43:
						chars[j] = 0x108;
						break;
					case 0x47:
						chars[j] = 0x11C;
						break;
					case 0x48:
						chars[j] = 0x124;
						break;
					case 0x53:
						chars[j] = 0x15C;
						break;
					case 0x61:
						chars[j] = (char) 0xE2;
						break;
					case 0x65:
						chars[j] = (char) 0xEA;
						break;
					case 0x69:
						chars[j] = (char) 0xEE;
						break;
					case 0x6A:
						chars[j] = 0x135;
						break;
					case 0x6F:
						chars[j] = (char) 0xF4;
						break;
					case 0x75:
						chars[j] = (char) 0xFB;
						break;
					case 0x77:
						chars[j] = 0x175;
						break;
					case 0x79:
						chars[j] = 0x177;
						break;
					case 0x63:
						chars[j] = 0x109;
						break;
					case 0x67:
						chars[j] = 0x11D;
						break;
					case 0x68:
						chars[j] = 0x125;
						break;
					case 0x73:
						chars[j] = 0x15D;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				}
				case 0xC4:
				{
					switch (content[i] & 0xff)
					{
					case 0x41:
						chars[j] = (char) 0xC3;
						break;
					case 0x4E:
						chars[j] = (char) 0xD1;
						break;
					case 0x4F:
						chars[j] = (char) 0xD5;
						break;
					case 0x49:
						chars[j] = 0x128;
						break;
					case 0x55:
						chars[j] = 0x168;
						break;
					case 0x61:
						chars[j] = (char) 0xE3;
						break;
					case 0x6E:
						chars[j] = (char) 0xF1;
						break;
					case 0x6F:
						chars[j] = (char) 0xF5;
						break;
					case 0x69:
						chars[j] = 0x129;
						break;
					case 0x75:
						chars[j] = 0x169;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				}
				case 0xC5:
				{
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0xAF;
						break;
					case 0x41:
						chars[j] = 0x100;
						break;
					case 0x45:
						chars[j] = 0x112;
						break;
					case 0x49:
						chars[j] = 0x12A;
						break;
					case 0x4F:
						chars[j] = 0x14C;
						break;
					case 0x55:
						chars[j] = 0x16A;
						break;
					case 0x61:
						chars[j] = 0x101;
						break;
					case 0x65:
						chars[j] = 0x113;
						break;
					case 0x69:
						chars[j] = 0x12B;
						break;
					case 0x6F:
						chars[j] = 0x14D;
						break;
					case 0x75:
						chars[j] = 0x16B;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				}
				// From here on the cases have no braces, but each one still ends in its own break,
				// which keeps control from falling into the next prefix.
				case 0xC6:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2D8;
						break;
					case 0x41:
						chars[j] = 0x102;
						break;
					case 0x47:
						chars[j] = 0x11E;
						break;
					case 0x55:
						chars[j] = 0x16C;
						break;
					case 0x61:
						chars[j] = 0x103;
						break;
					case 0x67:
						chars[j] = 0x11F;
						break;
					case 0x75:
						chars[j] = 0x16D;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xC7:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2D9;
						break;
					case 0x43:
						chars[j] = 0x10A;
						break;
					case 0x45:
						chars[j] = 0x116;
						break;
					case 0x47:
						chars[j] = 0x120;
						break;
					case 0x49:
						chars[j] = 0x130;
						break;
					case 0x5A:
						chars[j] = 0x17B;
						break;
					case 0x63:
						chars[j] = 0x10B;
						break;
					case 0x65:
						chars[j] = 0x117;
						break;
					case 0x67:
						chars[j] = 0x121;
						break;
					case 0x7A:
						chars[j] = 0x17C;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xC8:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0xA8;
						break;
					case 0x41:
						chars[j] = (char) 0xC4;
						break;
					case 0x45:
						chars[j] = (char) 0xCB;
						break;
					case 0x49:
						chars[j] = (char) 0xCF;
						break;
					case 0x4F:
						chars[j] = (char) 0xD6;
						break;
					case 0x55:
						chars[j] = (char) 0xDC;
						break;
					case 0x59:
						chars[j] = 0x178;
						break;
					case 0x61:
						chars[j] = (char) 0xE4;
						break;
					case 0x65:
						chars[j] = (char) 0xEB;
						break;
					case 0x69:
						chars[j] = (char) 0xEF;
						break;
					case 0x6F:
						chars[j] = (char) 0xF6;
						break;
					case 0x75:
						chars[j] = (char) 0xFC;
						break;
					case 0x79:
						chars[j] = (char) 0xFF;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xCA:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2DA;
						break;
					case 0x41:
						chars[j] = (char) 0xC5;
						break;
					case 0x55:
						chars[j] = 0x16E;
						break;
					case 0x61:
						chars[j] = (char) 0xE5;
						break;
					case 0x75:
						chars[j] = 0x16F;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xcb:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0xB8;
						break;
					case 0x43:
						chars[j] = (char) 0xC7;
						break;
					case 0x47:
						chars[j] = 0x122;
						break;
					case 0x4B:
						chars[j] = 0x136;
						break;
					case 0x4C:
						chars[j] = 0x13B;
						break;
					case 0x4E:
						chars[j] = 0x145;
						break;
					case 0x52:
						chars[j] = 0x156;
						break;
					case 0x53:
						chars[j] = 0x15E;
						break;
					case 0x54:
						chars[j] = 0x162;
						break;
					case 0x63:
						chars[j] = (char) 0xE7;
						break;
					case 0x67:
						chars[j] = 0x123;
						break;
					case 0x6B:
						chars[j] = 0x137;
						break;
					case 0x6C:
						chars[j] = 0x13C;
						break;
					case 0x6E:
						chars[j] = 0x146;
						break;
					case 0x72:
						chars[j] = 0x157;
						break;
					case 0x73:
						chars[j] = 0x15F;
						break;
					case 0x74:
						chars[j] = 0x163;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xCD:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2DD;
						break;
					case 0x4F:
						chars[j] = 0x150;
						break;
					case 0x55:
						chars[j] = 0x170;
						break;
					case 0x6F:
						chars[j] = 0x151;
						break;
					case 0x75:
						chars[j] = 0x171;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xCE:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2DB;
						break;
					case 0x41:
						chars[j] = 0x104;
						break;
					case 0x45:
						chars[j] = 0x118;
						break;
					case 0x49:
						chars[j] = 0x12E;
						break;
					case 0x55:
						chars[j] = 0x172;
						break;
					case 0x61:
						chars[j] = 0x105;
						break;
					case 0x65:
						chars[j] = 0x119;
						break;
					case 0x69:
						chars[j] = 0x12F;
						break;
					case 0x75:
						chars[j] = 0x173;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				case 0xCF:
					switch (content[i] & 0xff)
					{
					case 0x20:
						chars[j] = (char) 0x2C7;
						break;
					case 0x43:
						chars[j] = 0x10C;
						break;
					case 0x44:
						chars[j] = 0x10E;
						break;
					case 0x45:
						chars[j] = 0x11A;
						break;
					case 0x4c:
						chars[j] = 0x13D;
						break;
					case 0x4E:
						chars[j] = 0x147;
						break;
					case 0x52:
						chars[j] = 0x158;
						break;
					case 0x53:
						chars[j] = 0x160;
						break;
					case 0x54:
						chars[j] = 0x164;
						break;
					case 0x5A:
						chars[j] = 0x17D;
						break;
					case 0x63:
						chars[j] = 0x10D;
						break;
					case 0x64:
						chars[j] = 0x10F;
						break;
					case 0x65:
						chars[j] = 0x11B;
						break;
					case 0x6c:
						chars[j] = 0x13E;
						break;
					case 0x6E:
						chars[j] = 0x148;
						break;
					case 0x72:
						chars[j] = 0x159;
						break;
					case 0x73:
						chars[j] = 0x161;
						break;
					case 0x74:
						chars[j] = 0x165;
						break;
					case 0x7a:
						chars[j] = 0x17E;
						break;
					default:
						chars[j] = (char) 0x5F;
						break;
					}
					break;
				// Prefix 0xCC has no table of its own: it always gives '_', and its second byte is
				// still skipped.
				case 0xCC:
					chars[j] = (char) 0x5F;
					break;
				// Of the prefixes that reach this switch, this default covers 0xC0 and 0xC9, which
				// have no case; they give '_' and also use up the next byte.
				default:
					chars[j] = (char) 0x5F;
					break;
				}
			}
			else if ((content[i] & 0xF0) == 0xF0)
				chars[j] = nibbleChars[content[i] & 0x0F];
			else
				chars[j] = (char) (content[i] & 0xff);
		}
		// Only the first j slots are filled, so the string is cut to j chars; e.g. bytes 0xC8 0x61
		// 0x41 fill 2 of 3 slots, giving 0xE4 then 0x41.
		sb.append(new String(chars, 0, j));
		return sb.toString();		
	}

	/**
	 * Indexed by byte values 0x00–0xBF (192 entries). Most entries map a byte to itself, and
	 * entries equal to 95 replace that byte with '_'. Entries above 0x7F are stored as negative
	 * bytes through (byte) casts, which is why the lookup masks the result with 0xff before
	 * turning it into a char.
	 */
	private final static byte[] byteToCharTable ={
		 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 
		20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 95, 95, 37, 
		38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 
		56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 
		74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 
		90, 91, 95, 93, 95, 95, 95, 97, 98, 99, 100, 101, 102, 103, 104, 105, 
		106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 
		122, 95, 124, 95, 95, 127, (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84, (byte) 0x85, (byte) 0x86, (byte) 0x87, 
		(byte) 0x88, (byte) 0x89, (byte) 0x8A, (byte) 0x8B, (byte) 0x8C, (byte) 0x8D, (byte) 0x8E, (byte) 0x8F, (byte) 0x90, (byte) 0x91, (byte) 0x92, (byte) 0x93, 
		(byte) 0x94, (byte) 0x95, (byte) 0x96, (byte) 0x97, (byte) 0x98, (byte) 0x99, (byte) 0x9A, (byte) 0x9B, (byte) 0x9C, (byte) 0x9D, (byte) 0x9E, (byte) 0x9F, 
		95, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, 
		(byte) 0xA8, 95, 95, (byte) 0xAB, 95, 95, 95, 95, 
		(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3, (byte) 0xB4, (byte) 0xB5, (byte) 0xB6, (byte) 0xB7, 
		(byte) 0xB8, 95, 95, (byte) 0xBB, (byte) 0xBC, (byte) 0xBD, (byte) 0xBE, (byte) 0xBF
		};
	
	/**
	 * Indexed by the low four bits of a byte from 0xF0 to 0xFF; e.g. 0xF1 gives 0xE6, and 0xFF
	 * takes the last entry, 0x5F.
	 */
	private final static char[] nibbleChars = {0x138, 0xE6, 0x111, 0xF0, 0x127, 0x131, 0xF6, 0x140,
		      0x142, 0xF8, 0x153, 0xDF, 0xFC, 0x167, 0x14B, 0x5F};
}
