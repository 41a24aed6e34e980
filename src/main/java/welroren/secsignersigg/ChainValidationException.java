/*
 * Checked exception for a failed chain validation that keeps the related CertOcspResp next to its
 * message, readable through getOcspResponse.
 */
package welroren.secsignersigg;

import welroren.dave.bo.CertOcspResp;

public class ChainValidationException extends Exception
{
	private CertOcspResp ocspResponse;
	
	public ChainValidationException( String message, CertOcspResp ocspResp )
	{
		super( message );
		
		this.ocspResponse = ocspResp;
	}

	public CertOcspResp getOcspResponse()
	{
		return ocspResponse;
	}
}
