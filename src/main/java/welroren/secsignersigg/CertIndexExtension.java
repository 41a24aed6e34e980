/*
 * Decodes an extension whose integer value packs two 16-bit indexes, certificate index low and key
 * index high, and prints them on one line.
 */
package welroren.secsignersigg;

/**
 * Key and certificate index X.509 certificate extension.
 */
public class CertIndexExtension extends CertificateExtension
{
	/** Certificate index. */
	private int certIndex;
	
	/** Key index. */
	private int keyIndex;
	
	/** Constructor. */
	public CertIndexExtension(ObjectIdentifier oid, boolean critical, Asn1Object value)
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		// Only the low 32 bits survive intValue; e.g. 0x00030002 yields certIndex 2 and keyIndex
		// 3.
		final int intValue = ((AsnInteger)value).toBigInteger().intValue();
		
		certIndex = intValue & 0xFFFF;
		keyIndex = (intValue >> 16) & 0xFFFF;
	}
	
	@Override
	public String toIndentedString(String firstIndent, boolean indentFirst)
	{
		StringBuilder builder = new StringBuilder();
		if (indentFirst)
			builder.append(firstIndent);
		builder.append("certIndex = " + certIndex + ", keyIndex = " + keyIndex);
		return builder.toString();
	}
}
