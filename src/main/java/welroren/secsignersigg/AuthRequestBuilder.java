/*
 * Collects, through chainable setters, which eID attributes and constraints a request should
 * carry, and renders that one state in two independent ways. Each Boolean field has three states:
 * null leaves the item out, while true or false includes it and carries the value as a required
 * flag or an allowed/denied choice. buildRequestedAttributes turns the state into an XmlElement
 * tree of saml2:Attribute children in a fixed order, handing compound attributes to private
 * helpers. buildScopeString turns the same state into an OIDC query fragment that starts with
 * scope=openid. Neither build method changes the fields, so both can be called any number of times
 * and in any order once the setters have run.
 */
package welroren.secsignersigg;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Builder for the requested eID attributes, either as SAML2 RequestedAttributes or as an OIDC scope string.
 */
@SuppressWarnings({"SpellCheckingInspection",
        "unused",
        "WeakerAccess"})
public class AuthRequestBuilder {

    // Like every Boolean flag below, null means the item is not requested; this one is read by
    // buildRequestedAttributes and toString but has no entry in the scope string.
    private Boolean documentValidity;
    private Boolean documentType;
    private Boolean issuingState;
    private Boolean dateOfExpiry;
    private Boolean givenNames;
    private Boolean familyNames;
    private Boolean artisticName;
    private Boolean academicTitle;
    private Boolean dateOfBirth;
    private Boolean placeOfBirth;
    private Boolean nationality;
    private Boolean birthName;
    private Boolean placeOfResidence;
    private Boolean communityId;
    private Boolean residencePermitI;
    private Boolean restrictedId;
    private Boolean ageVerification;
    // Age sent with AgeVerification; it defaults to 0 and is written out only when ageVerification
    // is non-null.
    private int ageVerificationAge;
    private Boolean placeVerification;
    // Community ID text for PlaceVerification, copied unchanged into the XML element and, without
    // URL encoding, into the placeVerification query parameter.
    private String placeVerificationCommunityId;
    private String transactionInfo;
    // A non-null format alone decides whether TransactionAttestation is requested;
    // transactionContext only adds an optional child element in the SAML2 form.
    private String transactionAttestationFormat;
    private String transactionContext;
    // Rendered only in the SAML2 form, through its getUrl value; the scope string just logs that
    // it is ignored.
    private LevelOfAssurance levelOfAssurance;
    // These four flags share one EIDType attribute or one claims parameter; in SAML2 true becomes
    // ALLOWED and false DENIED, while the OIDC form lists only the true ones.
    private Boolean cardCertified;
    private Boolean seCertified;
    private Boolean seEndorsed;
    private Boolean hwKeyStore;

