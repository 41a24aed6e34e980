/*
 * Imports certificate revocation lists into the database and answers revocation queries from the
 * stored data. downloadCrls walks the CRL URLs of one trusted CA and hands each to
 * downloadFromUrl, which fetches it over LDAP or HTTP. importCrl then decodes the bytes, verifies
 * the signature through verifyCrlSignature and records a CRLHistory row. It stores newly revoked
 * serial numbers as RevokedCert rows, deletes on-hold entries that left the list, and calls
 * markRevokedCertificates to flag matching CA certificates and lock users of matching user
 * certificates. checkRevocation later picks the newest fitting CRLHistory for a certificate's
 * distribution points or trusted CA and looks its serial number up among the RevokedCert rows,
 * with all database work running on the caller's Connection.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.CRLHistory;
import welroren.secpki.bo.RevokedCert;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserStatus;

/**
 * Handles the download, parsing, signature verification, and storage of CRLs.
 */
public class CrlImporter extends BaseDao<RevokedCert>
{
    /**
     * Hands the request context and DAO configuration to BaseDao; every helper DAO built below is
     * created from the same pair through this.context and this.session.
     */
    public CrlImporter(RequestContext aContext, DaoConfig aSession)
    {
        super(aContext, aSession);
    }

    /**
     * Supplies a fresh RevokedCert as the business object this DAO works with.
     */
    @Override
    protected RevokedCert createBo()
    {
        return new RevokedCert();
    }

    /**
     * Inserting a RevokedCert goes through saveBoFlagged with the flag always false, so batch and
     * single inserts share that path.
     */
    @Override
    public void insert(BusinessObject aObject, Connection aConnection)
        throws SecSignerException, SQLException, LengthLimitException
    {
        saveBoFlagged(aObject, aConnection, false);
    }

