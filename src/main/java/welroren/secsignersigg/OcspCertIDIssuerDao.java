package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.dave.bo.OcspCertIDIssuer;

public class OcspCertIDIssuerDao extends BaseDao<OcspCertIDIssuer>
{
	public OcspCertIDIssuerDao( RequestContext context, DaoConfig session )
	{
		super( context, session );
	}

	@Override
	protected OcspCertIDIssuer createBo()
	{
		return new OcspCertIDIssuer();
	}

	/**
	 * Retrieve the database ID of the issuer information for a CA certificate, creating the entry if it does not exist yet
	 * @param certificate is the CA certificate for which the ID is requested
	 * @return the database ID corresponding to that certificate
	 * @throws SecSignerException
	 * @throws SQLException
	 * @throws BoException
	 * @throws LengthLimitException 
	 */
	public Long getOrCreateIssuerId( X509Cert certificate, Connection con ) throws SecSignerException, SQLException, BoException, LengthLimitException
	{
		// The issuer is identified by hashes of its encoded public key and its encoded subject
		// name, the same inputs an OCSP CertID uses.
		byte[] hash2 = certificate.getEncodedPublicKey();
		Sha256Digest sha256 = new Sha256Digest();
		sha256.update( hash2 );
		byte[] hashKey256 = sha256.doFinal();
		byte[] hash = certificate.getSubject().getEncoded();
		Sha256Digest sha256Name = new Sha256Digest();
		sha256Name.update( hash );
		byte[] hashName256 = sha256Name.doFinal();
		OcspCertIDIssuer templ = new OcspCertIDIssuer();
		templ.setIssuerNameSha256( Base64Codec.encode(hashName256) );
		templ.setIssuerKeySha256( Base64Codec.encode(hashKey256) );
		// Lookup uses only the SHA-256 hashes; the SHA-1 hashes are computed below only when a new
		// entry has to be created.
		List<OcspCertIDIssuer> foundIssuers = findByExample( templ, con );
		final int count = foundIssuers.size();
		// More than one match means the issuer is ambiguous, so no ID is returned rather than
		// picking one.
		if( count > 1 )
		{
			throw new SecSignerException( "Found " +count+ " OcspCertIDIssuer entries in the database for the CA certificate " + certificate.getSubject().toDisplayString() );
		}
		if( count == 1 )
		{
			return foundIssuers.get( 0 ).getId();
		}
		
		// A new entry stores the raw name and key plus both SHA-1 and SHA-256 hashes, so later
		// requests can be matched under either hash algorithm.
		DigestCalculator keySha1 = new DigestCalculator();
		keySha1.update( hash2 );
		byte[] hashKeySha = keySha1.doFinal();
		DigestCalculator nameSha1 = new DigestCalculator();
		nameSha1.update( hash );
		byte[] hashNameSha = nameSha1.doFinal();
		OcspCertIDIssuer ocspCertIDIssuer = new OcspCertIDIssuer();
		ocspCertIDIssuer.setIssuerName( hash );
		ocspCertIDIssuer.setIssuerKey( hash2 );
		ocspCertIDIssuer.setIssuerNameSha1(Base64Codec.encode(hashNameSha));
		ocspCertIDIssuer.setIssuerKeySha1(Base64Codec.encode(hashKeySha));
		ocspCertIDIssuer.setIssuerNameSha256(Base64Codec.encode(hashName256));
		ocspCertIDIssuer.setIssuerKeySha256(Base64Codec.encode(hashKey256));
		// The ID is read after save, which is expected to assign it to the object.
		save( ocspCertIDIssuer, con );
		return ocspCertIDIssuer.getId();
	}
}
