package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A parsed and checked SAML 2.0 Response. Any instance that was constructed has passed validate
 * and, where signatures exist, verifySignatures.
 */
public class SamlResponse {
    private XmlElement document;
    private List<SamlAssertion> assertions;
    private List<SamlAssertion> decryptedAssertions;

    /**
     * Parses and checks the SAML Response. If both the Response and its Assertion(s) are not signed, the creation will fail.
     *
     * @param samlResponse The base64 encoded SAML Response
     * @param destination Destination url this SAML Response is sent to
     * @param signerCerts Valid signer certificates, if SAML Response or Assertion are signed
     * @throws CodedException2 Thrown if the SAML Response cannot be parsed or checked
     */
    public SamlResponse(final String samlResponse, final String destination,
                        final List<X509Cert> signerCerts) throws CodedException2 {
        // Defaults are base64 input, a required signature and no decryption key, so any
        // EncryptedAssertion is rejected.
        this(samlResponse, true, destination, signerCerts, true, null);
    }

    public SamlResponse(final String samlResponse, boolean encoded, final String destination,
                        final List<X509Cert> signerCerts, boolean signatureIsRequired,
                        final KeyFilter decryptionFilter) throws CodedException2 {
        try {
            String plainXml = samlResponse;
            if (encoded) {
                plainXml = new String(Base64Codec.decode(samlResponse), StandardCharsets.UTF_8);
            }
            Logger.logTrace("Parsing SAML Response: "+plainXml);
            this.document = XmlParser.parseDecoded(plainXml, null, null, false);
        }
        catch (Exception e) {
            final String errMsg = "The SAML Identity Broker can't parse the SAML response to xml.";
            Logger.logExceptionWithMessage(e, errMsg);
            throw new CodedException2(errMsg, 7);
        }

        try {
            Logger.logTrace("Verifying SAML Response XML");
            final int signatureCount = this.validate(destination, signatureIsRequired, decryptionFilter);
            // Signatures are verified only if at least one was found. When a signature is
            // required, validate has already rejected the unsigned case.
            if (signatureCount > 0) {
                Logger.logTrace("Verifying SAML Response Signature");
                this.verifySignatures(signerCerts, signatureCount);
            }
        }
        catch (Exception e) {
            final String errMsg = "The SAML Identity Broker can't verify the SAML response.";
            Logger.logExceptionWithMessage(e, errMsg);
            if (e instanceof CodedException2) {
                throw (CodedException2) e;
            }
            throw new CodedException2(errMsg, 7);
        }
    }

