/*
 * Holds the settings of a signature-checking mail service for one organization: its listening
 * socket, and the onward connection with credentials and TLS choices. For each outcome (valid,
 * invalid, no signature) it holds a subject and a recipient, with reject flags for the invalid and
 * unsigned cases. Ports, backlogs, TLS and reject flags default to ServerConfig sigCheck
 * constants, the subjects and suffix default to literal strings, and the rest start null.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Signature check settings. The properties carry the names of the SmtpCheckConfig attributes, so
 * that the stored configuration is copied in and out by name.
 */
public class SignatureFormatTo extends TransferObject {

    private static final long serialVersionUID = 3674592719652927988L;

    /**
     * No default; null until a caller sets it.
     */
    private Long orgId;

    private Integer port = ServerConfig.sigCheckPortDefault;

    /**
     * The default is one string naming two suffixes separated by a comma and a space. It is stored
     * and replaced as a single value, not as a list.
     */
    private String suffix = ".pkcs7, -signed.pdf";

    private String bindAddress;

    private Integer listenBacklog = ServerConfig.sigCheckListenBacklogDefault;

    /**
     * Starts as an empty string, not null, unlike bindAddress.
     */
    private String smtpDomain = "";

    /**
     * These properties are spelled "sendto", not "sendTo" as in SignConfigTo. TransferObject's
     * reflective copying matches by property name, so changing a setter name changes which
     * business-object attribute or map key reaches it.
     */
    private Integer sendtoPort = ServerConfig.sigCheckSendToPortDefault;

    private String sendtoAddress;

    private String sendtoAuthUsername;

    /**
     * Held as a plain String; toMap's only exclusions are "class" and "hcode".
     */
    private String sendtoAuthPassword;

    /**
     * The three security flags are stored independently. Only sendtoTls has a default, and none of
     * them is checked against the others.
     */
    private Boolean sendtoTls = ServerConfig.sigCheckSendToTlsDefault;

    @Nullable
    private Boolean sendtoStartTls;

    @Nullable
    private Boolean sendtoPlaintext;

    /**
     * Each outcome pairs a default subject string with a recipient that starts null.
     */
    private String okSubject = "[Sig OK]";

    private String okRecipient;

    /**
     * invalidReject and nosigReject are independent flags with their own ServerConfig defaults;
     * setting one leaves the other unchanged.
     */
    private Boolean invalidReject = ServerConfig.sigCheckInvalidRejectDefault;

    private String invalidSubject = "[Sig INVALID]";

    private String invalidRecipient;

    private Boolean nosigReject = ServerConfig.sigCheckNoSigRejectDefault;

    private String nosigSubject = "[NO Sig]";

    private String nosigRecipient;

    /**
     * A shared immutable empty default: adding to getExcludedFields() throws
     * UnsupportedOperationException until setExcludedFields installs a modifiable list.
     */
    private List<String> excludedFields = Collections.emptyList();

    public Long getOrgId() {
        return orgId;
    }

    public Integer getPort() {
        return port;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public String getSmtpDomain() {
        return smtpDomain;
    }

    public Integer getSendtoPort() {
        return sendtoPort;
    }

    public String getSendtoAddress() {
        return sendtoAddress;
    }

    public String getSendtoAuthUsername() {
        return sendtoAuthUsername;
    }

    public String getSendtoAuthPassword() {
        return sendtoAuthPassword;
    }

    public Boolean getSendtoTls() {
        return sendtoTls;
    }

    /**
     * Null when never set; check for null before unboxing to avoid a NullPointerException.
     */
    @Nullable
    public Boolean getSendtoStartTls() {
        return sendtoStartTls;
    }

    @Nullable
    public Boolean getSendtoPlaintext() {
        return sendtoPlaintext;
    }

    public String getOkSubject() {
        return okSubject;
    }

    public String getOkRecipient() {
        return okRecipient;
    }

    public String getInvalidSubject() {
        return invalidSubject;
    }

    public String getInvalidRecipient() {
        return invalidRecipient;
    }

    public String getNosigSubject() {
        return nosigSubject;
    }

    public String getNosigRecipient() {
        return nosigRecipient;
    }

    public void setOrgId(final Long orgId) {
        this.orgId = orgId;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    /**
     * Replaces the whole default string; after setSuffix(null), getSuffix returns null.
     */
    public void setSuffix(final String suffix) {
        this.suffix = suffix;
    }

    public void setBindAddress(final String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void setListenBacklog(final Integer listenBacklog) {
        this.listenBacklog = listenBacklog;
    }

    public void setSmtpDomain(final String smtpDomain) {
        this.smtpDomain = smtpDomain;
    }

    public void setSendtoPort(final Integer sendtoPort) {
        this.sendtoPort = sendtoPort;
    }

    public void setSendtoAddress(final String sendtoAddress) {
        this.sendtoAddress = sendtoAddress;
    }

    public void setSendtoAuthUsername(final String sendtoAuthUsername) {
        this.sendtoAuthUsername = sendtoAuthUsername;
    }

    public void setSendtoAuthPassword(final String sendtoAuthPassword) {
        this.sendtoAuthPassword = sendtoAuthPassword;
    }

    public void setSendtoTls(final Boolean sendtoTls) {
        this.sendtoTls = sendtoTls;
    }

    public void setSendtoStartTls(final Boolean sendtoStartTls) {
        this.sendtoStartTls = sendtoStartTls;
    }

    public void setSendtoPlaintext(final Boolean sendtoPlaintext) {
        this.sendtoPlaintext = sendtoPlaintext;
    }

    public void setOkSubject(final String okSubject) {
        this.okSubject = okSubject;
    }

    public void setOkRecipient(final String okRecipient) {
        this.okRecipient = okRecipient;
    }

    /**
     * Returns the ServerConfig default until overwritten; after setInvalidReject(null) it returns
     * null.
     */
    public Boolean getInvalidReject() {
        return invalidReject;
    }

    public void setInvalidReject(final Boolean invalidReject) {
        this.invalidReject = invalidReject;
    }

    public void setInvalidSubject(final String invalidSubject) {
        this.invalidSubject = invalidSubject;
    }

    public void setInvalidRecipient(final String invalidRecipient) {
        this.invalidRecipient = invalidRecipient;
    }

    public Boolean getNosigReject() {
        return nosigReject;
    }

    public void setNosigReject(final Boolean nosigReject) {
        this.nosigReject = nosigReject;
    }

    public void setNosigSubject(final String nosigSubject) {
        this.nosigSubject = nosigSubject;
    }

    public void setNosigRecipient(final String nosigRecipient) {
        this.nosigRecipient = nosigRecipient;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    /**
     * Stores the list by reference. Null replaces the empty default, so getExcludedFields can then
     * return null.
     */
    public void setExcludedFields(List<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

}
