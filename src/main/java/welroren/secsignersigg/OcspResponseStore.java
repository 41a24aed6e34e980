package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspRespArchived;

public class OcspResponseStore extends BaseDao<OcspRespArchived>
{	
	public OcspResponseStore( RequestContext context, DaoConfig session )
	{
		super( context, session );
	}

	@Override
	protected OcspRespArchived createBo()
	{
		return new OcspRespArchived();
	}

	/**
	 *  Store an OCSP response 
	 * @param ocspCertIdIssuerId is the database ID of the certificate issuer
	 * @param certSerialNumber is the serial number of the certificate
	 * @param ocspRespDer is the OCSP response
	 * @param strict if true, an exception is thrown when there is not exactly one matching entry in table CertOcspResp
	 * @return true if the the entry in table CertOcspResp could be updated and stored. false otherwise
	 * @throws SecResultException 
	 */
	public boolean storeOcspResponse(Long ocspCertIdIssuerId, String certSerialNumber, byte[] ocspRespDer, boolean strict, Connection connection) throws SecResultException
	{
		// The CertOcspResp row is keyed by issuer ID and decimal serial number; entryName is that
		// pair as "issuerId-serial", e.g. "7-12345", used only in messages.
		CertOcspResp certOcspResp = new CertOcspResp();
		certOcspResp.setOcspCertIdIssuerId( ocspCertIdIssuerId );
		certOcspResp.setCertSerialNumber( certSerialNumber );
		String entryName = ocspCertIdIssuerId+ "-" + certSerialNumber;
		OcspResponseImporter responseImporter = new OcspResponseImporter( RequestContext.getInstance(), session );
		List<CertOcspResp> foundCerts;
		try
		{
			foundCerts = responseImporter.findByExample( certOcspResp, connection );
		}
		catch( Exception e )
		{
			Logger.logException( e );
			throw new SecResultException("Could not look up the previous OCSP response of the entry '" + entryName+ "' in the table CertOcspResp: "+ e.getMessage(), 500, e );
		}
		// Zero or several matching rows both count as failure; strict mode turns this into an
		// exception, otherwise false is returned after logging.
		if( foundCerts.size() != 1 )
		{
			String msg = "There are " + foundCerts.size() + " entries '" + entryName + "' in the table CertOcspResp for the matching certificate.";
			// Apparently, the certificate the OCSP response refers to has not been imported yet. Hence, the OCSP response cannot be imported.
			if( strict )
			{
				throw new SecResultException("Cannot store the OCSP response since there are " + foundCerts.size() + " entries '" + entryName + "' in the table CertOcspResp for the matching certificate.", 500 );
			}
			else
			{
				Logger.logError( msg + " Apparently, the certificate the OCSP response refers to has not been imported yet. Hence, the OCSP response cannot be imported." );
			}
			return false;
		}
		CertOcspResp certOcspRespFound = foundCerts.get( 0 );
		// Only the previous response is handled here: it is copied into OcspRespArchived when it
		// differs from the new one. The CertOcspResp row itself is not written by this method.
		byte binaryToBeKept[] = certOcspRespFound.getOcspResp();
		if( null == binaryToBeKept)
		{
			Logger.logVerbose( "There is no previous OCSP response to keep for the entry '" + entryName + "' in the table CertOcspResp." );
		}
		else
		{
			// Byte-wise comparison; an identical response is not archived again, so repeated
			// imports add no duplicate archive rows.
			if( Arrays.equals( binaryToBeKept, ocspRespDer ) )
			{
				// Do nothing since the new OCSP response to import is identical to the one which is already stored.
				Logger.logVerbose( "The OCSP response to import for the entry '" + entryName + "' in the table CertOcspResp is the same which is already there.");
			}
			else
			{
				Logger.logInfo( "Will keep the previous OCSP response produced at " + certOcspRespFound.getOcspProducedAt() + " of the CertOcspResp entry '" + entryName + "' in the table OcspRespArchived.");
				// All status fields are copied from the existing row so the archived entry
				// describes the old response, not the new one.
				OcspRespArchived ocspRespArchived = new OcspRespArchived();
				ocspRespArchived.setCertSerialNumber( certOcspRespFound.getCertSerialNumber() );
				ocspRespArchived.setOcspCertIdIssuerId( certOcspRespFound.getOcspCertIdIssuerId() );
				ocspRespArchived.setOcspResp(binaryToBeKept);
				ocspRespArchived.setOcspCertStatus( certOcspRespFound.getOcspCertStatus() );
				ocspRespArchived.setOcspThisUpdate( certOcspRespFound.getOcspThisUpdate() );
				ocspRespArchived.setOcspNextUpdate( certOcspRespFound.getOcspNextUpdate() );
				ocspRespArchived.setOcspProducedAt( certOcspRespFound.getOcspProducedAt() );
				ocspRespArchived.setOcspRevocationTime( certOcspRespFound.getOcspRevocationTime() );
				ocspRespArchived.setOcspRevocReason( certOcspRespFound.getOcspRevocReason() );
				ocspRespArchived.setOcspSigAlgId(certOcspRespFound.getOcspSigAlgId());
				ocspRespArchived.setOcspHashAlgId(certOcspRespFound.getOcspHashAlgId());
				ocspRespArchived.setOcspCrtSigAlgId(certOcspRespFound.getOcspCrtSigAlgId());
				ocspRespArchived.setOcspCrtHashAlgId( certOcspRespFound.getOcspCrtHashAlgId() );
				try
				{
					this.save( ocspRespArchived, connection );
				}
				catch( Exception e )
				{
					Logger.logException(e);
					throw new SecResultException("Could not keep the previous OCSP response of the CertOcspResp entry '" + entryName+ "': "+ e.getMessage(), 500, e );
				}				
			}
		}
		return true;
	}
}
