/*
 * Holds the settings of a mail-signing service: its listening socket, the onward connection with
 * credentials and TLS choices, signing and reporting switches, debug-copy and archive options,
 * retry limits, and lists of recipients, headers, extra parameters and audit-record attachments.
 * TransferObject.copyFromBo fills it by looking up each business-object getter name, lower-cased,
 * among these setters. fromMap instead looks up each setter's name as a map key. Renaming a
 * property therefore changes what gets copied. Fields without a default start null, and only
 * getSign turns null into false.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Signing configuration. Defaults come from ServerConfig and SmtpSignConfig constants. The
 * properties carry the names of the SmtpSignConfig attributes, so that the stored configuration
 * is copied in and out by name.
 */
public class SignConfigTo extends TransferObject {

    private static final long serialVersionUID = 5360915691162393349L;

    private Integer port = ServerConfig.smtpPortDefault;

    /**
     * bindAddress and smtpDomain have no default and start null, unlike the port and backlog
     * beside them.
     */
    private String bindAddress;

    private Integer listenBacklog = ServerConfig.smtpListenBacklogDefault;

    private String smtpDomain;

    private Integer sendToPort = ServerConfig.smtpSendToPortDefault;

    /**
     * The sendTo fields describe the onward connection. The port and TLS flag carry defaults,
     * while the address and authentication credentials start null.
     */
    private String sendToAddress;

    private String sendToAuthUsername;

    /**
     * Held as a plain String. toMap passes only "class" and "hcode" as exclusions, so this
     * property is not among them.
     */
    private String sendToAuthPassword;

    /**
     * The three security flags are stored independently. This class does not reconcile them, so
     * more than one can be true at once.
     */
    private Boolean sendToTls = ServerConfig.smtpSendToTlsDefault;

    /**
     * sendToStartTls and sendToPlaintext have no default, so null means unset.
     */
    @Nullable
    private Boolean sendToStartTls;

    @Nullable
    private Boolean sendToPlaintext;

    /**
     * Three independent debug-copy flags, each with its own ServerConfig default; setting one
     * leaves the others unchanged.
     */
    private Boolean copyAllToDebugDir = ServerConfig.smtpCopyAllMailsDefault;

    private Boolean copyUsigToDebugDir = ServerConfig.smtpCopyUnsignedMailsDefault;

    private Boolean copyErrToDebugDir = ServerConfig.smtpCopyErrorMailsDefault;

    private String errormsgSender;

    /**
     * The only Boolean here with neither a default nor a getter that can return null; see getSign.
     */
    private Boolean sign;

    private Boolean sendReport = ServerConfig.smtpSendReportDefault;

    private Boolean archiveSignedMails = ServerConfig.smtpArchiveSignedDefault;

    /**
     * keepFileRecordDir starts null while fileRecordDailyDir has a default; the two are stored
     * independently.
     */
    private String keepFileRecordDir;

    private Boolean fileRecordDailyDir = ServerConfig.smtpKeepFileDailySubdirDefault;

    private String signCondition;

    private Boolean includeSigIntoPdf = ServerConfig.smtpSignIncludeSigInPdfDefault;

    /**
     * filenameHeaderName, like signCondition, has no default and starts null.
     */
    private String filenameHeaderName;

    /**
     * maxRetry, retryMaxWaitTime and the two mail thresholds are separate values with their own
     * defaults; no ordering between them is enforced here.
     */
    private Integer maxRetry = ServerConfig.smtpMaxRetryDefault;

    private Integer retryMaxWaitTime = ServerConfig.smtpRetryMaxWaitDefault;

    private Integer warnmailThreshold = ServerConfig.smtpRetryWarnMailThresholdDefault;

    private Integer adminmailThreshold = ServerConfig.smtpRetryAdminWarnMailThresholdDefault;

    private Integer sendToTimeout = ServerConfig.smtpSendToTimeoutDefault;

    /**
     * Unlike its neighbours, this default comes from SmtpSignConfig rather than ServerConfig.
     */
    private Boolean useOversigTsServer = SmtpSignConfig.DEFAULT_FALSE;

    private Boolean logPartDetails = ServerConfig.smtpLogPartDetailsDefault;

    /**
     * The four collection defaults are shared immutable empties. Adding to what the getters return
     * throws UnsupportedOperationException until a setter installs a modifiable collection.
     */
    private List<String> recipients = Collections.emptyList();

    private Map<String, String> headers = Collections.emptyMap();

    private Map<String, String> extraParams = Collections.emptyMap();

    private List<AuditRecord> attachments = Collections.emptyList();

