/*
 * Writes OCSP responses, timestamps and key usage flags into existing rows of the table
 * CertOcspResp, where each row is keyed by OCSP CertID issuer ID and certificate serial number.
 * The algorithms involved are recorded through CryptoAlgStore.findOrCreateId. importOcspResponse
 * stores the response through OcspResponseStore, checks the responder certificate against its
 * issuer, resolves four algorithm IDs, updates the row and then replaces the name search rows in
 * UsrCrtNameAttr. storeTimestamp does the same for the timestamp of a certificate or of an OCSP
 * response. The static helpers answer revocation from the stored row or from a CRL check, map a
 * CertID to its issuer row, and derive the crtKu* flags that updateKeyUsageFlags rewrites for the
 * certificates it finds.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.dave.bo.CertOcspResp;
import welroren.dave.bo.OcspCertIDIssuer;
import welroren.dave.bo.UsrCrtNameAttr;

/**
 * A DAO over CertOcspResp. Its writing methods call update with a key object holding only the
 * issuer ID and serial number, and they expect each such update to change one row.
 */
public class OcspResponseImporter extends BaseDao<CertOcspResp>
{
    public OcspResponseImporter(RequestContext currentRequestContext, DaoConfig serverThread)
    {
        super(currentRequestContext, serverThread);

    } // Constructor



    @Override
    protected CertOcspResp createBo() {

        return new CertOcspResp();

    } // createBo



    /**
     * Overrides the inherited insert so that rows stored through this class go through
     * saveBoFlagged.
     */
    @Override
    public void insert (BusinessObject aBo, Connection aConn)
    throws SecSignerException, LengthLimitException, SQLException
    {
        // The third argument of saveBoFlagged is always false on this import path.
        saveBoFlagged (aBo, aConn, false);

    } // importFrom



    /**
     * Returns false when OcspResponseStore does not store the response, or when the certificate's
     * row is missing and anIgnoreIfCertIsNotImported is false. Returns true once the row and its
     * name attributes are written. A failed validation of the signer certificate is fatal only
     * when anOcspResponseMustBeVerified is true.
     */
    public boolean importOcspResponse (
        OcspResponse aResponse,
        byte [] anOcspEncoded,
        int anOcspResponseCode,
        Date anOcspThisUpdate,
        Date anOcspNextUpdate,
        Date anOcspProducedAt,
        Date anOcspRevocationTime,
        Integer anOcspRevocReason,
        Long aCertIdIssuer_Id,
        String aCertSerialNumber,
        boolean anOcspResponseMustBeVerified,
        boolean anIgnoreIfCertIsNotImported,
        Long aRequestor_Id,
        Connection aConn)
    throws SecResultException, ChainValidationException
    {
        OcspResponseStore aResponseStore = new OcspResponseStore (
        RequestContext.getInstance(), this.session);
    	boolean aStored = aResponseStore.storeOcspResponse (
            aCertIdIssuer_Id, aCertSerialNumber, anOcspEncoded,
            anIgnoreIfCertIsNotImported, aConn);
        // When OcspResponseStore declines, nothing else is written: the row update and the name
        // attributes below happen only for a stored response.
        if (!aStored)  return false;

        CertOcspResp anOcspResp = new CertOcspResp();
        anOcspResp.setOcspResp(anOcspEncoded);
        anOcspResp.setOcspCertStatus((long)anOcspResponseCode);
        anOcspResp.setOcspThisUpdate(anOcspThisUpdate);
        anOcspResp.setOcspNextUpdate(anOcspNextUpdate);
        anOcspResp.setOcspProducedAt(anOcspProducedAt);
        anOcspResp.setOcspRevocationTime(anOcspRevocationTime);
        // The Integer reason is converted to Long only when it is present; a null reason stays
        // null instead of failing on unboxing.
        anOcspResp.setOcspRevocReason(null==anOcspRevocReason?null:(long)anOcspRevocReason);

        CryptoAlgStore aCryptoAlgStore =
            new CryptoAlgStore (RequestContext.getInstance(), this.session);
        // The responder certificate is used for validation, for the key length of the response
        // signature, for the certificate algorithm IDs and for the name attributes, so every later
        // step depends on it.
        X509Cert anOcspSignerCrt = aResponse.getResponderCert();

        CertificateChainValidator aChainValidator = null;
        try {
            // The validator is chosen per requestor. A failure here is always fatal, because it is
            // thrown before the verification block whose catch could turn it into a warning.
            aChainValidator = RequestContext.getInstance().
                getCertificateValidator(aConn).getChainValidator(aRequestor_Id, aConn);
        } // try
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecResultException (
                "Could not get a certificate chain validator to validate the signing certificate of the OCSP response to import: " +
                anException.getMessage(), 500);
        } // catch

