/*
 * Holds one stored authenticator credential tied to a secSignIdId. It records the relying-party id
 * and name, the user handle and credential id, and the public key and raw attestation object as
 * bytes. It also keeps attestation format, type and verification flag, vendor and device details,
 * and the last challenge, options and signature counter. The inherited start date serves as the
 * creation date under the attribute name dateCreated. validate requires the owner id, start date,
 * user handle and relying-party id and name, caps optional strings at 100, 255 or 512 characters,
 * and throws at the first failure.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class FidoCredential extends AuditedBusinessObject {
  private static final long serialVersionUID = 20220809001L;

  private Long secSignIdId;
  private Date dateLastAuth;
  private String userHandle;
  private String rpId;
  private String rpName;
  private String credNickname;
  /**
   * Byte-array fields, including rawAttObj and lastSentOptions, keep the given array without
   * copying, and validate sets no limit on them.
   */
  private byte[] publicKeyCose;
  private String credentialId;
  private byte[] rawAttObj;
  private String vendorCountry;
  private String vendorName;
  private String deviceSubject;
  private String productName;
  private String attType;
  private String attFormat;
  private Boolean attVerified;
  /**
   * Not checked by validate, so a challenge string of any length passes.
   */
  private String lastSentChlg;
  private Long lastSignCount;
  private byte[] lastSentOptions;
  private Boolean conformanceTest;
  private String authAttachment;
  private String userAgent;

  /**
   * Includes dateCreated although no such field exists here; that value is the inherited start
   * date, which validate checks and toString prints as _dateCreated.
   */
  private static final String[] ATTRIBUTE_NAMES = new String[] {
      "secSignIdId",
      "dateCreated",
      "dateLastAuth",
      "userHandle",
      "rpId",
      "rpName",
      "credNickname",
      "publicKeyCose",
      "credentialId",
      "rawAttObj",
      "vendorCountry",
      "vendorName",
      "deviceSubject",
      "productName",
      "lastSentChlg",
      "attFormat",
      "attType",
      "attVerified",
      "lastSignCount",
      "lastSentOptions",
      "conformanceTest",
      "authAttachment",
      "userAgent"
      };

  @Override
  public String[] defAttributes() {
    return ATTRIBUTE_NAMES;
  }

  /**
   * Checks run in this order and stop at the first failure; with both secSignIdId and the start
   * date null, only the SecSignIdId error is thrown.
   */
  @Override
  public void validate()
      throws LengthLimitException {
    if (null == getSecSignIdId()) {
      throw new LengthLimitException(this, "SecSignIdId", BoErrorType.REQUIRED);
    }
    
    // The start date is inherited and is reported under dateCreated to match the attribute name.
    if (null == getStartDate()) {
      throw new LengthLimitException(this, "dateCreated", BoErrorType.REQUIRED);
    }
    
    // Required means non-null only: an empty handle passes, while a 256-character handle fails the
    // 255 limit.
    String valueStr = getUserHandle();
    if (null == valueStr) {
      throw new LengthLimitException(this, "userHandle", BoErrorType.REQUIRED);
    } else {
      if (valueStr.length() > 255) {
        throw new LengthLimitException(this, "userHandle", BoErrorType.TOO_LONG);
      }
    }
    
    // Relying-party id and name are both required and have a lower cap of 100, so a 101-character
    // rpId fails.
    valueStr = getRpId();
    if (null == valueStr) {
      throw new LengthLimitException(this, "rpId", BoErrorType.REQUIRED);
    } else {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "rpId", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getRpName();
    if (null == valueStr) {
      throw new LengthLimitException(this, "rpName", BoErrorType.REQUIRED);
    } else {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "rpName", BoErrorType.TOO_LONG);
      }
    }
    
    // From here on the strings are optional: null skips the check, and only a value longer than
    // its limit throws.
    valueStr = getCredNickname();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "credNickname", BoErrorType.TOO_LONG);
      }
    }
    
    // Credential ids get the largest limit, 512 characters, so a 513-character id fails.
    valueStr = getCredentialId();
    if (null != valueStr) {
      if (valueStr.length() > 512) {
        throw new LengthLimitException(this, "credentialId", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getVendorCountry();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "vendorCountry", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getVendorName();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "vendorName", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getDeviceSubject();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "deviceSubject", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getProductName();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "productName", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getAttType();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "attType", BoErrorType.TOO_LONG);
      }
    }
    
    valueStr = getAttFormat();
    if (null != valueStr) {
      if (valueStr.length() > 100) {
        throw new LengthLimitException(this, "attFormat", BoErrorType.TOO_LONG);
      }
    }

    // userAgent allows 255 characters, while authAttachment below allows only 100.
    valueStr = getUserAgent();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "userAgent", BoErrorType.TOO_LONG);
    }

    valueStr = getAuthAttachment();
    if (null != valueStr && valueStr.length() > 100) {
      throw new LengthLimitException(this, "authAttachment", BoErrorType.TOO_LONG);
    }
  }

  /**
   * Byte arrays are concatenated through their default toString, which shows type and hash code
   * rather than contents; startDate is labelled _dateCreated.
   */
  @Override
  public String toString() {
    return "FidoCredential " + getId() + " [secSignIdId=" + secSignIdId + ", dateLastAuth=" + dateLastAuth
        + ", userHandle=" + userHandle + ", rpId=" + rpId
        + ", rpName=" + rpName + ", credNickname=" + credNickname + ", publicKeyCose=" + publicKeyCose
        + ", credentialId=" + credentialId + ", rawAttObj=" + rawAttObj + ", vendorCountry="
        + vendorCountry + ", vendorName=" + vendorName + ", deviceSubject=" + deviceSubject + ", productName"
        + productName + ", lastSentChlg=" + lastSentChlg + ", _dateCreated=" + startDate
        + ", attType=" + attType + ", attFormat=" + attFormat + ", attVerified=" + attVerified
        + ", lastSignCount=" + lastSignCount + ", lastSentOptions=" + lastSentOptions + ", conformanceTest="
        + conformanceTest + ", authAttachment=" + authAttachment + ", userAgent=" + userAgent + "]";
  }

  /**
   * Returns the boxed value, which may be null as well as TRUE or FALSE.
   */
  public Boolean getConformanceTest() {
    return conformanceTest;
  }

  public void setConformanceTest(Boolean conformanceTest) {
    this.conformanceTest = conformanceTest;
  }

  public Long getSecSignIdId() {
    return secSignIdId;
  }

  /**
   * The parameter named id sets secSignIdId, not the object's own id that getId returns.
   */
  public void setSecSignIdId(Long id) {
    this.secSignIdId = id;
  }
  
  public Date getDateLastAuth() {
    return dateLastAuth;
  }
  
  public void setDateLastAuth(Date dateLastAuth) {
    this.dateLastAuth = dateLastAuth;
  }
  
  public String getUserHandle() {
    return userHandle;
  }
  
  public void setUserHandle(String userHandle) {
    this.userHandle = userHandle;
  }
  
  public String getRpName() {
    return rpName;
  }
  
  public void setRpName(String rpName) {
    this.rpName = rpName;
  }

  public String getCredNickname() {
    return credNickname;
  }

  public void setCredNickname(String credNickname) {
    this.credNickname = credNickname;
  }

  /**
   * Returns the stored array itself, so changes the caller makes to it also change this
   * credential.
   */
  public byte[] getPublicKeyCose() {
    return publicKeyCose;
  }
  
  /**
   * Keeps the caller's array rather than a copy.
   */
  public void setPublicKeyCose(byte[] publicKeyCose) {
    this.publicKeyCose = publicKeyCose;
  }
  
  public String getCredentialId() {
    return credentialId;
  }
  
  public void setCredentialId(String credentialId) {
    this.credentialId = credentialId;
  }
  
  public byte[] getRawAttObj() {
    return rawAttObj;
  }
  
  public void setRawAttObj(byte[] rawObj) {
    this.rawAttObj = rawObj;
  }
  
  public String getVendorCountry() {
    return vendorCountry;
  }
  
  public void setVendorCountry(String vendorCountry) {
    this.vendorCountry = vendorCountry;
  }
  
  public String getVendorName() {
    return vendorName;
  }
  
  public void setVendorName(String vendorName) {
    this.vendorName = vendorName;
  }
  
  public String getDeviceSubject() {
    return deviceSubject;
  }
  
  public void setDeviceSubject(String deviceSubject) {
    this.deviceSubject = deviceSubject;
  }

  public void setRpId(String rpId) {
    this.rpId = rpId;
  }

  public String getRpId() {
    return rpId;
  }

  public String getLastSentChlg() {
    return lastSentChlg;
  }

  public void setLastSentChlg(String lastSentChlg) {
    this.lastSentChlg = lastSentChlg;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getAttType() {
    return attType;
  }

  public void setAttType(String attType) {
    this.attType = attType;
  }

  public String getAttFormat() {
    return attFormat;
  }

  public void setAttFormat(String attFormat) {
    this.attFormat = attFormat;
  }

  public Boolean getAttVerified() {
    return attVerified;
  }

  public void setAttVerified(Boolean attVerified) {
    this.attVerified = attVerified;
  }

  /**
   * Like the other byte-array accessors, returns the stored array without copying.
   */
  public byte[] getLastSentOptions() {
    return lastSentOptions;
  }

  public void setLastSentOptions(byte[] lastSentOptions) {
    this.lastSentOptions = lastSentOptions;
  }

  public Long getLastSignCount() {
    return lastSignCount;
  }

  public void setLastSignCount(Long lastSignCount) {
    this.lastSignCount = lastSignCount;
  }

  public String getAuthAttachment() {
    return authAttachment;
  }

  public void setAuthAttachment(String authAttachment) {
    this.authAttachment = authAttachment;
  }

  public String getUserAgent() {
    return userAgent;
  }

  /**
   * Only validate checks the length of userAgent; this setter does not.
   */
  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }
}
