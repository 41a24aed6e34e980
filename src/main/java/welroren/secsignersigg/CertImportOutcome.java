/*
 * Pairs a success flag with the CertOcspResp from a certificate import; both are fixed in the
 * constructor and only read afterwards.
 */
package welroren.secsignersigg;

import welroren.dave.bo.CertOcspResp;

public class CertImportOutcome
{
	private boolean success;
	private CertOcspResp response;
	
	public CertImportOutcome( boolean bSuccess, CertOcspResp response )
	{
		this.success = bSuccess;
		this.response = response;
	}

	public boolean isSuccess()
	{
		return success;
	}

	public CertOcspResp getResponse()
	{
		return response;
	}
	
	
}
