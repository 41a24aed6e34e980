/*
 * Request describing a user certificate update. It holds the encoded certificate bytes;
 * identifiers for the certificate, user, type, source type and profile; a key usage, revocation
 * reason and serial number; and flags named renewed, revoked, secNetApp and acceptOcspUnknown.
 * getRequestName returns a fixed name, and getErrorResponse wraps an error code and text in a
 * UserCertificatesResponse. Fields are only stored and returned, and no consistency between them
 * is checked.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class UpdateUserCertRequest extends SecPKIRequest {
  /**
   * Fixed serialization version; changing it makes instances serialized under the old value fail
   * to deserialize.
   */
  private static final long serialVersionUID = 20230829001l;
  
  /**
   * Byte array kept by reference, not copied, so a caller that modifies it after setCertificate
   * changes the request.
   */
  private byte[] certificate;
  /**
   * The boxed Integer and Long identifiers stay null until set, which lets callers leave a value
   * out.
   */
  private Integer certificateId;
  private Integer userIdId;
  private Integer keyUsage;
  private Integer revocationReason;
  private Long serialNumber;
  /**
   * Primitive flags default to false.
   */
  private boolean renewed;
  private boolean revoked;
  
  public void setUserIdId(Integer userIdId) {
    this.userIdId = userIdId;
  }
  public Integer getUserIdId() {
    return this.userIdId;
  }
  public void setCertificate(byte[] certificate) {
    this.certificate = certificate;
  }
  public byte[] getCertificate() {
    return this.certificate;
  }
  public void setCertificateId(Integer certificateId) {
    this.certificateId = certificateId;
  }
  public Integer getCertificateId() {
    return this.certificateId;
  }
  public void setKeyUsage(Integer keyUsage) {
    this.keyUsage = keyUsage;
  }
  public Integer getKeyUsage() {
    return this.keyUsage;
  }
  public Integer getRevocationReason() {
    return this.revocationReason;
  }
  public void setRevocationReason(Integer revocationReason) {
    this.revocationReason = revocationReason;
  }
  public void setRenewed(boolean renewed) {
    this.renewed = renewed;
  }
  public boolean isRenewed() {
    return this.renewed;
  }
  public void setRevoked(boolean revoked) {
    this.revoked = revoked;
  }
  public boolean isRevoked() {
    return this.revoked;
  }
  public void setSerialNumber(Long serialNumber) {
    this.serialNumber = serialNumber;
  }
  public Long getSerialNumber() {
    return serialNumber;
  }
  
  @Override
  public String getRequestName() {
    return "welroren.secappserver.pki.PKIUserSecAppServer.reqUpdateUserCert";
  }
  @Override
  public SecPKIResponse getErrorResponse(int errCode, String errText) {
    return new UserCertificatesResponse(errCode, errText);
  }

    /**
     * Fields declared from here on follow the same pattern: boxed ids are null until set, and
     * booleans are false.
     */
    private Integer certTypeId;

    public Integer getCertTypeId() {
        return certTypeId;
    }

    public void setCertTypeId(Integer certTypeId) {
        this.certTypeId = certTypeId;
    }
    private Integer certSourceTypeId;

    public Integer getCertSourceTypeId() {
        return certSourceTypeId;
    }

    public void setCertSourceTypeId(Integer certSourceTypeId) {
        this.certSourceTypeId = certSourceTypeId;
    }
    private boolean secNetApp;

    public boolean isSecNetApp() {
        return secNetApp;
    }

    public void setSecNetApp(boolean secNetApp) {
        this.secNetApp = secNetApp;
    }
    private Long certProfileId;

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }
    private boolean acceptOcspUnknown;

    public boolean isAcceptOcspUnknown() {
        return acceptOcspUnknown;
    }

    public void setAcceptOcspUnknown(boolean acceptOcspUnknown) {
        this.acceptOcspUnknown = acceptOcspUnknown;
    }
}
