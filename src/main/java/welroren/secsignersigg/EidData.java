/*
 * Collects identity attributes of an electronic ID holder into nullable fields that are read
 * through getters, from one of two sources. One constructor walks the attributes of a SAML
 * attribute statement and dispatches each by its Name to a reader; the reader takes the
 * AttributeValue child and fills one or more fields. Another constructor reads named claims from a
 * parsed ID token; most claims beyond the basic name and birthdate are looked up under the issuer
 * followed by a slash. A no-argument constructor fills a fixed set of fields with constant values.
 * Fields the source does not supply stay null, and a later attribute of the same name overwrites
 * an earlier one.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EidData {

  /**
   * Primitive, so it starts false. In the SAML path it becomes true only through a
   * DocumentValidity attribute with status VALID, while the token and no-argument constructors set
   * it true without any check.
   */
  private boolean valid;
  private String documentType;
  private String issuingState;
  private String dateOfExpiry;
  private String givenNames;
  private String familyNames;
  private String artisticName;
  private String academicTitle;
  /**
   * Held as text: the SAML DateString form is rewritten with dashes, and every other source is
   * stored as received.
   */
  private String dateOfBirth;
  /**
   * Either free text, or structured parts joined with a comma and a space by the readers below.
   */
  private String placeOfBirth;
  private String nationality;

  private String birthName;
  private String residenceStreet;
  private String residenceCity;
  private String residenceState;
  private String residenceCountry;
  private String residenceZip;
  private String communityId;

  private String residencePermitId;
  private String restrictedId;
  /**
   * Filled only from the ID2 child of a SAML RestrictedID attribute; the token constructor never
   * sets it.
   */
  private String restrictedId2;

  /**
   * Boolean objects, so null means no verification was supplied, which is distinct from a false
   * outcome.
   */
  private Boolean ageVerified;
  private Integer requestedAge;

  private Boolean placeVerified;
  private String requestedCommunityId;

  private String transactionAttestationFormat;
  private String transactionAttestationData;

  private LevelOfAssurance levelOfAssurance;

  // eID Type Trust
  private Boolean cardCertified;
  /**
   * Like cardCertified, these flags become TRUE only when the matching child is present in a SAML
   * EIDType attribute; otherwise they stay null and are never set to FALSE.
   */
  private Boolean seCertified;
  private Boolean seEndorsed;
  private Boolean hwKeyStore;

  /**
   * Names missing from the switch have no effect, so unknown attributes are skipped. Any reader
   * throws a NullPointerException when AttributeValue is absent, which aborts construction.
   */
  public EidData(@NotNull SamlAttributeStatement attributeStatement) throws ParseException {
    for (XmlElement attribute : attributeStatement.getAttributeElements()) {
      switch (attribute.getAttribute("Name")) {
        case "DocumentValidity" -> readDocumentValidity(attribute);
        case "DocumentType" -> readDocumentType(attribute);
        case "IssuingState" -> readIssuingState(attribute);
        case "DateOfExpiry" -> readDateOfExpiry(attribute);
        case "GivenNames" -> readGivenNames(attribute);
        case "FamilyNames" -> readFamilyNames(attribute);
        case "ArtisticName" -> readArtisticName(attribute);
        case "AcademicTitle" -> readAcademicTitle(attribute);
        case "DateOfBirth" -> readDateOfBirth(attribute);
        case "PlaceOfBirth" -> readPlaceOfBirth(attribute);
        case "Nationality" -> readNationality(attribute);
        case "BirthName" -> readBirthName(attribute);
        case "PlaceOfResidence" -> readPlaceOfResidence(attribute);
        case "CommunityID" -> readCommunityId(attribute);
        case "ResidencePermitI" -> readDResidencePermitI(attribute);
        case "RestrictedID" -> readRestrictedId(attribute);
        case "AgeVerification" -> readAgeVerification(attribute);
        case "PlaceVerification" -> readPlaceVerification(attribute);
        case "TransactionAttestation" -> readTransactionAttestation(attribute);
        case "LevelOfAssurance" -> readLevelOfAssurance(attribute);
        case "EIDType" -> readEIDType(attribute);
      }
    }
  }

  /**
   * Marks the data valid without reading any document-status claim. Most claim names are built
   * from the iss claim plus a slash, so an issuer 'X' gives keys such as 'X/nationality'.
   */
  public EidData(@NotNull JwtParser idToken) throws ParseException {
    valid = true;
    String path = idToken.getClaim("iss") + "/";

    givenNames = idToken.getClaim("given_name");
    familyNames = idToken.getClaim("family_name");
    dateOfBirth = idToken.getClaim("birthdate");

    readResidenceFromToken(idToken);
    artisticName = idToken.getClaim("artistic_name");
    // issuer-specific claims are prefixed with the issuer
    birthName = idToken.getClaim(path + "birthname");
    nationality = idToken.getClaim(path + "nationality");
    academicTitle = idToken.getClaim(path + "academicTitle");
    issuingState = idToken.getClaim(path + "issuingState");
    restrictedId = idToken.getClaim(path + "restrictedId");

    readPlaceOfBirthFromToken(idToken);
    documentType = idToken.getClaim(path + "documentType");
    this.residencePermitId = idToken.getClaim(path + "residencePermitI");
    dateOfExpiry = idToken.getClaim(path + "dateOfExpiry");
    communityId = idToken.getClaim(path + "communityId");
    // Each verification is read only when its result claim exists. Boolean.valueOf gives true only
    // for 'true' in any case, so any other text becomes false. Integer.valueOf throws
    // NumberFormatException when the requested-age claim is absent or is not a whole number.
    if (idToken.getClaim(path + "ageVerification") != null) {
      ageVerified = Boolean.valueOf(idToken.getClaim(path + "ageVerification"));
      requestedAge = Integer.valueOf(idToken.getClaim(path + "requestedAgeVerification"));
    }

    // The requested community id is read without a check, so it may be null even though
    // placeVerified is set.
    if (idToken.getClaim(path + "placeVerification") != null) {
      placeVerified = Boolean.valueOf(idToken.getClaim(path + "placeVerification"));
      requestedCommunityId = idToken.getClaim(path + "requestedPlaceVerification");
    }
    transactionAttestationFormat = idToken.getClaim(path + "transactionAttestationFormat");
    transactionAttestationData = idToken.getClaim(path + "transactionAttestationData");
  }

  /**
   * Returns early, leaving placeOfBirth unchanged, when either the prefixed type claim or the
   * prefixed place object is missing. A type other than FREE_TEXT or STRUCTURED (compared ignoring
   * case) also leaves it unchanged. A JsonException is logged and rethrown as a ParseException at
   * offset 0.
   */
  private final void readPlaceOfBirthFromToken(@NotNull JwtParser idToken) throws ParseException {
    String path = idToken.getClaim("iss") + "/";
    String placeOfBirthType = idToken.getClaim(path + "placeOfBirthType");//"FREE_TEXT", "STRUCTURED"
    try {
      JsonObject placeNode = idToken.getClaims().getObject(path + "placeOfBirth");
      if (placeOfBirthType == null || placeNode == null) {
        return;
      }
      if (placeOfBirthType.equalsIgnoreCase("FREE_TEXT")) {
        // { "formatted" : "Musterdorf" }
        placeOfBirth = placeNode.getString("formatted");
      } else if (placeOfBirthType.equalsIgnoreCase("STRUCTURED")) {
        // { "streetAddress": "Hauptstraße 1", "locality": "Musterdorf", "region": null, "postalCode": "4544", "country": "AT" }
        placeOfBirth = "";
        // Parts are appended in the order street, locality, country, postal code. Each part is
        // preceded by ', ' unless the result is still empty, and region is not used. Street 'A'
        // with country 'C' gives 'A, C'; with no parts the value stays the empty string rather
        // than null.
        if (placeNode.getString("streetAddress") != null) {
          placeOfBirth += placeNode.getString("streetAddress");
        }
        if (placeNode.getString("locality") != null) {
          if (!placeOfBirth.isEmpty()) {
            placeOfBirth += ", ";
          }
          placeOfBirth += placeNode.getString("locality");
        }
        if (placeNode.getString("country") != null) {
          if (!placeOfBirth.isEmpty()) {
            placeOfBirth += ", ";
          }
          placeOfBirth += placeNode.getString("country");
        }
        if (placeNode.getString("postalCode") != null) {
          if (!placeOfBirth.isEmpty()) {
            placeOfBirth += ", ";
          }
          placeOfBirth += placeNode.getString("postalCode");
        }
      }
    } catch (JsonException ex) {
      Logger.logException(ex);
      throw new ParseException("Can't parse the placeOfBirth: " + ex.getMessage(), 0);
    }
  }

  /**
   * The address object comes from the unprefixed 'address' claim, while its type comes from the
   * prefixed addressType claim. The method returns early when either is missing, and stores
   * nothing for FREE_TEXT. For STRUCTURED, each present key fills its own field, with region going
   * to residenceState; absent keys leave their fields untouched.
   */
  private final void readResidenceFromToken(@NotNull JwtParser idToken) throws ParseException {
    String path = idToken.getClaim("iss") + "/";
    String addressType = idToken.getClaim(path + "addressType");//"FREE_TEXT", "STRUCTURED"
    try {
      JsonObject address = idToken.getClaims().getObject("address");
      if (addressType == null || address == null) {
        return;
      }
      if (addressType.equalsIgnoreCase("FREE_TEXT")) {
        // free-text addresses are not read
      } else if (addressType.equalsIgnoreCase("STRUCTURED")) {
        // { "streetAddress": "Hauptstraße 1", "locality": "Musterdorf", "region": null, "postalCode": "4544", "country": "AT" }
        if (address.getString("streetAddress") != null) {
          residenceStreet = address.getString("streetAddress");
        }
        if (address.getString("locality") != null) {
          residenceCity = address.getString("locality");
        }
        if (address.getString("country") != null) {
          residenceCountry = address.getString("country");
        }
        if (address.getString("postalCode") != null) {
          residenceZip = address.getString("postalCode");
        }
        if (address.getString("region") != null) {
          residenceState = address.getString("region");
        }
      }
    } catch (JsonException ex) {
      Logger.logException(ex);
      throw new ParseException("Can't parse the placeOfResidence: " + ex.getMessage(), 0);
    }
  }

  /**
   * Sets the document type, issuing state, names, dates, place of birth and nationality to
   * constant values and marks the data valid. The residence, verification and trust fields stay
   * null.
   */
  public EidData() {
    valid = true;
    documentType = "ID";
    issuingState = "D";
    givenNames = "ERIKA";
    familyNames = "MUSTERMANN";
    dateOfExpiry = "2029-10-31";
    dateOfBirth = "1964-08-12";
    placeOfBirth = "BERLIN";
    nationality = "D";
  }

  /**
   * Absent flags are not reset, so a second EIDType attribute can only add flags and never clears
   * them.
   */
  private final void readEIDType(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readEIDType because AttributeValue Node is null");
    if (node.hasChild("CardCertified")) {
      this.cardCertified = Boolean.TRUE;
    }
    if (node.hasChild("SECertified")) {
      this.seCertified = Boolean.TRUE;
    }
    if (node.hasChild("SEEndorsed")) {
      this.seEndorsed = Boolean.TRUE;
    }
    if (node.hasChild("HWKeyStore")) {
      this.hwKeyStore = Boolean.TRUE;
    }
  }

  /**
   * The element text is passed unchanged to LevelOfAssurance.fromUrl, which decides the mapping.
   */
  private final void readLevelOfAssurance(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readLevelOfAssurance because AttributeValue Node is null");
    this.levelOfAssurance = LevelOfAssurance.fromUrl(node.getText());
  }

  /**
   * Unlike the readers with optional children, this reads both children without a hasChild check.
   */
  private final void readTransactionAttestation(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readTransactionAttestation because AttributeValue Node is null");
    this.transactionAttestationFormat = node.getChild("TransactionAttestationFormat").getText();
    this.transactionAttestationData = node.getChild("TransactionAttestationData").getText();
  }

  /**
   * The requested id comes from Request/CommunityID and the outcome from Result/FulfilsRequest;
   * the outcome is true only for the text 'true' in any case.
   */
  private final void readPlaceVerification(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readPlaceVerification because AttributeValue Node is null");
    this.requestedCommunityId = node.getChild("Request").getChild("CommunityID").getText();
    this.placeVerified = Boolean.valueOf(node.getChild("Result").getChild("FulfilsRequest").getText());
  }

  /**
   * The requested age must be a decimal integer, or Integer.valueOf throws NumberFormatException;
   * for example, text '18' gives 18. FulfilsRequest goes through Boolean.valueOf, so 'TRUE' gives
   * true and 'yes' gives false.
   */
  private final void readAgeVerification(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readAgeVerification because AttributeValue Node is null");
    this.requestedAge = Integer.valueOf(node.getChild("Request").getChild("Age").getText());
    this.ageVerified = Boolean.valueOf(node.getChild("Result").getChild("FulfilsRequest").getText());
  }

  /**
   * ID and ID2 are each optional, and a missing one leaves its field as it was.
   */
  private final void readRestrictedId(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readRestrictedID because AttributeValue Node is null");
    if (node.hasChild("ID")) {
      this.restrictedId = node.getChild("ID").getText();
    }
    if (node.hasChild("ID2")) {
      this.restrictedId2 = node.getChild("ID2").getText();
    }
  }

  private final void readDResidencePermitI(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readDResidencePermitI because AttributeValue Node is null");
    this.residencePermitId = node.getText();
  }

  private final void readCommunityId(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readCommunityID because AttributeValue Node is null");
    this.communityId = node.getText();
  }

  /**
   * Only a StructuredPlace child is read; any other form leaves all residence fields unset.
   * Street, City, State, Country and ZipCode each fill their own field only when present.
   */
  private final void readPlaceOfResidence(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readPlaceOfResidence because AttributeValue Node is null");
    if (node.hasChild("StructuredPlace")) {
      if (node.getChild("StructuredPlace").hasChild("Street")) {
        residenceStreet = node.getChild("StructuredPlace").getChild("Street").getText();
      }

      if (node.getChild("StructuredPlace").hasChild("City")) {
        residenceCity = node.getChild("StructuredPlace").getChild("City").getText();
      }

      if (node.getChild("StructuredPlace").hasChild("State")) {
        this.residenceState = node.getChild("StructuredPlace").getChild("State").getText();
      }

      if (node.getChild("StructuredPlace").hasChild("Country")) {
        residenceCountry = node.getChild("StructuredPlace").getChild("Country").getText();
      }

      if (node.getChild("StructuredPlace").hasChild("ZipCode")) {
        residenceZip = node.getChild("StructuredPlace").getChild("ZipCode").getText();
      }
    }
  }

  private final void readBirthName(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readBirthName because AttributeValue Node is null");
    this.birthName = node.getText();
  }

  private final void readNationality(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readNationality because AttributeValue Node is null");
    this.nationality = node.getText();
  }

  /**
   * FreetextPlace wins when both forms exist. Structured parts are joined in the order Street,
   * City, Country, ZipCode with ', ' between present parts, so City 'B' and ZipCode 'D' give 'B,
   * D'. With neither child, placeOfBirth stays as it was.
   */
  private final void readPlaceOfBirth(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readPlaceOfBirth because AttributeValue Node is null");
    if (node.hasChild("FreetextPlace")) {
      placeOfBirth = node.getChild("FreetextPlace").getText();
    } else if (node.hasChild("StructuredPlace")) {
      placeOfBirth = "";
      if (node.getChild("StructuredPlace").hasChild("Street")) {
        placeOfBirth += node.getChild("StructuredPlace").getChild("Street").getText();
      }
      if (node.getChild("StructuredPlace").hasChild("City")) {
        if (!placeOfBirth.isEmpty()) {
          placeOfBirth += ", ";
        }
        placeOfBirth += node.getChild("StructuredPlace").getChild("City").getText();
      }
      if (node.getChild("StructuredPlace").hasChild("Country")) {
        if (!placeOfBirth.isEmpty()) {
          placeOfBirth += ", ";
        }
        placeOfBirth += node.getChild("StructuredPlace").getChild("Country").getText();
      }
      if (node.getChild("StructuredPlace").hasChild("ZipCode")) {
        if (!placeOfBirth.isEmpty()) {
          placeOfBirth += ", ";
        }
        placeOfBirth += node.getChild("StructuredPlace").getChild("ZipCode").getText();
      }
    }
  }

  /**
   * DateValue is taken unchanged. Otherwise DateString is split 4-2-2 and joined with dashes, so
   * '12345678' becomes '1234-56-78'. Text shorter than eight characters throws
   * StringIndexOutOfBoundsException, and characters past the eighth are dropped.
   */
  private final void readDateOfBirth(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readDateOfBirth because AttributeValue Node is null");
    if (node.hasChild("DateValue")) {
      dateOfBirth = node.getChild("DateValue").getText();
    } else {
      String text = node.getChild("DateString").getText();
      dateOfBirth = text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6, 8);
    }
  }

  private final void readAcademicTitle(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readAcademicTitle because AttributeValue Node is null");
    academicTitle = node.getText();
  }

  private final void readArtisticName(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readArtisticName because AttributeValue Node is null");
    artisticName = node.getText();
  }

  private final void readFamilyNames(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readFamilyNames because AttributeValue Node is null");
    familyNames = node.getText();
  }

  private final void readGivenNames(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readGivenNames because AttributeValue Node is null");
    givenNames = node.getText();
  }

  private final void readDateOfExpiry(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readDateOfExpiry because AttributeValue Node is null");
    dateOfExpiry = node.getText();
  }

  private final void readIssuingState(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readIssuingState because AttributeValue Node is null");
    issuingState = node.getText();
  }

  private final void readDocumentType(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readDocumentType because AttributeValue Node is null");
    documentType = node.getText();
  }

  /**
   * Status is compared to VALID ignoring case. Any other status logs a warning quoting it and sets
   * valid to false, so the last DocumentValidity attribute decides.
   */
  private final void readDocumentValidity(@NotNull XmlElement xmlAttribute) throws ParseException {
    XmlElement node = xmlAttribute.getChild("AttributeValue");
    Objects.requireNonNull(node, "Can't readDocumentValidity because AttributeValue Node is null");
    if(node.getChild("Status").getText().equalsIgnoreCase("VALID")) {
      this.valid = true;
    } else {
      Logger.logWarning("eID document is not valid but \"" + node.getChild("Status").getText() + "\"");
      this.valid = false;
    }
  }

  /**
   * False for SAML data that carried no DocumentValidity attribute with status VALID.
   */
  public boolean getValid() {
    return valid;
  }

  @Nullable
  public String getDocumentType() {
    return documentType;
  }

  @Nullable
  public String getIssuingState() {
    return issuingState;
  }

  @Nullable
  public String getDateOfExpiry() {
    return dateOfExpiry;
  }

  @Nullable
  public String getGivenNames() {
    return givenNames;
  }

  @Nullable
  public String getFamilyNames() {
    return familyNames;
  }

  @Nullable
  public String getArtisticName() {
    return artisticName;
  }

  @Nullable
  public String getAcademicTitle() {
    return academicTitle;
  }

  /**
   * In dashed form when it came from a SAML DateString; otherwise the source text unchanged.
   */
  @Nullable
  public String getDateOfBirth() {
    return dateOfBirth;
  }

  @Nullable
  public String getPlaceOfBirth() {
    return placeOfBirth;
  }

  @Nullable
  public String getNationality() {
    return nationality;
  }

  @Nullable
  public String getBirthName() {
    return birthName;
  }

  @Nullable
  public String getResidenceStreet() {
    return residenceStreet;
  }

  @Nullable
  public String getResidenceCity() {
    return residenceCity;
  }

  @Nullable
  public String getResidenceState() {
    return residenceState;
  }

  @Nullable
  public String getResidenceCountry() {
    return residenceCountry;
  }

  @Nullable
  public String getResidenceZip() {
    return residenceZip;
  }

  @Nullable
  public String getCommunityId() {
    return communityId;
  }

  @Nullable
  public String getResidencePermitId() {
    return residencePermitId;
  }

  @Nullable
  public String getRestrictedId() {
    return restrictedId;
  }

  @Nullable
  public String getRestrictedId2() {
    return restrictedId2;
  }

  /**
   * Null when no age verification was supplied; otherwise the outcome, and getRequestedAge gives
   * the age that was checked.
   */
  @Nullable
  public Boolean getAgeVerified() {
    return ageVerified;
  }

  @Nullable
  public Integer getRequestedAge() {
    return requestedAge;
  }

  @Nullable
  public Boolean getPlaceVerified() {
    return placeVerified;
  }

  @Nullable
  public String getRequestedCommunityId() {
    return requestedCommunityId;
  }

  @Nullable
  public String getTransactionAttestationFormat() {
    return transactionAttestationFormat;
  }

  @Nullable
  public String getTransactionAttestationData() {
    return transactionAttestationData;
  }

  @Nullable
  public LevelOfAssurance getLevelOfAssurance() {
    return levelOfAssurance;
  }

  /**
   * Only TRUE or null; the same holds for the three trust getters below.
   */
  @Nullable
  public Boolean getCardCertified() {
    return cardCertified;
  }

  @Nullable
  public Boolean getSeCertified() {
    return seCertified;
  }

  @Nullable
  public Boolean getSeEndorsed() {
    return seEndorsed;
  }

  @Nullable
  public Boolean getHwKeyStore() {
    return hwKeyStore;
  }

}
