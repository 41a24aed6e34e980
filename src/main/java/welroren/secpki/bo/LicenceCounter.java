/*
 * Keeps usage counters against a licence: signature verifications and verified pages, email
 * signatures created and verified, and one count per login method. It also counts SMS, simple,
 * advanced and qualified signatures and seals, local and remote, plus remote and eID
 * identifications, together with a reset date. The object is flagged non-persistent. validate()
 * requires only the first six counters and the reset date, so the rest may be null. Every counter
 * is a Long with a plain getter and setter; none of them is incremented here.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class LicenceCounter extends BusinessObject {

  private static final long serialVersionUID = 20231101001L;

  /**
   * Verification counters: signatures and signature pages, counted apart from each other.
   */
  private Long verifiedSig;
  private Long verifiedSigPage;
  
  /**
   * Email-signature counters, one for creation and one for verification.
   */
  private Long createdEmailSig;
  private Long verifiedEmailSig;

  /**
   * One counter for each login route, plus the SMS count; of these, validation requires only
   * secRouterCertLogin and secSignIdLogin.
   */
  private Long secRouterCertLogin;
  private Long secSignIdLogin;
  private Long passwordLogin;
  private Long fidoLogin;
  private Long totpLogin;
  private Long mailotpLogin;
  private Long sms;
    
  /**
   * Signature and identification counters; none of them is required by validate().
   */
  private Long simpleSig;
  private Long advancedSig;
  private Long rmtIdentification;
  
  /**
   * Seal, qualified and remote counters plus eID identification, all optional for validation.
   * qualifiedSealId is a separate counter from qualifiedSeal.
   */
  private Long advancedSeal;
  private Long qualifiedSealId;
  private Long qualifiedSig;
  private Long qualifiedSeal;
  private Long simpleRmtSig;
  private Long advancedRmtSig;
  private Long qualifiedRmtSig;
  private Long qualifiedRmtSeal;
  private Long eidIdentification;
  
  /**
   * Reset date of the counters; it is required.
   */
  private Date resetDate;
  
  
  /**
   * The 23 counters in declaration order, followed by resetDate as the 24th entry; each name
   * matches its getter's suffix with a lower-case first letter.
   */
  private static final String[] attributeNames = { "verifiedSig", "verifiedSigPage", "createdEmailSig", "verifiedEmailSig", "secRouterCertLogin", "secSignIdLogin",
                                                    "passwordLogin", "fidoLogin", "totpLogin", "mailotpLogin", "sms", "simpleSig", "advancedSig", "rmtIdentification",
                                                    "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig", "qualifiedRmtSig",
                                                    "qualifiedRmtSeal", "eidIdentification", "resetDate"};

  @Override
  public boolean isPersistent() {
    return false;
  }

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    if (this.getVerifiedSig() == null) { throw new LengthLimitException(this, "verifiedSig", BoErrorType.REQUIRED); }
    if (this.getVerifiedSigPage() == null) { throw new LengthLimitException(this, "verifiedSigPage", BoErrorType.REQUIRED); }
    if (this.getCreatedEmailSig() == null) { throw new LengthLimitException(this, "createdEmailSig", BoErrorType.REQUIRED); }
    if (this.getVerifiedEmailSig() == null) { throw new LengthLimitException(this, "verifiedEmailSig", BoErrorType.REQUIRED); }
    if (this.getSecRouterCertLogin() == null) { throw new LengthLimitException(this, "secRouterCertLogin", BoErrorType.REQUIRED); }
    if (this.getSecSignIdLogin() == null) { throw new LengthLimitException(this, "secSignIdLogin", BoErrorType.REQUIRED); }
    // Reset date is checked last, after all six required counters.
    if (this.getResetDate() == null) { throw new LengthLimitException(this, "resetDate", BoErrorType.REQUIRED); }
  }

  /**
   * Returns the Long wrapper; code that adds to it has to handle null for a counter that was never
   * set.
   */
  public Long getVerifiedSig() {
    return verifiedSig;
  }

  public void setVerifiedSig(Long verifiedSig) {
    this.verifiedSig = verifiedSig;
  }

  public Long getVerifiedSigPage() {
    return verifiedSigPage;
  }

  public void setVerifiedSigPage(Long verifiedSigPage) {
    this.verifiedSigPage = verifiedSigPage;
  }

  public Long getCreatedEmailSig() {
    return createdEmailSig;
  }

  public void setCreatedEmailSig(Long createdEmailSig) {
    this.createdEmailSig = createdEmailSig;
  }

  public Long getVerifiedEmailSig() {
    return verifiedEmailSig;
  }

  public void setVerifiedEmailSig(Long verifiedEmailSig) {
    this.verifiedEmailSig = verifiedEmailSig;
  }

  public Long getSecRouterCertLogin() {
    return secRouterCertLogin;
  }

  public void setSecRouterCertLogin(Long secRouterCertLogin) {
    this.secRouterCertLogin = secRouterCertLogin;
  }

  public Long getSecSignIdLogin() {
    return secSignIdLogin;
  }

  public void setSecSignIdLogin(Long secSignIdLogin) {
    this.secSignIdLogin = secSignIdLogin;
  }

  /**
   * The login counters from here to getSms are optional for validation, so any of them may be
   * null.
   */
  public Long getPasswordLogin() {
    return passwordLogin;
  }

  public void setPasswordLogin(Long passwordLogin) {
    this.passwordLogin = passwordLogin;
  }

  public Long getFidoLogin() {
    return fidoLogin;
  }

  public void setFidoLogin(Long fidoLogin) {
    this.fidoLogin = fidoLogin;
  }

  public Long getTotpLogin() {
    return totpLogin;
  }

  public void setTotpLogin(Long totpLogin) {
    this.totpLogin = totpLogin;
  }

  public Long getMailotpLogin() {
    return mailotpLogin;
  }

  public void setMailotpLogin(Long mailotpLogin) {
    this.mailotpLogin = mailotpLogin;
  }

  public Long getSms() {
    return sms;
  }

  public void setSms(Long sms) {
    this.sms = sms;
  }

  /**
   * The signature, seal and identification counters from here to getEidIdentification all follow
   * the same plain get and set pattern and are optional.
   */
  public Long getSimpleSig() {
    return simpleSig;
  }

  public void setSimpleSig(Long simpleSig) {
    this.simpleSig = simpleSig;
  }

  public Long getAdvancedSig() {
    return advancedSig;
  }

  public void setAdvancedSig(Long advancedSig) {
    this.advancedSig = advancedSig;
  }

  public Long getRmtIdentification() {
    return rmtIdentification;
  }

  public void setRmtIdentification(Long rmtIdentification) {
    this.rmtIdentification = rmtIdentification;
  }

  public Long getAdvancedSeal() {
    return advancedSeal;
  }

  public void setAdvancedSeal(Long advancedSeal) {
    this.advancedSeal = advancedSeal;
  }

  /**
   * A counter of its own, distinct from getQualifiedSeal below.
   */
  public Long getQualifiedSealId() {
    return qualifiedSealId;
  }

  public void setQualifiedSealId(Long qualifiedSealId) {
    this.qualifiedSealId = qualifiedSealId;
  }

  public Long getQualifiedSig() {
    return qualifiedSig;
  }

  public void setQualifiedSig(Long qualifiedSig) {
    this.qualifiedSig = qualifiedSig;
  }

  public Long getQualifiedSeal() {
    return qualifiedSeal;
  }

  public void setQualifiedSeal(Long qualifiedSeal) {
    this.qualifiedSeal = qualifiedSeal;
  }

  public Long getSimpleRmtSig() {
    return simpleRmtSig;
  }

  public void setSimpleRmtSig(Long simpleRmtSig) {
    this.simpleRmtSig = simpleRmtSig;
  }

  public Long getAdvancedRmtSig() {
    return advancedRmtSig;
  }

  public void setAdvancedRmtSig(Long advancedRmtSig) {
    this.advancedRmtSig = advancedRmtSig;
  }

  public Long getQualifiedRmtSig() {
    return qualifiedRmtSig;
  }

  public void setQualifiedRmtSig(Long qualifiedRmtSig) {
    this.qualifiedRmtSig = qualifiedRmtSig;
  }

  public Long getQualifiedRmtSeal() {
    return qualifiedRmtSeal;
  }

  public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
    this.qualifiedRmtSeal = qualifiedRmtSeal;
  }

  public Long getEidIdentification() {
    return eidIdentification;
  }

  public void setEidIdentification(Long eidIdentification) {
    this.eidIdentification = eidIdentification;
  }

  /**
   * Returns the Date object itself, not a copy.
   */
  public Date getResetDate() {
    return resetDate;
  }

  public void setResetDate(Date resetDate) {
    this.resetDate = resetDate;
  }

}
