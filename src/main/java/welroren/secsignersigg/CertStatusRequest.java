package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* Holds the parameters and the results of a request to check a certificate's
* status by OCSP responses or CRLs.
* Either a certificate or signedData have to be set to construct a request.
*/
public class CertStatusRequest {
    private CertificateBase certificate;
    private SignatureContainer signedData;
    private Map<BigInteger, OcspResponse> ocspResponses;
    private Map<DistinguishedName, SignedRevocationList> responseMap;
    private String ocspUrl;
    private boolean forceDefaultOcsp;
    /**
     * Never null. setExtensions and getExtensions copy in and out, so callers never hold this
     * list.
     */
    private LinkedList<OcspResult> extensions = new LinkedList<OcspResult>();
    private CertStatusInfo requestType;
    /**
     * Boxed so that null can mean that no check has been performed yet. matchesRequest refuses to
     * match a request whose check type is still null.
     */
    private Integer checkType;
    private List<String> resultMessages;
    private String resultMessage;
    private CertificateBase[] certChain;
    private boolean certificateChecked;
    private boolean revoked;
    private Date dateToCheck;
    private Date checkDate;
    private boolean requireNonRepudiation = true;
    private String altOcspUrl;
    private boolean allowPseudonym = true;
    private boolean cacheEnabled = true;
    /**
     * Maximum age in seconds of a cached result. It defaults to 0, so until it is set,
     * matchesRequest only accepts entries whose check date is not later than the other request's,
     * and isCacheValid is always false.
     */
    private int cacheTimeLimit;
    private int signerInfoIndex;
    private boolean returnCompleteCrl;
    private boolean ocspVerified = true;
    private boolean checkEnabled = true;

    /**
    * Constructor. Takes the signed document and the index of a signerInfo and
    * constructs a certificate status check request for the signer's certificate.
    * The date to check for is the signing time if present, otherwise the
    * current date.
    *
    * @param doc  The signed document the certificate and signing time are taken from.
    * @param i    Index of the signerInfo.
    * @throws welroren.secsignersigg.SecSignerException  Thrown if the certificate
    * or the signing time cannot be obtained.
    */
    public CertStatusRequest(SignatureContainer doc, int i) throws SecSignerException {
        signerInfoIndex = i;
        signedData = doc;
        //get the certificate and the signing time from the signed document
        Date signingTime;
        try {
            certificate = doc.getCertificate(i);
            // Fetched inside the try block so that any failure for index i, such as an index out
            // of range, is rethrown as a SecSignerException.
            signingTime = doc.getSigningTime(i);
        } catch (Exception e) {
            throw new SecSignerException("Cannot get " + i + ". signerInfo: " + e);
        }
        // A missing signing time makes the check use the moment of construction, the same as the
        // certificate-only constructor.
        if(null != signingTime) {
            dateToCheck = signingTime;
        } else {
            dateToCheck = new Date();
        }
        checkDate = new Date();
    }

    /**
    * Constructs a certificate status check request for a certificate.
    *
    * @param cert The certificate to check.
    */
    public CertStatusRequest(CertificateBase cert) {
        certificate = cert;
        checkDate = new Date();
        dateToCheck = new Date();
    }

    /**
    * Gets the signed document used to construct the request.
    *
    * @return The signed document used.
    */
    public SignatureContainer getSignedData() {
        return signedData;
    }

    /**
    * Gets the certificate to be checked.
    *
    * @return The certificate.
    */
    public CertificateBase getCertificate() {
        return certificate;
    }

    /**
    * Sets the OCSP responses to be used during validation.
    */
    public void setOcspResponses(Map<BigInteger, OcspResponse> ocspResponses) {
        this.ocspResponses = ocspResponses;
    }

    /**
    * Gets the OCSP responses.
    *
    * @return the OCSP responses indexed by serial number.
    */
    public Map<BigInteger, OcspResponse> getOcspResponses() {
        return ocspResponses;
    }

    /**
    * Sets a list of CRLs to be used during validation.
    */
    public void setResponseMap(Map<DistinguishedName, SignedRevocationList> responseMap) {
        this.responseMap = responseMap;
    }

    /**
    * Gets a list of CRLs to be used during validation.
    *
    * @return a list of CRLs indexed by the name of their issuer.
    */
    public Map<DistinguishedName, SignedRevocationList> getResponseMap() {
        return responseMap;
    }

    /**
    * Sets the OCSP responder's URL to be used as default.
    *
    * @param ocspUrl  The OCSP responder's URL to be used as default.
    */
    public void setOcspUrl(String ocspUrl) {
        this.ocspUrl = ocspUrl;
    }