    /**
     * This method checks the XML structure of the SAML Response.
     *
     * @param destination Destination url this SAML Response is sent to
     * @return The number of signatures found in the SAML Response and its Assertions
     * @throws ParseException thrown in any case where the SAML Response can't be valid
     * @throws CodedException2 thrown in case of an error status in the SAML Response
     */
    private final int validate(final String destination, boolean signatureRequired, final KeyFilter decryptionFilter)
            throws ParseException, CodedException2 {
        boolean hasSignature = false;
        // Counts the Response's own Signature plus one for each signed assertion, encrypted or
        // not. Example: a signed Response with two of three assertions signed gives 3, and
        // verifySignatures must then find exactly 3.
        int signatureCount = 0;

        // ID
        if (document.getAttributeNode("ID") == null || document.getAttributeNode("ID").getValue(false).isEmpty()) {
            throw new ParseException("SAML Response does not contain required attribute \"ID\"", 0);
        }

        // Version
        if (document.getAttributeNode("Version") == null || !document.getAttributeNode("Version").getValue(false).equals("2.0")) {
            throw new ParseException("SAML Response does not contain required attribute \"Version\" with value \"2.0\"", 0);
        }

        // IssueInstant
        if (document.getAttributeNode("IssueInstant") == null || document.getAttributeNode("IssueInstant").getValue(false).isEmpty()) {
            throw new ParseException("SAML Response does not contain required attribute \"IssueInstant\"", 0);
        }
        else {
            final Instant issueInstant = Instant.parse(document.getAttributeNode("IssueInstant").getValue(false));
            final Instant now = Instant.now();
            // An IssueInstant more than 180 seconds ahead of the local clock is rejected.
            if (issueInstant.isAfter(now.plusSeconds(180L))) {
                throw new ParseException(
						"SAML Response attribute \"IssueInstant\" has the value " +
						issueInstant +
						" which is after the current date " +
						now +
						".",
                        0
                );
            }
        }

        // Status
        if (!document.hasChild("Status") || !document.getChild("Status").hasChild("StatusCode")) {
            throw new ParseException("SAML Response does not contain required element \"Status\" with sub element \"StatusCode\"", 0);
        }
        else {
            // Check if Status is success
            final String statusCode = document.getChild("Status").getChild("StatusCode").getAttributeNode("Value").getValue(false);
            if (!statusCode.equals("urn:oasis:names:tc:SAML:2.0:status:Success")) {
                // For a non-success status, the nested StatusCode is preferred over the
                // StatusMessage as the reason in the message.
                String innerStatusCode = null;
                if (document.getChild("Status").getChild("StatusCode").hasChild("StatusCode")) {
                    innerStatusCode = document.getChild("Status").getChild("StatusCode").getChild("StatusCode").getAttributeNode("Value").getValue(false);
                }
                else if (document.getChild("Status").hasChild("StatusMessage")) {
                    innerStatusCode = document.getChild("Status").getChild("StatusMessage").getTextContent();
                }
                throw new CodedException2("SAML Response has status \"" + statusCode + "\"" +
                	(innerStatusCode != null ? ". Reason: \"" + innerStatusCode + "\"" : ""),
                	9
                );
            }
            // Destination
            if (document.getAttributeNode("Destination") != null) {
                // This is checked only when the attribute is present. The given destination must
                // begin with the attribute's value.
                if (!destination.startsWith(document.getAttributeNode("Destination").getValue(false))) {
                    throw new ParseException("SAML Response does not contain attribute \"Destination\" with value \"" + destination + "\"", 0);
                }
            }
        }

        // Consent
        if (document.hasChild("Consent")) {
        }

        // Issuer
        if (document.hasChild("Issuer")) {
        }

        // Signature
        if (document.hasChild("Signature")) {
            hasSignature = true;
            signatureCount++;
        }

        // Extensions
        if (document.hasChild("Extensions")) {
        }

        // Assertions
        if (!document.hasChild("Assertion") && !document.hasChild("EncryptedAssertion")) {
            throw new ParseException("SAML Response does not contain element \"Assertion\" or \"EncryptedAssertion\"", 0);
        }

        // Check if all assertions are signed
        boolean allAssertionsAreSigned = true;
        boolean atLeastOneAssertionIsSigned = false;

        // AuthnStatement is required in at least one assertion
        boolean hasAuthnStatement = false;
        // Decrypted assertions go into decryptedAssertions, not assertions. They still count
        // toward the AuthnStatement and signature checks just like plain ones.
        if(document.hasChild("EncryptedAssertion"))
        {
            Logger.logTrace("Found " +document.getChildrenNamed("EncryptedAssertion").length
            + " EncryptedAssertion nodes. Trying to decrypt.");
            // Encrypted content without a key is a hard failure rather than being skipped.
            if (decryptionFilter == null) {
                throw new CodedException2("SAML response contains an encrypted " +
                    "assertion but no private key was given to decrypt it", 7);
            }
            decryptedAssertions = new LinkedList<>();
            for(XmlElement encryptedAssertion : document.getChildrenNamed("EncryptedAssertion"))
            {
                XmlElement decryptedAN;
                try
                {
                    final EncryptedDataElement encryptedDataElement = new EncryptedDataElement(encryptedAssertion.
                       getChild("EncryptedData"), decryptionFilter);
                    byte[] decryptedAssertion = encryptedDataElement.getPlainText().getBytes(StandardCharsets.UTF_8);
                    decryptedAN = XmlParser.parseUtf8(decryptedAssertion);
                }
                catch (Exception e)
                {
                    // The cause of a decryption failure is only logged; the caller gets a generic
                    // code 7.
                    Logger.logError("Can't decrypt SAML response encrypted data: " +e);
                    throw new CodedException2("Can't decrypt SAML response encrypted data", 7);
                }
                SamlAssertion samlAssertion = new SamlAssertion(decryptedAN, destination);
                decryptedAssertions.add(samlAssertion);
                if (samlAssertion.getAuthnStatements() != null && !samlAssertion.getAuthnStatements().isEmpty()) {
                    hasAuthnStatement = true;
                }
                allAssertionsAreSigned = allAssertionsAreSigned && samlAssertion.isSigned();
                atLeastOneAssertionIsSigned= atLeastOneAssertionIsSigned || samlAssertion.isSigned();
                if (samlAssertion.isSigned()) {
                    signatureCount++;
                }
            }
        }
        if (document.hasChild("Assertion")) {
            // the list of assertions in this response is necessary to get the username or attributes later
            assertions = new LinkedList<>();
            for (XmlElement assertionNode : document.getChildrenNamed("Assertion")) {
                final SamlAssertion samlAssertion = new SamlAssertion(assertionNode, destination);
                assertions.add(samlAssertion);
                if (samlAssertion.getAuthnStatements() != null && !samlAssertion.getAuthnStatements().isEmpty()) {
                    hasAuthnStatement = true;
                }
                allAssertionsAreSigned = allAssertionsAreSigned && samlAssertion.isSigned();
                atLeastOneAssertionIsSigned = atLeastOneAssertionIsSigned || samlAssertion.isSigned();
                if (samlAssertion.isSigned()) {
                    signatureCount++;
                }
            }
        }

        // At least one assertion, plain or decrypted, must carry an AuthnStatement.
        if (!hasAuthnStatement) {
            throw new ParseException("SAML Response does not contain element \"AuthnStatement\"", 0);
        }
        // When signatures are required, either the Response itself or every assertion must be
        // signed. One signed assertion among unsigned ones is not enough.
        if(signatureRequired && (!hasSignature && !allAssertionsAreSigned)) {
            throw new CodedException2("Both SAML Response and contained Assertions are not signed", 7);
        }

        return signatureCount;
    }

