/*
 * Saves the attributes of a certificate's distinguished name as UsrCrtNameAttr rows, one row per
 * non-empty value. Each row is keyed by the certificate's base-10 serial number, its OCSP issuer
 * id and a name type id. storeCertNameAttributes converts each DER-encoded attribute OID to dotted
 * form and saves each row through this class's own save override.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

import welroren.dave.bo.UsrCrtNameAttr;

public class UserCrtNameAttrDao extends BaseDao<UsrCrtNameAttr>
{

	public UserCrtNameAttrDao( RequestContext context, DaoConfig session )
	{
		super( context, session );
	}

	@Override
	protected UsrCrtNameAttr createBo()
	{
		return new UsrCrtNameAttr();
	}

	/**
	 * Every two-argument save on this DAO, including each one from storeCertNameAttributes, is
	 * forwarded with update set to false.
	 */
	@Override
	public void save( BusinessObject bo, Connection con )
			throws SecSignerException, LengthLimitException, SQLException
	{
		boolean update = false;
		save( bo, con, update );
	}
	
	public void storeCertNameAttributes(final DistinguishedName distinguishedName, final Long ocspCertIDIssuerId, final BigInteger serialNumberBigInt, int nameTypeId, final Connection con) throws LengthLimitException, SecSignerException, SQLException
	{
		for( Map.Entry<ByteKey, Collection<String>> entry : distinguishedName.getAttributeMap().entrySet() )
		{
			final byte[] certNameOidDer = entry.getKey().getBytes();
			ObjectIdentifier certNameOid = ObjectIdentifier.fromDer( certNameOidDer );
			String oidDotStr = certNameOid.toDotString();
			final Collection<String> nameValues = entry.getValue();
			// Null value collections and null or empty values are skipped; for example, values
			// ["", "A"] produce one row.
			if( null == nameValues )
			{
				continue;
			}
			for( String nameValue : nameValues )
			{
				if( null == nameValue || nameValue.isEmpty() )
				{
					continue;
				}
				// The trace shows the attribute's whole value collection, not just the value being
				// saved.
				Logger.logTrace("SN=" + serialNumberBigInt.toString(10) + ", ocspCertIDIssuerId="+ ocspCertIDIssuerId + ", nameType=" + nameTypeId + ", OID=" + oidDotStr+ ", value=" + entry.getValue()  );
				UsrCrtNameAttr nameAttrTemplate = new UsrCrtNameAttr();
				nameAttrTemplate.setCertSerialNumber( serialNumberBigInt.toString(10) );
				nameAttrTemplate.setOcspCertIdIssuerId( ocspCertIDIssuerId );
				nameAttrTemplate.setNameTypeId( Long.valueOf(nameTypeId) );
				nameAttrTemplate.setOid( oidDotStr );
				nameAttrTemplate.setValue( nameValue );
				save( nameAttrTemplate, con );
			}
		}
	}
}