        boolean aVerifyResult = false;

        // Every failure in this block ends as a ChainValidationException: the issuer lookup
        // throwing, no issuer being found, the signature check throwing, or an invalid signature.
        // The single catch below then decides whether to stop or continue.
        try
        {
            X509Cert anIssuerCert;
            try
            {   anIssuerCert =
                aChainValidator.findIssuer (anOcspSignerCrt, anOcspSignerCrt.getIssuer());
            } // try
            catch (Exception anException)
            {
                Logger.logException(anException);
                throw new ChainValidationException (
                    "Cannot import the OCSP response since the since the certificate chain validator is not able to find the issuer certificate of the OCSP signer's certificate: "+
                    anOcspSignerCrt +" with error: "+ anException.getMessage(), null);
            } // catch

            // A null issuer is handled like a lookup failure, so an unknown issuer is tolerated
            // when verification is not required.
            if (null==anIssuerCert)
            {   Logger.logTrace ("OCSP response signer certificate to import with unknown issuer: "+anOcspSignerCrt);
                throw new ChainValidationException (
                    "Cannot import the OCSP response for the certificate with SN="+aCertSerialNumber+
                    " whose OCSP responder certificate was issued by " +
                    anOcspSignerCrt.getIssuer().getRdnString()+
                    " since no issuer certificate for it has been imported into the SecPKI Server.", null );
            } // if

            // verifySignature checks the responder certificate against the issuer found above. A
            // false result and an exception get separate messages, but both end in
            // ChainValidationException.
            try
            {   aVerifyResult = anOcspSignerCrt.verifySignature (anIssuerCert);
            } // try
            catch (Exception anException)
            {
                Logger.logException(anException);
                throw new ChainValidationException (
                    "Failed to validate the signature in the certificate of the signer of the OCSP response to import: "+
                    anOcspSignerCrt +" with error: "+ anException.getMessage(), null);
            } // catch

            if (!aVerifyResult)
                throw new ChainValidationException (
                    "Invalid signature in the certificate of the signer of the OCSP response to import: "+
                    anOcspSignerCrt, null);

        } // try
        catch (ChainValidationException aChainException)
        {
            // Without the verification requirement, the import continues with the unverified
            // signer certificate and only logs a warning; aVerifyResult stays false but is not
            // read again.
            if (anOcspResponseMustBeVerified)  throw aChainException;

            Logger.logWarning ("Accepted the OCSP response although the OCSP signer's certificate could not be validated: " +
                               aChainException.getMessage());
        } // catch


