/*
 * Presents one FIDO metadata statement as display strings, reading fields from the wrapped JSON
 * object on every call. Top-level fields come straight from the statement, device capabilities
 * from its authenticatorGetInfo object, and option flags from the options object inside that. Many
 * getters turn an absent or empty value into a fixed default such as "true", "false" or "unknown".
 * The list and detail getters flatten arrays into readable text.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetadataStatement extends FidoMetadataHelper
{
  
  /**
   * Holds the whole metadata statement object, which every getter reads from.
   */
  private JsonObject aaid;
  
  public MetadataStatement(JsonObject aaidObj)
  {
    this.aaid = aaidObj;
  }
  
  
  /**
   * Any lookup failure, such as a missing authenticatorGetInfo, yields null instead of an
   * exception, and callers pass that null on to the inherited getters.
   */
  private final JsonObject getInfoObject()
  {
    try
    {
      return this.aaid.getObject("authenticatorGetInfo");
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Returns null when either authenticatorGetInfo or its options object can't be read.
   */
  private final JsonObject getOptions()
  {
    try
    {
      return this.aaid.getObject("authenticatorGetInfo").getObject("options");
    }
    catch (Exception e) {}
    return null;
  }
  


  public String getAaid()
  {
    return getString("aaid", this.aaid);
  }
  
  public String getAaguid()
  {
    return getString("aaguid", this.aaid);
  }
  
  public String getAttestationCertificateKeyIdentifiers()
  {
    return getStringList("attestationCertificateKeyIdentifiers", this.aaid);
  }
  
  public String getInfoText()
  {
    return getJsonString("authenticatorGetInfo", this.aaid);
  }
  
  public String getDescription()
  {
    return getString("description", this.aaid);
  }
  
  /**
   * Returns "not available" when the key is absent or the array is empty, and an empty string if
   * the JSON can't be read.
   */
  public String getTcDisplay()
  {
    try
    {
      if ((!this.aaid.hasKey("tcDisplay")) || (this.aaid.getArray("tcDisplay").size() <= 0)) {
        return "not available";
      }
      return "Type: " + getStringList("tcDisplay", this.aaid) + ", ContentType: " + getString("tcDisplayContentType", this.aaid);
    }
    catch (JsonParseException e) {}
    return "";
  }
  
  /**
   * An absent or empty value reads as "true"; any present value is returned as written.
   */
  public String getKeyRestricted()
  {
    String str = getString("isKeyRestricted", this.aaid);
    if (str.isEmpty()) {
      return "true";
    }
    return str;
  }
  
  public String getFreshUserVerificationRequired()
  {
    String str = getString("isFreshUserVerificationRequired", this.aaid);
    if (str.isEmpty()) {
      return "true";
    }
    return str;
  }
  
  public String getProtocolFamily()
  {
    return getString("protocolFamily", this.aaid);
  }
  
  public String getAuthenticatorVersion()
  {
    return getString("authenticatorVersion", this.aaid);
  }
  
  public String getAuthenticationAlgorithms()
  {
    return getStringList("authenticationAlgorithms", this.aaid);
  }
  
  public String getPublicKeyAlgAndEncodings()
  {
    return getStringList("publicKeyAlgAndEncodings", this.aaid);
  }
  
  public String getAttestationTypes()
  {
    return getStringList("attestationTypes", this.aaid);
  }
  
  public String getKeyProtection()
  {
    return getStringList("keyProtection", this.aaid);
  }
  
  public String getMatcherProtection()
  {
    return getStringList("matcherProtection", this.aaid);
  }
  
  public String getCryptoStrength()
  {
    return getString("cryptoStrength", this.aaid);
  }
  
  public String getAttachmentHint()
  {
    return getStringList("attachmentHint", this.aaid);
  }
  
  public String getIcon()
  {
    return getString("icon", this.aaid);
  }
  
  /**
   * Each outer array entry becomes one numbered line listing its verification methods, so two
   * entries yield "1. a, b\n2. c\n". A missing key or unreadable JSON gives an empty string.
   */
  public String getUserVerificationDetails()
  {
    if (!this.aaid.hasKey("userVerificationDetails")) {
      return "";
    }
    try
    {
      StringBuilder sb = new StringBuilder();
      JsonArray userVerificationDetails = this.aaid.getArray("userVerificationDetails");
      
      for (int i = 0; i < userVerificationDetails.size(); i++)
      {
        sb.append(i + 1).append(". ");
        JsonArray props = userVerificationDetails.getArray(i);
        for (int j = 0; j < props.size(); j++)
        {
          sb.append(props.getObject(j).getString("userVerificationMethod"));
          if (j < props.size() - 1) {
            sb.append(", ");
          }
        }
        sb.append("\n");
      }
      return sb.toString();
    }
    catch (JsonParseException e) {}
    return "";
  }
  

  public String getTransports()
  {
    return getStringList("transports", getInfoObject());
  }
  
  public String getExtensions()
  {
    return getStringList("extensions", getInfoObject());
  }
  
  public String getFirmwareVersion()
  {
    return getString("firmwareVersion", getInfoObject());
  }
  
  public String getVersions()
  {
    return getStringList("versions", getInfoObject());
  }
  
  public String getMinPinLength()
  {
    return getString("minPINLength", getInfoObject());
  }
  
  public String getPinUvAuthProtocols()
  {
    return getStringList("pinUvAuthProtocols", getInfoObject());
  }
  
  public String getCertifications()
  {
    // getInfoObject is evaluated afresh on each use; a missing object or a missing certifications
    // key gives an empty string.
    if ((getInfoObject() == null) || (!getInfoObject().hasKey("certifications"))) {
      return "";
    }
    try
    {
      JsonObject certifications = getInfoObject().getObject("certifications");
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      Map<String, Object> certMap = certifications.toMap();
      // Entries are joined with ", " as "key level value", for example "FIDO level 1+". Only the
      // FIDO key is formatted through formatLevel, and its value must be a Long.
      for (Map.Entry<String, Object> entry : certMap.entrySet())
      {
        if (!first) {
          sb.append(", ");
        }
        first = false;
        sb.append(entry.getKey()).append(" level ");
        if (entry.getKey().equalsIgnoreCase("FIDO")) {
          sb.append(formatLevel(((Long)entry.getValue()).intValue()));
        } else {
          sb.append(entry.getValue());
        }
      }
      return sb.toString();
    }
    catch (JsonParseException e) {
      Logger.logException(e);
    }return "";
  }
  

  // Maps the FIDO level number to its label: odd numbers are plain levels, even ones the "+" level below them
  private static String formatLevel(int levelNumber)
  {
    boolean plus = false;
    int level;
    // Examples: 1 gives "1", 2 gives (2-1)/2+1 = "1+", 3 gives "2", and 4 gives "2+".
    if (levelNumber % 2 == 0)
    {
      plus = true;
      level = (levelNumber - 1) / 2 + 1;
    }
    else {
      level = levelNumber / 2 + 1;
    }
    return level + (plus ? "+" : "");
  }
  
  /**
   * An absent or empty count reads as "unknown".
   */
  public String getRemainingDiscoverableCredentials()
  {
    String str = getString("remainingDiscoverableCredentials", getInfoObject());
    if (str.isEmpty()) {
      return "unknown";
    }
    return str;
  }
  
  public String getResidentKey()
  {
    String str = getString("rk", getOptions());
    if (str.isEmpty()) {
      return "false";
    }
    return str;
  }
  
  public String getPlatform()
  {
    String str = getString("plat", getOptions());
    if (str.isEmpty()) {
      return "false";
    }
    return str;
  }
  
  /**
   * Boolean.parseBoolean accepts only "true" in any case, so an absent, empty or other value
   * yields "false". The same holds for uv, ep, bioEnroll and alwaysUv below.
   */
  public String getClientPin()
  {
    return Boolean.parseBoolean(getString("clientPin", getOptions())) ? "true" : "false";
  }
  
  /**
   * Unlike most option flags here, an absent user presence defaults to "true".
   */
  public String getUserPresence()
  {
    String str = getString("up", getOptions());
    if (str.isEmpty()) {
      return "true";
    }
    return str;
  }
  
  public String getUserVerification()
  {
    return Boolean.parseBoolean(getString("uv", getOptions())) ? "true" : "false";
  }
  
  /**
   * An absent value counts as "false". A "true" value gains the maximum serialized array size from
   * authenticatorGetInfo when that field is present, for example "true (max size in byte: 1024)".
   */
  public String getLargeBlobs()
  {
    String str = getString("largeBlobs", getOptions());
    if (str.isEmpty()) {
      str = "false";
    }
    if ((str.equals("true")) && (!getString("maxSerializedLargeBlobArray", getInfoObject()).isEmpty())) {
      return "true (max size in byte: " + getString("maxSerializedLargeBlobArray", getInfoObject()) + ")";
    }
    return str;
  }
  
  public String getEnterpriseAttestation()
  {
    return Boolean.parseBoolean(getString("ep", getOptions())) ? "true" : "false";
  }
  
  public String getBioEnroll()
  {
    return Boolean.parseBoolean(getString("bioEnroll", getOptions())) ? "true" : "false";
  }
  
  public String getAuthnrCfg()
  {
    String str = getString("authnrCfg", getOptions());
    if (str.isEmpty()) {
      return "false";
    }
    return str;
  }
  
  /**
   * Reports "true" when credMgmt is absent or "false" but credentialMgmtPreview is "true";
   * otherwise it returns the credMgmt value or "false".
   */
  public String getCredMgmt()
  {
    String str = getString("credMgmt", getOptions());
    if (str.isEmpty()) {
      str = "false";
    }
    if ((str.equals("false")) && (getString("credentialMgmtPreview", getOptions()).equals("true"))) {
      return "true";
    }
    return str;
  }
  
  public String getSetMinPinLength()
  {
    String str = getString("setMinPINLength", getOptions());
    if (str.isEmpty()) {
      return "false";
    }
    return str;
  }
  
  public String getAlwaysUv()
  {
    return Boolean.parseBoolean(getString("alwaysUv", getOptions())) ? "true" : "false";
  }
  
  /**
   * Returns null rather than an empty list when the key is absent or the array can't be read, so
   * callers must check for null.
   */
  public List<String> getAttestationRootCertificates()
  {
    if (!this.aaid.hasKey("attestationRootCertificates")) {
      return null;
    }
    try
    {
      return this.aaid.getArray("attestationRootCertificates").toStringList();
    }
    catch (JsonParseException e) {
      Logger.logException(e);
    }
    return null;
  }
}