    /**
     * Check the signatures in this SAML Response object and all contained SAML Assertions.
     * @param signerCerts Available signer certificates to check if signer is one of these.
     * <b>Can be null for a mode in which signer is not checked.</b>
     * @throws ParseException thrown in any case where the SAML Response can't be valid
     * @throws VerificationException thrown if the signatures are not verifiable
     * @throws CodedException2 thrown if the signer is not one of signerCerts.
     */
    public void verifySignatures(
        final List<X509Cert> signerCerts,
        final int expectedSignatureCount
    ) throws ParseException, VerificationException, CodedException2{
        PdfSignatureData signatureData = new PdfSignatureData(this.document);
        final int actualSignatureCount = signatureData.getSignatureCount();
        // The Signature elements counted in validate must match exactly the signatures the parser
        // recognizes.
        if (actualSignatureCount != expectedSignatureCount) {
            throw new ParseException("SAML Response has " + expectedSignatureCount + " Signature elements but only " + actualSignatureCount + " elements actually contain a XmlSignature.", 0);
        }
        CertificateChainValidator certChainValidator = null;
        for (int i = 0; i < actualSignatureCount; i++) {
            if (!signatureData.verifySignature(i, null, certChainValidator, false, false, null)) {
                throw new ParseException("SAML Response Signature (" + i + ") is not valid.", 0);
            }

            final X509Cert signer = signatureData.getCertificate(i);
            // The signer is matched by equality against the given list. A null list skips only
            // this check; the signatures themselves are still verified.
            if (signerCerts != null && !signerCerts.contains(signer)) {
				Logger.logTrace("SignerCerts: " + signerCerts);
                throw new CodedException2(
                        "SAML Response Signature (" + i + ") Signer is unknown: " + signer,
                        8
                );
            }
        }
        Logger.logTrace("Successfully verified " + actualSignatureCount + " signatures in the SAML response. " +
            (signerCerts != null ? "The signer is one of the " + signerCerts.size() + " known certificates from the metadata." :
                "The signer was not checked because no signer certs were available in the metadata.")
        );
    }

    public List<SamlAssertion> getDecryptedAssertions()
    {
        return decryptedAssertions;
    }