    // Each setter stores its flag and returns this so calls can be chained; passing false still
    // requests the attribute, only as not required, and a later call overwrites an earlier one.
    @SuppressWarnings("SameReturnValue")
    @NotNull
    public AuthRequestBuilder setDocumentType(boolean required) {
        documentType = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setIssuingState(boolean required) {
        issuingState = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setDateOfExpiry(boolean required) {
        dateOfExpiry = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setGivenNames(boolean required) {
        givenNames = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setFamilyNames(boolean required) {
        familyNames = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setArtisticName(boolean required) {
        artisticName = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setAcademicTitle(boolean required) {
        academicTitle = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setDateOfBirth(boolean required) {
        dateOfBirth = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setPlaceOfBirth(boolean required) {
        placeOfBirth = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setNationality(boolean required) {
        nationality = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setBirthName(boolean required) {
        birthName = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setPlaceOfResidence(boolean required) {
        placeOfResidence = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setCommunityId(boolean required) {
        communityId = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setResidencePermitI(boolean required) {
        residencePermitI = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setRestrictedId(boolean required) {
        restrictedId = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setAgeVerification(boolean required, int age) {
        ageVerification = required;
        ageVerificationAge = age;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setPlaceVerification(boolean required, String communityId) {
        placeVerification = required;
        placeVerificationCommunityId = communityId;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setTransactionInfo(String transactionInfo) {
        this.transactionInfo = transactionInfo;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setLevelOfAssurance(LevelOfAssurance loa) {
        levelOfAssurance = loa;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setCardCertified(boolean required) {
        cardCertified = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setSeCertified(boolean required) {
        seCertified = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setSeEndorsed(boolean required) {
        seEndorsed = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setHwKeyStore(boolean required) {
        hwKeyStore = required;
        return this;
    }

    @NotNull
    public AuthRequestBuilder setTransactionAttestation(String format, String context) {
        transactionAttestationFormat = format;
        transactionContext = context;
        return this;
    }

    // <editor-fold defaultstate="collapsed" desc="SAML2 RequestedAttributes">

    /**
     * SAML2 RequestedAttributes
     * <p>
     * <eid:RequestedAttributes>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="DocumentValidity"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="DocumentType"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="IssuingState"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="DateOfExpiry"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="GivenNames"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="FamilyNames"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="ArtisticName"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="AcademicTitle"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="DateOfBirth"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="PlaceOfBirth"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="Nationality"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="BirthName"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="PlaceOfResidence"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="CommunityID"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="ResidencePermitI"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="RestrictedID"/>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="AgeVerification">
     * <saml2:AttributeValue xsi:type="eid:AgeVerificationRequestType">
     * <eid:Age>15</eid:Age>
     * </saml2:AttributeValue>
     * </saml2:Attribute>
     * <saml2:Attribute eid:RequiredAttribute="true" Name="PlaceVerification">
     * <saml2:AttributeValue xsi:type="eid:PlaceVerificationRequestType">
     * <eid:CommunityID>033361014126</eid:CommunityID>
     * </saml2:AttributeValue>
     * </saml2:Attribute>
     * <saml2:Attribute Name="LevelOfAssurance">
     * <saml2:AttributeValue xsi:type="eid:LevelOfAssuranceType">(level of assurance URL)</saml2:AttributeValue>
     * </saml2:Attribute>
     * <saml2:Attribute Name="EIDType">
     * <saml2:AttributeValue xsi:type="eid:EIDTypeRequestType">
     * <eid:CardCertified>ALLOWED</eid:CardCertified>
     * <eid:SECertified>DENIED</eid:SECertified>
     * <eid:SEEndorsed>DENIED</eid:SEEndorsed>
     * <eid:HWKeyStore>DENIED</eid:HWKeyStore>
     * </saml2:AttributeValue>
     * </saml2:Attribute>
     * <saml2:Attribute Name="TransactionInfo">
     * <saml2:AttributeValue xsi:type="xs:string">This is a transaction info text!</saml2:AttributeValue>
     * </saml2:Attribute>
     * </eid:RequestedAttributes>
     */

    @NotNull
    public XmlElement buildRequestedAttributes() {

        // Root element; children are appended in the order of the checks below, so the output
        // order is fixed no matter which order the setters were called in. If nothing was set, the
        // root is returned with no children.
        XmlElement requestedAttributes = new XmlElement("eid", "RequestedAttributes");

        // Simple attributes: a non-null flag yields an empty saml2:Attribute whose
        // eid:RequiredAttribute is the flag's text, for example setGivenNames(false) gives Name
        // GivenNames with eid:RequiredAttribute false.
        if (documentValidity != null) {
            XmlElement attribute = buildAttribute(documentValidity, "DocumentValidity");
            requestedAttributes.addChild(attribute);
        }

        if (documentType != null) {
            XmlElement attribute = buildAttribute(documentType, "DocumentType");
            requestedAttributes.addChild(attribute);
        }

        if (issuingState != null) {
            XmlElement attribute = buildAttribute(issuingState, "IssuingState");
            requestedAttributes.addChild(attribute);
        }

        if (dateOfExpiry != null) {
            XmlElement attribute = buildAttribute(dateOfExpiry, "DateOfExpiry");
            requestedAttributes.addChild(attribute);
        }

        if (givenNames != null) {
            XmlElement attribute = buildAttribute(givenNames, "GivenNames");
            requestedAttributes.addChild(attribute);
        }

        if (familyNames != null) {
            XmlElement attribute = buildAttribute(familyNames, "FamilyNames");
            requestedAttributes.addChild(attribute);
        }

        if (artisticName != null) {
            XmlElement attribute = buildAttribute(artisticName, "ArtisticName");
            requestedAttributes.addChild(attribute);
        }

        if (academicTitle != null) {
            XmlElement attribute = buildAttribute(academicTitle, "AcademicTitle");
            requestedAttributes.addChild(attribute);
        }

        if (dateOfBirth != null) {
            XmlElement attribute = buildAttribute(dateOfBirth, "DateOfBirth");
            requestedAttributes.addChild(attribute);
        }

        if (placeOfBirth != null) {
            XmlElement attribute = buildAttribute(placeOfBirth, "PlaceOfBirth");
            requestedAttributes.addChild(attribute);
        }

        if (nationality != null) {
            XmlElement attribute = buildAttribute(nationality, "Nationality");
            requestedAttributes.addChild(attribute);
        }

        if (birthName != null) {
            XmlElement attribute = buildAttribute(birthName, "BirthName");
            requestedAttributes.addChild(attribute);
        }

        if (placeOfResidence != null) {
            XmlElement attribute = buildAttribute(placeOfResidence, "PlaceOfResidence");
            requestedAttributes.addChild(attribute);
        }

        if (communityId != null) {
            XmlElement attribute = buildAttribute(communityId, "CommunityID");
            requestedAttributes.addChild(attribute);
        }

        if (residencePermitI != null) {
            XmlElement attribute = buildAttribute(residencePermitI, "ResidencePermitI");
            requestedAttributes.addChild(attribute);
        }

        if (restrictedId != null) {
            XmlElement attribute = buildAttribute(restrictedId, "RestrictedID");
            requestedAttributes.addChild(attribute);
        }

        // Compound attributes carry a typed saml2:AttributeValue and are built by the helpers
        // below, each reading the matching fields of this builder.
        if (ageVerification != null) {
            XmlElement attribute = buildAgeVerificationAttribute();
            requestedAttributes.addChild(attribute);
        }

        if (placeVerification != null) {
            XmlElement attribute = buildPlaceVerificationAttribute();
            requestedAttributes.addChild(attribute);
        }

        // TransactionAttestation is placed before LevelOfAssurance and EIDType in the output.
        if (transactionAttestationFormat != null) {
            XmlElement attribute = buildTransactionAttestationAttribute();
            requestedAttributes.addChild(attribute);
        }

        if (levelOfAssurance != null) {
            XmlElement attribute = buildLevelOfAssuranceAttribute();
            requestedAttributes.addChild(attribute);
        }

        // A single EIDType attribute covers all four flags, so it is added once when at least one
        // of them is set.
        if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
            XmlElement attribute = buildEidTypeAttribute();
            requestedAttributes.addChild(attribute);
        }

        // TransactionInfo always comes last, after EIDType.
        if (transactionInfo != null) {
            XmlElement attribute = buildTransactionInfoAttribute();
            requestedAttributes.addChild(attribute);
        }

        return requestedAttributes;
    }

    // Static because it uses only its arguments. isRequired must be non-null, which every caller
    // ensures by checking the field first. Boolean.toString yields the lowercase word true or
    // false that the XML attribute carries.
    @NotNull
    private static XmlElement buildAttribute(Boolean isRequired, String name) {

        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", name);
        attribute.setAttribute("eid:RequiredAttribute", isRequired.toString());

        return attribute;
    }

    // Builds Attribute, then AttributeValue, then eid:Age. The int is written with String.valueOf,
    // so an age of 18 becomes the text 18 and an unset age stays 0. Called only when
    // ageVerification is non-null, which the toString call below depends on.
    @NotNull
    private XmlElement buildAgeVerificationAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "AgeVerification");
        attribute.setAttribute("eid:RequiredAttribute", ageVerification.toString());

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "eid:AgeVerificationRequestType");
        attribute.addChild(attributeValue);

        XmlElement age = new XmlElement("eid", "Age");
        age.addText(new XmlText(String.valueOf(ageVerificationAge)));
        attributeValue.addChild(age);

        return attribute;
    }

    // Same nesting as the age attribute, with the stored community ID as the text of
    // eid:CommunityID.
    @NotNull
    private XmlElement buildPlaceVerificationAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "PlaceVerification");
        attribute.setAttribute("eid:RequiredAttribute", placeVerification.toString());

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "eid:PlaceVerificationRequestType");
        attribute.addChild(attributeValue);

        XmlElement communityID = new XmlElement("eid", "CommunityID");
        communityID.addText(new XmlText(placeVerificationCommunityId));
        attributeValue.addChild(communityID);

        return attribute;
    }

    // Unlike the simple attributes there is no eid:RequiredAttribute here; the value holds the
    // format and, only when a context was set, a TransactionContext element after it.
    @NotNull
    private XmlElement buildTransactionAttestationAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "TransactionAttestation");

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "eid:TransactionAttestationRequestType");
        attribute.addChild(attributeValue);

        // This local variable shadows the field of the same name, which is why the next line reads
        // the stored format through this.
        XmlElement transactionAttestationFormat = new XmlElement("eid", "TransactionAttestationFormat");
        transactionAttestationFormat.addText(new XmlText(this.transactionAttestationFormat));
        attributeValue.addChild(transactionAttestationFormat);

        if (transactionContext != null) {
            XmlElement transactionContextElement = new XmlElement("eid", "TransactionContext");
            transactionContextElement.addText(new XmlText(transactionContext));
            attributeValue.addChild(transactionContextElement);
        }

        return attribute;
    }

    // The level of assurance is written as the text of the AttributeValue itself rather than as a
    // child element, using the URL that the LevelOfAssurance value provides.
    @NotNull
    private XmlElement buildLevelOfAssuranceAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "LevelOfAssurance");

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "eid:LevelOfAssuranceType");
        attribute.addChild(attributeValue);

        attributeValue.addText(new XmlText(levelOfAssurance.getUrl()));

        return attribute;
    }

    // Only the non-null flags get a child, in the fixed order CardCertified, SECertified,
    // SEEndorsed, HWKeyStore; for example cardCertified true and hwKeyStore false with the others
    // null gives CardCertified ALLOWED and HWKeyStore DENIED and nothing else.
    @NotNull
    private XmlElement buildEidTypeAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "EIDType");

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "eid:EIDTypeRequestType");
        attribute.addChild(attributeValue);

        if (cardCertified != null) {
            XmlElement el = new XmlElement("eid", "CardCertified");
            el.addText(new XmlText(cardCertified ? "ALLOWED" : "DENIED"));
            attributeValue.addChild(el);
        }

        if (seCertified != null) {
            XmlElement el = new XmlElement("eid", "SECertified");
            el.addText(new XmlText(seCertified ? "ALLOWED" : "DENIED"));
            attributeValue.addChild(el);
        }

        if (seEndorsed != null) {
            XmlElement el = new XmlElement("eid", "SEEndorsed");
            el.addText(new XmlText(seEndorsed ? "ALLOWED" : "DENIED"));
            attributeValue.addChild(el);
        }

        if (hwKeyStore != null) {
            XmlElement el = new XmlElement("eid", "HWKeyStore");
            el.addText(new XmlText(hwKeyStore ? "ALLOWED" : "DENIED"));
            attributeValue.addChild(el);
        }

        return attribute;
    }

    // Plain xs:string value; the text is passed as given, not URL encoded as it is in the scope
    // string.
    @NotNull
    private XmlElement buildTransactionInfoAttribute() {
        XmlElement attribute = new XmlElement("saml2", "Attribute");
        attribute.setAttribute("Name", "TransactionInfo");

        XmlElement attributeValue = new XmlElement("saml2", "AttributeValue");
        attributeValue.setAttribute("xsi:type", "xs:string");
        attribute.addChild(attributeValue);

        attributeValue.addText(new XmlText(transactionInfo));

        return attribute;
    }

    // </editor-fold>

    /**
     * <p>
     * OIDC scope format:
     * <p>
     * scope=openid+AgeVerification&ageVerification=18
     * <p>
     * scope=openid+GivenNames+FamilyNames
     * <p>
     * scope=openid+DateOfBirth+CommunityID
     * <p>
     * scope=openid+PlaceVerification&placeVerification=09162000
     * <p>
     * scope=openid+AgeVerification+PlaceVerification&ageVerification=18&placeVerification=010560501851
     * <p>
     * scope=openid+GivenNames+FamilyNames&transaction_info=This%20is%20a%20transaction%20info%20text%21
     *
     * @return OIDC Scope String
     */
    @NotNull
    public String buildScopeString() {

        StringBuilder sb = new StringBuilder();

        // Every result begins with this prefix, so with nothing set the method returns just
        // scope=openid. Scope names are joined with + and the extra parameters follow, each
        // starting with &.
        sb.append("scope=openid");

        // A scope name is added whenever the flag is non-null, whether true or false, because this
        // form has no way to mark an attribute as optional.
        if (documentType != null) {
            sb.append("+DocumentType");
        }

        if (issuingState != null) {
            sb.append("+IssuingState");
        }

        if (dateOfExpiry != null) {
            sb.append("+DateOfExpiry");
        }

        if (givenNames != null) {
            sb.append("+GivenNames");
        }

        if (familyNames != null) {
            sb.append("+FamilyNames");
        }

        if (artisticName != null) {
            sb.append("+ArtisticName");
        }

        if (academicTitle != null) {
            sb.append("+AcademicTitle");
        }

        if (dateOfBirth != null) {
            sb.append("+DateOfBirth");
        }

        if (placeOfBirth != null) {
            sb.append("+PlaceOfBirth");
        }

        if (nationality != null) {
            sb.append("+Nationality");
        }

        if (birthName != null) {
            sb.append("+BirthName");
        }

        if (placeOfResidence != null) {
            sb.append("+PlaceOfResidence");
        }

        if (communityId != null) {
            sb.append("+CommunityID");
        }

        if (residencePermitI != null) {
            sb.append("+ResidencePermitI");
        }

        if (restrictedId != null) {
            sb.append("+RestrictedID");
        }

        if (ageVerification != null) {
            sb.append("+AgeVerification");
        }

        if (placeVerification != null) {
            sb.append("+PlaceVerification");
        }

        // The level of assurance produces only a trace log entry and adds nothing to the string.
        if (levelOfAssurance != null) {
            // There is no parameter to select the LoA in case of AusweisIDent.
            Logger.logTrace("LevelOfAssurance values is ignored in case of AusweisIDent.");
        }

        // Only the scope name is added; neither the format nor the context value is sent.
        if (transactionAttestationFormat != null) {
            sb.append("+TransactionAttestation");
            // transactionContext is ignored.
        }

        // Parameters come after all scope names, so these flags are checked a second time; for
        // example age verification at 18 with place verification yields
        // scope=openid+AgeVerification+PlaceVerification&ageVerification=18&placeVerification=
        // followed by the community ID.
        if (ageVerification != null) {

            sb.append("&ageVerification=").append(ageVerificationAge);
        }

        if (placeVerification != null) {

            // The community ID is appended without URL encoding, unlike transaction_info.
            sb.append("&placeVerification=").append(placeVerificationCommunityId);
        }

        if (transactionInfo != null) {

            // URLEncoder uses form encoding, so spaces become + and ! becomes %21; for example Pay
            // now! becomes Pay+now%21. UTF-8 is a charset every Java platform must support, so the
            // catch is not expected to run. If it did, the key would already be in the builder
            // with no value, because the outer append's receiver is evaluated before the encode
            // call.
            try {
                sb.append("&transaction_info=").append(java.net.URLEncoder.encode(transactionInfo, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                Logger.logExceptionWithMessage(e, "Can't URL encode the transaction info");
            }
        }

        if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null)
        {
            // Only flags set to true are listed, in the fixed order of the checks, so false and
            // null are treated alike here, unlike the SAML2 form, where false becomes DENIED.
            // LinkedList keeps insertion order, so cardCertified and seEndorsed both true give the
            // list cardCertified, seEndorsed.
            List<String> eIDTypes = new LinkedList<>();
            if (cardCertified != null && cardCertified) { eIDTypes.add("cardCertified"); }
            if (seCertified != null && seCertified) { eIDTypes.add("seCertified"); }
            if (seEndorsed != null && seEndorsed) { eIDTypes.add("seEndorsed"); }
            if (hwKeyStore != null && hwKeyStore) { eIDTypes.add("hwKeyStore"); }

            // When every set flag is false the list is empty and no claims parameter is added, so
            // the string carries no eID type constraint at all.
            if (eIDTypes.isEmpty()) {
                // No eID type allowed at all, so the eID type selection is skipped.
                Logger.logTrace("No eID type should be allowed. This doesn't make sense, so we skip the eID Type selection");
            }
            else if (eIDTypes.size() == 1) {
                // The JSON string should look like: {"id_token":{"amr":{"value":"cardCertified"}}}
                try {
                    // With one allowed type the amr claim uses the singular key value holding a
                    // string; each nested map has a single key, so HashMap ordering cannot change
                    // the JSON.
                    Map<String, Object> claims = new HashMap<>();
                    Map<String, Object> id_token = new HashMap<>();
                    Map<String, Object> amr = new HashMap<>();
                    amr.put("value", eIDTypes.get(0));
                    id_token.put("amr", amr);
                    claims.put("id_token", id_token);

                    String value = Json.toJson(claims, false, false);

                    // The JSON is form-encoded before it is appended, so braces, quotes and colons
                    // become percent escapes such as %7B, %22 and %3A.
                    sb.append("&claims=").append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    Logger.logExceptionWithMessage(e, "Can't URL encode the eID types");
                }
            }
            else {
                // The JSON string should look like: {"id_token":{"amr":{"values":["cardCertified","seEndorsed"]}}}
                try {
                    Map<String, Object> claims = new HashMap<>();
                    Map<String, Object> id_token = new HashMap<>();
                    Map<String, Object> amr = new HashMap<>();
                    // With two to four allowed types the plural key values holds the whole list,
                    // which becomes the JSON array shown in the note above.
                    amr.put("values", eIDTypes);
                    id_token.put("amr", amr);
                    claims.put("id_token", id_token);

                    String value = Json.toJson(claims, false, false);

                    sb.append("&claims=").append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
                } catch (UnsupportedEncodingException e) {
                    Logger.logExceptionWithMessage(e, "Can't URL encode the eID types");
                }
            }

        }

        String result = sb.toString();
        // The assert runs only when assertions are enabled, and StringBuilder.toString does not
        // return null, so it serves to state the @NotNull contract.
        assert result != null : "OIDC Scopes String is null";
        return result;
    }

    @Override
    @NotNull
    public String toString() {

        // Lists the name of every set item, each followed by a space, so the result ends with a
        // space and is empty when nothing is set. Unlike buildScopeString it includes
        // DocumentValidity and LevelOfAssurance, and unlike both build methods it leaves out
        // values such as the age and the true/false flags.
        StringBuilder sb = new StringBuilder();

        if (documentValidity != null) {
            sb.append("DocumentValidity ");
        }

        if (documentType != null) {
            sb.append("DocumentType ");
        }

        if (issuingState != null) {
            sb.append("IssuingState ");
        }


        if (dateOfExpiry != null) {
            sb.append("DateOfExpiry ");
        }

        if (givenNames != null) {
            sb.append("GivenNames ");
        }


        if (familyNames != null) {
            sb.append("FamilyNames ");
        }

        if (artisticName != null) {
            sb.append("ArtisticName ");
        }


        if (academicTitle != null) {
            sb.append("AcademicTitle ");
        }

        if (dateOfBirth != null) {
            sb.append("DateOfBirth ");
        }

        if (placeOfBirth != null) {
            sb.append("PlaceOfBirth ");
        }

        if (nationality != null) {
            sb.append("Nationality ");
        }

        if (birthName != null) {
            sb.append("BirthName ");
        }

        if (placeOfResidence != null) {
            sb.append("PlaceOfResidence ");
        }

        if (communityId != null) {
            sb.append("CommunityID ");
        }

        if (residencePermitI != null) {
            sb.append("ResidencePermitI ");
        }

        if (restrictedId != null) {
            sb.append("RestrictedID ");
        }

        if (ageVerification != null) {
            sb.append("AgeVerification ");
        }

        if (placeVerification != null) {
            sb.append("PlaceVerification ");
        }

        if (transactionAttestationFormat != null) {
            sb.append("TransactionAttestation ");
        }

        if (levelOfAssurance != null) {
            sb.append("LevelOfAssurance ");
        }

        // The four eID type flags collapse into a single entry, just as they do in the SAML2 form.
        if (cardCertified != null || seCertified != null || seEndorsed != null || hwKeyStore != null) {
            sb.append("eIDTypeAllowed/Denied ");
        }

        if (transactionInfo != null) {

            sb.append("TransactionInfo ");
        }

        return sb.toString();
    }

}