    /**
     * Tries to import a new CRL. After import it stores all the revoked certificates' serial numbers and
     * revocation dates in the data base.
     * @param aCrlBytes the ASN.1 bytes of the CRL
     * @param aCrl2Import an additional certificate that may have signed the CRL. may be <tt>null</tt>.
     * @param aSkipValidation if true, the signature of the CRL is not validated
     * @param aTrustedCaUrlId the trustedCAURLId this CRL has been downloaded from
     * @param anOrgId the Id of the organisation requesting the operation/current user
     * @param aConnection a live DB connection
     * @return the next update time for the CRL or <tt>null</tt> if the CRL did not contain a
     *         next-update date.
     * @throws SQLException in case of a problem while talking to the DB
     * @throws SecSignerException in case the CRL cannot be parsed, verified or stored
     */
    public Date importCrl(byte[] aCrlBytes, X509Cert aCrl2Import, boolean aSkipValidation, Long aTrustedCaUrlId, Long anOrgId, Connection aConnection)
        throws SQLException, BoException, SecSignerException, DisallowedAttributeException
    {
        // Kept in a local because PEM input is replaced below by its Base64-decoded DER form; the
        // caller's array itself is not written to.
        byte[] myCrlBytes = aCrlBytes;
        Long               myTrustedCaId;
        String             myUrl;
        TrustedCaUrlDao    myTrustedCaUrlMgr;
        TrustedCAURL       myTrustedCaUrlFilter;
        List               myTrustedCaUrls;
        TrustedCAURL       myTrustedCaUrl;
        Date               myNextUpdate;

        // Without a URL id the CRL is labelled "unknown" in messages and debug file names, and no
        // trusted CA id is known, so verifyCrlSignature skips its TrustedCA lookup and
        // markRevokedCertificates receives null.
        if (null == aTrustedCaUrlId)
        {
            myUrl = "unknown";
            myTrustedCaId = null;
        }
        else
        {
            myTrustedCaUrlMgr = new TrustedCaUrlDao(this.context, this.session);
            myTrustedCaUrlFilter = new TrustedCAURL();
            myTrustedCaUrlFilter.setId(aTrustedCaUrlId);
            // Looks the TrustedCAURL row up by id; the import needs exactly one row, so zero or
            // several matches abort before the CRL bytes are even parsed.
            myTrustedCaUrls = myTrustedCaUrlMgr.findByExample(myTrustedCaUrlFilter, aConnection);

            if (myTrustedCaUrls.isEmpty())
                throw new SecSignerException("reqInsertCRL: No CRL URL with ID " + aTrustedCaUrlId + " found in the data base");

            if (myTrustedCaUrls.size() != 1)
                throw new SecSignerException("reqInsertCRL: Found " + myTrustedCaUrls.size() + " CRL URLs with ID " + aTrustedCaUrlId +
                    " in the data base");

            // The row supplies the URL text used in messages and the owning trusted CA id, which
            // later feeds both verifyCrlSignature and markRevokedCertificates.
            myTrustedCaUrl = (TrustedCAURL)myTrustedCaUrls.get(0);
            myUrl = myTrustedCaUrl.getUrl();
            myTrustedCaId = myTrustedCaUrl.getTrustedCAId().longValue();
        }

        TrustedCaCertService myTrustedCaCertMgr;
        TrustedCACerts       myTrustedCaCertFilter;
        List                 myTrustedCaCerts;
        TrustedCACerts       myTrustedCaCert;
        X509Cert         myTrustedCaParsedCert;
        HashMap              myAllIssuerDnBytes2TrustedCaIds;

        // Builds a map from each trusted CA certificate's subject name to its row id; CRL entries
        // are later attributed to a CA certificate through this name, and when two certificates
        // share a subject the one read last wins.
        myTrustedCaCertMgr = new TrustedCaCertService(this.context, this.session);
        myTrustedCaCertFilter = new TrustedCACerts();
        myAllIssuerDnBytes2TrustedCaIds = new HashMap();
        myTrustedCaCerts = myTrustedCaCertMgr.findByExample(myTrustedCaCertFilter, aConnection);
        // With no trusted certificates the map stays empty, so every CRL entry is later skipped as
        // coming from an unknown issuer, yet the history row is still written.
        if (myTrustedCaCerts.isEmpty())
            Logger.logWarning("No trusted CA certificates were found in the database.");
        else
        {
            for (Iterator i = myTrustedCaCerts.iterator(); i.hasNext(); )
            {
                myTrustedCaCert = (TrustedCACerts)i.next();

                try
                {
                    // One unparsable trusted certificate aborts the whole import with status 301,
                    // before the CRL itself is decoded.
                    myTrustedCaParsedCert = new X509Cert(myTrustedCaCert.getCertificate());
                }
                catch (Exception e)
                {
                    String myMsg = "The trusted certificate with ID " + myTrustedCaCert.getId() + " could not be parsed due to " + e;
                    Logger.logException(e);
                    throw new SecSignerException(301, myMsg);
                }

                myAllIssuerDnBytes2TrustedCaIds.put(myTrustedCaParsedCert.getSubject(), myTrustedCaCert.getId());
            }
        }

        String             myInput;
        String             myPartialInput;
        int                myPos;
        SignedRevocationList myCrl;
        Sequence           myCrlSeq;
        RevocationList     myTbsList;
        DistinguishedName myCrlIssuer;
        String             myCrlIssuerName;

        try
        {
            // A leading '-' marks PEM text: the first line, the BEGIN header, is dropped and the
            // rest up to the next "---" is Base64-decoded. For example "-----BEGIN X509
            // CRL-----\nMII...\n-----END X509 CRL-----" decodes just "MII...\n"; an empty array
            // fails on the index and lands in the catch below.
            if (myCrlBytes[0] == '-')
            {
                myInput = new String(myCrlBytes, StandardCharsets.UTF_8);
                myPos   = myInput.indexOf('\n');

                if (myPos < 0)
                    throw new ParseException("No linebreak found in PEM CRL", 0);

                myPartialInput = myInput.substring(myPos + 1);
                myPos          = myPartialInput.indexOf("---");

                // When "---" is absent, or stands right at the start of the remaining text, the
                // whole remainder after the first line is decoded.
                if (myPos > 0)
                    myPartialInput = myPartialInput.substring(0, myPos);

                myCrlBytes = Base64Codec.decode(myPartialInput);
            }

            // Any failure from PEM handling or DER parsing is logged, a debug copy is written and
            // status 4014 is thrown; that copy holds the decoded bytes when Base64 decoding had
            // already succeeded.
            myCrlSeq  = (Sequence)DerParser.parseDer(myCrlBytes);
            myCrl     = new SignedRevocationList(myCrlSeq);

            Logger.logTrace("CRL: CRL decoded");
        }
        catch (Exception e)
        {
            Logger.logException(e);
            // The URL text, or "unknown", becomes part of the debug file name after saveDebugCopy
            // strips it to letters and digits.
            saveDebugCopy(myCrlBytes, myUrl);
            throw new SecSignerException(4014, "CRL from URL " + myUrl + " could not be parsed due to " + e);
        }

        // The to-be-signed part supplies the issuer name, update times, extensions and entries
        // used from here on; the issuer's display form only appears in messages.
        myTbsList       = myCrl.getTbsList();
        myCrlIssuer     = myTbsList.getIssuer();
        myCrlIssuerName = myCrlIssuer.toDisplayString();

        // Skipping validation is only logged; the CRL then goes through exactly the same storing
        // steps as a verified one.
        if (aSkipValidation)
            Logger.logWarning("The CRL that claims to have a signature from " + myCrlIssuerName +
                " will be imported without validation of its signature certificate!");
        else
        {
            CertificateChainValidator myValidator;

            try
            {
                // The chain validator is chosen for the requesting organisation; any failure to
                // obtain it is wrapped without a status code and stops the import.
                myValidator = this.context.getCertificateValidator(aConnection).getChainValidator(anOrgId, aConnection);
            }
            catch (Exception e)
            {
                throw new SecSignerException("reqInsertCRL: cannot get cert chain validator: " + e);
            }

            // verifyCrlSignature either returns normally or throws, so reaching the next step
            // means one candidate certificate passed the signature, chain and CRL-signing checks.
            verifyCrlSignature(myCrl, myValidator, aCrl2Import, myUrl, myTrustedCaId, aConnection);
        }

        myNextUpdate = myTbsList.getNextUpdate();
        if (myNextUpdate != null)
        {
            // Caps nextUpdate: a date after midnight starting the last day of year 9999, local
            // time, becomes the day before at midnight, keeping the current milliseconds because
            // set leaves that field alone; a nextUpdate in year 10000 is thus stored within year
            // 9999.
            GregorianCalendar myNextUpdateCal = new GregorianCalendar();
            GregorianCalendar myMaxNextUpdateCal = new GregorianCalendar();
            myNextUpdateCal.setTime(myNextUpdate);
            myMaxNextUpdateCal.set(9999, 11, 31, 0, 0, 0);
            if (myNextUpdateCal.after(myMaxNextUpdateCal))
                myNextUpdateCal.set(9999, 11, 30, 0, 0, 0);

            myNextUpdate = myNextUpdateCal.getTime();
        }

        CRLNumber myCrlNumber;

        myCrlNumber = (CRLNumber)myTbsList.getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.CRL_DISTRIBUTION_POINTS));

        DigestCalculator              myDigest = new DigestCalculator();
        ByteKey                       myBlobDigest;
        CRLHistory                          myCrlHistory;
        List                          myCrlHistories;
        CrlHistoryDao                       myCrlHistoryDao;

        // The digest covers the bytes after any PEM decoding, so one CRL delivered as PEM or as
        // DER yields the same value; it keys the duplicate search below and is stored on the new
        // history row.
        myDigest.update(myCrlBytes);
        myBlobDigest = new ByteKey(myDigest.doFinal());
        myCrlHistory = new CRLHistory();
        myCrlHistory.setTrustedCaUrl(myBlobDigest);
        myCrlHistory.setTrustedCaUrlId(aTrustedCaUrlId);
        myCrlHistoryDao = new CrlHistoryDao(this.context, this.session);
        // Searches history rows by this digest and the URL id; only the first row returned is
        // inspected.
        myCrlHistories = myCrlHistoryDao.findByExample(myCrlHistory, aConnection);
        
        if (!myCrlHistories.isEmpty())
        {
            myCrlHistory = (CRLHistory)myCrlHistories.get(0);
            // A duplicate is rejected with status 4004, which downloadFromLdap and
            // downloadFromHttp answer with null instead of an error. With a CRL number only a row
            // whose getCrlHash value equals that number counts; without one, a matching row that
            // has a thisUpdate counts.
            if (myBlobDigest.equals(myCrlHistory.getTrustedCaUrl()))
            {            
                if (null != myCrlNumber)
                {
                    String                        myOldCrlNumber;
                    
                    myOldCrlNumber = myCrlHistory.getCrlHash();
                    if (myCrlNumber.getCrlNumber().equals(myOldCrlNumber))
                    {
                        myInput = "CRL from URL " + myUrl + " issued by " + myCrlIssuerName + " with number " + myCrlNumber.getCrlNumber() +
                            " already exists. Date of import was " + myCrlHistory.getImportDate();
                        getSettings().logAction(aConnection, 2608L,
                            "Die Sperrliste existiert bereits. Die Seriennummer einer gespeicherten Sperrliste ist gleich der angeforderten",
                            anOrgId);
                        throw new SecSignerException(4004, myInput);
                    }
                }
                else if (null != myCrlHistory.getThisUpdate())
                {
                    myInput = "CRL from URL " + myUrl + " issued by " + myCrlIssuerName + " already exists. Date of import was " +
                        myCrlHistory.getImportDate();
                    getSettings().logAction(aConnection, 2608L,
                        "Die Sperrliste existiert bereits. Das Datum der Erstellung der angeforderten Sperrliste liegt vor dem Erstellungsdatum einer bereits gespeicherten Sperrliste.",
                        anOrgId);
                    throw new SecSignerException(4004, myInput);
                }
            }
        }

        //
        // Now get the most recent CRL history of this URL
        //
        CRLHistory         myOldestCrlHistory;

        myOldestCrlHistory = null;
        if (null != aTrustedCaUrlId)
        {
            // Runs before the new row is inserted, so the row found here is always from an earlier
            // import of the same URL; its BLOB may be cleared at the end. Without a URL id nothing
            // is searched and no BLOB is cleared.
            myCrlHistory = new CRLHistory();
            myCrlHistory.setTrustedCaUrlId(aTrustedCaUrlId);
            myCrlHistory.setCode("thisUpdate DESC");
            myCrlHistory.setMaxBoNr(1L);
            myCrlHistories = myCrlHistoryDao.findByExample(myCrlHistory, aConnection);
            if (!myCrlHistories.isEmpty())
                myOldestCrlHistory = (CRLHistory)myCrlHistories.get(0);
        }


        myCrlHistory                 = new CRLHistory();
        myCrlHistory.setTrustedCaUrl(myBlobDigest);
        if (null != myCrlNumber)
            myCrlHistory.setCrlNumber(new java.math.BigInteger(myCrlNumber.getCrlNumber()).longValue());

        myCrlHistory.setTrustedCaUrlId(aTrustedCaUrlId);
        myCrlHistory.setNextUpdate(myNextUpdate);
        myCrlHistory.setThisUpdate(myTbsList.getThisUpdate());
        myCrlHistory.setImportDate(new Date());

        // the counters are updated once the revoked certificates have been processed
        myCrlHistory.setCrlCount(Integer.valueOf(0));
        myCrlHistory.setCrlNewCount(Integer.valueOf(0));

        myCrlHistory.setCrlCount(Integer.valueOf(0));

        // The raw bytes are stored only when the schema enables CRL storage; checkRevocation
        // returns this BLOB on request.
        if (this.getSchemaContext().isCrlStore())
            myCrlHistory.setCrl(myCrlBytes);

        // The history row is inserted before the entries are processed because every new
        // RevokedCert refers to its id.
        myCrlHistoryDao.insert(myCrlHistory, aConnection);

        List               myRevokedList;
        ArrayList          myNewRevokedCerts;
        Set                myExistingRevokedCerts;
        Set                myNewRevCerts;
        RevokedCert        myRevokedCert;
        RevokedCertEntry   myRevokedCertEntry;
        CertificateIssuer  myCertIssuerExt;
        InhibitAnyPolicy   myReasonCodeExt;
        List               myEntries;
        RevokedCert        myFilter;
        CRLHistory         myUrlHistory, myUrlCondition;
        DistinguishedName myCurrentCaName;
        Long               myRevokingTrustedCaId;
        // Id assigned by the insert above; each RevokedCert built in the loop below carries it.
        Long               myNewCrlHistoryId = myCrlHistory.getId();

        // Extract the serial numbers of all revoked certificates from the CRL
        try
        {
            // Reading the entry list can throw ParseException; it is wrapped without a status
            // code, and by then the history row is already inserted on this connection.
            myRevokedList = myTbsList.getRevokedList();
        }
        catch (ParseException e)
        {
            Logger.logException(e);
            throw new SecSignerException("reqInsertCRL: Cannot read list of revoked certs: " + e);
        }

        myNewRevokedCerts      = new ArrayList();

        // Fetch all revoked certificates that stem from CRLs of this URL
        myFilter  = new RevokedCert();
        myFilter.setCrlHistoryId(1L);
        myFilter.setTrustedCaCertId(1L);
        myFilter.setSerialNumber("");
        myFilter.setRevocationDate(new Date(System.currentTimeMillis()));
        myFilter.setRevocReasonTypeId(1L);
        myRevokedCert = new RevokedCert();
        myRevokedCert.remove(myFilter);
        myUrlHistory = new CRLHistory();
        myUrlCondition = new CRLHistory();
        myUrlCondition.remove(myUrlHistory);
        if (null != aTrustedCaUrlId)
            myUrlCondition.setTrustedCaUrlId(aTrustedCaUrlId);
        else
            myUrlCondition.setSortAttributes(new String[] { "trustedCAURLId" });

        // Joins RevokedCert to CRLHistory on crlHistoryId so the query returns entries stored by
        // earlier imports; with a URL id only that URL's histories match, otherwise the condition
        // holds no URL id, only a sort on trustedCAURLId.
        myRevokedCert.addRelation(myUrlCondition, new String[] { "crlHistoryId" }, new String[] { "crlHistoryId" });
        myEntries = findByExample(myRevokedCert, aConnection);
        // Set lookups below rely on RevokedCert's equals and hashCode, so the fields those compare
        // decide what counts as already stored.
        myExistingRevokedCerts = new HashSet(myEntries);
        myNewRevCerts = new HashSet();
        // The issuer name starts as the CRL issuer and is only ever replaced, never reset, so
        // after one entry names another issuer, following entries without that extension keep that
        // issuer.
        myCurrentCaName = myCrlIssuer;

        for (Iterator i = myRevokedList.iterator(); i.hasNext(); )
        {
            myRevokedCertEntry = (RevokedCertEntry)i.next();
            myCertIssuerExt = (CertificateIssuer)myRevokedCertEntry.findExtension(ObjectIdentifier.fromDer(ObjectIdentifier.HOLD_INSTRUCTION));
            if (null != myCertIssuerExt)
                myCurrentCaName = myCertIssuerExt.getCrlIssuerName();

            // Entries whose issuer name matches no trusted CA certificate subject are skipped and
            // never stored.
            myRevokingTrustedCaId = (Long)myAllIssuerDnBytes2TrustedCaIds.get(myCurrentCaName);
            if (null == myRevokingTrustedCaId)
            {
                Logger.logInfo("CRL contains a serial number for an unknown issuer '" + myCurrentCaName.toDisplayString() + "'. Skipping this entry.");
                continue;
            }

            myRevokedCert = new RevokedCert();

            // Every entry belongs to the new history row and holds the serial as its toString
            // text, the same form checkRevocation builds for its lookup.
            myRevokedCert.setCrlHistoryId(myNewCrlHistoryId);

            myRevokedCert.setSerialNumber(myRevokedCertEntry.getSerialNumber().toString());
            myRevokedCert.setRevocationDate(myRevokedCertEntry.getRevocationDate());

            myReasonCodeExt = (InhibitAnyPolicy)myRevokedCertEntry.findExtension(ObjectIdentifier.fromDer(ObjectIdentifier.CERT_POLICIES));
            // An entry without the reason extension is stored with reason type 0.
            if (null != myReasonCodeExt)
                myRevokedCert.setRevocReasonTypeId(Long.valueOf(myReasonCodeExt.getSkipCerts()));
            else
                myRevokedCert.setRevocReasonTypeId(Long.valueOf(0L));

            myRevokedCert.setTrustedCaCertId(myRevokingTrustedCaId);

            // Collected in a set, so entries equal under RevokedCert.equals are kept only once.
            myNewRevCerts.add(myRevokedCert);
        }

        RevokedCert        myLockedCert;
        List               myCandidateRows;

        // Keep only the entries of the CRL that are not yet stored in the data base
        for (Iterator i = myNewRevCerts.iterator(); i.hasNext(); )
        {
            myRevokedCert = (RevokedCert)i.next();
            // Entries already stored for this URL, or without a URL id returned by the broader
            // query, are not stored again.
            if (!myExistingRevokedCerts.contains(myRevokedCert))
            {
                // An entry new for this URL may still exist from another CRL: a row with the same
                // CA certificate id and serial is left as it is and the entry skipped, while more
                // than one such row aborts the import.
                myFilter = new RevokedCert();
                myFilter.setTrustedCaCertId(myRevokedCert.getTrustedCaCertId());
                myFilter.setSerialNumber(myRevokedCert.getSerialNumber());
                myCandidateRows = findByExample(myFilter, aConnection);

                if (!myCandidateRows.isEmpty())
                {
                    if (myCandidateRows.size() != 1)
                        throw new SecSignerException("Found " + myCandidateRows.size() + " RevokedCerts with TrustedCACertId=" +
                            myRevokedCert.getTrustedCaCertId() + " and SN=" + myRevokedCert.getSerialNumber());

                    myLockedCert  = (RevokedCert)myCandidateRows.get(0);
                    Logger.logInfo("RevokedCert with TrustedCACertId=" + myRevokedCert.getTrustedCaCertId() +
                        " and SN=" + myRevokedCert.getSerialNumber() + " is already in the data base. Original source was the CRL with CRLHistoryID " +
                        myLockedCert.getCrlHistoryId());
                    continue;
                }

                myNewRevokedCerts.add(myRevokedCert);
            }
        }


        //
        // Check which existing entries were removed from the CRL at this import
        //
        ArrayList          myDroppedFromCrlCerts = new ArrayList();

        // The comparison runs only with a URL id, because without one the set of existing entries
        // is not limited to a single URL.
        if (null != aTrustedCaUrlId)
        {
            for (Iterator i = myExistingRevokedCerts.iterator(); i.hasNext(); )
            {
                myRevokedCert = (RevokedCert)i.next();

                // Still listed in the new CRL, so nothing changes for this entry.
                if (myNewRevCerts.contains(myRevokedCert))
                    continue;

                // Found an entry that is missing in the new CRL.
                // Only entries that were on hold may leave the CRL; those are removed later.
                if (null != myRevokedCert.getRevocReasonTypeId() && 6 == myRevokedCert.getRevocReasonTypeId().intValue())
                {
                    Logger.logTrace("The certificate with SN=" + myRevokedCert.getSerialNumber() + " issued by trusted CA ID=" +
                        myRevokedCert.getTrustedCaCertId() + " was set on hold on " +
                        myRevokedCert.getRevocationDate() + " and is no longer on hold, because it is not contained in the new CRL.");
                    // Queued for deleteByBo after the new entries are stored; entries with any
                    // other reason type are only logged and stay in the table.
                    myDroppedFromCrlCerts.add(myRevokedCert);
                }
                else
                    Logger.logVerbose("The certificate with SN=" + myRevokedCert.getSerialNumber() + " issued by trusted CA ID=" +
                        myRevokedCert.getTrustedCaCertId() + " was revoked on " +
                        myRevokedCert.getRevocationDate() + " with reason code=" + myRevokedCert.getRevocReasonTypeId() +
                        " . It is missing in the new CRL, which would only be allowed if the revocation reason had been certificateHold. The certificate remains revoked.");
            }
        }

        myCrlHistory.setCrlCount(Integer.valueOf(myNewRevokedCerts.size()));
        myCrlHistory.setCrlNewCount(Integer.valueOf(myDroppedFromCrlCerts.size()));

        myCrlHistory.setCrlCount(Integer.valueOf(myRevokedList.size()));

        // Writes the counters onto the history row inserted earlier, which still carries the id
        // from that insert.
        myCrlHistoryDao.updateBoDefault(myCrlHistory, aConnection);

        // Optionally records a SHA-256 hash of the CRL bytes in the long-term hash archive; a
        // failure there is logged as a warning and does not stop the import.
        if (this.getSchemaContext().isCrlBuildTreeAtImport())
        {
            HashTreeArchiver   myHashArchiver;
            Sha256Digest       mySha256;
            byte[]             myHash;

            myHashArchiver = new HashTreeArchiver(this.context, this.session);
            mySha256 = new Sha256Digest();
            mySha256.update(myCrlBytes);
            myHash = mySha256.doFinal();

            try
            {
                myHashArchiver.storeSignatureHash(myHash, anOrgId, 4L, aConnection);
            }
            catch (Exception e)
            {
                Logger.logException(e);
                Logger.logWarning("Could not store the hash over the CRL in the long term hash archive: " + e.getMessage());
            }
        }

        Logger.logTrace("CRL: Imported new CRL from URL " + myUrl + " issued by " + myCrlIssuerName + " with " + myNewRevokedCerts.size() +
            " newly revoked certificates and " + myDroppedFromCrlCerts.size() + " certificates not revoked any longer.");
            
        // Now store all newly revoked certificates
        if (!myNewRevokedCerts.isEmpty())
        {
            boolean myUpdate;
            int     myBatchsize, myEntriesPerRun;

            myUpdate = false;

            // New entries go to insertBatchChunked in batches of 1000 with no update flag;
            // matching then runs in windows of 30000, so 65000 entries give windows at offsets 0,
            // 30000 and 60000, the last ending at 65000.
            myBatchsize = 1000;
            myEntriesPerRun  = 30000;

            Logger.logTrace("CRL: Will use executeBatch() with batchsize " + myBatchsize + " to insert new crl.");
            insertBatchChunked(myNewRevokedCerts, myUpdate, myBatchsize, aConnection);

            for (int i = 0; i < myNewRevokedCerts.size(); i += myEntriesPerRun)
            {
                Logger.logTrace("Looking for revoked CA or SecPKI user certificates in the CRL beginning at offset " + i);
                // Passes the URL's trusted CA id, which is null when the CRL came without a URL
                // id.
                markRevokedCertificates(myTrustedCaId, myNewRevokedCerts, i, myEntriesPerRun, aConnection);
            }
        }

        //
        // Now delete all certificates that were on hold, but are valid again
        //
        for (Iterator i = myDroppedFromCrlCerts.iterator(); i.hasNext(); )
        {
            myRevokedCert = (RevokedCert)i.next();
            // Each dropped on-hold entry is deleted as its own business object, after the new
            // entries and counters are written.
            deleteByBo(myRevokedCert, aConnection);
        }

        // Now delete the BLOB payload from the previous entry
        if (this.getSchemaContext().isCrlRemovePrevious() && null != myOldestCrlHistory)
        {
            CRLHistory               myCondition, myAttrsToDelete;

            myCondition = new CRLHistory();
            myCondition.setId(myOldestCrlHistory.getId());
            myAttrsToDelete = new CRLHistory();
            myAttrsToDelete.setSelectedAttributes(new String[] { "crl" });

            Logger.logInfo("Removing the previous CRL BLOB from the database.");
            // The update names only the crl attribute and targets the row found before this
            // import's insert, so the new row keeps its own BLOB.
            myCrlHistoryDao.update(myAttrsToDelete, myCondition, aConnection);
        }

        // Logs the action with the stored and removed counts, then returns the capped nextUpdate,
        // or null when the CRL has none.
        getSettings().logAction(aConnection, 2609L,
            "Eine neue Sperrliste gespeichert. " + myNewRevokedCerts.size() + " neue zurueckgezogene Zertifikate gespeichert, " +
            myDroppedFromCrlCerts.size() + " Zertifikate von der Sperrliste entfernt.", anOrgId);
        return myNextUpdate;
    }

    /**
     * Checks that the CRL was signed by a certificate allowed to sign it, returning on the first
     * candidate that passes and throwing otherwise. Candidates are the validator's certificates
     * for the issuer name plus aCrl2ImportCert appended last; each is tested for the signature at
     * the current time, then chain-validated at thisUpdate, then checked for CRL signing
     * permission. A failing candidate is only logged unless it is the last, whose failure throws
     * 4015 or 4003; an empty list throws 4003 at once.
     */
    public void verifyCrlSignature(SignedRevocationList aCrl, CertificateChainValidator aValidator, X509Cert aCrl2ImportCert, String aUrl, Long aTrustedCaId, Connection aConnection)
        throws SecSignerException, SQLException
    {
        RevocationList       myTbsList;
        DistinguishedName myCrlIssuer;
        String             myCrlIssuerName;
        List               myValidationWarnings, myErrors;
        X509Cert        myCurrentCACert;
        TrustedCAManager   myTrustedCaMgr;
        TrustedCA          myTrustedCaFilter, myTrustedCaRow;
        List               myTrustedCas;
        Long               mySigContextTypeId;
        boolean                                     myPkiCaCertOnly;
        ArrayList<X509Cert>                 myCertificates;
        boolean            myVerified;
        String             myErrorMsg;
        String             myVerifyError;
        Date               myActualDate;
        boolean            myValid, myCrlLastResort;

        myTbsList       = aCrl.getTbsList();
        myCrlIssuer     = myTbsList.getIssuer();
        myCrlIssuerName = myCrlIssuer.toDisplayString();

        myCertificates = new ArrayList();

        // First ask the chain validator for the certificates that may have issued the CRL
        try
        {
            // The candidate search gets the issuer name and an extension read from the CRL; any
            // lookup failure aborts without a status code.
            myCertificates.addAll(Arrays.asList(aValidator.findCandidateCertificates(myCrlIssuer,
                (AuthorityKeyIdentifier)myTbsList.getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.POLICY_MAPPINGS)))));
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new SecSignerException("reqInsertCRL: Cannot get cert from chain validator: " + e);
        }

        // The extra certificate is appended after the validator's candidates, so it is tried last
        // and its failure is the one that throws.
        if (null != aCrl2ImportCert)
            myCertificates.add(aCrl2ImportCert);

        if (myCertificates.isEmpty())
        {
            String myMsg = "CRL from URL " + aUrl + " is not issued by a trusted CA: " + myCrlIssuerName;
            throw new SecSignerException(4003, myMsg);
        }

        // Lists every candidate in the trace log before any of them is tried.
        for (Iterator i = myCertificates.iterator(); i.hasNext(); )
        {
            myCurrentCACert = (X509Cert)i.next();
            Logger.logTrace("Will check during the following loop whether the CRL was signed by certificate SN=" +
                myCurrentCACert.getSerialNumber() + ", issued by " + myCurrentCACert.getIssuer().toDisplayString());
        }


        //
        // Look up the signature context type of the trusted CA
        //
        if (null == aTrustedCaId)
        {
            // Without a trusted CA ID, the qualified flag is never used for verification.
            myPkiCaCertOnly = true;
        }
        else
        {
            myTrustedCaMgr    = new TrustedCAManager(this.context, this.session);
            myTrustedCaFilter = new TrustedCA();
            myTrustedCaFilter.setId(aTrustedCaId);
            myTrustedCas      = myTrustedCaMgr.findByExample(myTrustedCaFilter, aConnection);

            // The trusted CA row must exist exactly once when a trusted CA ID is given.
            if (myTrustedCas.isEmpty())
                throw new SecSignerException("reqInsertCRL: No TrustedCA found with ID " + aTrustedCaId);

            if (myTrustedCas.size() != 1)
                throw new SecSignerException("reqInsertCRL: Found " + myTrustedCas.size() + " TrustedCAs with ID " + aTrustedCaId);

            // The trusted CA's signature context type sets the flag: an advanced type makes it
            // true, a missing type leaves it false.
            myTrustedCaRow     = (TrustedCA)myTrustedCas.get(0);
            mySigContextTypeId = myTrustedCaRow.getSigContextTypeId();

            if (null != mySigContextTypeId)
                myPkiCaCertOnly  = CaCertStore.isAdvancedSignatureType(mySigContextTypeId.intValue());
            else
                myPkiCaCertOnly = false;
        }

        
        // The loop returns on the first candidate passing every check and throws on the last
        // candidate's failure, so it never ends without one or the other.
        for (int i = 0; i < myCertificates.size(); ++i)
        {
            myCrlLastResort =  i == (myCertificates.size() - 1);
            myCurrentCACert = myCertificates.get(i);

            Logger.logTrace("Will check now whether the CRL was signed by certificate SN=" +
                myCurrentCACert.getSerialNumber() + ", issued by " + myCurrentCACert.getIssuer().toDisplayString());

            // The signature is checked against the current time, whereas the chain check further
            // down uses the CRL's thisUpdate.
            myActualDate = new Date();
            // The qualified flag is only passed to verify when the trusted CA is not of an
            // advanced signature type. When aTrustedCaId is null, the flag is always false.
            myVerified = !myPkiCaCertOnly && myCurrentCACert.isQualifiedCertificate();

            // An empty fragment when the flag holds, otherwise message 10270006 plus a space,
            // spliced twice into the trace line.
            myErrorMsg = myVerified ? "" : CertificateMessages.getMessage(10270006) + " ";

            Logger.logTrace(CertificateMessages.getMessage(13000086) + myErrorMsg +
                            CertificateMessages.getMessage(13000087) +   myErrorMsg +
                            CertificateMessages.getMessage(13000088));

            myValid = false;
            myVerifyError = null;
            try
            {
                // verify gets a fresh list that is not read afterwards; an exception counts as an
                // invalid signature and its message is appended to the error text.
                myValid = aCrl.verify(myCurrentCACert, myActualDate, myVerified, new ArrayList());
            }
            catch (Exception e)
            {
                Logger.logException(e);
                myVerifyError = "Cannot verify CRL: " + e.getMessage();
            }

            if (!myValid)
            {
                myErrorMsg = "Signature of CRL not valid. The CRL from URL " + aUrl + " claims to be issued by " + myCrlIssuerName;

                if (null != myVerifyError)
                    myErrorMsg += ": " + myVerifyError;

                if (myCrlLastResort)
                {
                    Logger.logError("Failed CRL-signers certificate: " + myCurrentCACert);
                    throw new SecSignerException(4015, myErrorMsg);
                }

                Logger.logInfo(myErrorMsg);
                continue;
            }

            //
            // Now validate the CRL signers certificate
            //
            myValidationWarnings = new ArrayList();
            myErrors             = new ArrayList();
            // The signer certificate is judged as of the time the CRL claims it was issued, not as
            // of now.
            myActualDate         = myTbsList.getThisUpdate();

            Logger.logTrace("CRL last update and signature check date is " + myActualDate);
            // Only a return value of 1 counts as success; on the last candidate all collected
            // errors and warnings are logged before status 4003 is thrown.
            if (1 != aValidator.validate(myCurrentCACert, myActualDate, myValidationWarnings, myErrors, null, null,
                true, true, false, false))
            {
                myErrorMsg = "CRL from URL " + aUrl + " was not signed by the tried certificate or not issued by a trusted CA: " + myCrlIssuerName;
                if (myCrlLastResort)
                {
                    for (Iterator j = myErrors.iterator(); j.hasNext(); )
                        Logger.logError("CRL: " + (String)j.next());

                    for (Iterator j = myValidationWarnings.iterator(); j.hasNext(); )
                        Logger.logError("CRL: " + (String)j.next());
                    throw new SecSignerException(4003, myErrorMsg);
                }

                Logger.logInfo(myErrorMsg);
                continue;
            }

            // if we reached this point, we DO have a valid signer certificate and can check its KeyUsage - CRL extension
            CertificateExtension[]          myKeyUsageExts;

            //
            // Without key usage extension, the Netscape cert type extension may still allow CRL signing.
            //
            boolean myCrlSigningAllowed = false;
            // A single key usage extension decides whether CRL signing is allowed; several such
            // extensions abort at once with 4015, even when other candidates remain.
            myKeyUsageExts = myCurrentCACert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.PRIVATE_KEY_USAGE_PERIOD));
            if (null != myKeyUsageExts)
            {
                if (myKeyUsageExts.length != 1)
                {
                    myErrorMsg= "CRL from URL " + aUrl + " was signed by a certificate that contains several key usage extensions. " +
                        myCrlIssuerName;

                    Logger.logError(myErrorMsg + myCurrentCACert);
                    throw new SecSignerException(4015, myErrorMsg);
                }
                else
                    myCrlSigningAllowed = ((KeyUsage)myKeyUsageExts[0]).isCrlSign();
            }
            else
            {
                //
                // Extract the OID for Netscape Cert Type
                //
                myKeyUsageExts = myCurrentCACert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));

                if (null != myKeyUsageExts)
                {
                    if (myKeyUsageExts.length != 1)
                    {
                        myErrorMsg= "CRL from URL " + aUrl + " was signed by a certificate that contains several Netscape cert type extensions." +
                            myCrlIssuerName;

                        Logger.logError(myErrorMsg + myCurrentCACert);
                        throw new SecSignerException(4015, myErrorMsg);
                    }
                    else
                    {
                        if (((NetscapeCertTypeAttribute)myKeyUsageExts[0]).isSslCa())
                            myCrlSigningAllowed = true;
                    }
                }
                
                if (!myCrlSigningAllowed && myCurrentCACert.isAerztekammerShCa())
                {
                    //
                    // This CA's certificate lacks the key usage extension, but it is allowed to sign a CRL.
                    //
                    Logger.logWarning("CRL signing certificate of Aerztekammer Schleswig-Holstein accepted for CRL signature even though it lacks the key usage extension.");
                    myCrlSigningAllowed = true;
                }
            }

            // A candidate that may not sign CRLs is skipped like one with a bad signature, and
            // throws 4015 when it is the last.
            if (!myCrlSigningAllowed)
            {
                myErrorMsg= "CRL from URL " + aUrl + " was signed by a certificate that is not allowed to sign CRLs: " +
                    myCrlIssuerName;

                if (myCrlLastResort)
                {
                    Logger.logError(myErrorMsg + myCurrentCACert);
                    throw new SecSignerException(4015, myErrorMsg);
                }

                Logger.logInfo(myErrorMsg);
                continue;                
            }

            // everything OK.
            return;
        } // for (int i = 0; i < myCertificates.size(); ++i)
    }

    /**
     * Downloads CRLs for the trusted CA specified in aRequest.
     * @param aRequest a request that must at least have its caId set.
     * @param anOrgId the Id of the organisation requesting the operation/current user
     * @param aConnection a live DB connection
     * @return a response object with the status and the earliest next update of the downloaded CRLs
     * @throws SQLException in case any database communication problem happens
     * @throws MalformedURLException in case any URL stored in our data base for the trusted CA is not valid
     */
    public TimestampResponse downloadCrls(DownloadCrlsRequest aRequest, Long anOrgId, Connection aConnection)
        throws SQLException, MalformedURLException
    {
        TrustedCA         myTrustedCa, myTrustedCaFilter;
        Url                myCrlUrl;
        Long               myTrustedCaId;
        TimestampResponse  myResponse;
        Date               myCrlTimestamp, myRtp;
        TrustedCAManager   myTrustedCaMgr;
        List               myTrustedCas;
        String             myTrustedCaName;
        String             myMsg;
        TrustedCAURL       myUrlFilter, myCrlUrlRow;
        TrustedCaUrlDao    myTrustedCaUrlMgr;
        List               myCrlUrls;
        StringBuilder            myErrorMsg;
        boolean                                     myOperationSucceeded;
        int                                         myStatusCode;

        //
        // First make sure we have enough information to proceed.
        //
        myResponse    = new TimestampResponse();

        // A request without a trusted CA id is answered with status 105 rather than an exception.
        if (null == aRequest.getCaId())
        {
            myResponse.setStatusCode(105);
            myResponse.setStatusMsg("missing TrustedCAId in request");
            Logger.logInfo("missing TrustedCAId in request");
            return myResponse;
        }

        myTrustedCaId = aRequest.getCaId().longValue();


        //
        // Find the trusted CA
        //
        myTrustedCa = new TrustedCA();
        myTrustedCa.setId(myTrustedCaId);
        myTrustedCa.setMaxBoNr(1L);
        myTrustedCaMgr = new TrustedCAManager(this.context, this.session);
        myTrustedCaName = null;
        myTrustedCas   = myTrustedCaMgr.findByExample(myTrustedCa, aConnection);

        if (!myTrustedCas.isEmpty())
        {
            myTrustedCaFilter = (TrustedCA)myTrustedCas.get(0);
            myTrustedCaName   = myTrustedCaFilter.getName();
        }

        Logger.logTrace("CRL: Will download CRLs for trustcenter " + myTrustedCaName);

        //
        // Find the URLs for this trusted CA and iterate over them
        //
        myUrlFilter = new TrustedCAURL();
        myUrlFilter.setTrustedCAId(myTrustedCaId);
        myTrustedCaUrlMgr = new TrustedCaUrlDao(this.context, this.session);
        myCrlUrls         = myTrustedCaUrlMgr.findByExample(myUrlFilter, aConnection);

        // No stored URL means status 4005 and no timestamp in the response.
        if (myCrlUrls.isEmpty())
        {
            myMsg = "No CRL-URLs found for " + myTrustedCaName + ": download of CRL not possible.";
            myResponse.setStatusCode(4005);
            myResponse.setStatusMsg(myMsg);
            Logger.logWarning("CRL: " + myMsg);
            return myResponse;
        }

        // Outcome state across URLs: one success makes the call succeed, myStatusCode keeps the
        // status of the latest failure and myRtp the earliest nextUpdate seen.
        myErrorMsg           = new StringBuilder();
        myStatusCode         = 0;
        myOperationSucceeded = false;
        myRtp                = null;

        for (Iterator i = myCrlUrls.iterator(); i.hasNext(); )
        {
            myCrlUrlRow = (TrustedCAURL)i.next();
            // An invalid stored URL throws MalformedURLException out of the method, so later URLs
            // are not tried.
            myCrlUrl = new Url(myCrlUrlRow.getUrl());

            try
            {
                // A null result, either no nextUpdate or an already imported CRL, still counts as
                // success. Results null, then 10:00, then 09:00 leave 09:00, since a null never
                // replaces a stored date.
                myCrlTimestamp = downloadFromUrl(anOrgId, myCrlUrl, myTrustedCaName, myCrlUrlRow.getId(), aConnection);

                // keep the earliest next update
                if (null == myRtp)
                    myRtp = myCrlTimestamp;
                else if (null != myCrlTimestamp && myCrlTimestamp.before(myRtp))
                    myRtp = myCrlTimestamp;

                myOperationSucceeded = true;
            }
            catch (CrlImportException e)
            {
                // This catch has to precede the SecSignerException one because CrlImportException
                // is its subclass; an import failure ends the whole download at once with that
                // status, even after earlier successes, and leaves the timestamp unset.
                Logger.logException(e);
                myResponse.setStatusCode(e.getStatus());
                myResponse.setStatusMsg(e.getMessage());
                return myResponse;
            }
            catch(SecSignerException e)
            {
                // Connection and download failures are collected and the next URL is tried.
                Logger.logException(e);
                myErrorMsg.append(e.getMessage() + "\n");
                myStatusCode = e.getStatus();
            }
        }

        myResponse.setTimestamp(myRtp);

        // The hint about the log file is only appended when some URL failed.
        if (myErrorMsg.length() > 0)
            myErrorMsg.append("\nFor more details please see SecPKI's log file.");

        // Any success reports status 0; only when every URL failed does the latest failure's
        // status reach the caller.
        if (myOperationSucceeded)
        {
            if (myErrorMsg.length() < 1)
                myResponse.setStatusMsg("OK");
            else
                myResponse.setStatusMsg("Partly OK. Some CRL-URLs could not be downloaded." + myErrorMsg);

            myResponse.setStatusCode(0);
        }
        else
        {
            myResponse.setStatusMsg("All URLs failed." + myErrorMsg);
            myResponse.setStatusCode(myStatusCode);
        }
        return myResponse;
    }

    /**
     * Downloads and imports a CRL from a given URL for a given trusted CA.
     * LDAP URLs are read from the LDAP server, all other URLs by HTTP/HTTPS.
     * @param aCrlUrl the CRL to download and import
     * @param aTrustCenterName name of the trustcenter
     * @param anOrgId the Id of the organisation requesting the operation/current user
     * @return the date of the next update for the CRL or <tt>null</tt> if no such date was given
     */
    public Date downloadFromUrl(Long anOrgId, Url aCrlUrl, String aTrustCenterName, Long aTrustedCaUrlId, Connection aConnection)
        throws SecSignerException
    {
        // The scheme is compared ignoring case; every scheme other than ldap, not only http and
        // https, takes the HTTP path.
        String myScheme = aCrlUrl.getScheme();
        if (myScheme.equalsIgnoreCase("ldap"))
        {
            LdapClient                    myLdapClient;
            List                          myResult;
            String                        myBaseDn, myAttribute;

            Logger.logTrace("CRL: Download from URL " + aCrlUrl);
            Logger.logTrace("CRL: Opening LDAP connection to " + aCrlUrl.getHost() + " at port " + aCrlUrl.getPort());

            try
            {
                myLdapClient = new LdapClient(aCrlUrl, true, this.context);
            }
            catch (Exception e)
            {
                // A failed connection attempt becomes status 4010; the cause is not kept in the
                // exception.
                throw new SecSignerException(4010, "Connection to server " + aCrlUrl.getHost() + ":" + aCrlUrl.getPort() +
                    " of trustcenter " + aTrustCenterName + " refused");
            }

            try
            {
                myAttribute = "certificateRevocationList;binary";
                // The URL path minus its leading slash is the search base, so a path
                // "/cn=CA,o=Example" searches base "cn=CA,o=Example".
                myBaseDn    = aCrlUrl.getPath();
                if (myBaseDn.startsWith("/"))
                    myBaseDn = myBaseDn.substring(1);

                Logger.logTrace("CRL: Download CRL from DN \"" + myBaseDn + "\", attribute \"" + myAttribute + "\"");
                // The numeric search arguments 0, 3 and 600 are passed as they stand; the finally
                // block disconnects whether the import succeeds or throws.
                myResult = myLdapClient.search(myBaseDn, new String[] { myAttribute } ,
                                               0, 3, 600);
                return downloadFromLdap(anOrgId, myResult, myBaseDn, myAttribute, aTrustCenterName, aTrustedCaUrlId, aConnection);
            }
            finally
            {
                myLdapClient.disconnect();
            }
        }
        else
        {
            String                      myQueryString;
            
            Logger.logTrace("CRL: Opening HTTP connection to " + aCrlUrl.getHost() + " at port " + aCrlUrl.getPort());
            
            // default: HTTP/HTTPS
            myQueryString = aCrlUrl.getQuery();
            
            Logger.logTrace("CRL: Download CRL from path " + aCrlUrl.getPath() + (myQueryString != null ? "?" + myQueryString : ""));
            
            return downloadFromHttp(anOrgId, aCrlUrl.getUrl(), aTrustCenterName, aTrustedCaUrlId, aConnection);
        }
    }

    /**
     * Extracts the single CRL value from an LDAP search result and imports it with signature
     * validation. A null result or any entry count other than one throws 4012; a missing attribute
     * or several values throw without a status code. The status 4004 that importCrl uses for a CRL
     * already stored is answered with null, and any other import failure becomes a
     * CrlImportException, which makes downloadCrls stop.
     */
    private final Date downloadFromLdap(Long anOrgId, List<SearchResultEntry> aResult, String aBaseDn, String aAttribute, String aTrustCenterName, Long aTrustedCaUrlId, Connection aConnection)
        throws SecSignerException, CrlImportException
    {
        List         myCrls;
        SearchResultEntry myEntry;
        byte[]                 myCrl;
        
        if (aResult == null)
        {
            Logger.logError("CRL: No crl found at " + aBaseDn + " for trustcenter " + aTrustCenterName);
            throw new SecSignerException(4012,"No crl found at " + aBaseDn + " for trustcenter " + aTrustCenterName);
        }
        
        if (aResult.size() != 1)
        {
            String    myMsg;
            
            myMsg = "CRL: Found " + aResult.size() + " LDAP entries with CRLs within base DN \"" + aBaseDn + "\" for trustcenter " +
                aTrustCenterName;
            Logger.logError(myMsg);
            throw new SecSignerException(4012, myMsg);
        }
        
        myEntry = aResult.get(0);
        myCrls = myEntry.getValues(aAttribute);

        if (myCrls == null)
            throw new SecSignerException("No CRLs found at in DN \"" + myEntry.getDn() + "\"for trustcenter " + aTrustCenterName);
        else if (myCrls.size() != 1)
            throw new SecSignerException("Found " + myCrls.size() + " CRLS in DN \"" + myEntry.getDn() + "\"for trustcenter " + aTrustCenterName);
        else
        {
            myCrl = (byte[])myCrls.get(0);
        }

        try
        {
            // Downloaded CRLs get no extra signer certificate and are always validated.
            return importCrl(myCrl, null, false, aTrustedCaUrlId, anOrgId, aConnection);
        }
        catch (SecSignerException e)
        {
            if (4004 != e.getStatus())
            {
                Logger.logWarning("CRL: " + e.getMessage());
                throw new CrlImportException(e.getStatus(), "Insertion of CRL from LDAP server failed: " + e.getMessage());
            }

            // Logged as an exception but answered with null, which downloadCrls counts as a
            // success without nextUpdate.
            Logger.logException(e);
            return null;
        }
        catch (Exception e)
        {
            // Failures that are not SecSignerExceptions are wrapped without any status code.
            Logger.logException(e);
            throw new CrlImportException("Insertion of CRL from LDAP server failed: " + e.getMessage());
        }
    }
    
    // get crl from http server and import it
    private final Date downloadFromHttp(Long anOrgId, String aUrl, String aTrustCenterName, Long aTrustedCaUrlId, Connection aConnection)
        throws SecSignerException, CrlImportException
    {
        byte[]  myEntry;

        // A null URL string throws 4006 before any network access.
        if (aUrl == null)
        {
            Logger.logWarning("CRL: No URL found: download crl from trustcenter " + aTrustCenterName + " not possible.");
            throw new SecSignerException(4006, "No URL found: download crl from trustcenter " + aTrustCenterName + " not possible.");
        }

        try
        {
            // The server's proxy applies through the proxy configuration (ProxySocket) that both
            // HTTP clients use.
            myEntry = HttpClient.httpGet(aUrl, this.getSchemaContext().isUseJdkUrlConnection(), this.context.getTlsSessionCache(), this.context.getMinVersion(), this.context.getMaxVersion(), false).getContent();
        }
        catch (Exception e)
        {
            // Any transport error becomes status 4012, with aUrl reused to hold the message text.
            Logger.logException(e);
            aUrl = "CRL: No CRL found at: " + aUrl + " for trustcenter " + aTrustCenterName + ": " + e.getMessage();
            Logger.logWarning(aUrl);
            throw new SecSignerException(4012, aUrl);
        }

        // A response without content is treated like a missing CRL.
        if (myEntry == null)
        {
            aUrl = "CRL: No crl found at: " + aUrl + " for trustcenter " + aTrustCenterName;
            Logger.logWarning(aUrl);
            throw new SecSignerException(4012, aUrl);
        }

        try
        {
            return importCrl(myEntry, null, false, aTrustedCaUrlId, anOrgId, aConnection);
        }
        catch (SecSignerException e)
        {
            if (4004 != e.getStatus())
            {
                // Only failures other than the duplicate status 4004 keep a copy of the rejected
                // bytes, named after the trust center with spaces turned into underscores and the
                // current day; "My CA" gives CRL_from_My_CA_ followed by the day and ".crl", so
                // repeated failures on one day use one name.
                SimpleDateFormat                    myDateFormater = new SimpleDateFormat("yyyy-MM-dd");
                String                              myFileName     = "CRL_from_" +
                    StringUtil.replaceAllOf(aTrustCenterName, " ", "_") + "_" +
                    myDateFormater.format(new Date()) + ".crl";
                String                              myErrorMsg;
                
                // keep a copy of the rejected CRL in the debug directory
                try
                {
                    FileUtils.writeFile(new File(this.context.getSettings().getDebugDir(), myFileName), myEntry);
                    myErrorMsg = " Saved untrusted CRL '" + myFileName + "' to debug dir.";
                }
                catch (Exception ee)
                {
                    // Failing to write the copy only changes the log text; the import failure is
                    // still thrown.
                    myErrorMsg = " Could not save untrusted CRL '" + myFileName + "' to debug dir: " + ee.getMessage();
                }
                
                Logger.logWarning("CRL: " + e.getMessage() + myErrorMsg);
                Logger.logException(e);
                // The failed import's status is kept, so downloadCrls reports it in the response.
                throw new CrlImportException(e.getStatus(), "Insertion of CRL from " + aUrl + " failed: " + e.getMessage());
            }
            
            // the CRL already exists
            return null;
        }
        catch (Exception e)
        {
            Logger.logException(e);
            throw new CrlImportException("Insertion of CRL from " + aUrl + " has failed: " + e.getMessage());
        }
    }

    /**
     * Checks whether the certificate at the given index of the chain is listed in a stored CRL.
     *
     * @param  aRequest        the received certificate status request
     * @param  aCertChain      the certificate chain; the issuer certificate follows the checked certificate
     * @param  aCertChainIndex the index of the certificate to check
     * @param  anOrgId         the identifier of the current organisation
     * @param  aConnection     the database connection
     * @return Returns true, if the certificate is revoked.
     */
    public boolean checkRevocation(CertStatusRequest aRequest, List<CertificateBase> aCertChain, int aCertChainIndex, Long anOrgId, Connection aConnection)
        throws SecSignerException, CrlUrlException, DisallowedAttributeException
    {
        boolean                                     myCheckCrl;
        boolean                                     myStatus;
        CertificateBase                            myCert;
        TrustedCaCertService                        myTrustedCaCertService;
        List                                        myTrustedCaCerts;
        DistinguishedName                         myPrincipal;
        byte[]                                      myPrincipalBytes;
        DigestCalculator                            myDigest;
        byte[]                                      myId;
        TrustedCACerts                              myTrustedCaCertCondition;
        TrustedCACerts                              myTrustedCaCert;
        CertificateExtension[]                      myExts;
        String[]                                    myUrls;
        String                                     myUrl;
        String                                      myInput;
        CrlHistoryDao                               myCrlHistoryMgr;
        CRLHistory                                 myTemp, myInvalidityScopeCond, myCrlHistory;
        List                                        myCrlHistories;
        TrustedCaUrlDao                             myTrustedCaUrlMgr;
        TrustedCAURL                               myConditionUrl, myLinkUrl, myCurrentUrl;
        List                                        myTrustedCaUrls;
        List<String>                          myAllCrlUrlsOnList;
        Long                                        myTrustedCaId;
        DateFormat                                  myDateFormatter;
        RevokedCert                           myReqRevCert, myTempRevCert, myCandidate;
        List                                        myResult;

        // The flag only guards the CRL freshness and metadata part; the serial number lookup at
        // the end runs either way.
        myCheckCrl = aRequest.isCheckEnabled();
        myStatus   = false;
        // The issuer has to follow the checked certificate in the chain; a null chain or an index
        // on the last element leads to status 4016 in the else branch.
        if ((null != aCertChain) && (aCertChain.size() > aCertChainIndex + 1))
        {
            try
            {
                myTrustedCaCertService = new TrustedCaCertService(this.context, this.session);

                // Only the element right after the checked certificate serves as issuer; its
                // encoded subject name is what gets digested.
                myPrincipal      = ((X509Cert)aCertChain.get(aCertChainIndex + 1)).getSubject();
                myPrincipalBytes = myPrincipal.getEncoded();

                // search the issuer certificates by the hash of the issuer's subject
                myDigest = new DigestCalculator();
                myDigest.update(myPrincipalBytes);

                myId                     = myDigest.doFinal();
                myTrustedCaCertCondition = new TrustedCACerts();
                // The first four digest bytes are packed big-endian into one int, and the query
                // matches it against the HashSubject column. For example, bytes 0x12 0x34 0x56 0x78
                // give 0x12345678. Only the first byte keeps its sign, so the result can be
                // negative.
                myTrustedCaCertCondition.setStatus(Integer.valueOf((myId[0] << 24) | ((myId[1] & 0xFF) << 16) | ((myId[2] & 0xFF) << 8) | (myId[3] & 0xFF)));
                myTrustedCaCerts         = myTrustedCaCertService.findByExample(myTrustedCaCertCondition, aConnection);

                // No stored certificate with this subject hash means the issuer is unknown: status
                // 4003, also recorded as an action.
                if (myTrustedCaCerts.isEmpty())
                {
                    myInput = "Es konnte keine Ueberpruefung der Sperrlisten vorgenommen werden. Der Aussteller des Zertifikates " +
                              "ist unbekannt.";

                    Logger.logWarning(myInput);
                    getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                    throw new SecSignerException(4003, myInput);
                }
                else
                {
                    // building up certstatus request
                    CertStatusInfo                       myStatusInfo;

                    // The status info is attached to the request before it is filled, so every
                    // field set below reaches the caller through aRequest.
                    myStatusInfo = new CertStatusInfo();
                    aRequest.setRequestType(myStatusInfo);
                    myCert       = aCertChain.get(aCertChainIndex);

                    if (myCheckCrl)
                    {
                        myTrustedCaUrlMgr = new TrustedCaUrlDao(this.context, this.session);
                        myTemp            = null;

                        // Get the CRL distribution points of the checked certificate and build up conditions
                        // for those URLs that are known in the data base
                        myExts = myCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.ISSUING_DISTRIBUTION_POINT));
                        // Every distribution point URL is collected for the CrlUrlException thrown
                        // when no usable CRL exists, and each is looked up in TrustedCAURL with
                        // its alternative spellings.
                        myAllCrlUrlsOnList = new ArrayList<String>();

                        if (null != myExts)
                        {
                            for (CertificateExtension myExt : myExts)
                            {
                                // Iterate over the DistributionPoints contained in the certificate
                                myUrls = ((CRLDistributionPoints)myExt).getUrls();

                                for (int i = 0; i < myUrls.length; ++i)
                                {
                                    myUrl = myUrls[i];
                                    Logger.logTrace((i + 1) + ". CRL distribution URI of the certificate to be checked: " + myUrl);

                                    myAllCrlUrlsOnList.add(myUrl);
                                    myConditionUrl = new TrustedCAURL();

                                    // LDAP URLs are URL-decoded and ", " is shortened to ","
                                    // before parsing; an unparsable one is logged and skipped, and
                                    // when the two built forms differ both are searched.
                                    if (myUrl.startsWith("ldap"))
                                    {
                                        // decode the URL encoding before comparing
                                        String                   myDecodedUrl = StringUtil.replaceAllOf(StringUtil.urlDecodeUtf8(myUrl), ", ", ",");
                                        Url                  myLdapUrl;

                                        try
                                        {
                                            myLdapUrl = new Url(myDecodedUrl);
                                        }
                                        catch (MalformedURLException e)
                                        {
                                            Logger.logWarning("Certificate to be checked contains an invalid CRL download URL '" + myUrls[i] +
                                                "': " + e.getMessage());
                                            continue;
                                        }

                                        boolean myFlag = false;
                                        myUrl = myLdapUrl.build(false, myFlag);
                                        Logger.logTrace("LDAP CRL URL decoded without trailer: " + myUrl);
                                        myInput = myLdapUrl.build(true, myFlag);
                                        if (!myInput.equals(myUrl))
                                        {
                                            myLinkUrl = new TrustedCAURL();
                                            myLinkUrl.setUrl(myInput);
                                            myConditionUrl.addLink(myLinkUrl);
                                        }
                                    }

                                    myConditionUrl.setUrl(myUrl);

                                    if (myUrl.startsWith("http"))
                                    {
                                        // also accept the HTTPS variant
                                        myLinkUrl = new TrustedCAURL();
                                        myLinkUrl.setUrl("https" + myUrl.substring(4));
                                        myConditionUrl.addLink(myLinkUrl);
                                    }

                                    // A name ending ".crl" also matches the same name ending
                                    // ".der.crl", so ca.crl also finds ca.der.crl, plus that form
                                    // over https.
                                    if (myUrl.endsWith(".crl"))
                                    {
                                        myInput = myUrl.substring(0, myUrl.length() - 4) + ".der.crl";
                                        myLinkUrl = new TrustedCAURL();
                                        myLinkUrl.setUrl(myInput);
                                        myConditionUrl.addLink(myLinkUrl);

                                        // Also add HTTPS for the DER URL variant
                                        if (myInput.startsWith("http"))
                                        {
                                            myLinkUrl = new TrustedCAURL();
                                            myLinkUrl.setUrl("https" + myInput.substring(4));
                                            myConditionUrl.addLink(myLinkUrl);
                                        }

                                    } // if (myUrl.endsWith(".crl"))

                                    // One URL may match at most one stored row; more than one is
                                    // inconsistent and throws 4016.
                                    myTrustedCaUrls = myTrustedCaUrlMgr.findByExample(myConditionUrl, aConnection);

                                    if (!myTrustedCaUrls.isEmpty())
                                    {
                                        if (myTrustedCaUrls.size() != 1)
                                        {
                                            myInput = "Found " + myTrustedCaUrls.size() + " entries in table TrustedCAURL for URL " + myUrl;
                                            Logger.logError(myInput);
                                            getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                                            throw new SecSignerException(4016, myInput);
                                        }

                                        myCurrentUrl = (TrustedCAURL)myTrustedCaUrls.get(0);

                                        // Matched URL ids are gathered into one CRLHistory
                                        // condition, the first as its own attribute and each
                                        // further id as a linked alternative.
                                        if (null == myTemp)
                                        {
                                            myTemp = new CRLHistory();
                                            myTemp.setTrustedCaUrlId(myCurrentUrl.getId());
                                        }
                                        else
                                        {
                                            // append the current search result to the list of so-far found hits
                                            myInvalidityScopeCond = new CRLHistory();
                                            myInvalidityScopeCond.setTrustedCaUrlId(myCurrentUrl.getId());
                                            myTemp.addLink(myInvalidityScopeCond); // OR logic
                                        }
                                    }
                                } // for (myUrls[i]
                            } // for (myExts)

                            // The certificate names distribution points but none is known in the
                            // database: CrlUrlException 4016 carrying all collected URLs.
                            if (null == myTemp)
                            {
                                myInput = "The certificate cannot be checked for revocation using revocation lists since " +
                                          "no CRL has been downloaded yet from any of the CRL distribution points " +
                                          "specified in the checked certificate.";
                                Logger.logWarning(myInput);
                                getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                                throw new CrlUrlException(4016, myInput, myAllCrlUrlsOnList);
                            }
                        } // if (null != myExts)

                        // The trusted CA comes from the first issuer candidate; every other
                        // candidate must share it, or the check fails with 4016.
                        myTrustedCaId  = ((TrustedCACerts)myTrustedCaCerts.get(0)).getTrustedCAId();

                        //
                        // All possible issuer certificates must belong to the same trustcenter
                        //
                        for (int i = 1; i < myTrustedCaCerts.size(); ++i)
                        {
                            if (!((TrustedCACerts)myTrustedCaCerts.get(i)).getTrustedCAId().equals(myTrustedCaId))
                            {
                                myInput = "The certificate cannot be checked for revocation using revocation lists since " +
                                          "possible issuer certificates of different trustcenters have been found in the database.";
                                Logger.logWarning(myInput);
                                getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                                throw new SecSignerException(4016, myInput);
                            }
                        }

                        myCrlHistoryMgr       = new CrlHistoryDao(this.context, this.session);

                        // With matched URLs the newest history among them is taken; a certificate
                        // without distribution points falls back to findLatestCrl for the trusted
                        // CA.
                        if (null != myTemp)
                        {
                            // the latest CRL of the distribution points
                            myTemp.setCode("thisUpdate DESC");
                            myTemp.setMaxBoNr(1L);
                            myCrlHistories = myCrlHistoryMgr.findByExample(myTemp, aConnection);
                            if (!myCrlHistories.isEmpty())
                                myCrlHistory = (CRLHistory)myCrlHistories.get(0);
                            else
                                myCrlHistory = null;
                        }
                        else
                            myCrlHistory = myCrlHistoryMgr.findLatestCrl(myTrustedCaId.longValue(), aConnection);

                        // If no CRL history was found in the database
                        if (null == myCrlHistory)
                        {
                            myInput = "The certificate cannot be checked for revocation using revocation lists since " +
                                      "no CRL has been downloaded yet for this trustcenter or from any of the CRL " +
                                      "distribution points specified in the checked certificate.";

                            Logger.logWarning(myInput);
                            getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                            throw new CrlUrlException(4016, myInput, myAllCrlUrlsOnList);
                        }
                        else if (myCrlHistory.getNextUpdate() != null)
                        {
                            // In case the CRL is too old, we throw an exception. New CRLs must be downloaded through the server method.
                            int                                 myGracePeriodMinutes;
                            Date                                myNextUpdate;
                            GregorianCalendar                   myNextUpdateCal;

                            // The CRL is rejected once nextUpdate plus the grace minutes lies in
                            // the past: nextUpdate 10:00 with 30 grace minutes stays usable until
                            // 10:30, and a grace of zero or less adds nothing. A CRL without
                            // nextUpdate never reaches this check.
                            myGracePeriodMinutes = getSchemaContext().getCrlNextUpdateGraceMinutes();
                            myNextUpdate         = myCrlHistory.getNextUpdate();
                            myNextUpdateCal      = new GregorianCalendar();
                            myNextUpdateCal.setTime(myNextUpdate);

                            if (myGracePeriodMinutes > 0)
                                myNextUpdateCal.add(Calendar.MINUTE, myGracePeriodMinutes);

                            myDateFormatter = DateFormat.getDateTimeInstance();
                            if (myNextUpdateCal.getTime().before(new Date()))
                            {
                                myInput = "The certificate cannot be checked for revocation using revocation lists since " +
                                    "the available CRL in the database has thisUpdate=" +
                                    myDateFormatter.format(myCrlHistory.getThisUpdate()) +
                                    " whereas a new CRL has been announced for nextUpdate=" + myDateFormatter.format(myNextUpdate) +
                                    ". A new CRL has to be downloaded.";

                                Logger.logWarning(myInput);
                                getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                                // Status 4017 sets a stale CRL apart from the 4016 used when no
                                // CRL is available at all.
                                throw new CrlUrlException(4017, myInput, myAllCrlUrlsOnList);
                            }

                            Logger.logTrace("CRL with thisUpdate=" + myDateFormatter.format(myCrlHistory.getThisUpdate()) +
                                            " is up to date, because nextUpdate=" + myDateFormatter.format(myCrlHistory.getNextUpdate()) +
                                            " + grace " + myGracePeriodMinutes + " minutes");
                        }

                        // Add the information about the CRL to the response
                        myStatusInfo.setThisUpdate(myCrlHistory.getThisUpdate());
                        myStatusInfo.setNextUpdate(myCrlHistory.getNextUpdate());

                        // Add the CRL in case the server-method requested it
                        Logger.logTrace("CRL check shall " + (aRequest.isReturnCompleteCrl() ? "" : "not") + " return the complete used CRL");
                        if (aRequest.isReturnCompleteCrl())
                        {
                            // The BLOB is absent when CRL storage was off at import or a later
                            // import cleared it; this only causes a warning, and null is still
                            // set.
                            if (myCrlHistory.getCrl() == null)
                                Logger.logWarning("CRL check shall return the complete used CRL but it is null in the database.");

                            // add the byte array to the service response
                            myStatusInfo.setExtension(myCrlHistory.getCrl());
                        }

                        // Add the import date
                        myStatusInfo.setRevocationTime(myCrlHistory.getImportDate());
                    }

                    if (myTrustedCaCerts.size() < 1)
                    {
                        myInput = "CRL check not possible since no issuer certificate for the certificate to check could be found.";

                        Logger.logError(myInput);
                        getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                        throw new SecSignerException(4016, myInput);
                    }

                    // one condition for every possible issuer certificate is given
                    // search at revocation cert table with condition
                    myReqRevCert = new RevokedCert();
                    // A revoked row has to match the serial text and any one of the issuer
                    // candidates' ids: the first id sits on the sub-condition itself, each further
                    // id is linked to it.
                    myReqRevCert.setSerialNumber(myCert.getSerialNumber().toString());

                    boolean myIsFirstCnd  = true;
                    myTempRevCert         = new RevokedCert();
                    myReqRevCert.save(myTempRevCert); // the issuer certificate IDs are ORed in this sub-condition
                    
                    for (Iterator i = myTrustedCaCerts.iterator(); i.hasNext(); )
                    {
                        myTrustedCaCert = (TrustedCACerts)i.next();
                        if (myIsFirstCnd)
                        {
                            myIsFirstCnd = false;
                            myTempRevCert.setTrustedCaCertId(myTrustedCaCert.getId());
                        }
                        else
                        {
                            myCandidate = new RevokedCert();
                            myCandidate.setTrustedCaCertId(myTrustedCaCert.getId());
                            myTempRevCert.addLink(myCandidate);
                        }
                    }

                    // Only the first matching row is reported; its revocation date and reason type
                    // go into the status info and the method returns true.
                    myResult = findByExample(myReqRevCert, aConnection);

                    if (!myResult.isEmpty())
                    {
                        myReqRevCert = (RevokedCert)myResult.get(0);
                        Logger.logInfo("Checked certificate is revoked on " + myReqRevCert.getRevocationDate() +
                            ". SN=" + myCert.getSerialNumber().toString() + ", CACertId=" +
                            myReqRevCert.getTrustedCaCertId() + ".");
                        myStatus = true;
                        myStatusInfo.setInvalidityDate(myReqRevCert.getRevocationDate());
                        myStatusInfo.setRevocationReason(myReqRevCert.getRevocReasonTypeId());
                    }
                } // else // if (myTrustedCaCerts.isEmpty())
            }
            catch (SQLException e)
            {
                // Database errors become status 4016 and are recorded as an action; other
                // exceptions pass through unchanged.
                myInput = "Es konnte keine Ueberpruefung der Sperrlisten vorgenommen werden. Es trat folgender Fehler auf: " + e;
                Logger.logError(myInput);
                getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
                throw new SecSignerException(4016, myInput);
            }
        }
        else // (null != aCertChain)...
        {
            myInput = "CRL check not possible since no issuer certificate was given.";
            Logger.logWarning(myInput);
            getSettings().logAction(aConnection, 2610L, myInput, anOrgId);
            throw new SecSignerException(4016, myInput);
        }

        return myStatus;
    }

    /**
     * Matches one window of newly stored CRL entries against stored certificates of the trusted
     * CA. CA certificates get the revocation date and reason written to their row, and users
     * holding a matching user certificate are locked when its profile requires it. An entry counts
     * only when its serial equals the certificate's serial and the certificate's issuer name
     * equals the subject of the CA certificate the entry was attributed to. Every exception is
     * caught at the end, so a failure stops the rest of the window but never reaches importCrl.
     */
    private final void markRevokedCertificates(Long aTrustedCaId, List<RevokedCert> aRevCerts, int anOffset, int aRowCount, Connection aConnection)
    {
        Date                                   myRevocationDate;
        Long                                   myRevocReason;
        HashMap                                mySerial2CrlEntries;
        TrustedCaCertService                   myTrustedCaCertMgr;
        TrustedCACerts                         myTrustedCaCertFilter,
                                               myTrustedCaCertRow;
        List                                   myTrustedCaCerts;
        RevokedCert                      myCrlEntry, myRevokedCert;
        X509Cert                            myCandidateIssuerCert, myChainCert;
        UserCertificateManager                 myCertMgr;
        CertificateBase                           myCandidateCert;
        UserCertificate                        myUserCertFilter, myUserCertRow;
        List                                   myUsercert;
        UserCrtBelongsTo                   myExistsUserCertFilter;
        List                                   myExistsUserCert;
        Long                                   myUserID;
        UserStatusDao                 myUserStatusMgr;
        UserStatus                     myLastUserStatus;
        String                                 myInput;
        int                                    myEnd;

        mySerial2CrlEntries = new HashMap();
        // The window covers indices from anOffset up to min(anOffset + aRowCount, size), so offset
        // 60000 with 30000 rows on 65000 entries covers 60000 to 64999. Entries are keyed by
        // serial text alone, so two entries with one serial from different issuers keep only the
        // later one.
        myEnd               = Math.min(anOffset + aRowCount, aRevCerts.size());
        for (int i = anOffset; i < myEnd; ++i)
        {
            myRevokedCert = aRevCerts.get(i);
            mySerial2CrlEntries.put(myRevokedCert.getSerialNumber(), myRevokedCert);
        }

        try
        {
            Logger.logTrace("CRL: Start checking non revoked CA certificates for trustcenter with id " + aTrustedCaId);
            myTrustedCaCertMgr = new TrustedCaCertService(this.context, this.session);

            // select the CA certificates of current trustedCA
            myTrustedCaCertFilter = new TrustedCACerts();
            myTrustedCaCertFilter.setTrustedCAId(aTrustedCaId);
            myTrustedCaCertFilter.setUpdateNullAttributes(new String[] { "revocationDate" });
            myTrustedCaCerts = myTrustedCaCertMgr.findByExample(myTrustedCaCertFilter, aConnection);

            // User certificates are only checked when this list of CA certificates is not empty,
            // because their issuers are looked up among them.
            if (!myTrustedCaCerts.isEmpty())
            {
                Logger.logTrace("CRL: Will check " + myTrustedCaCerts.size() + " CA certificates");
                for (int i = 0; i < myTrustedCaCerts.size(); ++i)
                {
                    myTrustedCaCertRow = (TrustedCACerts)myTrustedCaCerts.get(i);
                    myCrlEntry         = (RevokedCert)mySerial2CrlEntries.get(myTrustedCaCertRow.getSerialNumber());

                    if (null != myCrlEntry)
                    {
                        Logger.logTrace("A certificate with the CA certificate's serial number " + myTrustedCaCertRow.getSerialNumber() +
                            " was revoked. Now comparing the issuer's name.");
                        // search for the issuer
                        for (int j = 0; j < myTrustedCaCerts.size(); ++j)
                        {
                            // The inner loop finds the CA certificate the entry was attributed to
                            // by id; the outer row counts as revoked only if its issuer equals
                            // that certificate's subject, and the search then stops.
                            if (((TrustedCACerts)myTrustedCaCerts.get(j)).getId().intValue() == myCrlEntry.getTrustedCaCertId().intValue())
                            {
                                // An unparsable issuer certificate here throws straight to the
                                // outer catch and ends the whole window.
                                myCandidateIssuerCert = new X509Cert(((TrustedCACerts)myTrustedCaCerts.get(j)).getCertificate());
                                myChainCert           = null;

                                try
                                {
                                    myChainCert = new X509Cert(myTrustedCaCertRow.getCertificate());
                                }
                                catch (Exception e)
                                {
                                    myInput = "CA certificate with ID " + myTrustedCaCertRow.getId() +
                                        " is not parsable. Cannot check it for revocation. " + e;
                                    Logger.logError(myInput);
                                    Logger.logException(e);
                                }

                                if (null != myChainCert)
                                {
                                    Logger.logTrace("Comparing CA issuer " + myCandidateIssuerCert.getSubject().toDisplayString() +
                                        " to " + myChainCert.getIssuer().toDisplayString());
                                    if (myChainCert.getIssuer().equals(myCandidateIssuerCert.getSubject()))
                                    {
                                        myRevocationDate = myCrlEntry.getRevocationDate();
                                        myRevocReason = myCrlEntry.getRevocReasonTypeId();
                                        myInput = "Checked CA certificate of trustedCA " + aTrustedCaId + " has been revoked at " + myRevocationDate +
                                            " with reason code " + myRevocReason + ". SN=" + myChainCert.getSerialNumber().toString() +
                                            ", issuer=" + myChainCert.getIssuer().toDisplayString();

                                        Logger.logInfo(myInput);
                                        // do not revoke the trustedCertificate, just add the revocation date
                                        myTrustedCaCertRow.setRevocationDate(myRevocationDate);
                                        myTrustedCaCertRow.setRevocReasonTypeId(myRevocReason);

                                        myTrustedCaCertMgr.updateBoDefault(myTrustedCaCertRow, aConnection);
                                        this.context.notifyAdministrator("CA certificate revoked", myInput + " due to a new CRL", true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                //////////////////////////////////////////////////////////////////////////////////////////////
                // Check new CRL with user certificate's serial numbers
                //////////////////////////////////////////////////////////////////////////////////////////////

                Logger.logTrace("CRL: Start checking user certificates for trustcenter with id " + aTrustedCaId);
                myUserCertFilter = new UserCertificate();
                myUserCertFilter.setTrustedCAId(aTrustedCaId);
                myCertMgr  = new UserCertificateManager(this.context, this.session);
                myUserStatusMgr = new UserStatusDao(this.context, this.session);

                myUsercert          = myCertMgr.findByExample(myUserCertFilter, aConnection);

                if (!myUsercert.isEmpty())
                {
                    Logger.logTrace("CRL: Will check " + myUsercert.size() + " user certificates for revocation");

                    for (Iterator i = myUsercert.iterator(); i.hasNext(); )
                    {
                        myUserCertRow  = (UserCertificate)i.next();
                        myCrlEntry = (RevokedCert)mySerial2CrlEntries.get(myUserCertRow.getSerialNumber());

                        if (null != myCrlEntry)
                        {
                            Logger.logTrace("A certificate with the user certificate's serial number " + myUserCertRow.getSerialNumber() +
                                " was revoked. Now comparing the issuer's name.");
                            // search for the issuer of a found user certificate
                            for (int j = 0; j < myTrustedCaCerts.size(); ++j)
                            {
                                if (((TrustedCACerts)myTrustedCaCerts.get(j)).getId().intValue() == myCrlEntry.getTrustedCaCertId().intValue())
                                {
                                    myCandidateIssuerCert = new X509Cert(((TrustedCACerts)myTrustedCaCerts.get(j)).getCertificate());
                                    myCandidateCert       = null;

                                    try
                                    {
                                        // A user certificate that fails to parse as X.509 is tried
                                        // with AltCertificateParser; if both fail it is logged and
                                        // skipped.
                                        myCandidateCert = new X509Cert(myUserCertRow.getCertificate());
                                    }
                                    catch (Exception e)
                                    {
                                        // no end-user certificate detected
                                        try
                                        {
                                            myCandidateCert = new AltCertificateParser(myUserCertRow.getCertificate());
                                        }
                                        catch(Exception e1)
                                        {
                                            myInput = "User certificate is neither an end entity nor an attribute certificate. Cannot check it for revocation. " + e;
                                            Logger.logError(myInput);
                                            Logger.logException(e);
                                            Logger.logException(e1);
                                        }
                                    }

                                    if (null != myCandidateCert)
                                    {
                                        Logger.logTrace("Comparing issuer " + myCandidateIssuerCert.getSubject().toDisplayString() + " to " +
                                            myCandidateCert.getIssuer().toDisplayString());
                                        if (myCandidateCert.getIssuer().equals(myCandidateIssuerCert.getSubject()))
                                        {
                                            myInput = "Checked user certificate is revoked. SN=" + myCandidateCert.getSerialNumber().toString() +
                                                ", issuer=" + myCandidateCert.getIssuer().toDisplayString();

                                            Logger.logInfo(myInput);
                                            myExistsUserCertFilter = new UserCrtBelongsTo();
                                            myExistsUserCertFilter.setHashCertificate(myUserCertRow.getId());
                                            // Finds the user ids holding this certificate; with
                                            // none, the administrator is notified and the next
                                            // issuer candidate is examined.
                                            myExistsUserCert = myCertMgr.findByExample(myExistsUserCertFilter, aConnection);

                                            if (myExistsUserCert.isEmpty())
                                            {
                                                myInput = "Cannot lock the revoked user certificate SN=" +
                                                    myCandidateCert.getSerialNumber().toString() + ", issuer=" +
                                                    myCandidateCert.getIssuer().toDisplayString() +
                                                    ", because no UserID for it is known " +
                                                    "in the data base.";

                                                Logger.logError(myInput);
                                                this.context.notifyAdministrator("UsedID must be locked, but cannot", myInput, false);
                                                continue;
                                            }

                                            for (Iterator k = myExistsUserCert.iterator(); k.hasNext(); )
                                            {
                                                myExistsUserCertFilter = (UserCrtBelongsTo)k.next();

                                                myUserID = myExistsUserCertFilter.getUserIdId();

                                                // Check the user status
                                                if (myUserStatusMgr.isLockRequired(myUserCertRow.getCertProfileId(), aConnection))
                                                {
                                                    // only lock the user, if he is not currently locked.
                                                    myLastUserStatus = myUserStatusMgr.getLastUserStatus(aConnection, myUserID);

                                                    if (2 != myLastUserStatus.getUserStatusTypeId().intValue())
                                                    {
                                                        myUserStatusMgr.applyUserStatus(aConnection, myLastUserStatus, 2L, "Sperrung des Zugangs, Grund: Zertifikat in CRL gelistet.", null, null);
                                                        this.context.notifyAdministrator("UserID " + myUserID + " locked", myInput + " due to a new CRL", false);
                                                    }
                                                }
                                                Logger.logTrace("CRL: Revoke user certificate with serialnumber " + myCrlEntry.getSerialNumber() + " due to CRL");
                                            } // end for() user certificates
                                            // Once the matching issuer is handled, the remaining
                                            // candidates are not searched.
                                            break;
                                        } // if issuer matches
                                    } // if (null != myCandidateCert)
                                } // if issuer certificate ID matches
                            } // for (CA certificates)
                        }
                    }
                }
            } // if (!myTrustedCaCerts.isEmpty()) trusted certs of one trusted CA given
        }
        catch (Exception e)
        {
             // we allow a single trusted CA fail or one of its certs to fail.
             Logger.logException(e);
             // The message is only logged; the import that called this method carries on.
             myInput ="Bereits bestehende Zertifikate konnten nicht mit einer CRL abgeglichen werden. Es trat folgender Fehler auf: " + e;
             Logger.logError(myInput);
        }
    }


    /**
     * Writes a CRL that failed to parse into the debug directory under a unique temporary name;
     * without a configured debug directory it does nothing, and a write failure is only logged.
     */
    private final void saveDebugCopy(byte[] aCrlBytes, String aTrustCenter)
    {
        File myDebugDir;

        myDebugDir = null == this.context.getSettings().getDebugDir() ? null : new File(this.context.getSettings().getDebugDir());

        if (null == myDebugDir)
            return;

        StringBuilder myTrustCenterNoSpaces;
        char    myChar;
        String  myTrustCenter;

        myTrustCenterNoSpaces = new StringBuilder();
        // Keeps only the letters and digits of the label, so "Trust Center 1" becomes
        // "TrustCenter1"; the URL text passed by importCrl shrinks the same way.
        for (int i = 0; i < aTrustCenter.length(); ++i)
        {
            myChar = aTrustCenter.charAt(i);
            if (Character.isLetterOrDigit(myChar))
                myTrustCenterNoSpaces.append(myChar);
        }

        myTrustCenter = myTrustCenterNoSpaces.toString();

        try
        {
            String          myNow = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File   myTempFile;

            // createTempFile adds a random part between prefix and suffix, so copies written
            // within one second still get distinct names; the prefix always meets the
            // three-character minimum that method requires.
            myTempFile = File.createTempFile("crl" + myNow + "-" + myTrustCenter + "-", ".crl", myDebugDir);
            Logger.logTrace("Writing a copy of the CRL to " + myTempFile.getAbsolutePath());
            FileOutputStream myOut = new FileOutputStream(myTempFile);

            myOut.write(aCrlBytes);
            myOut.close();
        }
        catch (Exception fnfe)
        {
            Logger.logWarning("Cannot store CRL in debug directory: " + fnfe);
        }
    }

    /**
     * Thrown if importing a downloaded CRL fails. In this case, the caller aborts the download.
     */
    private class CrlImportException extends SecSignerException
    {
        /**
         * Form without a status, used when an unexpected exception from the import is wrapped.
         */
        public CrlImportException(String aMsg)
        {
            super(aMsg);
        }

        /**
         * Carries the failed import's status, which downloadCrls copies into its response before
         * it stops.
         */
        public CrlImportException(int aStatus, String aMsg)
        {
            super(aStatus, aMsg);
        }
    }
}
