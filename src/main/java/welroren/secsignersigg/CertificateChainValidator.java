package welroren.secsignersigg;

import java.io.IOException;
import java.io.InvalidClassException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
* The CertificateChainValidator class is used to verify that a certificate chain is valid.
*/
public class CertificateChainValidator {

    private CaCertStore caStore;
    /**
     * Set once when the validator is built; isOlderThan measures age from this instant.
     */
    private long creationTime = System.currentTimeMillis();

    /**
    * Creates a new instance of this class.
    *
    * @param caStore   The store of trusted CA certificates.
    */
    public CertificateChainValidator(CaCertStore caStore) {
        Objects.requireNonNull(caStore, "Cannot create a certificate chain validator without caCertsAndInfo");
        this.caStore = caStore;
    }

    /** Adds these CA certificates to the existing ones in this validator */
    public void addCaCerts(X509Cert[] caCerts) {
        caStore.addCaCerts(caCerts);
    }

    /** Gets the CA store in this validator */
    public CaCertStore getCaStore() {
        return caStore;
    }

    /**
     * Collects every store certificate that might have signed a certificate from the given issuer,
     * by three lookups: authority issuer and serial, issuer and key identifier, and issuer name
     * alone. The set removes duplicates found by more than one lookup, and the order of the result
     * is unspecified. Returns an empty array, never null, when nothing matches.
     */
    public X509Cert[] findCandidateCertificates(DistinguishedName issuer, AuthorityKeyIdentifier authKeyId) {
        byte[] keyId = null;
        DistinguishedName authCertIssuer = null;
        BigInteger authCertSerial = null;
        if (null != authKeyId) {
            keyId = authKeyId.getKeyIdentifier();
            authCertIssuer = authKeyId.getAuthorityCertIssuer();
            authCertSerial = authKeyId.getAuthorityCertSerialNumber();
        }
        X509Cert[] authCerts = null;
        // The authority issuer and serial are used only as a pair; either one alone is ignored.
        if (null != authCertIssuer && null != authCertSerial)
        {
            CertificateId id = new CertificateId(authCertIssuer, authCertSerial.toByteArray());
            authCerts = this.caStore.getCaCerts(id);
        }
        X509Cert[] keyIdCerts = null;
        if (null != keyId)
        {
            CertificateId id = new CertificateId(issuer, keyId);
            keyIdCerts = this.caStore.getCaCerts(id);
        }
        // The lookup by name alone runs always, so a missing or wrong key identifier still leaves
        // name matches as candidates.
        CertificateId id = new CertificateId(issuer, null);
        X509Cert[] issuerCerts = this.caStore.getCaCerts(id);
        HashSet<X509Cert> possibleSignerCerts = new HashSet<X509Cert>();
        if (null != authCerts) possibleSignerCerts.addAll(Arrays.asList(authCerts));
        if (null != keyIdCerts) possibleSignerCerts.addAll(Arrays.asList(keyIdCerts));
        if (null != issuerCerts) possibleSignerCerts.addAll(Arrays.asList(issuerCerts));
        return possibleSignerCerts.toArray(new X509Cert[0]);
    }

    /**
     * Same as the full overload without parents, outEntries or requireQualifiedCert.
     */
    public int validate(CertificateBase certificate, Date date, List<String> messages, List<String> certChains, boolean isCaCert,
        boolean isEtsDelCert, boolean isQualifiedSig, boolean isOnSignatureDevice) {
        return validate(certificate, date, messages, certChains, null, null, isCaCert, isEtsDelCert, isQualifiedSig, isOnSignatureDevice);
    }

    /**
     * Same as the full overload with requireQualifiedCert null, which leaves the qualified check
     * to isQualifiedSig alone.
     */
    public int validate(CertificateBase certificate, Date date, List<String> messages, List<String> certChains, List<CertificateBase> parents, List<CertEntry> outEntries, boolean isCaCert,
            boolean isEtsDelCert, boolean isQualifiedSig, boolean isOnSignatureDevice) {
        return validate(certificate, date, messages, certChains, parents, outEntries, isCaCert, isEtsDelCert, isQualifiedSig, null, isOnSignatureDevice);
    }

