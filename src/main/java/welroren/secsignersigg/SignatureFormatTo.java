package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Signature output format settings. Most fields have no setters here, so they keep their defaults
 * unless filled by other means.
 */
public class SignatureFormatTo extends TransferObject {

    private static final long serialVersionUID = 3674592719652927988L;

    private Long configId;

    private Integer fileNameMode = ServerConfig.sigCheckPortDefault;

    private String outputExtensions = ".pkcs7, -signed.pdf";

    private String outputDirectory;

    private Integer timeoutSeconds = ServerConfig.sigCheckListenBacklogDefault;

    private String prefix = "";

    private Integer retryCount = ServerConfig.sigCheckSendToPortDefault;

    private String template;

    private String signerName;

    private String reason;

    private Boolean showDetails = ServerConfig.sigCheckSendToTlsDefault;

    /**
     * Null means not set, unlike the other Booleans, which get defaults.
     */
    @Nullable
    private Boolean includeChain;

    @Nullable
    private Boolean includeTimestamp;

    private String validLabel = "[Sig OK]";

    private String validationNote;

    private Boolean showInvalid = ServerConfig.sigCheckInvalidRejectDefault;

    private String invalidLabel = "[Sig INVALID]";

    private String invalidNote;

    private Boolean showUnsigned = ServerConfig.sigCheckNoSigRejectDefault;

    private String unsignedLabel = "[NO Sig]";

    private String unsignedNote;

    /**
     * The default is an immutable empty list. Use setExcludedFields to change it.
     */
    private List<String> excludedFields = Collections.emptyList();

    public Long getConfigId() {
        return configId;
    }

    public Integer getFileNameMode() {
        return fileNameMode;
    }

    public String getOutputExtensions() {
        return outputExtensions;
    }

    public String getOutputDirectory() {
        return outputDirectory;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getPrefix() {
        return prefix;
    }

    public Integer getRetryCount() {
        return retryCount;
    }

    public String getTemplate() {
        return template;
    }

    public String getSignerName() {
        return signerName;
    }

    public String getReason() {
        return reason;
    }

    public Boolean getShowDetails() {
        return showDetails;
    }

    @Nullable
    public Boolean getIncludeChain() {
        return includeChain;
    }

    @Nullable
    public Boolean getIncludeTimestamp() {
        return includeTimestamp;
    }

    public String getValidLabel() {
        return validLabel;
    }

    public String getValidationNote() {
        return validationNote;
    }

    public String getInvalidLabel() {
        return invalidLabel;
    }

    public String getInvalidNote() {
        return invalidNote;
    }

    public String getUnsignedLabel() {
        return unsignedLabel;
    }

    public String getUnsignedNote() {
        return unsignedNote;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(List<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

}
