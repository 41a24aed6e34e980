/*
 * Builds or reads an RFC 3161 time-stamp token, stored as CMS signed data whose content is an
 * encoded TstInfo. The creating constructor encodes a TstInfo, passes it to SignedData with the
 * TstInfo content-type OID, and prepares a signer info; the signature bytes are attached
 * afterwards through setSignature. The parsing constructor hands the encoding to SignedData, marks
 * fromEncoding and checks the content type. In that parsed case, getTstInfo and getCertificate
 * call initSignedData before reading signedData.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/** Time-stamp token: CMS signed data whose content is a TstInfo. **/
public class ArchiveTimestamp extends SignedData
{
	// Signer info of a token created here; null when parsed from an encoding.
	private CmsSignerInfo signerInfo;
	/**
	 * True only after the Sequence constructor; it makes getTstInfo and getCertificate initialize
	 * signedData before use.
	 */
	private boolean fromEncoding;

	public ArchiveTimestamp(
		Date unixTime,
		ObjectIdentifier policy,
		AlgorithmIdentifier md,
		byte[] messageHash,
		boolean hasCertificateRequest,
		BigInteger nonce,
		int fractionalSeconds,
		BigInteger serialNumber,
		boolean addQualifiers,
		X509Cert tsaCert)
		throws ParseException, IOException, SignatureDefectException
	{
		super(
			new TstInfo(
				unixTime, policy,
				md, messageHash, nonce, fractionalSeconds, serialNumber)
			.getEncoded(),
			ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_1_4));

		// The signer info is created with the TSA certificate and the same digest as the message
		// imprint; the signature is added later through setSignature.
		this.signerInfo = createSignerInfoFull(
			true,
			null,
			DigestFactory.forOid(md.getAlgorithm()),
			hasCertificateRequest,
			tsaCert,
			addQualifiers,
			unixTime,
			null,
			null,
			false, null, null, null);
	}

	public ArchiveTimestamp(Sequence sequence)
		throws ParseException, IOException
	{
		// The decoded sequence is re-encoded so that SignedData parses it from bytes.
		super(sequence.getEncoded());
		fromEncoding = true;

		validateAll();
	}

	// Checks the content type of the signed data.
	@Override
	public void validateAll() throws ParseException
	{
		validateAlgorithmOid(ObjectIdentifier.OID_1_2_840_113549_1_9_16_1_4);
	}

	public byte[] getSignature()
	{
        return signerInfo.getRawSignature();
    }

    public void setSignature(byte[] encSignature)
    	throws ParseException
    {
    	super.addSignature(signerInfo, encSignature);
    }

    public TstInfo getTstInfo() throws ParseException
    {
    	if (this.fromEncoding)
    		initSignedData();
    	return (TstInfo)signedData.getContentInfo().getParsedContent();
    }

    public X509Cert getCertificate() throws ParseException
    {
    	if (this.fromEncoding)
    		initSignedData();
		return signedData.getSignerCertificate(0);
    }

	/**
	 * Exactly one signer is required: a count of 0 or 2 both throw with that count in the message.
	 */
	public CmsSignerInfo getSingleSignerInfo() throws ParseException
	{
		int nr = signedData.getSignerCount();
		if (nr != 1)
			throw new ParseException(
				"TimeStampToken contains " + nr + " SignerInfos.", 0);
		return signedData.getSignerInfo(0);
	}

	/**
	 * signerNr indexes the signers of signedData; the result is that signer's archive time-stamp
	 * attribute.
	 */
	public AtsHashIndexAttribute getHashIndexEntries(int signerNr)
	{
		return signedData.getSignerInfo(signerNr).getArchiveTimestamp();
	}

	public void addAttribute(AtsHashIndexAttribute archiveTimeStampChainAttribute) throws ParseException
    {
		// A null attribute is ignored instead of being added.
		if (null != archiveTimeStampChainAttribute)
			signedData.addSignerAttribute(archiveTimeStampChainAttribute);
	}

	public boolean verifySignature(Date keepContentUpToThisTime, List<CertEntry> validationMessages)
		throws ParseException, VerificationException
	{
		try
		{
			// Signer 0 is verified with the token's own genTime as the reference time,
			// digest-algorithm alteration allowed and no revocation values added. An IOException
			// is logged and rethrown as a ParseException that carries only its message.
			boolean alterDigestAlg = true;
			boolean addRcValues = false;
			Date timeStampTime = this.getTstInfo().getGenTime();
			boolean correctSignature = signedData.verifySignature(
				0, timeStampTime, keepContentUpToThisTime, alterDigestAlg, addRcValues, validationMessages);
			return correctSignature;
		}
		catch (IOException e)
		{
			Logger.logException(e);
			throw new ParseException(
				"Error while verifying signature of TimeStampToken object: " + e.getMessage(), 0);
		}
	}
}