    /**
    * Gets the OCSP responder's URL to be used by default.
    *
    * @return The OCSP responder's URL to be used as default.
    */
    public String getOcspUrl() {
        return ocspUrl;
    }

    /**
    * Sets whether the default OCSP URL should always be used.
    *
    * @param force Whether to always use the default URL specified by
    * {@link #setOcspUrl(java.lang.String)}.
    */
    public void setForceDefaultOcsp(boolean force) {
        this.forceDefaultOcsp = force;
    }

    /**
    * Gets whether the default OCSP URL should always be used.
    *
    * @return Whether to always use the default URL specified by
    * {@link #setOcspUrl(java.lang.String)}.
    */
    public boolean isForceDefaultOcsp() {
        return forceDefaultOcsp;
    }

    /**
    * Adds an OCSP request extension.
    */
    public void addExtension(OcspResult extension) {
        extensions.add(extension);
    }

    /**
    * Replaces all OCSP request extensions.
    *
    * @param newExtensions <code>OcspResult</code>s representing all OCSP request
    * extensions.
    */
    public void setExtensions(OcspResult[] newExtensions) {
        extensions.clear();
        // Arrays.asList throws on a null array. Since the list was already cleared, a null
        // argument leaves no extensions.
        extensions.addAll(Arrays.asList(newExtensions));
    }

    /**
    * Gets the OCSP extensions to be included in requests.
    *
    * @return The OCSP extensions to be included in requests.
    */
    public OcspResult[] getExtensions() {
        return extensions.toArray(new OcspResult[0]);
    }

    /**
    * Sets the certificate status check info.
    *
    * @param requestType The status check info.
    */
    public void setRequestType(CertStatusInfo requestType) {
        this.requestType = requestType;
    }

    /**
    * Gets the certificate status check info.
    *
    * @return The certificate status check info.
    */
    public CertStatusInfo getRequestType() {
        return requestType;
    }

    /**
    * Sets the type of check that has been performed.
    *
    * @param checkType The type of check performed.
    */
    public void setCheckType(Integer checkType) {
        this.checkType = checkType;
    }

    /**
    * Gets the type of check that has been performed.
    *
    * @return The type of check performed.
    */
    public Integer getCheckType() {
        return checkType;
    }

    /**
    * Add a result message resulting from check. This method may be called
    * multiple times for different messages.
    */
    public void addResultMessage(String message) {
        if(null == resultMessages) {
            resultMessages = new ArrayList<String>();
        }
        resultMessages.add(message);
    }

    /**
    * Gets all result messages in the order of addition.
    */
    public List<String> getResultMessages() {
        // Returns null until the first message has been added, not an empty list.
        return resultMessages;
    }

    /**
    * Sets the main result message and adds it to the result messages.
    *
    * @param message  Result message of the check.
    */
    public void setResultMessage(String message) {
        resultMessage = message;
        // The main message is also appended to the list, so calling this twice keeps both messages
        // in the list, while only the last one is returned by getResultMessage.
        addResultMessage(message);
    }

    /**
    * Gets the main result message.
    */
    public String getResultMessage() {
        return resultMessage;
    }

    /**
    * Sets the resulting certificate chain.
    *
    * @param certChain The certificate chain that has been found in the check.
    */
    public void setCertChain(CertificateBase[] certChain) {
        this.certChain = certChain;
    }

    /**
    * Gets the resulting certificate chain.
    */
    public CertificateBase[] getCertChain() {
        return certChain;
    }

    /**
    * Sets whether a certificate check has been performed.
    *
    * @param certificateChecked Whether a certificate check has been performed.
    */
    public void setCertificateChecked(boolean certificateChecked) {
        this.certificateChecked = certificateChecked;
    }

    /**
    * Gets whether a certificate check has been performed.
    */
    public boolean isCertificateChecked() {
        return certificateChecked;
    }

    /**
    * Sets whether a certificate has been revoked at check time.
    *
    * @param revoked Whether a certificate has been revoked at check time.
    */
    public void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    /**
    * Gets whether a certificate has been revoked at check time.
    */
    public boolean isRevoked() {
        return revoked;
    }

    /**
    * Sets the date to check the certificate for.
    *
    * @param dateToCheck Date to check the certificate against.
    */
    public void setDateToCheck(Date dateToCheck) {
        this.dateToCheck = dateToCheck;
    }

    /**
    * Gets the date to check the certificate for.
    */
    public Date getDateToCheck() {
        return dateToCheck;
    }