        try
        {
            // The response's signature algorithm is stored with the bit length of the responder
            // certificate's public key, while its hash algorithm below is stored with a null bit
            // length.
            anOcspResp.setOcspSigAlgId (aCryptoAlgStore.findOrCreateId(
                aResponse.getSigAlgOid().toDotString(), (long)anOcspSignerCrt.getPublicKeyBitLength(), aConn));
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the signature algorithm of the OCSP response: " +
                anException.getMessage(), 500);
        } // catch

        try
        {
            anOcspResp.setOcspHashAlgId (aCryptoAlgStore.findOrCreateId(
                aResponse.getHashAlgOid().toDotString(), null, aConn));
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the hash algorithm of the OCSP response: " +
                anException.getMessage(), 500);
        } // catch

        // A value below 1 means the length of the key that signed the responder certificate is not
        // known, so it is estimated from that certificate's signature. Signatures shorter than 500
        // bits are refused, because no estimate is made for them.
        int anOcspCertKeyBitLen = anOcspSignerCrt.getKeyBitLength();
        if (anOcspCertKeyBitLen < 1)
        {   int aSigLen = anOcspSignerCrt.getSignature().length << 3;
            // Estimate the key length from the signature length, rounded up to a multiple of 128 bits
            if (aSigLen < 500)
                throw new SecResultException (
                    "Could not find or create the entry in the table CryptoAlg for the signature " +
                    "algorithm of the OCSP signing certificate because the CA certificate of " +
                    "the OCSP signer is not known.", 500);
            // For example, a 256-byte signature gives 2048 bits, and (2048+127)/128*128 stays
            // 2048. A 62-byte signature gives 496 bits, which the check above rejects.
            anOcspCertKeyBitLen = (aSigLen+127)/128*128;
            Logger.logWarning ("Estimated the length of the key which has signed the OCSP responder's certificate as "+
                anOcspCertKeyBitLen+" bits. The CA certificate to look up the real value is not available.");
        } // if

        try
        {
            // The responder certificate's own signature is recorded by its public key algorithm
            // OID together with the key length derived above; its digest algorithm below gets a
            // null bit length.
            anOcspResp.setOcspCrtSigAlgId (aCryptoAlgStore.findOrCreateId(
                anOcspSignerCrt.getPublicKeyAlgorithm().toDotString(),
                (long)anOcspCertKeyBitLen, aConn));
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the signature algorithm of " +
                "the OCSP signing certificate: " + anException.getMessage(), 500);
        } // catch

        try
        {
            anOcspResp.setOcspCrtHashAlgId (aCryptoAlgStore.findOrCreateId(
                anOcspSignerCrt.getAlgorithmInfo().getDigestOid().toDotString(),
                null, aConn));
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the hash algorithm of " +
                "the OCSP signing certificate: " + anException.getMessage(), 500);
        } // catch

        // Write to the table CertOcspResp

        CertOcspResp aKeyResp = new CertOcspResp();
        // The key holds only the issuer ID and serial number, so update targets the row of that
        // certificate. anEntryId renders the same pair for messages, for example 7-123456.
        aKeyResp.setOcspCertIdIssuerId(aCertIdIssuer_Id);
        aKeyResp.setCertSerialNumber(aCertSerialNumber);
        String anEntryId = aCertIdIssuer_Id+"-"+aCertSerialNumber;

        long anUpdateCount = 0L;
        // Every failure path in this method wraps its cause into SecResultException with status
        // 500; this one also keeps the cause itself.
        try { anUpdateCount = update (anOcspResp, aKeyResp, aConn); }
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException(
                "The generated OCSP response could not be stored in the entry '"+anEntryId+
                "' in the table CertOcspResp: " + anException.getMessage(), 500, anException);
        } // catch

        // A count of zero means no row exists for the certificate. This branch returns false only
        // when anIgnoreIfCertIsNotImported is false; when it is true, a zero count falls through
        // to the next check and raises an exception.
        if (0L==anUpdateCount  &&  !anIgnoreIfCertIsNotImported)
        {
            Logger.logError("The SQL update to store the imported OCSP response for the entry '" + anEntryId +
                "' in the table CertOcspResp has updated " + anUpdateCount +
                " rows instead of one. Apparently, the certificate the OCSP response refers to has not been " +
                "imported yet. Hence, the OCSP response cannot be imported.");
            return false;
        } // if

        // Any count other than one, including several rows for the key, ends the import with an
        // exception.
        if (1L != anUpdateCount)
        {
            throw new SecResultException("The SQL update to store the generated OCSP response for the entry '" + anEntryId +
                "' in the table CertOcspResp has updated " + anUpdateCount + " rows instead of one.", 500);
        } // if

        Logger.logVerbose("Stored the OCSP response issued by "+anOcspSignerCrt.getIssuer().getRdnString()+
                          " with status "+anOcspResponseCode+" produced at "+anOcspProducedAt+
                          " for the certificate with SN="+aCertSerialNumber+" in the database.");

        // Write to the table UsrCrtNameAttr

        UserCrtNameAttrDao aNameAttrDao = new UserCrtNameAttrDao (RequestContext.getInstance(),
                                                                this.session);
        try
        {

            // Old name search rows for this entry are deleted first, type 5 for the issuer and
            // type 4 for the subject as the trace messages say. The signer names written below
            // then replace those of an earlier response instead of adding to them.
            UsrCrtNameAttr aNameAttr = new UsrCrtNameAttr();
            aNameAttr.setOcspCertIdIssuerId(aCertIdIssuer_Id);
            aNameAttr.setCertSerialNumber(aCertSerialNumber);
            aNameAttr.setNameTypeId(5L);
            // delete returns the number of removed rows, which is zero when no name rows were
            // stored for the entry before.
            long aNoOfNameAttrs = aNameAttrDao.delete(aNameAttr, aConn);
            Logger.logTrace("Deleted "+aNoOfNameAttrs+" name search components referring to the issuer of a just overwritten OCSP response.");

            aNameAttr = new UsrCrtNameAttr();
            aNameAttr.setOcspCertIdIssuerId(aCertIdIssuer_Id);
            aNameAttr.setCertSerialNumber(aCertSerialNumber);
            aNameAttr.setNameTypeId(4L);
            aNoOfNameAttrs = aNameAttrDao.delete(aNameAttr, aConn);
            Logger.logTrace("Deleted "+aNoOfNameAttrs+" name search components referring to the subject of a just overwritten OCSP response.");

            // The serial number is parsed as a decimal string. A non-decimal value throws
            // NumberFormatException after the deletes have already run, and the catch below wraps
            // it like any other failure.
            BigInteger aCertSerial = new BigInteger(aCertSerialNumber, 10);
            // The signer certificate's subject is stored with name type 4 and its issuer with type
            // 5, matching the types deleted above.
            aNameAttrDao.storeCertNameAttributes (anOcspSignerCrt.getSubject(), aCertIdIssuer_Id, aCertSerial,
                                                  4, aConn);
            aNameAttrDao.storeCertNameAttributes (anOcspSignerCrt.getIssuer (), aCertIdIssuer_Id, aCertSerial,
                                                  5, aConn);
        } // try
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecResultException(
                "Could not save the name components of the generated OCSP response for the entry '" +
                anEntryId + "' in the table CertOcspResp: " + anException.getMessage(), 500, anException);
        } // catch

        return true;

    } // importOcspResponse




    /**
     * Tells whether the exception of an insert is a duplicate key of a row stored already.
     */
    public boolean isDuplicateError (Exception anException)
    {
        // The check is handed to the database operations of the context, so what counts as a
        // unique violation is decided there for the database in use.
        return this.context.getDbOperations().isUniqueViolationError (anException);
    }


    /****************************************************************************************************

        Stores a time stamp for a certificate or an OCSP response in the table CertOcspResp and the
        algorithms used in the table CryptoAlg.

    ****************************************************************************************************/

    public void storeTimestamp (
        byte []              aTspAsn1DerEncoded,
        AlgorithmIdentifier  aSigAlgorithmIdentifier,
        AlgorithmIdentifier  aHashAlgorithmIdentifier,
        ObjectIdentifier     aMessageImprintAlgObjId,
        X509Cert         aTspSigningCert,
        Long                 aCertIdIssuer_Id,
        String               aCertSerialNumber,
        boolean              aTsIsForCertificate,
        Connection           aConn)
    throws SecResultException
    {
        // aTsIsForCertificate selects the column family for the whole call: the timestamp bytes
        // and all three algorithm IDs go either to the cert* columns or to the ocsp* columns of
        // the same row.
        CertOcspResp anOcspResp = new CertOcspResp();
        if (aTsIsForCertificate)
            anOcspResp.setCertTimestamp (aTspAsn1DerEncoded);
        else anOcspResp.setOcspTimestamp (aTspAsn1DerEncoded);

        CryptoAlgStore aCryptoAlgStore = new CryptoAlgStore (
            RequestContext.getInstance(), this.session);

        try
        {
            // The signature algorithm is stored with the public key length of the timestamp
            // signing certificate; the hash and message imprint algorithms below use a null bit
            // length.
            Long aCertAlgId = aCryptoAlgStore.findOrCreateId(
                aSigAlgorithmIdentifier.getAlgorithm().toDotString(),
                (long)aTspSigningCert.getPublicKeyBitLength(), aConn);
            if (aTsIsForCertificate)  anOcspResp.setCertTspSigAlgId (aCertAlgId);
            else anOcspResp.setOcspTspSigAlgId (aCertAlgId);
        } // try
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the signature algorithm " +
                "of the timestamp for the " + (aTsIsForCertificate? "certificate" : "OCSP response") +
                " for the certificate with SN=" + aCertSerialNumber +
                " issuer ID " + aCertIdIssuer_Id + "  in the table CertOcspResp.: " +
                anException.getMessage(), 500);
        } // catch

        try
        {
            Long aCertAlgId = aCryptoAlgStore.findOrCreateId(
                aHashAlgorithmIdentifier.getAlgorithm().toDotString(),
                null, aConn);
            if (aTsIsForCertificate)  anOcspResp.setCertTspHashAlgId (aCertAlgId);
            else anOcspResp.setOcspTspHashAlgId (aCertAlgId);
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the hash algorithm " +
                "of the timestamp for the " + (aTsIsForCertificate? "certificate" : "OCSP response") +
                " for the certificate with SN=" + aCertSerialNumber + " issuer ID " + aCertIdIssuer_Id +
                "  in the table CertOcspResp.: " + anException.getMessage(), 500);
        } // catch

        try
        {
            Long aCertAlgId = aCryptoAlgStore.findOrCreateId(
                aMessageImprintAlgObjId.toDotString(),
                null, aConn);
            if (aTsIsForCertificate)  anOcspResp.setCertTspMsgImpAlgId (aCertAlgId);
            else anOcspResp.setOcspTspMsgImpAlgId (aCertAlgId);
        } // try
        catch (Exception anException)
        {
            Logger.logException (anException);
            throw new SecResultException (
                "Could not find or create the entry in the table CryptoAlg for the message imprint " +
                "algorithm of the timestamp for the " + (aTsIsForCertificate? "certificate" : "OCSP response") +
                " for the certificate with SN=" + aCertSerialNumber + " issuer ID " + aCertIdIssuer_Id +
                " in the table CertOcspResp.: " + anException.getMessage(), 500);
        } // catch

        // Write to the table CertOcspResp

        CertOcspResp aKeyResp = new CertOcspResp();
        // Only the issuer ID and serial number are in the key, so the timestamp lands in the
        // certificate's own row, whether it belongs to the certificate or to its OCSP response.
        aKeyResp.setOcspCertIdIssuerId(aCertIdIssuer_Id);
        aKeyResp.setCertSerialNumber(aCertSerialNumber);

        long anUpdateCount = 0L;

        try
        {
            anUpdateCount = update (anOcspResp, aKeyResp, aConn);
        } // try
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecResultException (
                "The generated timestamp could not be stored for certificate with SN=" + aCertSerialNumber +
                " issuer ID " + aCertIdIssuer_Id + " in the table CertOcspResp: " +
                anException.getMessage(), 500, anException);
        } // catch

        // Unlike importOcspResponse, this method has no return path for a missing row: zero or
        // several updated rows both raise an exception.
        if (1L != anUpdateCount)
        {
            throw new SecResultException (
                "The SQL update to store the generated timestamp for certificate with SN=" +
                aCertSerialNumber + " issuer ID " + aCertIdIssuer_Id + " in the table CertOcspResp has updated " +
                anUpdateCount + " rows instead of one.", 500);
        } // if

        Logger.logVerbose("Stored the timestamp for the " + (aTsIsForCertificate? "certificate" : " OCSP response") +
                          " in the database row of the certificate with SN=" + aCertSerialNumber +
                          " issuer ID " + aCertIdIssuer_Id + " in the database.");

    } // storeTimestamp




    /****************************************************************************************************

        Check with the help of a CRL if a certificate has been revoked.  This method may
        return null if the certificate has not been revoked.

        If aForceCrlCheck is false, the revocation status stored in the database is immediately
        returned if the certificate has been revoked.  If not, i.e. it is not known in the
        database that the certificate has been revoked, a CRL check is performed.  In this
        case, the revocation state recorded in the database for the given certificate is left
        unchanged.

        If aForceCrlCheck is true, a CRL check is always performed.

    ****************************************************************************************************/

    public static CertStatusInfo checkRevocation (
       CertOcspResp aCertOcspResp,
       String aCertSerialNumber,
       CertificateValidator aCertificateValidator,
       Long aCaId,
       boolean aForceCrlCheck,
       Connection aConn)
    throws SecSignerException
    {
        // Both values come from the stored row, and only the revocation time decides whether the
        // database answer is used.
        Date aRevocationTime = aCertOcspResp.getOcspRevocationTime();
        Long aRevocReason = aCertOcspResp.getOcspRevocReason();

        // Without force, a known revocation time is returned at once with its reason, and the
        // certificate is neither parsed nor checked against a CRL. With force, the stored values
        // are ignored.
        if (!aForceCrlCheck  &&  null != aRevocationTime)
        {
            Logger.logTrace("Revocation date already known from a previous OCSP resopnse: " + aRevocationTime +
                          ", reason: " + (null==aRevocReason? "null" : CertStatus.reasonName(aRevocReason.intValue())));
            CertStatusInfo aCrlRevocInfo = new CertStatusInfo();
            aCrlRevocInfo.setInvalidityDate(aRevocationTime);
            aCrlRevocInfo.setRevocationReason(aRevocReason);
            return aCrlRevocInfo;
        } // if

        CertificateBase aCertificate = null;

        try
        {
            // The stored getIsAttribCert flag picks the parser, and any parse failure ends the
            // check with SecSignerException.
            if (aCertOcspResp.getIsAttribCert ())
                 aCertificate = new AltCertificateParser(aCertOcspResp.getCertificate());
            else aCertificate = new X509Cert(aCertOcspResp.getCertificate());
        } // try
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecSignerException("No CRL covering the certificate " +
                aCertSerialNumber + " could be searched since the certificate could not be parsed: " +
                anException.getMessage());
        } // catch

        // Non-repudiation is not required here, and the status is evaluated as of the
        // certificate's notAfter date rather than the current time.
        CertStatusRequest aCertStatusRequest = new CertStatusRequest(aCertificate);
        aCertStatusRequest.setRequireNonRepudiation(false);

        // Check the revocation status as of the expiration date of the certificate.
        aCertStatusRequest.setDateToCheck(aCertificate.getNotAfter());
        aCertStatusRequest.setCheckEnabled(false);

        boolean aCertIsRevokedByCrl;
        try
        {
            // validateChain signals revocation by throwing, so returning normally is taken as not
            // revoked as of notAfter.
            aCertificateValidator.validateChain (aCertStatusRequest, true, 1, null, aCaId, aConn);
            aCertIsRevokedByCrl = false;
            Logger.logTrace("CRL validation successful. Certificate " +aCertSerialNumber+ " is not revoked.");
        } // try
        catch (SecSignerException aSecException)
        {
            int aStatus = aSecException.getStatus();
            // Only status 317 is read as revoked by a CRL. Any other status is logged together
            // with the certificate text and rethrown as a new SecSignerException.
            if (aStatus != 317)
            {
                Logger.logError (aCertificate.toString());
                Logger.logException(aSecException);
                throw new SecSignerException("The CRL check for of the certificate " +aCertSerialNumber+
                    " has failed with status "+aStatus+": "+aSecException.getMessage());
            }

            Logger.logTrace ("The certificate " +aCertSerialNumber+  " is revoked according to a CRL.");
            aCertIsRevokedByCrl = true;
        } // catch

        // The status info is read from the request after validateChain, whether or not it threw.
        // It may be null, and then null is returned without the checks below.
        CertStatusInfo aCrlRevocInfo = aCertStatusRequest.getRequestType();
        if (null != aCrlRevocInfo)
        {
            Date aRevocTime = aCrlRevocInfo.getInvalidityDate();
            // Revoked without a time is an error. Not revoked but with a time only logs a warning,
            // and that info, including the time, is still returned.
            if (aCertIsRevokedByCrl  &&  null==aRevocTime)
            {
                throw new SecSignerException("The CRL check for of the certificate " +
                    aCertSerialNumber + " has returned the result revoked= " +
                    aCertIsRevokedByCrl + " but not the revocation time.");
            } // if

            if (!aCertIsRevokedByCrl  &&  null!=aRevocTime)
            {
                Logger.logWarning("The CRL check for of the certificate " +
                    aCertSerialNumber + " has returned the revocation time " + aRevocTime +
                    " which is after the expiration date of the certificate " +
                    aCertificate.getNotAfter());
            } // if
        } // if

        return aCrlRevocInfo;

    } // checkRevocation



    /****************************************************************************************************

        Looks up the ID of the OcspCertIDIssuer entry matching the issuer name hash and the issuer
    key hash of the given CertId.

        If no entry is found, null is returned or, if aThrowExOnUnknownIssuer is true, an exception
    is thrown.

    ****************************************************************************************************/

    public static Long findIssuerId (
        OcspCertId aCertId, boolean aThrowExOnUnknownIssuer, Connection aConn)
    throws SecSignerException
    {
        OcspCertIDIssuer aKeyIssuer = new OcspCertIDIssuer();
        ObjectIdentifier anHashAlgOid = aCertId.getHashAlgorithm().getAlgorithm();
        // The CertID hash algorithm decides which column pair is searched: the first constant
        // fills the Sha256 columns and the second the Sha1 columns, both Base64 encoded. Any other
        // algorithm throws, even when aThrowExOnUnknownIssuer is false.
        if (anHashAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_2_1))
        {
            aKeyIssuer.setIssuerNameSha256(Base64Codec.encode(aCertId.getIssuerNameHash()));
            aKeyIssuer.setIssuerKeySha256(Base64Codec.encode(aCertId.getIssuerKeyHash()));
        }
        else if (anHashAlgOid.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_26))
        {
            aKeyIssuer.setIssuerNameSha1(Base64Codec.encode(aCertId.getIssuerNameHash()));
            aKeyIssuer.setIssuerKeySha1(Base64Codec.encode(aCertId.getIssuerKeyHash()));
        }
        else {
            throw new SecSignerException(
                "Received an OCSP request with CertId.hashAlgorithm=" +
                anHashAlgOid);
        } // if

        // The DAO is created with a null session, and only findByExample is used on it.
        OcspCertIDIssuerDao aKeyIssuerDao = new OcspCertIDIssuerDao (RequestContext.getInstance(), null);
        List aVector;
        try {  aVector = aKeyIssuerDao.findByExample (aKeyIssuer, aConn);  }
        catch (Exception anException)
        {
            Logger.logException(anException);
            throw new SecSignerException("Failed to look up the OcspCertIDIssuer in the database: " +
                anException.getMessage());
        } // catch

        int aMatchingItems = aVector.size();
        // Several matching issuer rows are never resolved; the lookup fails instead.
        if (1 < aMatchingItems)
        {
            throw new SecSignerException("Found "+aMatchingItems+ " OcspCertIDIssuer entries in the database for CertID="+aCertId);
        }

        if (1 > aMatchingItems)
        {
            if (aThrowExOnUnknownIssuer)
                throw new SecSignerException("Received an OCSP request for an unknown certificate issuer. " +
                   "Will response with the status internalError since we cannot produce a signed responses with " +
                   "the correct status Unknown here. CertId="+anHashAlgOid);

            return null;
        }

        // The raw list element is cast to OcspCertIDIssuer; the single match's ID is the result.
        aKeyIssuer = (OcspCertIDIssuer) aVector.get(0);
        return aKeyIssuer.getId();

    } // findIssuerId, static, search, filtered



    /**
     * Writes all fourteen crtKu* flags and isRootCert into aResult. Every flag starts false and
     * every flag is set at the end, so aResult is fully overwritten even when the certificate has
     * neither extension.
     */
    public static void setKeyUsageFlags(CertificateBase aCertificate, CertOcspResp aResult)
    throws SecSignerException
    {
        boolean aKuDigitalSignature_Flag = false;
        boolean aKuNonRepudiation_Flag = false;
        boolean aKuKeyEncipherment_Flag = false;
        boolean aKuDataEncipherment_Flag = false;
        boolean aKuKeyAgreement_Flag = false;
        boolean aKuKeyCertSign_Flag = false;
        boolean aKuCrlSign_Flag = false;
        boolean aKuEncipherOnly_Flag = false;
        boolean aKuDecipherOnly_Flag = false;

        CertificateExtension []
        aKuExtensions = aCertificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_KEY_USAGE));

        if (null != aKuExtensions)
        {
            // getExtensions returning null means the extension is absent. Any other length than
            // one, including an empty array, throws SecSignerException.
            if (1 != aKuExtensions.length)
            {
                throw new SecSignerException("Certificate to import into the OCSP responder contains several basic keyUsage extensions.");
            } // if

            // The single extension is cast without a type check, so an extension object of another
            // class would raise ClassCastException to the caller.
            KeyUsage aKeyUsage = (KeyUsage) aKuExtensions[0];
            aKuDigitalSignature_Flag = aKeyUsage.isDigitalSignature();
            aKuNonRepudiation_Flag = aKeyUsage.isNonRepudiation();
            aKuKeyEncipherment_Flag = aKeyUsage.isKeyEncipherment();
            aKuDataEncipherment_Flag = aKeyUsage.isDataEncipherment();
            aKuKeyAgreement_Flag = aKeyUsage.isKeyAgreement();
            aKuKeyCertSign_Flag = aKeyUsage.isKeyCertSign();
            aKuCrlSign_Flag = aKeyUsage.isCrlSign();
            aKuEncipherOnly_Flag = aKeyUsage.isEncipherOnly();
            aKuDecipherOnly_Flag = aKeyUsage.isDecipherOnly();

        } // if key usage extensions available

        boolean aKuTspSign_Flag = false;
        boolean aKuTslSign_Flag = false;
        boolean aKuOcspSign_Flag = false;
        boolean aKuTlsClientAuth_Flag = false;
        boolean aKuEmailSig_Flag = false;

        CertificateExtension [] aKuExtensions1 =
            aCertificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.EXTENDED_KEY_USAGE));

        if (null != aKuExtensions1)
        {
            if (1 != aKuExtensions1.length)
            {
                throw new SecSignerException("Certificate to import into the OCSP responder contains several extKeyUsage extensions.");
            } // if

            // The extended key usage cast works the same way, and only these five purposes are
            // read; any other purpose in the extension leaves no trace in aResult.
            ExtendedKeyUsageExtension aKeyUsage = (ExtendedKeyUsageExtension) aKuExtensions1[0];
            aKuTspSign_Flag = aKeyUsage.isTimeStamping();
            aKuTslSign_Flag = aKeyUsage.isTslSigning();
            aKuOcspSign_Flag = aKeyUsage.isOcspSigning();
            aKuTlsClientAuth_Flag = aKeyUsage.isClientAuth();
            aKuEmailSig_Flag = aKeyUsage.isEmailProtection();
        } // if extended key usage extensions available

        aResult.setCrtKuDigSig (aKuDigitalSignature_Flag);
        aResult.setCrtKuNonRep (aKuNonRepudiation_Flag);
        aResult.setCrtKuKeyEnc (aKuKeyEncipherment_Flag);
        aResult.setCrtKuDataEnc (aKuDataEncipherment_Flag);
        aResult.setCrtKuKeyAgr (aKuKeyAgreement_Flag);
        aResult.setCrtKuKeyCertSign (aKuKeyCertSign_Flag);
        aResult.setCrtKuCrlSign (aKuCrlSign_Flag);
        aResult.setCrtKuEncipherOnly (aKuEncipherOnly_Flag);
        aResult.setCrtKuDecipherOnly (aKuDecipherOnly_Flag);

        aResult.setCrtKuTspSign (aKuTspSign_Flag);
        aResult.setCrtKuTslSign (aKuTslSign_Flag);
        aResult.setCrtKuOcspSign (aKuOcspSign_Flag);
        aResult.setCrtKuTlsClientAuth (aKuTlsClientAuth_Flag);
        aResult.setCrtKuEmailSig (aKuEmailSig_Flag);

        // Only an X509Cert can be marked as root: it is a root when its issuer name equals its
        // subject name, and any other CertificateBase gets false.
        boolean anIsV3Cert = aCertificate instanceof X509Cert;
        boolean anIsRootCert = anIsV3Cert  &&
                               aCertificate.getIssuer().equals(((X509Cert)aCertificate).getSubject());
        aResult.setIsRootCert (anIsRootCert);

 } // setKeyUsageFlags



    /****************************************************************************************************

        Update the columns crtKu* in all certificates imported into the table CertOcspResp.

    ****************************************************************************************************/

    public void updateKeyUsageFlags  (Connection aConn)
    throws SecSignerException, SQLException
    {
        CertOcspResp anOcspResp = new CertOcspResp();
        CertOcspResp aFilter = new CertOcspResp();
        aFilter.setCertSerialNumber("");
        aFilter.setOcspCertIdIssuerId (1L);
        aFilter.setCertificate(new byte[0]);
        anOcspResp.remove(aFilter);

        // An empty result returns at once, without the summary log at the end.
        List<CertOcspResp> aCertVector = findByExample (anOcspResp, aConn);
        if (aCertVector.isEmpty())  return;

        long aCertCount = aCertVector.size();
        int aSuccessTotal = 0;
        int aFailureTotal = 0;

        for (CertOcspResp aCertResp : aCertVector)
        {
            // aSuccessTotal counts every entry reached, including those later skipped as
            // unparsable. With 250 entries and 3 parse failures, progress is logged at entries 100
            // and 200, and the summary reports 250 processed and 3 not processed.
            aSuccessTotal++;
            if (aSuccessTotal % 100 == 0)
            {
                Logger.logInfo("Processing certificate response "+aSuccessTotal+" of "+aCertCount+".");
            } // if

            Long anIssuerId = aCertResp.getOcspCertIdIssuerId();
            String aSerialNr = aCertResp.getCertSerialNumber();
            String anEntryId = anIssuerId + "-" + aSerialNr;

            CertificateBase aCertificate = null;
            // The type is not stored with the certificate on this path, so parsing as X509Cert
            // is tried first, then as an attribute certificate. An entry that parses as neither is
            // skipped and counted as failed.
            try { aCertificate = new X509Cert(aCertResp.getCertificate()); }
            catch (Exception anException)
            {
                try { aCertificate = new AltCertificateParser(aCertResp.getCertificate()); }
                catch (Exception anException1)
                {
                    Logger.logException(anException);
                    Logger.logException(anException1);
                    Logger.logError ("Could not parse the certificate found in the certificate and OCSP response registry " +
                       "entry " + anEntryId + " when trying to set the key usage flag columns. Will skip this entry. " +
                       anException.getMessage() + ", " + anException1.getMessage() + ", ");
                    aFailureTotal++;
                    continue;
                } // catch
            } // catch

            // A fresh object receives only what setKeyUsageFlags sets, so the update writes the
            // flag columns and isRootCert for the key below.
            CertOcspResp aTmp1 = new CertOcspResp();
            setKeyUsageFlags(aCertificate, aTmp1);

            CertOcspResp aRespKey = new CertOcspResp();
            aRespKey.setOcspCertIdIssuerId(anIssuerId);
            aRespKey.setCertSerialNumber(aSerialNr);

            long anUpdateCount = 0L;
            try { anUpdateCount = update (aTmp1, aRespKey, aConn); }
            catch (Exception anException)
            {
                // A failed update, or one that does not change exactly one row, aborts the whole
                // run with SecSignerException; unlike a parse failure, it is not skipped.
                throw new SecSignerException(
                    "Could not store the key usage flags of the certificate found at the entry '" +
                    anEntryId + "' in the table CertOcspResp: " + anException.getMessage());
            } // catch

            if (1L != anUpdateCount)
            {
                throw new SecSignerException(
                    "The SQL update to store the key usage flags of the certificate for the entry '" +
                    anEntryId + "' in the table CertOcspResp has updated " + anUpdateCount +
                    " rows instead of one.");
            } // if

            Logger.logVerbose("Stored the usage flags of the certificate for the entry '" + anEntryId +
                              "' in the table CertOcspResp.");

        } // while all certifcate responses have been read

        // aSuccessTotal includes the failed entries, so the number of certificates actually
        // updated is aSuccessTotal minus aFailureTotal.
        Logger.logInfo("The key usage flags of " + aSuccessTotal + " certificates in the table CertOcspResp have been processed. " +
                       aFailureTotal + " certificates could not be processed.");

    } // updateKeyUsageFlags



} // OcspResponseImporter
