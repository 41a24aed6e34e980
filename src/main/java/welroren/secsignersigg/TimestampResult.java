/*
 * Carries what TimestampSigner.signTimestamp produces: the encoded timestamp token, the signature
 * and digest algorithms read back from its signer info, and the certificate that signed it. All
 * four fields are set in the constructor, and there are no setters.
 */
package welroren.secsignersigg;

public class TimestampResult
{
	private AlgorithmIdentifier signatureAlgorithm;
	private AlgorithmIdentifier digestAlgorithm;
	private X509Cert signerCertificate;
	private byte[] timestampToken;
	
	public TimestampResult( final byte[] timestampToken, 
					        final AlgorithmIdentifier  signatureAlgorithm, 
						    final AlgorithmIdentifier digestAlgorithm, 
						    final X509Cert signerCertificate )
	{
		this.timestampToken=timestampToken;
		this.signatureAlgorithm=signatureAlgorithm;
		this.digestAlgorithm=digestAlgorithm;
		this.signerCertificate=signerCertificate;
	}

	public AlgorithmIdentifier getSignatureAlgorithm()
	{
		return signatureAlgorithm;
	}

	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public X509Cert getSignerCertificate()
	{
		return signerCertificate;
	}

	public byte[] getTimestampToken()
	{
		// The stored array itself is returned, so changes made by a caller show up here.
		return timestampToken;
	}
}