    /**
     * Tries to get the authenticated username from the SAML Response.
     * Looks for a fitting assertion and returns the username of this assertion.
     * @param nameIdAttribute Name of the attribute holding the username; if empty, the NameID is used
     * @return The authenticated username, or null if it can't be extracted
     */
    public String getAuthenticatedUsername(String nameIdAttribute)
    {
        SamlAssertion authnAssertion = null;
        // Only the first plain assertion with an AuthnStatement is used.
        for (final SamlAssertion samlAssertion : assertions) {
            if (!samlAssertion.getAuthnStatements().isEmpty()) {
                authnAssertion = samlAssertion;
                break;
            }
        }
        if (authnAssertion == null) {
            Logger.logWarning("Can't get authenticated username from SAML Response because no included Assertion has an AuthnStatement");
            return null;
        }
        String idpUserId = null;
        // With an attribute name configured, a missing attribute yields null and does not fall
        // back to the NameID.
        if(StringUtil.isNotEmpty(nameIdAttribute)) {
            if (!authnAssertion.getAttributeStatements().isEmpty()) {
                for(final SamlAttributeStatement samlAttributeStatement : authnAssertion.getAttributeStatements()) {
                    idpUserId = samlAttributeStatement.getAttributeValue(nameIdAttribute);
                    if (idpUserId != null) {
                        Logger.logTrace(
                                "Getting the authenticated username from the SAML Response. Using the configured claim \"" +
                                        nameIdAttribute + "\".");
                        return idpUserId;
                    }
                }
            }
            Logger.logWarning("Can't get authenticated username from SAML Response because the Assertion doesn't contain the configured Attribute " + nameIdAttribute);
            return null;
        } else {
            Logger.logTrace("Getting the authenticated username from the SAML Response. Using the NameID");
            return authnAssertion.getNameId();
        }
    }

    /**
     * Tries to get all available attributes from the SAML Assertion.
     * @return JSON formatted quantity of User Attribute objects
     */
    public String getAttributes()
    {
        final Map<String, String> resultMap = new HashMap<>();

        SamlAssertion authnAssertion = null;
        // NameID goes in first, and the attribute statements fill the same map afterwards. When no
        // assertion has an AuthnStatement, the result is the serialized empty map.
        for (final SamlAssertion samlAssertion : assertions) {
            if (!samlAssertion.getAuthnStatements().isEmpty()) {
                authnAssertion = samlAssertion;
                break;
            }
        }
        if (authnAssertion != null) {
            resultMap.put("NameID", authnAssertion.getNameId());
        }
        else {
            Logger.logWarning("Can't get attributes from SAML Response because no included Assertion has an AuthnStatement");
            return Json.toJson(resultMap);
        }
        if (!authnAssertion.getAttributeStatements().isEmpty()) {
            for (final SamlAttributeStatement samlAttributeStatement : authnAssertion.getAttributeStatements()) {
                samlAttributeStatement.fillMap(resultMap);
            }
        }

        return Json.toJson(resultMap);
    }

    /**
     * Tries to get a specific attribute from the SAML Response.
     * Looks for the attribute in the assertions of this SAML Response and returns the first attribute if found.
     * @param attributeName Name of the attribute
     * @return Value of the attribute or null
     */
    public String getClaim(final String attributeName)
    {
        String claim = null;

        // Every plain assertion is searched here, not only the one with an AuthnStatement. The
        // first non-null value wins.
        for (final SamlAssertion samlAssertion : assertions) {
            if (!samlAssertion.getAttributeStatements().isEmpty()) {
                for (final SamlAttributeStatement samlAttributeStatement : samlAssertion.getAttributeStatements()) {
                    claim = samlAttributeStatement.getAttributeValue(attributeName);
                    if (claim != null) {
                        return claim;
                    }
                }
            }
        }
        Logger.logTrace("Did not find claim with name \"" + attributeName + "\" in SAML Response.");
        return null;
    }

    /**
     * Gets the InResponseTo attribute value from the SAML Response if there's any.
     *
     * @return The inResponseTo value, or null if there's none
     */
    public String getInResponseTo() {
        if (document.getAttributeNode("InResponseTo") == null) {
            return null;
        }

        return document.getAttributeNode("InResponseTo").getValue(false);
    }
}
