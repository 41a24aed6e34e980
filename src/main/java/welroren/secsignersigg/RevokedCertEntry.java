package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * Revoked certificate entry in a certificate revocation list.
 */
public class RevokedCertEntry extends Asn1Object implements AsnMarker
{
	/** Sequence of the revoked cert entry. */
	private Sequence entryData;
	
	/** Revoked cert entry serial number. */
	private BigInteger serialNumber;
	
	/** Revocation date for this entry. */
	private Date revocationDate;
	
	/** Extension of this revoked cert entry. */
	private List<CertificateExtension> extensions = new ArrayList<>();
	
	/** Extension cache. */
	private Hashtable<Sequence, CertificateExtension> extensionCache;
	
	/**
	 * Create a revoked cert entry from a sequence.
	 * @param entryData Sequence containing the revoked cert data.
	 * @param extensionCache Extension cache. You might use the same extension cache for all your CRLs.
	 * @throws ParseException If parsing fails.
	 */
	public RevokedCertEntry(Sequence entryData, Hashtable<Sequence, CertificateExtension> extensionCache) throws ParseException
	{
		// The cache is shared and written to during parsing, so it must be non-null and one
		// instance may hold extensions from many entries and CRLs.
		this.entryData = entryData;
		this.extensionCache = extensionCache;
		parse();
	}
	
	/** Parse the sequence. */
	public void parse() throws ParseException
	{
		// Element 0 must be the serial number and element 1 the revocation time; a different type
		// throws ClassCastException, not ParseException.
		serialNumber = ((AsnInteger) entryData.getElement(0)).toBigInteger();
		
		revocationDate = ((AsnTime) entryData.getElement(1)).getDate();
		
		// The extensions sequence is optional; with only two elements the extension list stays
		// empty.
		if (entryData.size() > 2)
		{
			Sequence extensionSeq = (Sequence) entryData.getElement(2);
			
			for (int ii = 0; ii < extensionSeq.size(); ++ii)
			{
				try
				{
					Sequence extensionSeqItem = (Sequence) extensionSeq.getElement(ii);
					
					// Lookup is keyed by the undecoded sequence, so identical extensions in
					// different entries are decoded once and share one object.
					CertificateExtension extension = extensionCache.get(extensionSeqItem);
					
					if (null == extension)
					{
						extension = CertificateExtension.decodeExtension(extensionSeqItem);
						extensionCache.put(extensionSeqItem, extension);
					}
					
					extensions.add(extension);
				}
				catch (IOException ex)
				{
					// The error offset is the index of the failing extension within the sequence,
					// not a byte position.
					throw new ParseException("Cannot parse CRL extension:  " + ex.getMessage(), ii);
				}
			}
		}
	}
	
	/** Get the serial number. */
	public BigInteger getSerialNumber()
	{
		return serialNumber;
	}
	
	/** Get the revocation date. */
	public Date getRevocationDate()
	{
		return revocationDate;
	}
	
	/** Get an extension with the specified OID. Null if none. */
	public CertificateExtension findExtension(ObjectIdentifier oid)
	{
		// Returns the first match only; with duplicate OIDs, later ones are never returned.
		for (CertificateExtension extension : extensions)
		{
			if (extension.getOid().equals(oid))
				return extension;
		}
		return null;
	}
	
	@Override
	/** Get content only without DER encoding. */
	public byte[] getContent()
	{
		// Encoding methods delegate to the parsed sequence, so output matches the input bytes and
		// not the parsed fields.
		return entryData.getContent();
	}

	@Override
	/** Write this RevokedCertEntry asn1 DER encoded to the stream. */
	public void encodeTo(OutputStream stream) throws IOException
	{
		entryData.encodeTo(stream);
	}

	@Override
	/** Get the content length of this RevokedCertEntry. */
	public long getContentLength()
	{
		return entryData.getContentLength();
	}
	
	@Override
	/** Get encoded length of this RevokedCertEntry. */
	public long getEncodedLength()
	{
		return entryData.getEncodedLength();
	}
	
	/**
	 * Get this revoked cert entry as string with indentation.
	 * @param indent This indent is used for all 'fields'.
	 * @param withIndent Case of the first line: true = indent, false = no indent. Further lines always have a indent.
	 * @return This revoked cert entry as string.
	 * @throws ParseException If parsing the times fails.
	 */
	@Override
	public String toIndentedString(String indent, boolean withIndent) throws ParseException
	{
		final String s1 = indent + "    ";
		final String s2 = indent + "        ";
		StringBuilder builder = new StringBuilder();
		if (withIndent)
			builder.append(indent);
		builder.append("{\n");
		builder.append(s1 + "serial number = " + getSerialNumber() + '\n');
		builder.append(s1 + "revocation time = " + getRevocationDate() + '\n');		
		builder.append(s1 + "extensions = \n");
		builder.append(s1 + "{\n");
		for (CertificateExtension extension : extensions)
		{
			builder.append(extension.getOid().toIndentedString(s2, true));
			builder.append(" = ");
			builder.append(extension.toIndentedString(s2, false) + '\n');	// as String
		}
		builder.append(s1 + "}\n");
		builder.append(indent);
		builder.append("}");
		return builder.toString();
	}
}
