/*
 * Holds the administrator mail settings as plain fields that setters fill and getters return, with
 * no checks. The constructor seeds the startup-mail flag, the error-mail flag, the OCSP error
 * interval, the TLS flag and the port from ServerConfig constants. The addresses, provider, login
 * and STARTTLS and plaintext choices start null. getHostPort builds an SmtpHostPort from the
 * provider fields on demand, unless one was set explicitly.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * Transfer object for the administrator's mail settings, under the names of the MailAdminConfig
 * attributes: the administrator's address (to), the sender (from), the SMTP provider and its
 * login, and when the administrator is mailed. Most fields start from ServerConfig defaults.
 */
public class MailSettings extends TransferObject {
    private static final long serialVersionUID = 5012287149511017714L;
    private String toAddress;
    private String fromAddress;
    private String replyToAddress;
    private String provider;
    /**
     * When this is null, getHostPort falls back to port 25.
     */
    private Integer prvPort;
    private String prvAuthUser;
    private String prvAuthPwd;
    /**
     * A boxed value that may be null; getHostPort treats null the same as false.
     */
    private Boolean prvTls;
    /**
     * Null means no choice was made; getHostPort passes it to SmtpHostPort unchanged, unlike
     * prvTls.
     */
    @Nullable
    private Boolean prvStartTls;
    @Nullable
    private Boolean prvPlaintext;
    private Boolean startSendMail;
    private Boolean sendErrorMail;
    /**
     * The default interval comes from a ServerConfig constant, before the constructor body runs.
     */
    private Integer minInterval = ServerConfig.mailAdminMinimumIntervalDefault;
    /**
     * The interval between OCSP error mails, seeded from a ServerConfig default in the
     * constructor.
     */
    private Integer ocspErrIntv;
    /**
     * When set, this takes precedence in getHostPort, which then ignores every provider field.
     */
    private SmtpHostPort hostPort;

    /**
     * Field initializers such as minInterval run before this body. The port seeded here stays
     * until a setter replaces it, so getHostPort uses port 25 only after setPrvPort(null) or when
     * the constant is null.
     */
    public MailSettings() {
        startSendMail=ServerConfig.startupSendAdminEmailDefault;
        sendErrorMail=ServerConfig.mailAdminSenderrorEmailDefault;
        ocspErrIntv=ServerConfig.ocspErrorMinimumIntervalDefault;
        prvTls=ServerConfig.unusedDefaultDisabled;
        prvPort=ServerConfig.unusedDefaultPort;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getReplyToAddress() {
        return replyToAddress;
    }

    public String getProvider() {
        return provider;
    }

    public Integer getPrvPort() {
        return prvPort;
    }

    public String getPrvAuthUser() {
        return prvAuthUser;
    }

    public String getPrvAuthPwd() {
        return prvAuthPwd;
    }

    public Boolean getPrvTls() {
        return prvTls;
    }

    @Nullable
    public Boolean getPrvStartTls() {
        return prvStartTls;
    }

    @Nullable
    public Boolean getPrvPlaintext() {
        return prvPlaintext;
    }

    public Boolean getStartSendMail() {
        return startSendMail;
    }

    public Boolean getSendErrorMail() {
        return sendErrorMail;
    }

    public Integer getMinInterval() {
        return minInterval;
    }

    public Integer getOcspErrIntv() {
        return ocspErrIntv;
    }

    public void setToAddress(final String toAddress) {
        this.toAddress = toAddress;
    }

    public void setFromAddress(final String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setReplyToAddress(final String replyToAddress) {
        this.replyToAddress = replyToAddress;
    }

    public void setProvider(final String provider) {
        this.provider = provider;
    }

    public void setPrvPort(final Integer prvPort) {
        this.prvPort = prvPort;
    }

    public void setPrvAuthUser(final String prvAuthUser) {
        this.prvAuthUser = prvAuthUser;
    }

    public void setPrvAuthPwd(final String prvAuthPwd) {
        this.prvAuthPwd = prvAuthPwd;
    }

    public void setPrvTls(final Boolean prvTls) {
        this.prvTls = prvTls;
    }

    public void setPrvStartTls(final Boolean prvStartTls) {
        this.prvStartTls = prvStartTls;
    }

    public void setPrvPlaintext(final Boolean prvPlaintext) {
        this.prvPlaintext = prvPlaintext;
    }

    public void setStartSendMail(final Boolean startSendMail) {
        this.startSendMail = startSendMail;
    }

    public void setSendErrorMail(final Boolean sendErrorMail) {
        this.sendErrorMail = sendErrorMail;
    }

    public void setMinInterval(final Integer minInterval) {
        this.minInterval = minInterval;
    }

    public void setOcspErrIntv(final Integer ocspErrIntv) {
        this.ocspErrIntv = ocspErrIntv;
    }

    /**
     * Returns the SMTP server that mails the administrator: the one set, else the provider with its
     * port and login, or {@code null} without a provider.
     */
    public SmtpHostPort getHostPort() {
        // A provider alone is enough. A new SmtpHostPort is built on each call and is not stored
        // in hostPort, so later changes to the provider fields show up on the next call. Example:
        // provider set, prvPort null and prvTls null give port 25 with TLS off.
        if (hostPort == null && provider != null) {
            return new SmtpHostPort(provider, prvPort == null ? 25 : prvPort, prvAuthUser, prvAuthPwd,
                    Boolean.TRUE.equals(prvTls), prvStartTls, prvPlaintext);
        }
        return hostPort;
    }

    public void setHostPort(SmtpHostPort hostPort) {
        this.hostPort=hostPort;
    }

}