    /**
    * Sets the date of the check.
    *
    * @param checkDate Date that has been used for check.
    */
    public void setCheckDate(Date checkDate) {
        this.checkDate = checkDate;
    }

    /**
    * Gets the date of the check.
    */
    public Date getCheckDate() {
        return checkDate;
    }

    /**
    * Sets the "Require Non-Repudiation Flag". Enabled by default.
    */
    public void setRequireNonRepudiation(boolean requireNonRepudiation) {
        this.requireNonRepudiation = requireNonRepudiation;
    }

    /**
    * Gets the "Require Non-Repudiation Flag".
    */
    public boolean isRequireNonRepudiation() {
        return requireNonRepudiation;
    }

    /**
    * Gets the alternative OCSP responder's URL.
    *
    * @return The alternative OCSP responder's URL.
    */
    public String getAltOcspUrl() {
        return altOcspUrl;
    }

    /**
    * Sets the alternative OCSP responder's URL.
    *
    * @param altOcspUrl  The alternative OCSP responder's URL.
    */
    public void setAltOcspUrl(String altOcspUrl) {
        this.altOcspUrl = altOcspUrl;
    }

    /**
    * Sets whether pseudonyms are allowed.
    *
    * @param allowPseudonym Whether pseudonyms are allowed.
    */
    public void setAllowPseudonym(boolean allowPseudonym) {
        this.allowPseudonym = allowPseudonym;
    }

    /**
    * Gets whether pseudonyms are allowed.
    *
    * @return Whether pseudonyms are allowed.
    * This option is set to <code>true</code> by default.
    */
    public boolean isAllowPseudonym() {
        return allowPseudonym;
    }

    /**
    * Specifies whether the result of previous checks should be taken into
    * account.
    *
    * @param cacheEnabled Whether the result of previous checks should be used.
    * Caching is enabled by default.
    */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
    * Gets whether the result of previous checks should be taken into account.
    */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
    * Sets the time limit for cache entries to be taken into account in this
    * request.
    *
    * @param cacheTimeLimit The maximum age of a cached result in seconds.
    */
    public void setCacheTimeLimit(int cacheTimeLimit) {
        this.cacheTimeLimit = cacheTimeLimit;
    }

    /**
    * Gets the index of the signerInfo related to the certificate to be checked.
    *
    * @return Index of the signerInfo containing the certificate to be checked.
    */
    public int getSignerInfoIndex() {
        return signerInfoIndex;
    }

    /**
    * Specifies whether the check is enabled.
    *
    * @param checkEnabled Whether the check is enabled. Enabled by default.
    */
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    /**
    * Gets whether the check is enabled.
    */
    public boolean isCheckEnabled() {
        return checkEnabled;
    }

    /**
    * Sets whether complete CRLs should be returned.
    *
    * @param returnCompleteCrl Whether complete CRLs should be returned. Disabled
    * by default.
    */
    public void setReturnCompleteCrl(boolean returnCompleteCrl) {
        this.returnCompleteCrl = returnCompleteCrl;
    }

    /**
    * Gets whether complete CRLs should be returned.
    */
    public boolean isReturnCompleteCrl() {
        return returnCompleteCrl;
    }

    /**
    * Sets whether OCSP responses should be verified.
    *
    * @param ocspVerified Whether OCSP responses should be verified.
    * Enabled by default.
    */
    public void setOcspVerified(boolean ocspVerified) {
        this.ocspVerified = ocspVerified;
    }

    /**
    * Gets whether OCSP responses should be verified.
    */
    public boolean isOcspVerified() {
        return ocspVerified;
    }

    /**
    * Gets binary data identifying this check request, built from the issuer,
    * the serial number and some options.
    *
    * @return The binary data identifying the check request.
    */
    public ByteArray getEncodedData(){
        // The digest covers the issuer, the serial number and three flags, in a fixed order.
        // Changing the order or the set of fields changes every key built from it. The
        // force-default flag and the OCSP URL are not included, so matchesRequest must still
        // compare them.
        DigestCalculator dc = new DigestCalculator();
        // Throws a NullPointerException if the request was built without a certificate.
        dc.update(getCertificate().getIssuer().getEncoded());
        dc.update(getCertificate().getSerialNumber().toByteArray());
        // Each flag adds exactly one byte, 1 or 0, so that different flag combinations produce
        // different input to the digest.
        dc.update(isRequireNonRepudiation() ? new byte[]{(byte) 1} : new byte[]{(byte) 0});
        dc.update(isAllowPseudonym() ? new byte[]{(byte) 1} : new byte[]{(byte) 0});
        dc.update(isReturnCompleteCrl() ? new byte[]{(byte) 1} : new byte[]{(byte) 0});
        return new ByteArray(dc.doFinal());
    }