    /**
    * Validates the given certificate, searches for the certificate's issuer's certificate
    * and verifies the authenticity of the chain using the previously set CA Certificate(s).
    * 
    * @param certificate the certificate to be verified
    * @param date              the date against which the validity period of the certificate is checked.
    *                          If the date is null, the validity period is not checked.
    * @param messages          Output. Messages describing the verification.
    * @param certChains        Output. String forms of the certificates involved in the verification.
    * @param parents           Output. The certificates involved in the verification.
    * @param isCaCert          If false, the certificate must not have a pseudonym.
    * @param isEtsDelCert      If false, the certificate must not have an EC public key.
    * @param isQualifiedSig    If true, the certificate must be qualified unless
    *                          <code>requireQualifiedCert</code> is <code>TRUE</code>.
    * @param isOnSignatureDevice If true, the private key must be on a qualified signature creation device.
    * @param outEntries        Output. A list of entries that describe the verification process.
    *                          
    * @return 1 on success, -1 if no root certificate was found, -2 if the chain belongs to a
    *         trustcenter that is not trusted, -3 on any other failure.
    */
    public int validate(CertificateBase certificate, Date date, List<String> messages, List<String> certChains, List<CertificateBase> parents, List<CertEntry> outEntries,
        boolean isCaCert, boolean isEtsDelCert, boolean isQualifiedSig, Boolean requireQualifiedCert, boolean isOnSignatureDevice)
    {
        // The validity period is checked against the given date for the first certificate only.
        String certIdDisplayLong = describe(certificate, outEntries);
        // A revocation or deletion time earlier than notAfter shortens the window, so a date after
        // revocation fails here with -3.
        if (date != null) {
            Date notBefore = certificate.getNotBefore();
            Date notAfter = getEffectiveEndDate(certificate);
            if (null != outEntries) {
                outEntries.add(new CertEntry(1, notBefore));
                outEntries.add(new CertEntry(2, notAfter));
                outEntries.add(new CertEntry(3, date));
            }
            if (date.after(notAfter) || date.before(notBefore)) {
                String errMsg = CertificateMessages.formatMessage(90000100, 
                    new String[] { certIdDisplayLong, "" + notBefore, "" + notAfter, "" + date });
                if (null != messages) messages.add(errMsg);
                if (certChains != null) certChains.add(certificate.toString());
                if (parents != null) parents.add(certificate);
                if (null != outEntries) outEntries.add(new CertEntry(6000));
                // On failure every output list receives the failing certificate, so callers can
                // report which link broke.
                return -3;
            }
            if (null != outEntries) outEntries.add(new CertEntry(5));
        }

        CertificateBase currentCert = certificate;
        try {
            Long outTrustCenterNumber = null;
            // A trust anchor is remembered, but the walk continues so a full root is preferred;
            // the anchor is only the fallback when no issuer can be found further up.
            CertificateBase lenientRootCert = null; // Last trust anchor passed on the way up the chain.
            List<CertEntry> tmpEntries = null;
            {
                int depth = 0;
                boolean isTheFirstCertificate = true;
                while (true) {
                    // Entries for the first certificate were already written by the describe call
                    // above, so it is not described twice.
                    String currentCertIdDisplay = describe(currentCert, isTheFirstCertificate ? null : outEntries);
                    // Validity entries the accepted issuer wrote in the last round are moved into
                    // outEntries only now, after that issuer's describe entries, so each
                    // certificate's entries stay together.
                    if (null != tmpEntries) {
                        CollectionUtils.addAllTo(tmpEntries, outEntries);
                    }

                    // Checks that apply to the first certificate of the chain only.
                    if (isTheFirstCertificate && currentCert instanceof X509Cert) {
                        if (!isCaCert) {
                            if (!checkNotExcluded((X509Cert) currentCert, currentCertIdDisplay,
                                    certChains, parents, messages, outEntries))
                            {
                                return -3;
                            }
                        }
                        if (!isEtsDelCert) {
                            if (!checkNoUsageLimit((X509Cert) currentCert, currentCertIdDisplay,
                                    certChains, parents, messages, outEntries))
                            {
                                return -3;
                            }
                        }
                        // A requireQualifiedCert of TRUE turns this check off; null or FALSE
                        // leaves it on when isQualifiedSig is set.
                        if (isQualifiedSig && (null == requireQualifiedCert || !requireQualifiedCert.booleanValue())) {
                            if (!checkQualified((X509Cert) currentCert, currentCertIdDisplay,
                                    certChains, parents, messages, outEntries))
                            {
                                return -3;
                            }
                        }
                        if (isOnSignatureDevice) {
                            if (!checkSignatureDevice((X509Cert)currentCert, currentCertIdDisplay,
                                    certChains, parents, messages, outEntries))
                            {
                                return -3;
                            }
                        }
                    }

                    if (currentCert instanceof X509Cert) {
                        X509Cert cvc = (X509Cert) currentCert;
                        if (cvc.isLenient()) {
                            Logger.logTrace("Certificate \"" + cvc.getSubject().toDisplayString() + "\", SN=0x" + currentCert.getSerialNumber().toString(16) + 
                                " is a trust anchor. Certificate chain completed. Will continue to look for the root certificate.");
                            lenientRootCert = currentCert;
                        }
                        // The first trust center number found on the way up is kept; later
                        // certificates do not replace it. A non-null value is what later selects
                        // -2 rather than -1.
                        if (null == outTrustCenterNumber) {
                            outTrustCenterNumber = cvc.getValidationTime();
                            if (null != outTrustCenterNumber) {
                                Logger.logTrace("Certificate \"" + cvc.getSubject().toDisplayString() + "\", SN=0x" + currentCert.getSerialNumber().toString(16) + 
                                    " belongs to the trusted CA " + caStore.describeCa(outTrustCenterNumber.longValue()) + " in SecPKI.");
                            }
                        }
                    }

                    DistinguishedName issuerName = currentCert.getIssuer();
                    if (null != outEntries) outEntries.add(new CertEntry(7, issuerName.toDisplayString()));
                    // The authority key identifier extension of the current certificate, if any.
                    CertificateExtension[] extensions = null;
                    if (currentCert instanceof X509Cert) {
                        extensions = currentCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.POLICY_MAPPINGS));
                    }
                    AuthorityKeyIdentifier authKeyId = null;
                    if (null != extensions) {
                        // More than one such extension is rejected instead of choosing one of
                        // them.
                        if (extensions.length != 1) {
                            String errorMsg = CertificateMessages.formatMessage(90000101, "auth");
                            if (null != messages) messages.add(errorMsg);
                            if (certChains != null) certChains.add(currentCert.toString());
                            if (parents != null) parents.add(currentCert);
                            if (null != outEntries) outEntries.add(new CertEntry(6001));
                            return -3;
                        }
                        authKeyId = (AuthorityKeyIdentifier) extensions[0];
                    }

                    X509Cert[] caCerts = findCandidateCertificates(issuerName, authKeyId);
                    // Fallback lookup when the issuer search gave nothing: issuer name together
                    // with the key identifier taken from the current certificate itself.
                    if (caCerts.length < 1) {
                        // No candidate found: look up again by the issuer name and the key identifier of the current certificate.
                        byte[] keyId = null;
                        if (currentCert instanceof X509Cert) {
                            CertificateExtension[] subjExts = currentCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
                            if (subjExts != null) {
                                if (subjExts.length != 1) {
                                    String errorMsg = CertificateMessages.formatMessage(90000101, "subject");
                                    if (null != messages) messages.add(errorMsg);
                                    if (certChains != null) certChains.add(currentCert.toString());
                                    if (parents != null) parents.add(currentCert);
                                    if (null != outEntries) outEntries.add(new CertEntry(6002));
                                    return -3;
                                }
                                keyId = ((KeyIdentifierExtension) subjExts[0]).getKeyIdentifier();
                            }
                        }
                        CertificateId certId = new CertificateId(issuerName, keyId);
                        caCerts = caStore.getCaCerts(certId);
                        // The store can return null here, unlike findCandidateCertificates; an
                        // empty array goes on to the candidate loop and fails there.
                        if (null == caCerts) {
                            // The chain already reached a trust anchor, which completes it.
                            if (lenientRootCert != null) {
                                Logger.logVerbose("No root certificate found, but the certificate chain had completed at a trust anchor before already.");
                                // The anchor is added only when it is not listed yet, to avoid
                                // listing it twice.
                                if (null != parents && !parents.contains(lenientRootCert)) {
                                    if (null != certChains) certChains.add(lenientRootCert.toString());
                                    parents.add(lenientRootCert);
                                }
                                if (null != outEntries) outEntries.add(new CertEntry(24));
                                return 1;
                            }
                            else {
                                int validationResult;
                                String errMsg;
                                // A trust center number was found, yet no issuer is in the store,
                                // so this center is known but not trusted: -2, not -1.
                                if (null != outTrustCenterNumber) { // explicitly not trusted. 
                                    String trustCenterName = caStore.describeCa(outTrustCenterNumber.longValue());
                                    if (null != messages) {
                                        errMsg = CertificateMessages.formatMessage(61000017, 
                                            new String[] { currentCertIdDisplay, issuerName.toDisplayString(), trustCenterName });
                                        messages.add(errMsg);
                                    }
                                    Logger.logError("The certificate chain validation failed since the current organisation is not configured to trust"
                                        + " the trustcenter " + trustCenterName + ".");
                                    validationResult = -2;
                                    if (null != outEntries) outEntries.add(new CertEntry(5012, trustCenterName));
                                }
                                else {
                                    if (null != messages) {
                                        errMsg = CertificateMessages.formatMessage(61000001, 
                                            new String[] { currentCertIdDisplay, issuerName.toDisplayString() });
                                        messages.add(errMsg);
                                    }
                                    validationResult = -1;
                                    if (null != outEntries) outEntries.add(new CertEntry(6003));
                                }
                                if (null != certChains) certChains.add(currentCert.toString());
                                if (parents != null) parents.add(currentCert);
                                return validationResult;
                            }
                        }
                    }
                    X509Cert theCaCert = null;
                    int theCaPathLength = 0;
                    List<String> allCertChains = new ArrayList<String>();
                    List<CertificateBase> allParents = new ArrayList<CertificateBase>();
                    List<String> allMessages = new ArrayList<String>();
                    // Each candidate writes into its own lists, so only the accepted candidate's
                    // output reaches the caller's lists; the first that passes wins.
                    for (X509Cert aCaCert : caCerts) {
                        List<CertEntry> myOutEntries = new ArrayList<CertEntry>();
                        List<String> myMessages = new ArrayList<String>();
                        List<String> myCertChains = new ArrayList<String>();
                        List<CertificateBase> myParents = new ArrayList<CertificateBase>();
                        List<CertEntry> myTmpEntries = new ArrayList<CertEntry>();
                        int[] out = new int[1];
                        X509Cert someCaCert = aCaCert;
                        Logger.logTrace("Checking potential issuer certificate " + someCaCert.getSubjectShortName() + " with SN " + someCaCert.getSerialNumber());
                        if (checkIssuerMatch(currentCert, someCaCert, currentCertIdDisplay, out, 
                            myCertChains, myParents, myMessages, myOutEntries, myTmpEntries))
                        {
                            theCaCert = aCaCert;
                            // The accepted CA's path length limits how many more links may follow;
                            // see the depth check below.
                            theCaPathLength = out[0];
                            CollectionUtils.addAllTo(myCertChains, certChains);
                            CollectionUtils.addAllTo(myParents, parents);
                            CollectionUtils.addAllTo(myMessages, messages);
                            CollectionUtils.addAllTo(myOutEntries, outEntries);
                            tmpEntries = myTmpEntries;
                            break;
                        } else {
                            // Keep the output of the rejected candidate for the failure report.
                            Logger.logTrace("Issuer cert \"" + someCaCert.getSubject().toDisplayString() + "\", SN=0x" + someCaCert.getSerialNumber().toString(16) + 
                                " with matching name does not match. Trying next.");
                            CollectionUtils.addAllTo(myCertChains, allCertChains);
                            CollectionUtils.addAllTo(myParents, allParents);
                            CollectionUtils.addAllTo(myMessages, allMessages);
                        }
                    }
                    if (null == theCaCert) {
                        // Every candidate failed, but an anchor seen lower in the chain still
                        // completes it with success.
                        if (lenientRootCert != null) {
                            Logger.logVerbose("No matching root certificate found, but the certificate chain had completed at a trust anchor before already.");
                            if (null != certChains) certChains.add(lenientRootCert.toString());
                            if (null != parents) parents.add(lenientRootCert);
                            if (null != outEntries) outEntries.add(new CertEntry(24));
                            return 1;
                        } else {
                            CollectionUtils.addAllTo(allCertChains, certChains);
                            CollectionUtils.addAllTo(allParents, parents);
                            CollectionUtils.addAllTo(allMessages, messages);
                            if (null != outEntries) outEntries.add(new CertEntry(6003));
                            return -3;
                        }
                    }
                    Logger.logTrace("Issuer cert \"" + theCaCert.getSubject().toDisplayString() + "\", SN=0x" + theCaCert.getSerialNumber().toString(16) + " matches.");
                    // Issuer equal to the current certificate means it is self-signed, so the walk
                    // ends here either way.
                    if (currentCert.equals(theCaCert)) { // Check if the certificate is self-signed.
                        Logger.logTrace("Issuer cert \"" + theCaCert.getSubject().toDisplayString() + "\", SN=0x" + theCaCert.getSerialNumber().toString(16) + 
                            " is a root certificate. Certificate chain completed.");
                        if (null != parents) {
                            // The root is moved to the end of parents, so it is the last entry
                            // even if it was already listed.
                            int isc = parents.indexOf(theCaCert);
                            if (isc >= 0){
                                parents.remove(isc);
                            } else {
                                if (null != certChains) {
                                    certChains.add(theCaCert.toString());
                                }
                            }
                            parents.add(theCaCert);
                        }
                        describe(theCaCert, outEntries);
                        CollectionUtils.addAllTo(tmpEntries, outEntries);
                        // A self-signed root counts as success only when the store marks it
                        // lenient; otherwise the result is -2 or -1 like the no-issuer case.
                        if (theCaCert.isLenient()) {
                            if (null != outEntries) outEntries.add(new CertEntry(24));
                            return 1;
                        } else {
                            Logger.logError("The certificate chain has been completed up to the root certificate \"" + theCaCert.getSubject().toDisplayString()
                                + "\", SN=0x" + theCaCert.getSerialNumber().toString(16) + " but it belongs to the trustcenter "
                                + (outTrustCenterNumber == null ? "<null>" : caStore.describeCa(outTrustCenterNumber.longValue()))
                                + ". The current organisation is not configured to trust that trustcenter.");
                            int result;
                            String errMsg;
                            if (null != outTrustCenterNumber) { // explicitly not trusted.
                                String trustCenterName = caStore.describeCa(outTrustCenterNumber.longValue());
                                if (null != messages) {
                                    errMsg = CertificateMessages.formatMessage(61000017, 
                                        new String[] { currentCertIdDisplay, issuerName.toDisplayString(), trustCenterName });
                                    messages.add(errMsg);
                                }
                                Logger.logError("The certificate chain validation failed since the current organisation is not configured to trust"
                                    + " the trustcenter " + trustCenterName + ".");
                                result = -2;
                                if (null != outEntries) outEntries.add(new CertEntry(5012, trustCenterName));
                                return result;
                            }
                            else {
                                if (null != messages) {
                                    errMsg = CertificateMessages.formatMessage(61000001, 
                                        new String[] { currentCertIdDisplay, issuerName.toDisplayString() });
                                    messages.add(errMsg);
                                }
                                result = -1;
                                if (null != outEntries) outEntries.add(new CertEntry(6003));
                                return result;
                            }
                        }
                    }
                    currentCert = theCaCert;
                    // Depth counts the links checked above this CA. With a path length of 1, the
                    // first link gives depth 0 and passes; the second, at depth 1, passes; the
                    // third, at depth 2 > 1, fails with -3.
                    if (depth > theCaPathLength) {
                        String errMsg = CertificateMessages.formatMessage(90000104, "10");
                        if (null != messages) messages.add(errMsg);
                        if (null != outEntries) outEntries.add(new CertEntry(6006));
                        return -3;
                    }
                    depth++;
                    isTheFirstCertificate = false;
                }
            }
        } catch (Exception ex) {
            if (null == date) {
                Logger.logError("testDate is null");
            }
            Logger.logException(ex);
            String errorMsg = CertificateMessages.getMessage(90000105) + ": " + currentCert + " " + ex;
            Logger.logError(errorMsg);
            if (null != messages) messages.add(errorMsg);
            if (null != outEntries) outEntries.add(new CertEntry(6007));
            return -3;
        }
    }

    /**
    * Checks whether <code>caCert</code> is the issuer of <code>cert</code>.
    * @param cert The certificate whose issuer is checked.
    * @param caCert The cert to be tested for if it is a potential CA cert.
    * @return
    *             <code>true</code> if <code>caCert</code> matches as issuer
    *             of <code>cert</code>;
    *             <code>false</code> otherwise.
    */
    public static boolean isIssuerOf(CertificateBase cert, X509Cert caCert) throws IOException, VerificationException, ParseException {
        List<String> messages = new ArrayList<String>();
        List<String> certChains = new ArrayList<String>();
        List<CertificateBase> parents = new ArrayList<CertificateBase>();
        List<CertEntry> outTmpEntries = new ArrayList<CertEntry>();
        List<CertEntry> out1 = new ArrayList<CertEntry>();
        return checkIssuerMatch(cert, caCert, describe(cert, null), null, certChains, parents, messages, out1, outTmpEntries);
    }

    /**
    * Checks if the certificate <code>caCert</code> is the issuer of the certificate <code>cert</code>.
    * 
    * @param cert The certificate which might have been issued by <code>caCert</code>.
    * @param caCert The certificate which might have issued <code>cert</code>.
    * @param certIdDisplayLong A description of the <code>cert</code>, for messages.
    * @param out1 If not null and not empty, receives the path length of <code>caCert</code>.
    * @param certChains Receives the string form of <code>cert</code>.
    * @param outParents If not null, receives <code>cert</code>.
    * @param messages Receives a message describing the result.
    * @param outEntries Receives entries describing the check.
    * @param tmpEntries Receives the entries of the validity period check of <code>caCert</code>.
    * @return true if the certificate was verified, false otherwise.
    */
    private static boolean checkIssuerMatch(CertificateBase cert, X509Cert caCert, String certIdDisplayLong,
            int[] out1, List<String> certChains, List<CertificateBase> outParents, List<String> messages,
            List<CertEntry> outEntries, List<CertEntry> tmpEntries) throws IOException, VerificationException, ParseException
    {
        // The authority key identifier of the certificate must match the candidate.
        if (cert instanceof X509Cert) {
            if (!checkAuthorityKey((X509Cert) cert, caCert, certIdDisplayLong, certChains, outParents, messages, outEntries)) {
                return false;
            }
        }
        if (cert.verifySignature(caCert)) {
            boolean isRootCertificate = cert.equals(caCert);
            String[] args = new String[] { certIdDisplayLong, caCert.getSubject().toDisplayString() };
            String okMessage = isRootCertificate 
                ? CertificateMessages.formatMessage(61000003, certIdDisplayLong)
                : CertificateMessages.formatMessage(61000002, args);
            int okReturnId = isRootCertificate ? 27
                : 20;
            if (null != outEntries) outEntries.add(new CertEntry(okReturnId));

            int caPathLength;
            try {
                caPathLength = caCert.getCaPathLength();
                // Report the path length of the CA certificate to the caller.
                if (out1 != null && out1.length > 0)
                    out1[0] = caPathLength;
                // A negative path length marks the certificate as not usable as a CA, so it is
                // rejected as issuer.
                if (!(caPathLength >= 0)) {
                    String errMsg = CertificateMessages.formatMessage(90000107,
                            caCert.getSubject() + "");
                    messages.add(errMsg);
                    certChains.add(cert.toString());
                    if (outParents != null) outParents.add(cert);
                    if (null != outEntries) outEntries.add(new CertEntry(6010));
                    Logger.logError("CA certificate of " + caCert.getSubject().toDisplayString()
                            + " does not have the correct basic constraints or KeyUsage for a CA.");
                    return false;
                }
            }
            catch (InvalidClassException ex) {
                messages.add(ex.getMessage());
                certChains.add(cert.toString());
                if (outParents != null) outParents.add(cert);
                if (null != outEntries) outEntries.add(new CertEntry(6009));
                return false;
            }

            Date dateOfVerification;
            try {
                // The issuer's validity is checked at the time the subject was generated, not at
                // the current date. For example, a certificate generated while its CA was valid
                // stays acceptable after the CA expires.
                dateOfVerification = getGenerationDate(cert);
            }
            catch (ParseException ex) {
                messages.add(ex.getMessage());
                certChains.add(cert.toString());
                if (outParents != null) outParents.add(cert);
                return false;
            }
            if (null != outEntries) outEntries.add(new CertEntry(14));

            Date notBefore = caCert.getNotBefore();
            Date notAfter = getEffectiveEndDate(caCert);
            // Validity entries go to tmpEntries, not outEntries, so the caller can add them after
            // describing the issuer; for a self-signed root none are written.
            if (!isRootCertificate && null != tmpEntries) {
                tmpEntries.add(new CertEntry(1, notBefore));
                tmpEntries.add(new CertEntry(2, notAfter));
                tmpEntries.add(new CertEntry(3, dateOfVerification));
            }
            if (dateOfVerification.after(notAfter) || dateOfVerification.before(notBefore)) {
                String[] args2 = {
                        CertificateMessages.getMessage(61000005) + "'"
                                + caCert.getSubject().toDisplayString() + "'", "" + notBefore, "" + notAfter,
                        "" + dateOfVerification };
                String errMsg = CertificateMessages.formatMessage(90000100, args2);
                messages.add(errMsg);
                certChains.add(cert.toString());
                if (outParents != null) outParents.add(cert);
                if (null != tmpEntries) tmpEntries.add(new CertEntry(6000));
                return false;
            }

            if (!isRootCertificate && null != tmpEntries) tmpEntries.add(new CertEntry(5));

            messages.add(okMessage);
            Logger.logTrace(okMessage);

            // Record the checked certificate.
            certChains.add(cert.toString());
            if (outParents != null) outParents.add(cert);
            return true;

        } else {
            String errMsg = CertificateMessages.formatMessage(90000108,
                    new String[] { certIdDisplayLong, caCert.getSubject().toDisplayString() });
            messages.add(errMsg);
            certChains.add(cert.toString());
            if (outParents != null) outParents.add(cert);
            if (null != outEntries) outEntries.add(new CertEntry(6011));
            return false;
        }
    }

    /**
    * Finds the issuer certificate with the given name. If there is exactly one
    * candidate, it is returned. If there are several, the one that matches as
    * issuer of <code>attrCertData</code> is returned.
    * 
    * @param attrCertData
    *            The certificate whose issuer is searched. Required if there
    *            are several candidates.
    * @param issuerName
    *            The name of the issuer.
    * @return The issuer certificate, or null if none is found.
    * @throws SecSignerException 
    *             Thrown if there are several candidates and
    *             <code>attrCertData</code> is null.
    */
    public X509Cert findIssuer(CertificateBase attrCertData, DistinguishedName issuerName)
            throws SecSignerException, IOException, VerificationException, ParseException
    {
        // Only issuer name lookups are used here, with no authority key identifier.
        X509Cert[] caCertTemplates = findCandidateCertificates(issuerName, null);
        X509Cert theIssuerCertificate = null;
        if (null == caCertTemplates || caCertTemplates.length < 1) {
            return null;
        } else if (caCertTemplates.length == 1) {
            // Exactly one CA certificate was found.
            theIssuerCertificate = caCertTemplates[0];
        }
        else {
            // Several candidates were found; pick the one that matches as issuer of attrCertData.
            if (null == attrCertData) {
                throw new SecSignerException(
                "Cannot uniquely identity the issuer certificate of the attribute certificate since the certificate chain validator has found "
                        + caCertTemplates.length + " possible base certificate issuer certificates.");
            }
            else {
                // Returns null when none of several candidates matches.
                for (int i = 0; i < caCertTemplates.length; i++) {
                    X509Cert caCertTemplate = caCertTemplates[i];
                    if (isIssuerOf(attrCertData, caCertTemplate)) {
                        theIssuerCertificate = caCertTemplate;
                        break;
                    }
                }
            }
        }
        return theIssuerCertificate;
    }

    /**
     * The generation date extension, when present, wins over notBefore; more than one of them is
     * an error.
     */
    private static Date getGenerationDate(CertificateBase cert) throws ParseException {
        CertificateExtension[] ext0 = cert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_1));
        if (null != ext0) {
            if (ext0.length != 1)
                throw new ParseException("Cert contains several dates of cert generation.", 0);
            GenerationDateExtension extObj = (GenerationDateExtension) ext0[0];
            return extObj.getGenerationDate();
        } else return cert.getNotBefore();
    }

    /**
     * Returns the earlier of notAfter and the deletion time; a later deletion time leaves notAfter
     * unchanged.
     */
    private static Date getEffectiveEndDate(CertificateBase cert) {
        Date end = cert.getNotAfter();
        Date dateOfDeletion = cert.getDeletionTime();
        if (dateOfDeletion != null) {
            Integer status = cert.getStatus();
            Logger.logTrace("The certificate was revoked at " + dateOfDeletion + " with reason code " + status + 
                ". The signatures of the checked certificates until the revocation are trustworthy.");
            if (dateOfDeletion.before(end))
                return dateOfDeletion;
        }
        return end;
    }

    /**
    * A string describing the certificate, which includes its type, its serial number in
    * hex string and, for a CVC, its subject.
    * Log the important data to <code>entries</code>.
    * @return A string describing the certificate.
    */
    private static String describe(CertificateBase cert, List<CertEntry> entries) {
        String result = "";
        String displayName = null;
        if (cert instanceof X509Cert) {
            X509Cert cvc = (X509Cert) cert;
            String subjectDisplayName = cvc.getSubject().toDisplayString();
            result += " " + CertificateMessages.getMessage(90000109) + " '"
                                + subjectDisplayName + "'";

            displayName = CertificateMessages.getMessage(61000004);
            if (null != entries) entries.add(new CertEntry(1000, subjectDisplayName));
            try {
                int l = cvc.getCaPathLength();
                // A non-negative path length marks a CA, so it gets the CA label instead of the
                // plain certificate label.
                if (0 <= l) displayName = CertificateMessages.getMessage(61000005);
            }
            catch (InvalidClassException ex) {
                Logger.logException(ex);
            }
        } else if (cert instanceof AltCertificateParser) {
            displayName = CertificateMessages.getMessage(61000006);
            if (null != entries) entries.add(new CertEntry(5003, ((AltCertificateParser)cert).getAttributesString()));
        }
        // For types other than the two checked, displayName stays null and the string begins with
        // "null".
        result = displayName + result 
            + ", SN=0x" + cert.getSerialNumber().toString(16);
        if (null != entries) {
            entries.add(new CertEntry(12, displayName));
            entries.add(new CertEntry(13, cert.getSerialNumber().toString(16)));
        }
        return result;
    }

    /**
    * Checks that the authority key identifier of <code>subjectCert</code>, if present,
    * matches <code>issuerCert</code>.
    * @param subjectCert   The certificate which might have been issued by <code>issuerCert</code>.
    * @param issuerCert    The candidate issuer certificate.
    * @param certIdDisplayLong a description of the subjectCert, for output purposes.
    * @param outInvalidCerts    Receives the string form of <code>subjectCert</code> on failure.
    * @param outParents    If not null, receives <code>subjectCert</code> on failure.
    * @param outErrMsgs    The list of error messages.
    * @param outOutEntries  A list to receive entries for a potential error.
    * @return true if the extension is absent or matches, false otherwise.
    */
    private static boolean checkAuthorityKey(X509Cert subjectCert, X509Cert issuerCert, String certIdDisplayLong,
            List<String> outInvalidCerts, List<CertificateBase> outParents, List<String> outErrMsgs, List<CertEntry> outOutEntries)
                throws IOException
    {
        CertificateExtension[] extensions = subjectCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.POLICY_MAPPINGS));
        if (null != extensions) {
            if (extensions.length != 1) {
                String errorMsg = CertificateMessages.formatMessage(90000101, "auth");
                outErrMsgs.add(errorMsg);
                outInvalidCerts.add(subjectCert.toString());
                if (outParents != null) outParents.add(subjectCert);
                if (null != outOutEntries) outOutEntries.add(new CertEntry(6001));
                return false;
            }
            AuthorityKeyIdentifier kid = (AuthorityKeyIdentifier) extensions[0];
            if (null != kid.getAuthorityCertIssuer() && null != kid.getAuthorityCertSerialNumber()) {
                // Compares the issuer named in the extension with the candidate's own issuer
                // field; the serial must also match.
                if (!kid.getAuthorityCertIssuer().equals(issuerCert.getIssuer())
                    || !issuerCert.getSerialNumber().equals(kid.getAuthorityCertSerialNumber()))
                {
                    outErrMsgs.add(CertificateMessages.formatMessage(90000110,
                        new String[] { certIdDisplayLong, issuerCert.getSubject().toDisplayString() }));
                    outInvalidCerts.add(subjectCert.toString());
                    if (outParents != null) outParents.add(subjectCert);
                    if (null != outOutEntries) outOutEntries.add(new CertEntry(6008));
                    return false;
                }
            }
            else if (null != kid.getKeyIdentifier()) {
                // Compare with the key identifier of the issuer certificate.
                extensions = issuerCert.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.KEY_USAGE));
                if (null != extensions) {
                    if (extensions.length != 1) {
                        String errorMsg = CertificateMessages.formatMessage(90000101, "subject");
                        outErrMsgs.add(errorMsg);
                        outInvalidCerts.add(subjectCert.toString());
                        if (outParents != null) outParents.add(subjectCert);
                        if (null != outOutEntries) outOutEntries.add(new CertEntry(6002));
                        return false;
                    }
                    KeyIdentifierExtension kid2 = (KeyIdentifierExtension) extensions[0];
                    // A candidate without a key identifier, or without that extension, is not
                    // rejected on this point.
                    if (null != kid2.getKeyIdentifier()
                        && !Arrays.equals(kid.getKeyIdentifier(), kid2.getKeyIdentifier()))
                    {
                        outErrMsgs.add(CertificateMessages.formatMessage(90000110,
                        new String[] { certIdDisplayLong, issuerCert.getSubject().toDisplayString() }));
                        outInvalidCerts.add(subjectCert.toString());
                        if (outParents != null) outParents.add(subjectCert);
                        if (null != outOutEntries) outOutEntries.add(new CertEntry(6008));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
    * Returns true if the specified certificate has no pseudonym.
    * Otherwise issue an error message and return false.
    */
    private static boolean checkNotExcluded(X509Cert certIter, String certIdDisplayLong,
        List<String> certChains, List<CertificateBase> parents, List<String> messages, List<CertEntry> outEntries)
    {
        if (certIter.hasPseudonym()) {
                    String errMsg = CertificateMessages.formatMessage(90000111,
                            certIdDisplayLong);
                    messages.add(errMsg);
                    certChains.add(certIter.toString());
                    if (parents != null) parents.add(certIter);
                    if (null != outEntries) outEntries.add(new CertEntry(5000));
                    return false;
        }
        return true;
    }

    /**
    * Returns true if the specified certificate has no EC public key.
    * Otherwise issue an error message and return false.
    */
    private static boolean checkNoUsageLimit(X509Cert certIter, String certIdDisplayLong,
        List<String> certChains, List<CertificateBase> parents, List<String> messages, List<CertEntry> outEntries)
    {
        if (certIter.getEcPublicKey() != null) {
                    String errMsg = CertificateMessages.formatMessage(90000113,
                            certIdDisplayLong);
                    messages.add(errMsg);
                    certChains.add(certIter.toString());
                    if (parents != null) parents.add(certIter);
                    if (null != outEntries) outEntries.add(new CertEntry(5001));
                    return false;
        }
        return true;
    }

    /**
    * Returns true if the specified certificate is qualified.
    * Otherwise issue an error message and return false.
    */
    private static boolean checkQualified(X509Cert certIter, String certIdDisplayLong,
        List<String> certChains, List<CertificateBase> parents, List<String> messages, List<CertEntry> outEntries)
    {
        if (!certIter.isQualifiedCertificate()) {
            Logger.logTrace("Certificate is not qualified: " + certIdDisplayLong);
            String errMsg = CertificateMessages.getMessage(10020104);
            messages.add(errMsg);
            certChains.add(certIter.toString());
            if (parents != null) parents.add(certIter);
            if (null != outEntries) outEntries.add(new CertEntry(1010));
            return false;
        }
        return true;
    }

    /**
    * Returns true if the private key of the specified certificate is on a qualified signature creation device.
    * Otherwise issue an error message and return false.
    */
    private static boolean checkSignatureDevice(X509Cert certIter, String certIdDisplayLong,
        List<String> certChains, List<CertificateBase> parents, List<String> messages, List<CertEntry> outEntries)
    {
        if (!certIter.isOnSignatureCreationDevice()) {
            Logger.logTrace("The private key of the signature certificate is not on a qualified signature creation device: " + certIdDisplayLong);
            String errMsg = CertificateMessages.getMessage(10020110);
            messages.add(errMsg);
            certChains.add(certIter.toString());
            if (parents != null) parents.add(certIter);
            if (null != outEntries) outEntries.add(new CertEntry(1040));
            return false;
        }
        return true;
    }

    /**
     * True once more than maxAgeSeconds have passed since construction; 0 is true as soon as one
     * millisecond has passed.
     */
    public boolean isOlderThan(long maxAgeSeconds) {
        long now = System.currentTimeMillis();
        return this.creationTime + 1000L * maxAgeSeconds < now;
    }
}
