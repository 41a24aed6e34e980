/*
 * Holds the mail settings for one org: to, from and reply-to addresses, the provider host and
 * port, auth user and password, and TLS, STARTTLS and plaintext flags. It also stores switches for
 * start mails and error mails, a minimum interval and an OCSP error interval. Nearly every setting
 * has a twin with the suffix "Prop"; both are stored side by side and nothing here merges them.
 * validate() first runs the audited base checks, then requires the org id and three flags and
 * limits twelve string fields to 255 characters. The object is audited, and its attribute list
 * includes the creation and change dates and the user names from the base class.
 */
package welroren.secpki.bo;

import org.jetbrains.annotations.Nullable;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class MailAdminConfig extends AuditedBusinessObject {

  private static final long serialVersionUID = 20241031001L;

  /**
   * Attribute order; the last four names are audit attributes not declared in this class.
   */
  private static final String[] attributeNames = { "orgId", "toAddress", "fromAddress", "replyToAddress", "provider", "prvAuthUser", "prvAuthPwd", "prvTls", "prvStartTls",
                                                    "prvPlaintext", "startSendMail", "sendErrorMail", "minInterval", "ocspErrIntv", "toAddressProp",
                                                    "fromAddressProp", "replyToAddressProp", "providerProp", "prvAuthUserProp", "prvAuthPwdProp", "prvTlsProp",
                                                    "prvStartTlsProp", "prvPlaintextProp", "startSendMailProp", "sendErrorMailProp", "minIntervalProp",
                                                    "ocspErrIntvProp", "prvPort", "prvPortProp", "dateCreated", "dateChanged", "createdBy", "modifiedBy"};

  /**
   * The org id that the configuration belongs to; validate() rejects null.
   */
  private Long orgId;
  private String toAddress;
  /**
   * Each setting has a twin with the suffix "Prop", stored beside it; no method here reads one in
   * place of the other.
   */
  private String toAddressProp;
  private String fromAddress;
  private String fromAddressProp;
  private String replyToAddress;
  private String replyToAddressProp;
  private String provider;
  private String providerProp;
  /**
   * Port and its twin are not checked by validate(), so null and any integer, including negative
   * ones, pass.
   */
  private Integer prvPort;
  private Integer prvPortProp;
  private String prvAuthUser;
  private String prvAuthUserProp;
  private String prvAuthPwd;
  private String prvAuthPwdProp;
  private Boolean prvTls;
  private Boolean prvStartTls;
  @Nullable
  private Boolean prvPlaintext;
  @Nullable
  private Boolean prvTlsProp;
  @Nullable
  private Boolean prvStartTlsProp;
  @Nullable
  private Boolean prvPlaintextProp;
  /**
   * The start-mail and error-mail switches themselves are required, while their twins are not.
   */
  private Boolean startSendMail;
  private Boolean startSendMailProp;
  private Boolean sendErrorMail;
  private Boolean sendErrorMailProp;
  /**
   * The intervals are Integers with no range or null check here.
   */
  private Integer minInterval;
  private Integer minIntervalProp;
  private Integer ocspErrIntv;
  private Integer ocspErrIntvProp;


  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  @Override
  public void validate() throws LengthLimitException {
    // Audited base checks run first, so their failures are reported before any field of this
    // class.
    super.validate();

    // A missing org id fails here, before any string length is checked.
    checkRequired("orgId", getOrgId());
    // Each of the twelve string settings, twins included, is capped at 255 characters; a
    // 256-character address fails at its own check, and the checks run in this order.
    checkMaxLength("toAddress", getToAddress(), 255);
    checkMaxLength("toAddressProp", getToAddressProp(), 255);
    checkMaxLength("fromAddress", getFromAddress(), 255);
    checkMaxLength("fromAddressProp", getFromAddressProp(), 255);
    checkMaxLength("replyToAddress", getReplyToAddress(), 255);
    checkMaxLength("replyToAddressProp", getReplyToAddressProp(), 255);
    checkMaxLength("provider", getProvider(), 255);
    checkMaxLength("providerProp", getProviderProp(), 255);
    checkMaxLength("prvAuthUser", getPrvAuthUser(), 255);
    checkMaxLength("prvAuthUserProp", getPrvAuthUserProp(), 255);
    // The password and its twin are stored and limited like any other string; nothing in this
    // class encodes them.
    checkMaxLength("prvAuthPwd", getPrvAuthPwd(), 255);
    checkMaxLength("prvAuthPwdProp", getPrvAuthPwdProp(), 255);
    // Of the flags, only prvTls, startSendMail and sendErrorMail are required; prvStartTls and the
    // twins may be null.
    checkRequired("prvTls", getPrvTls());
    checkRequired("startSendMail", getStartSendMail());
    checkRequired("sendErrorMail", getSendErrorMail());
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public String getToAddress() {
    return toAddress;
  }

  public void setToAddress(String toAddress) {
    this.toAddress = toAddress;
  }

  public String getToAddressProp() {
    return toAddressProp;
  }

  public void setToAddressProp(String toAddressProp) {
    this.toAddressProp = toAddressProp;
  }

  public String getFromAddress() {
    return fromAddress;
  }

  public void setFromAddress(String fromAddress) {
    this.fromAddress = fromAddress;
  }

  public String getFromAddressProp() {
    return fromAddressProp;
  }

  public void setFromAddressProp(String fromAddressProp) {
    this.fromAddressProp = fromAddressProp;
  }

  public String getReplyToAddress() {
    return replyToAddress;
  }

  public void setReplyToAddress(String replyToAddress) {
    this.replyToAddress = replyToAddress;
  }

  public String getReplyToAddressProp() {
    return replyToAddressProp;
  }

  public void setReplyToAddressProp(String replyToAddressProp) {
    this.replyToAddressProp = replyToAddressProp;
  }

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  /**
   * Returns the port as given; nothing in this class fills in a default.
   */
  public Integer getPrvPort() {
    return prvPort;
  }

  public void setPrvPort(Integer prvPort) {
    this.prvPort = prvPort;
  }

  public Integer getPrvPortProp() {
    return prvPortProp;
  }

  public void setPrvPortProp(Integer prvPortProp) {
    this.prvPortProp = prvPortProp;
  }

  public String getProviderProp() {
    return providerProp;
  }

  public void setProviderProp(String providerProp) {
    this.providerProp = providerProp;
  }

  public String getPrvAuthUser() {
    return prvAuthUser;
  }

  public void setPrvAuthUser(String prvAuthUser) {
    this.prvAuthUser = prvAuthUser;
  }

  public String getPrvAuthUserProp() {
    return prvAuthUserProp;
  }

  public void setPrvAuthUserProp(String prvAuthUserProp) {
    this.prvAuthUserProp = prvAuthUserProp;
  }

  public String getPrvAuthPwd() {
    return prvAuthPwd;
  }

  /**
   * Stores the value exactly as passed in.
   */
  public void setPrvAuthPwd(String prvAuthPwd) {
    this.prvAuthPwd = prvAuthPwd;
  }

  public String getPrvAuthPwdProp() {
    return prvAuthPwdProp;
  }

  public void setPrvAuthPwdProp(String prvAuthPwdProp) {
    this.prvAuthPwdProp = prvAuthPwdProp;
  }

  public Boolean getPrvTls() {
    return prvTls;
  }

  public void setPrvTls(Boolean prvTls) {
    this.prvTls = prvTls;
  }

  public Boolean getPrvStartTls() {
    return prvStartTls;
  }

  public void setPrvStartTls(Boolean prvStartTls) {
    this.prvStartTls = prvStartTls;
  }

  /**
   * May return null, as the annotation states, and validate() does not prevent it.
   */
  @Nullable
  public Boolean getPrvPlaintext() {
    return prvPlaintext;
  }

  /**
   * Accepts null, which leaves the flag unset.
   */
  public void setPrvPlaintext(@Nullable Boolean prvPlaintext) {
    this.prvPlaintext = prvPlaintext;
  }

  /**
   * The twin TLS flag may be null, while prvTls itself is required.
   */
  @Nullable
  public Boolean getPrvTlsProp() {
    return prvTlsProp;
  }

  public void setPrvTlsProp(@Nullable Boolean prvTlsProp) {
    this.prvTlsProp = prvTlsProp;
  }

  @Nullable
  public Boolean getPrvStartTlsProp() {
    return prvStartTlsProp;
  }

  public void setPrvStartTlsProp(@Nullable Boolean prvStartTlsProp) {
    this.prvStartTlsProp = prvStartTlsProp;
  }

  @Nullable
  public Boolean getPrvPlaintextProp() {
    return prvPlaintextProp;
  }

  public void setPrvPlaintextProp(@Nullable Boolean prvPlaintextProp) {
    this.prvPlaintextProp = prvPlaintextProp;
  }

  /**
   * Required by validate(); a null here fails with the name "startSendMail".
   */
  public Boolean getStartSendMail() {
    return startSendMail;
  }

  public void setStartSendMail(Boolean startSendMail) {
    this.startSendMail = startSendMail;
  }

  public Boolean getStartSendMailProp() {
    return startSendMailProp;
  }

  public void setStartSendMailProp(Boolean startSendMailProp) {
    this.startSendMailProp = startSendMailProp;
  }

  /**
   * Required by validate(); checked last, after startSendMail.
   */
  public Boolean getSendErrorMail() {
    return sendErrorMail;
  }

  public void setSendErrorMail(Boolean sendErrorMail) {
    this.sendErrorMail = sendErrorMail;
  }

  public Boolean getSendErrorMailProp() {
    return sendErrorMailProp;
  }

  public void setSendErrorMailProp(Boolean sendErrorMailProp) {
    this.sendErrorMailProp = sendErrorMailProp;
  }

  /**
   * No bounds check: zero or negative values are stored as given.
   */
  public Integer getMinInterval() {
    return minInterval;
  }

  public void setMinInterval(Integer minInterval) {
    this.minInterval = minInterval;
  }

  public Integer getMinIntervalProp() {
    return minIntervalProp;
  }

  public void setMinIntervalProp(Integer minIntervalProp) {
    this.minIntervalProp = minIntervalProp;
  }

  /**
   * Same rule as minInterval: no null or range check.
   */
  public Integer getOcspErrIntv() {
    return ocspErrIntv;
  }

  public void setOcspErrIntv(Integer ocspErrIntv) {
    this.ocspErrIntv = ocspErrIntv;
  }

  public Integer getOcspErrIntvProp() {
    return ocspErrIntvProp;
  }

  public void setOcspErrIntvProp(Integer ocspErrIntvProp) {
    this.ocspErrIntvProp = ocspErrIntvProp;
  }
}
