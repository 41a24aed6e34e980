/*
 * Maps cryptographic algorithms, each identified by an object identifier and an optional key bit
 * length, to row IDs in the table CryptoAlg, and builds filters over CertOcspResp from the
 * evidence-value expiry of those algorithms. findOrCreateId looks up a pair by example and inserts
 * a row when none exists, so callers keep one row per pair. loadAllById reads the rows into an
 * ID-ordered map. buildExpiringAlgorithmFilter is static and touches no database: it builds one
 * CryptoAlg sub-filter on evidenceValueUntil and attaches it, through conditions and links, to a
 * CertOcspResp filter for the algorithm columns of certificates, OCSP responses and their
 * timestamps.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.CryptoAlg;

/**
 * A DAO for CryptoAlg rows built on BaseDao; createBo supplies a fresh CryptoAlg to the base
 * class.
 */
public class CryptoAlgStore extends BaseDao<CryptoAlg>
{



    public CryptoAlgStore(RequestContext currentRequestContext, DaoConfig serverThread)
    {
        super(currentRequestContext, serverThread);

    } // Constructor



    @Override
    protected CryptoAlg createBo() {
        return new CryptoAlg();
    }



    /****************************************************************************************************

        Searches a row in the table CryptoAlg with the object identifier aOid and the bit length
        aBitLen.  If no such row exists, a new row with aOid and aBitLen is created with the remaining
        columns remaining initialized with null.

    ****************************************************************************************************/

    public Long findOrCreateId (String aOid, Long aBitLen, Connection aConn)
    throws SecSignerException, SQLException, BoException
    {
        // The probe sets only the OID and the bit length; a null aBitLen is passed through as it
        // is, which is how the hash algorithm lookups in OcspResponseImporter call this method.
        CryptoAlg aCryptoAlg = new CryptoAlg();
        aCryptoAlg.setOid(aOid);
        aCryptoAlg.setBitLen(aBitLen);

        List<CryptoAlg> aVector = findByExample(aCryptoAlg, aConn);

        int aMatches = aVector.size();

        // Several rows for the same pair are not resolved here: the lookup stops with an exception
        // rather than picking one of them.
        if (aMatches > 1)
        	throw new SecSignerException("Found "+aMatches+
                                         " entries in the database table CryptoAlg for OID "+
                                         aOid+
                                         " and bit length "+
                                         aBitLen+".");

        if (aMatches == 1)
        {
          aCryptoAlg = aVector.get(0);
          return aCryptoAlg.getId();
        }

        // A fresh object is built for the insert instead of reusing the probe, and the three usage
        // dates are set to null explicitly, so a new algorithm starts with no usage or evidence
        // limits recorded.
        aCryptoAlg = new CryptoAlg();
        aCryptoAlg.setOid(aOid);
        aCryptoAlg.setBitLen(aBitLen);
        aCryptoAlg.setToBeUsedUntil((Date)null);
        aCryptoAlg.setToBeUsedUntilTrSrv((Date)null);
        aCryptoAlg.setEvidenceValueUntil((Date)null);

        // insert is expected to fill in the generated ID on the object; if the ID is still null
        // afterwards, a NullPointerException is thrown instead of returning null to the caller.
        insert(aCryptoAlg, aConn);

        Long aCryptoAlgId = aCryptoAlg.getId();
        if (null==aCryptoAlgId)
        	throw new NullPointerException("The new entry in the database table CryptoAlg for OID "+
                                           aOid+
                                           " and bit length "+
                                           aBitLen+
                                           " has the ID null.");

        return aCryptoAlgId;

    } // findOrCreateId



    /****************************************************************************************************

        Load all CryptoAlg objects sorted by ID.

    ****************************************************************************************************/

    public Map<Long,CryptoAlg> loadAllById (Connection aConn)
    throws SQLException
    {
    	// The TreeMap keeps entries in ascending ID order. A row with a repeated ID replaces the
    	// earlier one, and a null ID makes put throw a NullPointerException.
    	TreeMap<Long, CryptoAlg> aMap = new TreeMap<Long, CryptoAlg> ();

        // The example has no attribute set, which the method relies on to select every row.
        List<CryptoAlg> aVector = findByExample(new CryptoAlg(), aConn);
        for (CryptoAlg aCryptoAlg : aVector)
			aMap.put (aCryptoAlg.getId(), aCryptoAlg);

        return aMap;

    } // loadAllById



    /****************************************************************************************************

        Build the search clause to filter all CertOcspResp objects assigned to a cryptographic
        algorithm with an expiration date between aLatestEvidenceValueUntil and anEarliestEvidenceValueUntil.
        If one of these dates is omitted, the range ends or starts with an open end.  If a certificate
        or OCSP response is linked to several algorithms only one in the time range is sufficient to
        include this certificate or OCSP response in the result set.

    ****************************************************************************************************/

