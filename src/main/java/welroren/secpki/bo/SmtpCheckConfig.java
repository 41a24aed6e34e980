/*
 * Audited per-organization settings for an SMTP check service. They fall into a listening side
 * (port, suffix, bind address, backlog, domain), a forwarding side (sendto port, address,
 * credentials and three transport flags), and one subject and recipient group per outcome: ok,
 * invalid and nosig. validate runs the base checks first and then requires orgId, port, sendtoTls,
 * invalidReject and nosigReject. It passes each String field to checkMaxLength with a limit of
 * 255. listenBacklog, sendtoPort, sendtoStartTls and sendtoPlaintext pass validate with any value,
 * null included.
 */
package welroren.secpki.bo;

import org.jetbrains.annotations.Nullable;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpCheckConfig extends AuditedBusinessObject {

    /**
     * The serial#
     */
    private static final long serialVersionUID = 20241106001L;

    /**
     * names of the persistent entries
     */
    private static final String[] attributeNames = {
            "orgId", "port", "suffix", "bindaddress", "listenbacklog", "smtpDomain",
            "sendtoPort", "sendtoAddress", "sendtoAuthUsername", "sendtoAuthPassword",
            "sendtoTls", "sendtoStartTls", "sendtoPlaintext", "okSubject", "okRecipient",
            "invalidReject", "invalidRecipient", "nosigReject", "nosigSubject", "nosigRecipient",
            "invalidSubject", "dateCreated", "dateChanged", "createdBy", "modifiedBy"
    };

    /**
     * Owning organization; the only id field, and required by validate.
     */
    private Long orgId;

    /**
     * Required, but no range is checked, so 0 or a negative number passes validate.
     */
    private Integer port;
    private String suffix;
    private String bindAddress;
    /**
     * Not passed to any check in validate, like sendtoPort, so null or any number is accepted.
     */
    private Integer listenBacklog;
    private String smtpDomain;
    private Integer sendtoPort;
    private String sendtoAddress;
    private String sendtoAuthUsername;
    /**
     * Held as given, with the same 255 limit as the other text fields.
     */
    private String sendtoAuthPassword;
    private Boolean sendtoTls;
    @Nullable private Boolean sendtoStartTls;
    @Nullable private Boolean sendtoPlaintext;
    private String okSubject;
    private String okRecipient;
    /**
     * The invalid and nosig groups each carry a required reject flag beside their subject and
     * recipient; the ok group has none.
     */
    private Boolean invalidReject;
    private String invalidSubject;
    private String invalidRecipient;
    private Boolean nosigReject;
    private String nosigSubject;
    private String nosigRecipient;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // Base validation runs before any check on the fields of this class.
        super.validate();

        checkRequired("orgId", getOrgId());
        checkRequired("port", getPort());
        // All twelve String fields are passed here with the same limit of 255, and none of them is
        // passed to checkRequired.
        checkMaxLength("suffix", getSuffix(), 255);
        checkMaxLength("bindAddress", getBindAddress(), 255);
        checkMaxLength("smtpDomain", getSmtpDomain(), 255);
        checkMaxLength("sendtoAddress", getSendtoAddress(), 255);
        checkMaxLength("sendtoAuthUsername", getSendtoAuthUsername(), 255);
        checkMaxLength("sendtoAuthPassword", getSendtoAuthPassword(), 255);
        // Only sendtoTls, invalidReject and nosigReject among the five Boolean fields are checked
        // for presence.
        checkRequired("sendtoTls", getSendtoTls());
        checkMaxLength("okSubject", getOkSubject(), 255);
        checkMaxLength("okRecipient", getOkRecipient(), 255);
        // The reject flag is required even when the subject and recipient of the same group are
        // null.
        checkRequired("invalidReject", getInvalidReject());
        checkMaxLength("invalidSubject", getInvalidSubject(), 255);
        checkMaxLength("invalidRecipient", getInvalidRecipient(), 255);
        checkRequired("nosigReject", getNosigReject());
        checkMaxLength("nosigSubject", getNosigSubject(), 255);
        checkMaxLength("nosigRecipient", getNosigRecipient(), 255);

    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public void setListenBacklog(Integer listenBacklog) {
        this.listenBacklog = listenBacklog;
    }

    public String getSmtpDomain() {
        return smtpDomain;
    }

    public void setSmtpDomain(String smtpDomain) {
        this.smtpDomain = smtpDomain;
    }

    public Integer getSendtoPort() {
        return sendtoPort;
    }

    public void setSendtoPort(Integer sendtoPort) {
        this.sendtoPort = sendtoPort;
    }

    public String getSendtoAddress() {
        return sendtoAddress;
    }

    public void setSendtoAddress(String sendtoAddress) {
        this.sendtoAddress = sendtoAddress;
    }

    public String getSendtoAuthUsername() {
        return sendtoAuthUsername;
    }

    public void setSendtoAuthUsername(String sendtoAuthUsername) {
        this.sendtoAuthUsername = sendtoAuthUsername;
    }

    public String getSendtoAuthPassword() {
        return sendtoAuthPassword;
    }

    public void setSendtoAuthPassword(String sendtoAuthPassword) {
        this.sendtoAuthPassword = sendtoAuthPassword;
    }

    public Boolean getSendtoTls() {
        return sendtoTls;
    }

    public void setSendtoTls(Boolean sendtoTls) {
        this.sendtoTls = sendtoTls;
    }

    public Boolean getSendtoStartTls() {
        return sendtoStartTls;
    }

    /**
     * Takes null, which validate accepts for this flag.
     */
    public void setSendtoStartTls(@Nullable Boolean sendtoStartTls) {
        this.sendtoStartTls = sendtoStartTls;
    }

    public Boolean getSendtoPlaintext() {
        return sendtoPlaintext;
    }

    public void setSendtoPlaintext(@Nullable Boolean sendtoPlaintext) {
        this.sendtoPlaintext = sendtoPlaintext;
    }

    public String getOkSubject() {
        return okSubject;
    }

    public void setOkSubject(String okSubject) {
        this.okSubject = okSubject;
    }

    public String getOkRecipient() {
        return okRecipient;
    }

    public void setOkRecipient(String okRecipient) {
        this.okRecipient = okRecipient;
    }

    public Boolean getInvalidReject() {
        return invalidReject;
    }

    public void setInvalidReject(Boolean invalidReject) {
        this.invalidReject = invalidReject;
    }

    public String getInvalidSubject() {
        return invalidSubject;
    }

    public void setInvalidSubject(String invalidSubject) {
        this.invalidSubject = invalidSubject;
    }

    public String getInvalidRecipient() {
        return invalidRecipient;
    }

    public void setInvalidRecipient(String invalidRecipient) {
        this.invalidRecipient = invalidRecipient;
    }

    public Boolean getNosigReject() {
        return nosigReject;
    }

    public void setNosigReject(Boolean nosigReject) {
        this.nosigReject = nosigReject;
    }

    public String getNosigSubject() {
        return nosigSubject;
    }

    public void setNosigSubject(String nosigSubject) {
        this.nosigSubject = nosigSubject;
    }

    public String getNosigRecipient() {
        return nosigRecipient;
    }

    public void setNosigRecipient(String nosigRecipient) {
        this.nosigRecipient = nosigRecipient;
    }
}
