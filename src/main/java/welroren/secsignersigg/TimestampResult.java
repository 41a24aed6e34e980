package welroren.secsignersigg;

/**
 * Holds the encoded token together with the algorithms read back from the verified signer info.
 */
public class TimestampResult
{
	private AlgorithmIdentifier signatureAlgorithm;
	private AlgorithmIdentifier digestAlgorithm;
	private Certificate3 signerCertificate;
	private byte[] timestampToken;
	
	public TimestampResult( final byte[] timestampToken, 
					        final AlgorithmIdentifier  signatureAlgorithm, 
						    final AlgorithmIdentifier digestAlgorithm, 
						    final Certificate3 signerCertificate )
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

	public Certificate3 getSignerCertificate()
	{
		return signerCertificate;
	}

	public byte[] getTimestampToken()
	{
		return timestampToken;
	}
}
