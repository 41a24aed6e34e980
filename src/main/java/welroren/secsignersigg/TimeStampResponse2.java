/*
 * Represents an RFC 3161 TimeStampResp: a status plus an optional ArchiveTimestamp token. It can
 * be parsed from DER bytes, where a leading prefix ending in CR LF is stripped first. It can also
 * be built as a status-only response or as a wrapper around a new token with a default status. The
 * response Sequence is what the ASN.1 methods delegate to, so encoding always reflects it. The
 * convenience getters throw a ParseException when no token is present.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

// ***************************************************************************
// This class encapsulates the data in a TimeStampResponse. It also contains a
// TimeStampToken if there is one.
// ***************************************************************************
public class TimeStampResponse2 extends Asn1Object implements AsnMarker
{
	/**
	 * Parsed from or added as element 0 of response.
	 */
	private TimeStampResponse status;
	/**
	 * Null for a status-only response; every guarded getter checks it.
	 */
	private ArchiveTimestamp timeStampToken;

	private Sequence response;

	/**
	 * Parses a sequence that has already been decoded, skipping the byte-level handling.
	 */
	protected TimeStampResponse2(Sequence sequence)
		throws ParseException
	{
		parseResponse(sequence);
	}

    public TimeStampResponse2(byte[] timeStampResponse)
    	throws ParseException, IOException
    {
		if (timeStampResponse[3] == 0x0D && timeStampResponse[4] == 0x0A)
		{
			// A CR LF at offsets 3 and 4: drop the first five bytes and
			// parse the rest.

			byte[] newBytes = new byte[timeStampResponse.length - 5];
			// Example: a 100-byte input yields a 95-byte array holding input bytes 5 through 99.
			System.arraycopy(timeStampResponse, 5, newBytes, 0, newBytes.length);

			timeStampResponse = newBytes;
		}

		parseStream(new ByteArrayInputStream(timeStampResponse));
    }

    private final void parseStream(InputStream inputStream)
		throws ParseException, IOException
	{
		// Parse the inputStream. That is a TimeStampResponse according to rfc
		// 3161 describes.
		//    TimeStampResponse ::= SEQUENCE  {
		//         status                  PkiStatusInfo,
		//         timeStamp               TimeStampToken OPTIONAL  }
		Asn1Object timeStampResponse = DerParser.readDerObject(inputStream);
		// A DER NULL gets its own message; any other non-sequence reports its class and value.
		if (timeStampResponse instanceof AsnNull)
		{
        	throw new ParseException("Timestamp is null", 0);
		}
		else if (timeStampResponse instanceof Sequence)
		{
        	parseResponse((Sequence)timeStampResponse);
		}
		else
		{
        	throw new ParseException("Invalid TSP class: " + timeStampResponse.getClass().getName()
				+ ", " + timeStampResponse, 0);
		}
	}

	private final void parseResponse(Sequence sequence)
		throws ParseException
	{
		response = sequence;

		// Element 0 is the PkiStatusInfo. A token is parsed only when a second element exists, and
		// its IOException is replaced by a ParseException without the original message.
		status = new TimeStampResponse((Sequence)sequence.getElement(0));

       	if (sequence.size() > 1)
       	{
	        try
	        {
				timeStampToken = new ArchiveTimestamp((Sequence)sequence.getElement(1));
	        }
	        catch (IOException e)
	        {
	        	throw new ParseException("Cannot parse TimeStampToken.", 0);
	        }
       	}
	}

	/**
	 * Creates a response that only carries a status with the given text
	 * and failure flags.
	 */
	public TimeStampResponse2(
		final String timeStampResponse,
		boolean hasAddInfoFailure,
		boolean hasBadRequestFailure,
		boolean hasBadAlgFailure,
		boolean hasTimeNotAvailabeFailure,
		boolean hasInternalErrorFailure,
		boolean hasNotAddedFailure,
		boolean hasUnacceptedExtensionFailure,
		boolean hasBadDataFormatFailure)
		throws ParseException
	{
		// The response holds only the status, and timeStampToken stays null, so the guarded
		// getters throw.
		response = new Sequence(true);
		status = new TimeStampResponse(
			new String [] { timeStampResponse },
			hasAddInfoFailure,
			hasBadRequestFailure,
			hasBadAlgFailure,
			hasTimeNotAvailabeFailure,
			hasInternalErrorFailure,
			hasNotAddedFailure,
			hasUnacceptedExtensionFailure,
			hasBadDataFormatFailure);
		response.addElement(status);
	}

	public TimeStampResponse2(
		Date unixTime,
		ObjectIdentifier policy,
		byte[] messageHash,
		ObjectIdentifier shaOid,
		boolean hasCertReq,
		BigInteger nonce,
		int fractionalSeconds,
		BigInteger serialNumber,
		boolean withQualifiers,
		X509Cert tsaCert)
		throws ParseException, IOException
	{
		// The message-imprint algorithm is built from shaOid with NULL parameters; the finished
		// token then goes to the wrapping constructor.
		this(new ArchiveTimestamp(
			unixTime,
			policy,
			new AlgorithmIdentifier(shaOid, AsnNull.INSTANCE),
			messageHash,
			hasCertReq,
			nonce,
			fractionalSeconds,
			serialNumber,
			withQualifiers,
			tsaCert));
	}

	public TimeStampResponse2(ArchiveTimestamp tstInfo)
	{
		// The default status is added before the token, matching the field order of TimeStampResp.
		response = new Sequence(true);
		status = new TimeStampResponse();
		response.addElement(status);
		timeStampToken = tstInfo;
		response.addElement(tstInfo);
	}

    public int getStatusCode()
    {
        return status.getStatus();
    }

    public String getStatusString()
    {
        return status.getStatusText();
    }

    public ArchiveTimestamp getTimeStampToken()
    {
        return timeStampToken;
    }

	// Convenience accessors for common values
    public Date getTime() throws ParseException
    {
    	// This null check is repeated in each convenience getter down to getCrls.
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
    	return timeStampToken.getTstInfo().getGenTime();
    }

    public MessageImprint getTstInfo() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getTstInfo().getMessageImprint();
    }

    public AlgorithmIdentifier getDigestAlgorithm() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getSingleSignerInfo().getDigestAlgorithm();
    }

    public AlgorithmIdentifier getSignatureAlgorithm() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getSingleSignerInfo().getDigestEncryptionAlgorithm();
    }

    public BigInteger getSerialNumber() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getTstInfo().getNonce();
    }

    public X509Cert getSignerCertificate() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getCertificate();
    }

    public X509Cert[] getCertificates() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        // Certificates come from signer 0 of the token.
        return timeStampToken.getCertificates(0);
    }

    public byte[][] getOcspResponses() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token to get OCSP responses from", 0);
        return timeStampToken.getCertificateBytes(0);
    }

    public DateRange getCrls() throws ParseException
    {
    	if (null == timeStampToken)
    		throw new ParseException("No time stamp token", 0);
        return timeStampToken.getValidityPeriod(0);
    }

    public byte[] getEncodedSignerInfo()
    {
        // Unlike the guarded getters, this and setSignerInfoBytes call the token directly, so they
        // need a response that carries one.
        return timeStampToken.getSignature();
    }

    public void setSignerInfoBytes(byte[] sigBytes)
    	throws ParseException
    {
        timeStampToken.setSignature(sigBytes);
    }

    // --------------
    // From ASNObject
    // --------------
    @Override
    public byte[] getContent()
    {
    	// Content and lengths come from response, so they cover the status and, if present, the
    	// token.
    	return response.getContent();
    }

	@Override
	public void encodeTo(OutputStream out)
		throws IOException
	{
		response.encodeTo(out);
	}

	@Override
	public long getContentLength()
	{
		return response.getContentLength();
	}

	@Override
	public long getEncodedLength()
	{
		return response.getEncodedLength();
	}

	// ---------------------
	// Debugging and Testing
	// ---------------------

	@Override
	public String toIndentedString(String indent, boolean isStart)
		throws ParseException
	{
		String indent2 = indent + "    ";
		StringBuilder retVal = new StringBuilder();
		if (isStart)
			retVal.append(indent);
		retVal.append("{\n");
		retVal.append(indent2 + "status =\n");
		retVal.append(status.toIndentedString(indent2, true) + '\n');
		// The token block is printed only when a token is present.
		if (this.timeStampToken != null)
		{
			retVal.append(indent2 + "time stamp token =\n");
			retVal.append(timeStampToken.toIndentedString(indent2, true) + '\n');
		}
		retVal.append(indent + "}");
		return retVal.toString();
	}
}