    /**
    * Returns whether the cached value belonging to this request matches the one
    * belonging to the passed request comparing the matching fields.
    *
    * @param req  A certificate status check request to be matched against.
    * @param checkType The type of certificate status check that request req
    * should match.
    */
    public boolean matchesRequest(CertStatusRequest req, int checkType) {
        // Integer division in seconds. For example, check dates 90500 ms apart give 90, which is
        // rejected when the limit is 60. A negative difference, where this request is older, never
        // exceeds the limit.
        if((getCheckDate().getTime() -
                req.getCheckDate().getTime()) / 1000 > cacheTimeLimit)
        {
            return false;
        }
        Integer reqCheckType = req.getCheckType();
        if(null == reqCheckType) {
            return false;
        }
        // Check types 0 and 1 are mutually exclusive. Any other pairing, including a type other
        // than 0 or 1, is not rejected here.
        if(reqCheckType.intValue() == 0 &&
            checkType == 1)
        {
            return false;
        }
        if(reqCheckType.intValue() == 1 &&
            checkType == 0)
        {
            return false;
        }
        CertificateBase myCert = getCertificate();
        if(null == myCert) {
            return false;
        }
        //get own and other issuer
        DistinguishedName myIssName = myCert.getIssuer();
        if(null == myIssName) {
            return false;
        }
        CertificateBase reqCert = req.getCertificate();
        if(null == reqCert) {
            return false;
        }
        DistinguishedName reqIssName = reqCert.getIssuer();
        if(null == reqIssName) {
            return false;
        }
        try {
            // Issuers are compared by their encoded bytes. Any exception during encoding counts as
            // no match instead of being propagated.
            if(!java.util.Arrays.equals(myIssName.getEncoded(),
                reqIssName.getEncoded()))
            {
                return false;
            }
        } catch(Exception e) {
            return false;
        }
        //get and compare serial numbers
        BigInteger myID = myCert.getSerialNumber();
        if(null == myID) {
            return false;
        }
        BigInteger reqID = reqCert.getSerialNumber();
        if(null == reqID) {
            return false;
        }
        if(!myID.equals(reqID)) {
            return false;
        }
        //compare options affecting the result of the check
        if(isRequireNonRepudiation() != req.isRequireNonRepudiation()) {
            return false;
        }
        if(isAllowPseudonym() != req.isAllowPseudonym()) {
            return false;
        }
        if(isReturnCompleteCrl() != req.isReturnCompleteCrl()) {
            return false;
        }
        if(isForceDefaultOcsp() != req.isForceDefaultOcsp()){
            return false;
        }
        String reqUrl = req.getOcspUrl();
        String myUrl = getOcspUrl();
        // The URLs must be equal or both null. The two checks together give a null-safe equality
        // test.
        if(null != reqUrl && !reqUrl.equals(myUrl))
        {
            return false;
        }
        if(null == reqUrl && null != myUrl) {
            return false;
        }
        return true;
    }

    /**
    * Specifies whether this request is still valid in its cache.
    *
    * @return Whether the cache entry belonging to this request is still valid.
    */
    public boolean isCacheValid() {
        // Uses the current time, not the other request's check date. With a limit of 0 or less
        // this is never true.
        return (System.currentTimeMillis() - getCheckDate().getTime()) / 1000 < cacheTimeLimit;
    }

    /**
    * Returns human readable string representation of this certificate status
    * check request.
    */
    @Override
    public String toString() {
        // ocspResponses == null is reported as 0 responses.
        return "Check request: Certificate " + (certificate == null ? "not " : "") +
            "set. Signed data " + (signedData == null ? "not " : "") + "set. Default " +
            "OCSP URL = " + ocspUrl + ". Default OCSP URL will " + (forceDefaultOcsp
            ? "always be used." : "only be used if there is no OCSP URL neither in " +
            "the certificate nor in the database.") + (ocspResponses == null ? "0" :
            Integer.toString(ocspResponses.size()))  + " OCSP responses set. Performed" +
            " cert status check type = " + checkType + ". Result message = \"" + resultMessage +
            "\". Date to check for = " + dateToCheck + ". Date of check " + checkDate +
            ". Require non repudiation flag = " + requireNonRepudiation + ". Allow pseudonym = " +
            allowPseudonym + ". Cache time limit = " + cacheTimeLimit + ". Signer info index = " +
            signerInfoIndex + ". Return complete CRL = " + returnCompleteCrl + ".";
    }
}
