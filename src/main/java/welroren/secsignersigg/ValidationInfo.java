package welroren.secsignersigg;

import java.util.Date;

/**
 * What the verification of one signature found out about its signer certificate and, for PDF
 * signatures, about the place of the signature in the document.
 */
public class ValidationInfo
{
  /**
   * Most properties are plain values set by the verifier. The derived checks below combine them
   * and read the clock, so their answers can change between calls.
   */
  private String issuer;
  private String subject;
  private Object subjectKeyId;
  /**
   * Unlike the other flags this is a Boolean: null means it was never set, and isKeyOnlyUsage then
   * answers false.
   */
  private Boolean signingKeyUsage;
  private boolean certificateAuthority;
  private boolean keyCertSignUsage;
  private String policy;
  private Date notBefore;
  private Date notAfter;
  private String[] extensionNames;
  private boolean critical;
  private int pageNumber;
  /**
   * The setter and getter pass the array itself, so a caller that changes it changes this object
   * too.
   */
  private float[] rect;
  private boolean coversWholeFile;
  private int version;
  private boolean modifiedAfter;
  private boolean oldCa;
  private boolean intermediatesComplete;
  private boolean hasEvidence;
  private boolean rfc3161;

  public void setIssuer(String issuer) { this.issuer = issuer; }
  public String getIssuer() { return issuer; }
  public void setSubject(String subject) { this.subject = subject; }
  public String getSubject() { return subject; }
  public void setSubjectKeyId(Object subjectKeyId) { this.subjectKeyId = subjectKeyId; }
  public Object getSubjectKeyId() { return subjectKeyId; }
  public void setSigningKeyUsage(Boolean signingKeyUsage) { this.signingKeyUsage = signingKeyUsage; }
  public void setCertificateAuthority(boolean certificateAuthority) { this.certificateAuthority = certificateAuthority; }
  public void setKeyCertSignUsage(boolean keyCertSignUsage) { this.keyCertSignUsage = keyCertSignUsage; }
  public void setPolicy(String policy) { this.policy = policy; }
  public String getPolicy() { return policy; }
  public void setNotBefore(Date notBefore) { this.notBefore = notBefore; }
  public Date getNotBefore() { return notBefore; }
  public void setNotAfter(Date notAfter) { this.notAfter = notAfter; }
  public Date getNotAfter() { return notAfter; }
  public void setExtensionNames(String[] extensionNames) { this.extensionNames = extensionNames; }
  public String[] getExtensionNames() { return extensionNames; }
  public void setCritical(boolean critical) { this.critical = critical; }
  public boolean isCritical() { return critical; }
  public void setPageNumber(int pageNumber) { this.pageNumber = pageNumber; }
  public int getPageNumber() { return pageNumber; }
  public void setRect(float[] rect) { this.rect = rect; }
  public float[] getRect() { return rect; }
  public void setCoversWholeFile(boolean coversWholeFile) { this.coversWholeFile = coversWholeFile; }
  public void setVersion(int version) { this.version = version; }
  public int getVersion() { return version; }
  public void setModifiedAfter(boolean modifiedAfter) { this.modifiedAfter = modifiedAfter; }
  public void setOldCa(boolean oldCa) { this.oldCa = oldCa; }
  public void setIntermediatesComplete(boolean intermediatesComplete) { this.intermediatesComplete = intermediatesComplete; }
  public void setHasEvidence(boolean hasEvidence) { this.hasEvidence = hasEvidence; }
  public boolean hasEvidence() { return hasEvidence; }
  public void setRfc3161(boolean rfc3161) { this.rfc3161 = rfc3161; }
  public boolean isRfc3161() { return rfc3161; }

  /** TRUE while the certificate is within its validity period, null without one */
  public Boolean getValid() {
    // Both bounds are needed. With either missing the validity is unknown rather than false.
    if (null == notBefore || null == notAfter) return null;
    Date now = new Date();
    // Both bounds are inclusive: the certificate is valid at the exact instant of notBefore and of
    // notAfter.
    return !now.before(notBefore) && !now.after(notAfter);
  }

  /** the signature covers the document as it is: the whole file, or no revision after it */
  public boolean isIntact() {
    // A signature over the whole file counts as intact even when modifiedAfter is set.
    return coversWholeFile || !modifiedAfter;
  }

  /** the chain was complete in the signature and does not end at an old CA */
  public boolean isTrusted() {
    return intermediatesComplete && !oldCa;
  }

  public boolean isExpired() {
    // Without notAfter a certificate never counts as expired, while getValid returns null for it.
    return null != notAfter && new Date().after(notAfter);
  }

  /** an end entity certificate without critical extensions that restrict it */
  public boolean isPlainCertificate() {
    return !certificateAuthority && !critical;
  }

  public boolean isCertSigningUsage() {
    return keyCertSignUsage;
  }

  public boolean isKeyOnlyUsage() {
    return Boolean.TRUE.equals(signingKeyUsage);
  }
}
