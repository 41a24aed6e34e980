package welroren.secsignersigg;

import org.jetbrains.annotations.Nullable;

import welroren.mail.SmtpHostPort;

/**
 * Transfer object for mail settings; most fields start from ServerConfig defaults, only the host
 * and port can be changed after construction.
 */
public class MailSettings extends TransferObject {
    private static final long serialVersionUID = 5012287149511017714L;
    private String username;
    private String password;
    private String fromAddress;
    private String toAddress;
    private Integer port;
    private String domain;
    private String authMechanism;
    private Boolean useTls;
    /**
     * Null means not configured, so callers must handle three states, not just true and false.
     */
    @Nullable
    private Boolean requireAuth;
    @Nullable
    private Boolean verifyCert;
    private Boolean startTls;
    private Boolean enabled;
    /**
     * The default timeout comes from a ServerConfig constant, before the constructor body runs.
     */
    private Integer timeoutSeconds = ServerConfig.mailAdminMinimumIntervalDefault;
    private Integer retryCount;
    private SmtpHostPort hostPort;

    /**
     * Defaults are copied from ServerConfig at construction time, so later changes to those
     * constants do not affect existing instances.
     */
    public MailSettings() {
        startTls=ServerConfig.startupSendAdminEmailDefault;
        enabled=ServerConfig.mailAdminSenderrorEmailDefault;
        retryCount=ServerConfig.ocspErrorMinimumIntervalDefault;
        useTls=ServerConfig.unusedDefaultDisabled;
        port=ServerConfig.unusedDefaultPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public Integer getPort() {
        return port;
    }

    public String getDomain() {
        return domain;
    }

    public String getAuthMechanism() {
        return authMechanism;
    }

    public Boolean getUseTls() {
        return useTls;
    }

    @Nullable
    public Boolean getRequireAuth() {
        return requireAuth;
    }

    @Nullable
    public Boolean getVerifyCert() {
        return verifyCert;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public SmtpHostPort getHostPort() {
        return hostPort;
    }

    public void setHostPort(SmtpHostPort hostPort) {
        this.hostPort=hostPort;
    }

}