    public static void buildExpiringAlgorithmFilter (
    	CertOcspResp aFilter,
        Date aLatestEvidenceValueUntil,
        Date anEarliestEvidenceValueUntil,
        boolean aMustSelectCertSignatures,
        boolean aMustSelectOcspSignatures)
    throws SecSignerException
    {
    	// This check runs outside the try block, so this exception reaches the caller as it is and
    	// is not wrapped by the catch below.
    	if (!aMustSelectCertSignatures && !aMustSelectOcspSignatures)
	    	throw new SecSignerException("algRefersToCert and algRefersToOcspResp cannot "+
	                                     "be both false in buildSearchClauseForExpiringAlgorithms.");

    	try
        {
            CryptoAlg aCryptoAlgFilter1 = new CryptoAlg();
            aCryptoAlgFilter1.setId(1L);

            CryptoAlg aCryptoAlgFilter2 = new CryptoAlg();

            // With both dates there is one range condition, with aLatestEvidenceValueUntil passed
            // first. With only one of the two dates there is a single condition, each with its own
            // operator code. With neither date, aCryptoAlgFilter2 gets no date condition at all.
            if (null != anEarliestEvidenceValueUntil)
            	 if (null != aLatestEvidenceValueUntil)
                      aCryptoAlgFilter2.addRange("evidenceValueUntil",
                                                 10,
                                                 aLatestEvidenceValueUntil,
                                                 anEarliestEvidenceValueUntil   );
                 else aCryptoAlgFilter2.addCondition("evidenceValueUntil",
                                                     9,
                                                     anEarliestEvidenceValueUntil   );
            else {
            	if (null != aLatestEvidenceValueUntil)
                aCryptoAlgFilter2.addCondition("evidenceValueUntil",
                                               7,
                                               aLatestEvidenceValueUntil   );
            } // else

            aCryptoAlgFilter2.remove(aCryptoAlgFilter1);
            aCryptoAlgFilter2.setName("CryptoAlg");

            // aTmp1 is connected to aFilter only through the save call below, and every condition
            // and link that follows is added to aTmp1, or to objects linked into it, after that
            // call.
            CertOcspResp aTmp1 = new CertOcspResp();
            aFilter.save(aTmp1);
            CertOcspResp aTmp2;

        	// The certificate's signature and hash conditions are linked into one group under the
        	// timestamp null-check. The timestamp signature condition sits on aTmp1 itself, and
        	// the timestamp hash and message imprint conditions are linked to it. This lets a
        	// match on any one algorithm column select the row, as the doc comment requires.
        	if (aMustSelectCertSignatures)
            {
	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("certHashAlgId", 12, aCryptoAlgFilter2);

            	CertOcspResp aTmp3 = aTmp2;
	            aTmp2 = new CertOcspResp();
                aTmp2.addCondition("certSigAlgId", 12, aCryptoAlgFilter2);
	            aTmp3.addLink(aTmp2);

                // without a timestamp, the certificate's own algorithms: IS NULL AND (hash OR signature)
                CertOcspResp aTmp4 = new CertOcspResp();
                aTmp4.setUpdateNullAttributes (new String [] { "certTspSigAlgId" });
                aTmp4.save(aTmp3);
                aTmp1.addLink(aTmp4);

	            aTmp1.addCondition("certTspSigAlgId", 12, aCryptoAlgFilter2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("certTspHashAlgId", 12, aCryptoAlgFilter2);
	            aTmp1.addLink(aTmp2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("certTspMsgImpAlgId", 12, aCryptoAlgFilter2);
	            aTmp1.addLink(aTmp2);

            } // if we must search for certificates signatures

        	// This block mirrors the certificate block, but its group without a timestamp holds
        	// four conditions: the response's hash and signature algorithms and those of the
        	// responder certificate.
        	if (aMustSelectOcspSignatures)
            {
	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("ocspHashAlgId", 12, aCryptoAlgFilter2);

            	CertOcspResp aTmp3 = aTmp2;
	            aTmp2 = new CertOcspResp();
                aTmp2.addCondition("ocspSigAlgId", 12, aCryptoAlgFilter2);
	            aTmp3.addLink(aTmp2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("ocspCrtSigAlgId", 12, aCryptoAlgFilter2);
	            aTmp3.addLink(aTmp2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("ocspCrtHashAlgId", 12, aCryptoAlgFilter2);
	            aTmp3.addLink(aTmp2);

                CertOcspResp aTmp4 = new CertOcspResp();
                aTmp4.setUpdateNullAttributes (new String [] { "ocspTspSigAlgId" });
                aTmp4.save(aTmp3);
                aTmp1.addLink(aTmp4);

                // When certificates are selected too, aTmp1 already carries the certTspSigAlgId
                // condition, so the OCSP timestamp signature condition is added as a link.
                // Otherwise it takes that place directly on aTmp1.
                if (aMustSelectCertSignatures)
                {
                    aTmp2 = new CertOcspResp();
                    aTmp2.addCondition("ocspTspSigAlgId", 12, aCryptoAlgFilter2);
                    aTmp1.addLink(aTmp2);
                }
                else aTmp1.addCondition("ocspTspSigAlgId", 12, aCryptoAlgFilter2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("ocspTspHashAlgId", 12, aCryptoAlgFilter2);
	            aTmp1.addLink(aTmp2);

	            aTmp2 = new CertOcspResp();
				aTmp2.addCondition("ocspTspMsgImpAlgId", 12, aCryptoAlgFilter2);
	            aTmp1.addLink(aTmp2);

            } // if we must search for OCSP response signatures

        } // try
        catch (Exception anException)
        {
        	// Any failure inside the try is logged and rethrown as SecSignerException, which
        	// carries only the message of the cause.
        	Logger.logException(anException);
            throw new SecSignerException("Could not build the select statement to filter certificates and "+
                "OCSP responses according to their cryptographic algorithm expiration date: "+
                anException.getMessage());
        } // catch

    } // buildExpiringAlgorithmFilter



} // CryptoAlgStore
