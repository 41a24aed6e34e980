package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.SmtpSignConfig;

/**
 * Signing configuration. Defaults come from ServerConfig and SmtpSignConfig constants. Most
 * fields have only getters, so they keep their defaults unless reflection sets them.
 */
public class SignConfigTo extends TransferObject {

    private static final long serialVersionUID = 5360915691162393349L;

    private Integer hashAlgorithm = ServerConfig.smtpPortDefault;

    private String keystorePath;

    private Integer keyLength = ServerConfig.smtpListenBacklogDefault;

    private String keyAlias;

    private Integer signatureLevel = ServerConfig.smtpSendToPortDefault;

    private String certificateSerial;

    private String policyOid;

    private String reasonText;

    private Boolean embedSignature = ServerConfig.smtpSendToTlsDefault;

    /**
     * ltvEnabled and pades have no default, so null means unset.
     */
    @Nullable
    private Boolean ltvEnabled;

    @Nullable
    private Boolean pades;

    private Boolean visibleSignature = ServerConfig.smtpCopyAllMailsDefault;

    private Boolean timestamped = ServerConfig.smtpCopyUnsignedMailsDefault;

    private Boolean archived = ServerConfig.smtpCopyErrorMailsDefault;

    private String archiveName;

    private Boolean verifyChain;

    private Boolean showLogo = ServerConfig.smtpSendReportDefault;

    private Boolean showDate = ServerConfig.smtpArchiveSignedDefault;

    private Boolean showName = ServerConfig.smtpKeepFileDailySubdirDefault;

    private String logoPath;

    private Boolean lockDocument = ServerConfig.smtpSignIncludeSigInPdfDefault;

    private String titleText;

    private Integer pageWidth = ServerConfig.smtpMaxRetryDefault;

    private Integer pageHeight = ServerConfig.smtpRetryMaxWaitDefault;

    private Integer offsetX = ServerConfig.smtpRetryWarnMailThresholdDefault;

    private Integer offsetY = ServerConfig.smtpRetryAdminWarnMailThresholdDefault;

    private Integer maxAttempts = ServerConfig.smtpSendToTimeoutDefault;

    private Boolean requireTs = SmtpSignConfig.DEFAULT_FALSE;

    private Boolean checkRevocation = ServerConfig.smtpLogPartDetailsDefault;

    /**
     * The collection defaults are immutable empty instances. Replace them through their setters;
     * adding to them directly throws.
     */
    private List<String> recipients = Collections.emptyList();

    private Map<String, String> headers = Collections.emptyMap();

    private Map<String, String> extraParams = Collections.emptyMap();

    private List<AuditRecord> attachments = Collections.emptyList();

    public Integer getHashAlgorithm() {
        return hashAlgorithm;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public Integer getKeyLength() {
        return keyLength;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public Integer getSignatureLevel() {
        return signatureLevel;
    }

    public String getCertificateSerial() {
        return certificateSerial;
    }

    public String getPolicyOid() {
        return policyOid;
    }

    public String getReasonText() {
        return reasonText;
    }

    public Boolean getEmbedSignature() {
        return embedSignature;
    }

    @Nullable
    public Boolean getLtvEnabled() {
        return ltvEnabled;
    }

    @Nullable
    public Boolean getPades() {
        return pades;
    }

    public Boolean getVisibleSignature() {
        return visibleSignature;
    }

    public Boolean getTimestamped() {
        return timestamped;
    }

    public Boolean getArchived() {
        return archived;
    }

    public String getArchiveName() {
        return archiveName;
    }

    /**
     * This never returns null: an unset value reads as false.
     */
    public Boolean getVerifyChain() {
        return verifyChain != null && verifyChain;
    }

    public Boolean getShowDate() {
        return showDate;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public Boolean getLockDocument() {
        return lockDocument;
    }

    public String getTitleText() {
        return titleText;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(final List<String> recipients) {
        this.recipients = recipients;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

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

    public void setAttachments(List<AuditRecord> attachments) {
        this.attachments = attachments;
    }

}
