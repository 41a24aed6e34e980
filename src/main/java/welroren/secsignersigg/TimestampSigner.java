/*
 * Produces a signed timestamp token over the given data using an uploaded PKCS#12 soft key. After
 * checking that the key and the PIN are present, it loads them as a sign unit and hashes the data
 * into an imprint. It builds a TimeStampResponse2 for that imprint, signs the response's encoded
 * signer info through the sign unit and stores the signature back. The encoded token is then
 * parsed again and verified before it is returned. Failures become SecResultException with status
 * 400 for missing input, an unusable key or a failed build, and 500 when signing or verification
 * fails.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

public class TimestampSigner 
{
	public static TimestampResult signTimestamp( final byte[] dataToSign, 
												 final HashAlgorithm messageDigester, 
												 final byte[] softKeyPkcs12, 
												 final String pinOfSoftKey, 
												 final Connection connection ) throws SecResultException
	{
		if (null==softKeyPkcs12)
		{
			throw new SecResultException( "No software key in PKCS#12 format to sign timestamps responses uploaded.", 
				400 );
		}
		else if (null==pinOfSoftKey || pinOfSoftKey.isEmpty())
		{
			throw new SecResultException( "No password/PIN for the uploaded softkey to sign timestamps responses specified.", 
				400 );			
		}
		final SignUnitManager signUnitManager = RequestContext.getInstance().getSignUnitManager();
		final SignUnit signUnit;
		try
		{
			signUnit=signUnitManager.uploadSoftSignUnit( softKeyPkcs12, pinOfSoftKey, connection );
		}
		catch (Exception e)
		{
			throw new SecResultException( "Cannot use the soft key which has been uploaded to sign this timestamp with: " + e.getMessage(),
										  400 );
		}
		// The same digester is passed on below for the DigestInfo encoding and for signData.
		messageDigester.update( dataToSign );
        final byte[] imprint = messageDigester.doFinal();
		boolean certReq = true;
		
        final TimeStampResponse2 response;
        final X509Cert signingCertificate;
        try
		{
        	signingCertificate = signUnit.getSigningCert();
			final ObjectIdentifier digAlgOid = messageDigester.getOid();
			final int status = 0;
			final Date now=new Date();
			final ObjectIdentifier tsaPolicy=ObjectIdentifier.fromDer( ObjectIdentifier.OID_0_4_0_2023_1_1 );
			final BigInteger serialNumber=BigInteger.valueOf( System.currentTimeMillis() );
			final boolean useSha256IssuerHash = true;
			response = new TimeStampResponse2( now,
											   tsaPolicy, 
											   imprint, 
											   digAlgOid, 
											   certReq, 
											   serialNumber, 
											   status, 
											   null, 
											   useSha256IssuerHash, 
											   signingCertificate );
		}
		catch (Exception e)
		{
			Logger.logException( e );
			throw new SecResultException( "Cannot create the timestamp: " + e.getMessage(), 
					400 );
		}
        final byte[] timestampToken;
        final AlgorithmIdentifier signatureAlgorithm;
        final AlgorithmIdentifier digestAlgorithm;
        try
		{
			// The encoded signer info is what gets signed: it is wrapped in a DigestInfo for the
			// digester's algorithm and passed to the sign unit together with the raw bytes.
			final byte[] signerInfo = response.getEncodedSignerInfo();
			final byte[] digestInfo = RsaPadding.encodeDigestInfo( signerInfo, messageDigester );
			final byte[] signingBlob = signUnit.signData( signerInfo, digestInfo, messageDigester, certReq, false, null, false );
		
			/*
			 * Close the signing unit as soon as the timestamp has been signed.
			 */
			Logger.logVerbose( "Closing the sign unit " + signUnit + " since the timestamp has been signed." );
			signUnit.close();
			
			// The signature replaces the signer info before encoding, so getEncoded yields the
			// finished token.
			response.setSignerInfoBytes( signingBlob );
			timestampToken = response.getEncoded();
			// The token is read back from its own encoding and verified with a null date and a
			// null certificate list.
			TimeStampResponse2 resp = new TimeStampResponse2( timestampToken );
			ArchiveTimestamp tsToken = resp.getTimeStampToken();
			final List<CertEntry> allowedCerts=null;
			boolean verified = tsToken.verifySignature( (Date) null, allowedCerts );
			CmsSignerInfo signerInfo2 = tsToken.getSingleSignerInfo();
			signatureAlgorithm = signerInfo2.getDigestEncryptionAlgorithm();
			digestAlgorithm = signerInfo2.getDigestAlgorithm();
			if ( !verified )
			{
				// The catch below turns this into a 500 SecResultException whose message includes
				// this text.
				throw new SecSignerException( "The generated timestamp could not be verified." );
			}
		}
		catch (Exception e)
		{
			Logger.logException( e );
			throw new SecResultException( "Could not sign the generated timestamp: " + e.getMessage(), 
					500 );
		}
		return new TimestampResult( timestampToken, signatureAlgorithm, digestAlgorithm, signingCertificate );		
	}
}
