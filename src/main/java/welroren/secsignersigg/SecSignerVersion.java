/*
 * Holds fixed version data as static members: describe prefixes "SecSigner " to getVersion,
 * getMajorRelease builds its string from an integer and a suffix, and a checksum byte array and
 * build date are kept as public constants.
 */
package welroren.secsignersigg;

import java.util.Date;
import java.util.GregorianCalendar;

public class SecSignerVersion
{
	public static final String describe()
	{
		return "SecSigner "+ getVersion();
	}
	
	public static final byte[] checksum = new byte[]{
			(byte)0x8b, (byte)0x42, (byte)0x86, (byte)0x3a, (byte)0x27, (byte)0x5f, (byte)0x36, (byte)0x48,
			(byte)0x26, (byte)0xfb, (byte)0x95, (byte)0x5e, (byte)0xb7, (byte)0x67, (byte)0x36, (byte)0x7a,
			(byte)0xb6, (byte)0x60, (byte)0x5d, (byte)0xb7
	};
	public static final Date buildDate = new GregorianCalendar( 2024, 11, 4 ).getTime();
	
	public static final String getVersion()
	{
		return "7.48";
	}
	
	public static final String getMajorRelease()
	{
		return Integer.toString( 14 ) + ".1";
	}
}
