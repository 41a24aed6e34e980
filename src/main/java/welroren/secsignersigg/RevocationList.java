package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RevokedCertificat;

/**
 * Certificate revocation list.
 */
public class RevocationList
	extends Asn1Object
	implements AsnMarker
{
	/**
	 * Extensions list.
	 */
	private List<CertificateExtension> extensionList =
		new ArrayList<CertificateExtension>();
	
	/**
	 * The extensions sequence.
	 */
	private Sequence extensionSequence;
	
	/**
	 * The version of the CRL.
	 */
	private BigInteger version = BigInteger.valueOf(0);
	
	/**
	 * The signature algorithm id.
	 */
	private AlgorithmIdentifier signature;
	
	/**
	 * The signing authority name.
	 */
	private DistinguishedName issuer;
	
	/**
	 * Date of this version.
	 */
	private Date thisUpdate;
	
	/**
	 * Date of updated version.
	 */
	private Date nextUpdate;
	
	/**
	 * The revoked certificates SET of revoked certificate entries.
	 */
	private Sequence revokedSequence;
	
	/**
	 * The sequence of properties.
	 */
	private Sequence sequence;
	
	
	/**
	 * Create a new revocation list.
	 * @param signature
	 * 		The signing algorithm id.
	 * @param issuer
	 * 		The issuers name and organization of the CRL.
	 * @param thisUpdate
	 * 		The date of this update.
	 * @param nextUpdate
	 * 		The date of the next update.
	 * @param crlNumber
	 * 		The number of this CRL.
	 */
	public RevocationList
	(
		final AlgorithmIdentifier signature,
		final DistinguishedName issuer,
		final Date thisUpdate,
		final Date nextUpdate,
		final BigInteger crlNumber
	)
	{
		sequence = new Sequence(true);
		
		// The value 1 is encoded, which stands for a v2 list and allows extensions;
		// toIndentedString shows it as "v2".
		this.version = BigInteger.ONE;
		
		this.signature = signature;
		this.issuer = issuer;
		this.thisUpdate = thisUpdate;
		this.nextUpdate = nextUpdate;
		
		// Lists built here never hold revoked entries, so the check below always skips that
		// element.
		this.revokedSequence = null;
		
		this.extensionSequence = new Sequence(true);
		
		this.extensionSequence.addElement(new CRLNumber(crlNumber));
		
		sequence.addElement(new AsnInteger(this.version));
		sequence.addElement(this.signature);
		sequence.addElement(this.issuer);
		sequence.addElement(new AsnTime(this.thisUpdate, false));
		// nextUpdate is always written, so a null date is passed straight to AsnTime.
		sequence.addElement(new AsnTime(this.nextUpdate, false));
		if(revokedSequence != null)
		{
			sequence.addElement(revokedSequence);
		}
		if(extensionSequence != null)
		{
			// Extensions go in as [0] with the explicit flag false, which matches the asExplicit
			// read in parse.
			sequence.addElement(new DERTaggedObject(extensionSequence, 0, false));
		}
	}
	
	/**
	 * Create a revocation list by parsing a sequence.
	 * @param seq 
	 * 		The sequence from which this revocation list gets initialized.
	 */
	public RevocationList(Sequence seq)
		throws ParseException
	{
		sequence = seq;
		
		parse();
	}
	
	/**
	 * Parse the fields of the revocation list sequence.
	 * @throws ParseException 
	 * 		If the sequence cannot be parsed as a revocation list.
	 */
	public void parse()
		throws ParseException
	{
		// crlIndex moves past each optional field that is found, so later fields are read by
		// position.
		int crlIndex = 0;
		
		Asn1Object element = sequence.getElement(crlIndex);
		
		// Version is optional; if it is absent, the default value 0 from the field initializer
		// stays.
		if(element instanceof AsnInteger)
		{
			this.version = ((AsnInteger)element).toBigInteger();
			
			crlIndex++;
		}
		
		this.signature = new AlgorithmIdentifier(
			(Sequence)sequence.getElement(crlIndex++));
		
		this.issuer = new DistinguishedName(
			(Sequence)sequence.getElement(crlIndex++));
		
		this.thisUpdate = ((AsnTime)sequence.getElement(crlIndex++)).getDate();
		
		// nextUpdate is optional; if the element at this position is not a time, the index does
		// not advance.
		element = sequence.getElement(crlIndex);
		if(element instanceof AsnTime)
		{
			this.nextUpdate = ((AsnTime)element).getDate();
			
			crlIndex++;
		}

		// Bounds check, because the list can end after thisUpdate or nextUpdate.
		if(crlIndex < sequence.size())
		{
			element = sequence.getElement(crlIndex);
			
			if(element instanceof Sequence)
			{
				this.revokedSequence = (Sequence)element;
				
				crlIndex++;
			}
		}
		
		// extensions are only present from version 2 on
		if (this.version.intValue() > 0)
		{
			Sequence extSequence = null;
			
			if (crlIndex < sequence.size())
			{
				element = sequence.getElement(crlIndex);
				
				if (element instanceof DERTaggedObject)
				{
					int ix = 0;
					
					try
					{
						extSequence = (Sequence)
							((DERTaggedObject)element).asExplicit();

						for (ix = 0; ix < extSequence.size(); ix++)
						{
							CertificateExtension extension = 
								CertificateExtension.decodeExtension(
									(Sequence)extSequence.getElement(ix));
							
							this.extensionList.add(extension);							
						}
					}
					catch (IOException ex)
					{
						// The error offset is the index of the extension that failed, not a byte
						// position.
						throw new ParseException(
							"Cannot parse certificate extension:  " +
							ex.getMessage(), ix);
					}
				}
			}
		}
	}
	
	/**
	 * Get the version of the CRL.
	 * @return
	 * 		Number of the version.
	 */
	public BigInteger getVersion()
	{
		return version;
	}
	
	/**
	 * Get the signature method id.
	 * @return
	 * 		The object consisting of the method OID and optional parameter storage.
	 */
	public AlgorithmIdentifier getSignature()
	{
		return signature;
	}
	
	/**
	 * 
	 * @return
	 * 		The issuer name and organization of the CRL.
	 */
	public DistinguishedName getIssuer()
	{
		return issuer;
	}
	
	/**
	 * Get the date of this version.
	 * @return
	 * 		The date.
	 */
	public Date getThisUpdate()
	{
		return thisUpdate;
	}
	
	/**
	 * Get the date of the next updated version.
	 * @return
	 * 		The date.
	 */
	public Date getNextUpdate()
	{
		return nextUpdate;
	}
	
	/**
	 * Get the list of revoked certificates.
	 * @return
	 * 		The list of revoked certificate entries.
	 * @throws ParseException
	 * 		If an entry cannot be parsed.
	 */
	public List<RevokedCertEntry> getRevokedList()
		throws ParseException
	{
		// Entries are parsed fresh from the sequence on every call, so nothing is cached.
		List<RevokedCertEntry> revokedList = new ArrayList<RevokedCertEntry>();
		
		if(revokedSequence != null)
		{
			for(int ix = 0; ix < revokedSequence.size(); ix++)
			{
				RevokedCertEntry entry = new RevokedCertEntry(
					(Sequence)revokedSequence.getElement(ix),
					new Hashtable<Sequence,CertificateExtension>());
					
				revokedList.add(entry);							
			}
		}
		
		return revokedList;
	}
	
	/**
	 * Get the list of revoked certificates as Map.
	 * @return
	 * 		The map from serial number to revoked certificate.
	 * @throws ParseException
	 * 		If an entry cannot be parsed.
	 */
	public Map<BigInteger, RevokedCertificat> getRevokedMap() 
		throws ParseException
	{ 
		Map<BigInteger, RevokedCertificat> revokedMap =
			new Hashtable<BigInteger, RevokedCertificat>();
		if(revokedSequence != null) {
			for(int ix = 0; ix < revokedSequence.size(); ix++) {
				RevokedCertEntry entry = new RevokedCertEntry(
					(Sequence)revokedSequence.getElement(ix),
					new Hashtable<Sequence,CertificateExtension>());
				RevokedCertificat revokedCert = new RevokedCertificat();
				revokedCert.setRevocationDate(entry.getRevocationDate());
				revokedCert.setSerialNumber(entry.getSerialNumber().toString());
				InhibitAnyPolicy inhibitExt = (InhibitAnyPolicy)entry.findExtension(
					ObjectIdentifier.fromDer(ObjectIdentifier.OID_INHIBIT_ANY_POLICY)
				);
				if(inhibitExt != null) {
					// The skipCerts value of this extension is stored as the trusted CA
					// certificate id.
					revokedCert.setTrustedCaCertId(Long.valueOf(inhibitExt.getSkipCerts()));
				}
				// If a serial number appears twice, the later entry replaces the earlier one, and
				// only a log line records it.
				RevokedCertificat oldEntry = revokedMap.put(
					entry.getSerialNumber(), revokedCert
				);
				if(null != oldEntry) {
					Logger.logInfo("Duplicate CRLEntry: " + 
						entry + "; " + oldEntry);
				}
			}
		}
		
		return revokedMap;
	}
	
	/**
	 * Get an extension by its OID.
	 * @param oid
	 * 		The OID.
	 * @return
	 * 		The extension or null if not present in this CRL.
	 */
	public CertificateExtension getExtension
	(
		final ObjectIdentifier oid
	)
	{
		CertificateExtension theExtension = null;
		
		for(CertificateExtension extension : extensionList)
		{
			// Returns the first match in list order.
			if(extension.getOid().equals(oid))
			{
				theExtension = extension;
				break;
			}
		}
		
		return theExtension;
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getContent()
	 */
	@Override
	public byte[] getContent()
	{
		return sequence.getContent();
	}

	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
	 */
	@Override
	public void encodeTo
	(
		final OutputStream strm
	)
		throws IOException
	{
		sequence.encodeTo(strm);
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		return sequence.getContentLength();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getEncodedLength()
	 */
	@Override
	public long getEncodedLength()
	{
		return sequence.getEncodedLength();
	}

	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#toIndentedString(
	 *    java.lang.String, boolean)
	 */
	@Override
	public String toIndentedString
	(
		String indentPrefix, 
		boolean prefixWithIndent
	) 
		throws ParseException
	{
		String    szIndent = indentPrefix + "    ";
		String szDeepIndent = indentPrefix + "        ";
		
		StringBuilder sb = new StringBuilder();
		
		if(prefixWithIndent)
		{
			sb.append(indentPrefix);
		}
		
		sb.append("{\n");
		
		sb.append(szIndent + "version = ");
		
		// The stored version is zero-based, so 1 prints as "v2".
		sb.append("v" + (getVersion().intValue() + 1) + '\n');

		sb.append(szIndent + "signature =\n");
		
		sb.append(getSignature().toIndentedString(
			szIndent, true) + '\n');
		
		sb.append(szIndent + "issuer =\n");
		
		sb.append(getIssuer().toIndentedString(
			szIndent, true) + '\n');
		
		sb.append(szIndent + "this update = ");

		sb.append(getThisUpdate() + "\n");		
		
		sb.append(szIndent + "next update = ");

		sb.append(getNextUpdate() + "\n");		
	
		if(revokedSequence != null)
		{
			sb.append(szIndent + "revoked certificates =\n");
			
			sb.append(revokedSequence.toIndentedString(
						szIndent, true) + '\n');
		}	
		
		sb.append(szIndent + "extensions = \n");

		sb.append(szIndent + "{\n");

		for (CertificateExtension extension : extensionList)
		{
			sb.append(extension.getOid().toIndentedString(
				szDeepIndent, true));

			sb.append(" = ");
			
			sb.append(extension.toIndentedString(szDeepIndent, false) + '\n');
		}

		sb.append(szIndent + "}\n");
		
		sb.append(indentPrefix);
		
		sb.append("}");
		
		return sb.toString();
	}
}