    public Integer getPort() {
        return port;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(final String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public void setListenBacklog(final Integer listenBacklog) {
        this.listenBacklog = listenBacklog;
    }

    public String getSmtpDomain() {
        return smtpDomain;
    }

    public void setSmtpDomain(final String smtpDomain) {
        this.smtpDomain = smtpDomain;
    }

    public Integer getSendToPort() {
        return sendToPort;
    }

    public void setSendToPort(final Integer sendToPort) {
        this.sendToPort = sendToPort;
    }

    public String getSendToAddress() {
        return sendToAddress;
    }

    public void setSendToAddress(final String sendToAddress) {
        this.sendToAddress = sendToAddress;
    }

    public String getSendToAuthUsername() {
        return sendToAuthUsername;
    }

    public void setSendToAuthUsername(final String sendToAuthUsername) {
        this.sendToAuthUsername = sendToAuthUsername;
    }

    public String getSendToAuthPassword() {
        return sendToAuthPassword;
    }

    public void setSendToAuthPassword(final String sendToAuthPassword) {
        this.sendToAuthPassword = sendToAuthPassword;
    }

    public Boolean getSendToTls() {
        return sendToTls;
    }

    public void setSendToTls(final Boolean sendToTls) {
        this.sendToTls = sendToTls;
    }

    /**
     * Returns null when never set. Test for null before unboxing, because a plain if on the result
     * throws NullPointerException.
     */
    @Nullable
    public Boolean getSendToStartTls() {
        return sendToStartTls;
    }

    public void setSendToStartTls(final Boolean sendToStartTls) {
        this.sendToStartTls = sendToStartTls;
    }

    @Nullable
    public Boolean getSendToPlaintext() {
        return sendToPlaintext;
    }

    /**
     * Accepts null, which puts the property back into its unset state.
     */
    public void setSendToPlaintext(final Boolean sendToPlaintext) {
        this.sendToPlaintext = sendToPlaintext;
    }

    public Boolean getCopyAllToDebugDir() {
        return copyAllToDebugDir;
    }

    public void setCopyAllToDebugDir(final Boolean copyAllToDebugDir) {
        this.copyAllToDebugDir = copyAllToDebugDir;
    }

    public Boolean getCopyUsigToDebugDir() {
        return copyUsigToDebugDir;
    }

    public void setCopyUsigToDebugDir(final Boolean copyUsigToDebugDir) {
        this.copyUsigToDebugDir = copyUsigToDebugDir;
    }

    public Boolean getCopyErrToDebugDir() {
        return copyErrToDebugDir;
    }

    public void setCopyErrToDebugDir(final Boolean copyErrToDebugDir) {
        this.copyErrToDebugDir = copyErrToDebugDir;
    }

    public String getErrormsgSender() {
        return errormsgSender;
    }

    public void setErrormsgSender(final String errormsgSender) {
        this.errormsgSender = errormsgSender;
    }

    /**
     * Folds an unset value into false, so this getter never returns null: null gives false,
     * Boolean.TRUE gives true and Boolean.FALSE gives false.
     */
    public Boolean getSign() {
        return sign != null && sign;
    }

    /**
     * Null is stored as given; getSign still reports it as false.
     */
    public void setSign(final Boolean sign) {
        this.sign = sign;
    }

    public Boolean getSendReport() {
        return sendReport;
    }

    public void setSendReport(final Boolean sendReport) {
        this.sendReport = sendReport;
    }

    public Boolean getArchiveSignedMails() {
        return archiveSignedMails;
    }

    public void setArchiveSignedMails(final Boolean archiveSignedMails) {
        this.archiveSignedMails = archiveSignedMails;
    }

    public String getKeepFileRecordDir() {
        return keepFileRecordDir;
    }

    public void setKeepFileRecordDir(final String keepFileRecordDir) {
        this.keepFileRecordDir = keepFileRecordDir;
    }

    public Boolean getFileRecordDailyDir() {
        return fileRecordDailyDir;
    }

    public void setFileRecordDailyDir(final Boolean fileRecordDailyDir) {
        this.fileRecordDailyDir = fileRecordDailyDir;
    }

    public String getSignCondition() {
        return signCondition;
    }

    public void setSignCondition(final String signCondition) {
        this.signCondition = signCondition;
    }

    public Boolean getIncludeSigIntoPdf() {
        return includeSigIntoPdf;
    }

    public void setIncludeSigIntoPdf(final Boolean includeSigIntoPdf) {
        this.includeSigIntoPdf = includeSigIntoPdf;
    }

    public String getFilenameHeaderName() {
        return filenameHeaderName;
    }

    public void setFilenameHeaderName(final String filenameHeaderName) {
        this.filenameHeaderName = filenameHeaderName;
    }

    public Integer getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(final Integer maxRetry) {
        this.maxRetry = maxRetry;
    }

    public Integer getRetryMaxWaitTime() {
        return retryMaxWaitTime;
    }

    public void setRetryMaxWaitTime(final Integer retryMaxWaitTime) {
        this.retryMaxWaitTime = retryMaxWaitTime;
    }

    public Integer getWarnmailThreshold() {
        return warnmailThreshold;
    }

    public void setWarnmailThreshold(final Integer warnmailThreshold) {
        this.warnmailThreshold = warnmailThreshold;
    }

    public Integer getAdminmailThreshold() {
        return adminmailThreshold;
    }

    public void setAdminmailThreshold(final Integer adminmailThreshold) {
        this.adminmailThreshold = adminmailThreshold;
    }

    public Integer getSendToTimeout() {
        return sendToTimeout;
    }

    public void setSendToTimeout(final Integer sendToTimeout) {
        this.sendToTimeout = sendToTimeout;
    }

    public Boolean getUseOversigTsServer() {
        return useOversigTsServer;
    }

    public void setUseOversigTsServer(final Boolean useOversigTsServer) {
        this.useOversigTsServer = useOversigTsServer;
    }

    public Boolean getLogPartDetails() {
        return logPartDetails;
    }

    public void setLogPartDetails(final Boolean logPartDetails) {
        this.logPartDetails = logPartDetails;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    /**
     * Stores the list by reference. Passing null replaces the empty default, after which
     * getRecipients returns null.
     */
    public void setRecipients(final List<String> recipients) {
        this.recipients = recipients;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Kept by reference, not copied, so later changes to the caller's map show through getHeaders.
     */
    public void setHeaders(final Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(final Map<String, String> extraParams) {
        this.extraParams = extraParams;
    }

    public List<AuditRecord> getAttachments() {
        return attachments;
    }

    /**
     * Works like the other collection setters: the reference is stored, and null replaces the
     * empty default.
     */
    public void setAttachments(List<AuditRecord> attachments) {
        this.attachments = attachments;
    }

}
