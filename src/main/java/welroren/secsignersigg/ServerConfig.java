/*
 * Turns the server's property source into typed settings for sockets, TLS, mail relays, databases,
 * single sign-on tokens, portal storage and background jobs. Almost every method builds a property
 * key, sometimes from an index or a database prefix, and reads it through the PropertyUtil held by
 * the GeneralOptions base, passing a fallback value. Numbered families such as allowed clients,
 * blocked message IDs, certificate files and approved starters are read from index 0 upward and
 * stop at the first missing key. Secret getters try a plain key and otherwise pass an encrypted
 * variant through PasswordUtil.decryptPassword. Only getOauthHttpsCaCerts keeps state, a cached
 * certificate list, so no method here depends on another having been called first.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;
import welroren.http.TCPHostPort;
import welroren.mail.SmtpHostPort;

/** Accessor for the configuration with global application server properties */
public class ServerConfig extends GeneralOptions
            implements Marker2
    {
    /**
     * Public defaults that the getters below pass as fallbacks. Keeping them as named constants
     * lets other code show or compare against the same values without repeating the numbers.
     */
    public static final Integer mailAdminMinimumIntervalDefault = 0;
    public static final Boolean startupSendAdminEmailDefault = true;
    public static final Boolean mailAdminSenderrorEmailDefault = false;
    public static final Integer ocspErrorMinimumIntervalDefault = 0;
    public static final Boolean unusedDefaultDisabled = false;
    public static final Integer unusedDefaultPort = 25;

    /**
     * A port default of -1 marks the SMTP listener as not configured. The retry defaults allow 11
     * attempts with at most 180 as the wait value, and the warn-mail thresholds start at 0.
     */
    public static final Integer smtpPortDefault = -1;
    public static final Integer smtpListenBacklogDefault = 50;
    public static final Integer smtpSendToPortDefault = 25;
    public static final Boolean smtpSendToTlsDefault = false;
    public static final Integer smtpSendToTimeoutDefault = 3600;
    public static final Boolean smtpCopyAllMailsDefault = false;
    public static final Boolean smtpCopyUnsignedMailsDefault = false;
    public static final Boolean smtpCopyErrorMailsDefault = false;
    public static final Boolean unusedDefaultDisabled2 = false;
    public static final Boolean smtpSendReportDefault = false;
    public static final Boolean smtpArchiveSignedDefault = false;
    public static final Boolean smtpKeepFileDailySubdirDefault = false;
    public static final Boolean smtpSignIncludeSigInPdfDefault = false;
    public static final Integer smtpMaxRetryDefault = 11;
    public static final Integer smtpRetryMaxWaitDefault = 180;
    public static final Integer smtpRetryWarnMailThresholdDefault = 0;
    public static final Integer smtpRetryAdminWarnMailThresholdDefault = 0;
    public static final Boolean smtpLogPartDetailsDefault = false;

    /**
     * The signature-check listener uses the same pattern as the signing listener: port -1 when
     * unset, backlog 50, relay port 25, and both reject switches off.
     */
    public static final Integer sigCheckPortDefault = -1;
    public static final Integer sigCheckListenBacklogDefault = 50;
    public static final Integer sigCheckSendToPortDefault = 25;
    public static final Boolean sigCheckSendToTlsDefault = false;
    public static final Boolean sigCheckInvalidRejectDefault = false;
    public static final Boolean sigCheckNoSigRejectDefault = false;

    /**
     * The inbox listener defaults to port -1 and backlog 50, like the other SMTP listeners.
     */
    public static final Integer inboxPortDefault = -1;
    public static final Integer inboxListenBacklogDefault = 50;

    /**
     * Holds the certificate list built by getOauthHttpsCaCerts after its first successful load. It
     * stays null until then, and also stays null when no certificate could be loaded.
     */
    private CookieWriter cachedCertificateSource;

    /**
     * Static key builders, usable without an instance. For n = 3 the first returns
     * "secappserver.smtp.sign.divert.to.3.in" and the second the same key ending in ".out". The
     * instance getters further down read through these builders.
     */
    public static String getProxyPropertyPrefix(int n) { return "secappserver.smtp.sign.divert.to." + n + ".in"; }
    public static String signDivertOutKey(int n) { return "secappserver.smtp.sign.divert.to." + n + ".out"; }

    /**
     * Key pair for subject rewriting. For n = 0 the keys end in "replace.0.input" and
     * "replace.0.output", read by getSubjectReplaceInput and getSubjectReplaceOutput.
     */
    public static String subjectReplaceInputKey(int n) { return "secappserver.smtp.sign.subject.replace."+n+".input"; }
    public static String subjectReplaceOutputKey(int n) { return "secappserver.smtp.sign.subject.replace."+n+".output"; }

    /**
     * Index-numbered allow-list keys for the three SMTP listeners; for example, n = 2 gives
     * "secappserver.smtp.client.allowed.2".
     */
    public static String smtpClientAllowedKey(int n) { return "secappserver.smtp.client.allowed."+n; }
    public static String inboxClientAllowedKey(int n) { return "secappserver.smtp.inbox.client.allowed."+n; }
    public static String sigCheckClientAllowedKey(int n) { return "secappserver.smtp.sigcheck.client.allowed."+n; }

    /**
     * The property source is handed to GeneralOptions; every getter reaches it through
     * getProperties().
     */
    public ServerConfig(PropertyUtil _properties)
        { super(_properties); }

    /**
     * No fallback is passed here, so when the licence key is absent the result is whatever the
     * one-argument lookup gives.
     */
    public String getLicenceFilePath()
        { return getProperties().getProperty("welroren.licence"); }

    /**
     * Requesting client certificates defaults to on, while verbose logging defaults to off.
     */
    public boolean isTlsRequestClientAuth() { return isTrue("secappserver.tlsRequestClientAuth", true); }
    public boolean isVerboseLogging() { return isTrue("secappserver.log.verbose", false); }
    /**
     * The fallback of 300_000 milliseconds equals 5 minutes. The server ID falls back to 1.
     */
    public int    getSocketTimeoutMillis()  { return getProperties().getPropertyInt("secappserver.sockettimeout", 300_000); }
    public int    getServerId()  { return getProperties().getPropertyInt("secappserver.serverid", 1); }
    /** The SecPKI socket servers' ports (-1: not started), their bind address (all addresses when unset) and accept backlog. */
    public int    getPlainPort() { return getProperties().getPropertyInt("secappserver.plain.port", -1); }
    public int    getTlsPort() { return getProperties().getPropertyInt("secappserver.tls.port", -1); }
    public String getBindAddress() { return getProperties().getProperty("secappserver.bind.address"); }
    public int    getListenBacklog() { return getProperties().getPropertyInt("secappserver.listenbacklog", 50); }

    /**
     * Two independent switches with opposite defaults: the blocking random device is off unless
     * set, the non-blocking one is on.
     */
    public boolean isDevRandomEnabled() { return isTrue("secappserver.devrandom", false); }
    public boolean isDevUrandomEnabled() { return isTrue("secappserver.devurandom", true); }

    /**
     * A master password file name and a console-read switch. Both are plain reads; which one wins
     * is decided by the caller.
     */
    public String getMasterPasswordFilename() { return getProperties().getProperty("secappserver.masterpassword.filename"); }
    public boolean isMasterPasswordReadFromConsole() { return isTrue("secappserver.masterpassword.readfromconsole", false); }

    /**
     * Three hardware security module settings, read as plain strings with no fallback.
     */
    public String getHsmPartitionLabel() { return getProperties().getProperty("secsignerapi.safenet.luna.partitionlabel"); }
    public String getHsmCryptoOfficerPassword() { return getProperties().getProperty("secsignerapi.safenet.luna.cryptoofficerpasswd"); }
    public String getHsmMasterKeyAlias() { return getProperties().getProperty("secsignerapi.safenet.luna.masterkeyalias"); }

    /**
     * Exposed as a static method so the key name can be used, for example in messages, without a
     * ServerConfig instance.
     */
    public static String tlsAuthClientCertKey() { return "secappserver.tlsauthasclient.cert"; }
    public String getTlsAuthClientCertFile() { return getProperties().getProperty(tlsAuthClientCertKey()); }
    public String getTlsAuthClientPrivKeyFile() { return getProperties().getProperty("secappserver.tlsauthasclient.privkey"); }
    /**
     * Java evaluates method arguments before the call, so decryptPassword runs on the encrypted
     * key on every call, even when the plain privkeypasswd key is set and its value is the one
     * returned.
     */
    public String getTlsAuthClientPrivKeyPassword()
        { return getProperties().getProperty("secappserver.tlsauthasclient.privkeypasswd",
                            PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.tlsauthasclient.encrprivkeypasswd"))); }

    /**
     * For n = 1 and kn = 2 the key is "secappserver.tls.server.1.certfilename.2".
     */
    public static String tlsServerCertKey(int n, int kn) { return "secappserver.tls.server." + n + ".certfilename."+kn; }

    /**
     * Looks up the indexed certificate key first. Only server 0 has a fallback to the older flat
     * key names: "secappserver.tlsServerCertFileName" for kn = 0 and, for kn = 2,
     * "secappserver.tlsServerCertFileName.2". Any other server index returns the indexed lookup,
     * which may be null.
     */
    public String getTlsServerCertFileName(int n, int kn)
        {
            String result = getProperties().getProperty(tlsServerCertKey(n, kn));
            // The nested if without braces binds to this outer condition, so both flat-key
            // branches run only when the indexed lookup returned null and n is 0.
            if (result == null && n == 0)
                if (kn == 0)
                    result = getProperties().getProperty("secappserver.tlsServerCertFileName");
                else
                    result = getProperties().getProperty("secappserver.tlsServerCertFileName."+kn);
            return result;
        }

    /**
     * Same scheme as the certificate lookup: "secappserver.tls.server.<n>.keyfilename" first, then
     * the flat "secappserver.tlsServerKeyFileName" only for server 0.
     */
    public String getTlsServerKeyFileName(int n)
        {
            String result = getProperties().getProperty("secappserver.tls.server."+n+".keyfilename");
            if (result == null && n == 0)
                result = getProperties().getProperty("secappserver.tlsServerKeyFileName");
            return result;
        }

    /**
     * Tries three sources in turn. The first two read the same plain privkeypasswd key and differ
     * only in which encrypted key name supplies the decrypted fallback ("encrprivkeypasswd", then
     * "privkeyencrpasswd"). The third, for server 0 only, uses the flat tlsServerKeyPassword and
     * EncrTlsServerKeyPassword keys.
     */
    public String getTlsServerKeyPassword(int n)
        {
            String result = getProperties().getProperty("secappserver.tls.server."+n+".privkeypasswd",
                                                        PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.tls.server." + n + ".encrprivkeypasswd")));
            // Reached only when neither the plain key nor the first encrypted variant produced a
            // value.
            if (result == null)
                result = getProperties().getProperty("secappserver.tls.server."+n+".privkeypasswd",
                                                     PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.tls.server." + n +".privkeyencrpasswd")));
            // Only server 0 can fall back to the flat key pair.
            if (result == null && n == 0)
                result = getProperties().getProperty("secappserver.tlsServerKeyPassword",
                                                     PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.EncrTlsServerKeyPassword")));
            return result;
        }

    public boolean isTlsAuthAsClient() { return isTrue("secappserver.tls.authAsClient", false); }
    /**
     * The fallback resume period is 300 seconds.
     */
    public int getTlsSessionResumePeriodSeconds() { return getProperties().getPropertyInt("secappserver.tlsSessionResumePeriod", 300);}
    /**
     * Passes false to the inherited overload as this server's default.
     */
    @Override
    public boolean isUseJdkUrlConnection() { return isUseJdkUrlConnection(false); }
    public String  getUnauthenticatedRequests() { return getProperties().getProperty("secappserver.unauthentificatedrequests"); }

    /**
     * The scheduler is on unless disabled, distributed workflow is off, and the start gap defaults
     * to 5_000 milliseconds.
     */
    public boolean isSchedulerEnabled() { return isTrue("secappserver.scheduler", true); }
    public boolean isDistributedWorkflow() { return isTrue("secappserver.distributedworkflow", false); }
    public int getSchedulerStartMinimumDiffMillis() { return getProperties().getPropertyInt("secappserver.scheduler.startminimumdiffmillis", 5_000); }

    public boolean isUseAllPcscReaders() { return isTrue("secsignerapi.useallpcscreaders", false); }

    /**
     * Account name and password are read as plain strings with no fallback.
     */
    public String getRemoteSigAccountName() { return getProperties().getProperty("secsignerapi.remotesig.accountname"); }
    public String getRemoteSigPassword() { return getProperties().getProperty("secsignerapi.remotesig.password"); }
    /**
     * trimToNull collapses a blank organisation short name into null, so callers can treat blank
     * and absent alike.
     */
    public String getRemoteSigOrgShortName() { return StringUtil.trimToNull(getProperties().getProperty("secsignerapi.remotesig.orgshortname")); }

    /**
     * Plain and TLS web ports both fall back to -1; at most 100 connections are allowed unless
     * configured.
     */
    public int getWebServerPort() { return getProperties().getPropertyInt("secwebserver.port", -1); }
    public String getWebServerAddress() { return getProperties().getProperty("secwebserver.address"); }
    public int getWebServerMaxConnections() { return getProperties().getPropertyInt("secwebserver.maxcon", 100); }
    public int getWebServerTlsPort() { return getProperties().getPropertyInt("secwebserver.tls.port", -1); }
    public String getWebServerTlsAddress() { return getProperties().getProperty("secwebserver.tls.address"); }

    /**
     * Picks the host and port that mobile clients are told to reach. A null orgId means the first
     * organisation. For that organisation an explicit secsignidserver.mobile.hostport value wins;
     * for every other organisation, or when that key is unset, the host and port come from the
     * organisation's configured base URL.
     */
    public TCPHostPort getMobileHostPort(Long orgId) throws MalformedURLException
        {
            // The first organisation ID is fetched on every call, because it is needed both as the
            // null substitute and for the comparison below.
            Long rootOrgId = OrgDao.getCachedFirstOrgId();
            if (orgId == null)
                orgId = rootOrgId;

            // equals on the Long values compares numbers, not references, so an orgId passed as a
            // separate Long object still matches the root ID.
            if (orgId.equals(rootOrgId) && getProperties().getProperty("secsignidserver.mobile.hostport") != null)
                {
                    String hostPort = getProperties().getProperty("secsignidserver.mobile.hostport");
                    if (hostPort.toLowerCase().startsWith("https://")) {
                        throw new MalformedURLException(
                                "Property secsignidserver.mobile.hostport starts with 'https://'. "
                                        + "The value should only be 'host:port' without a protocol. "
                                        + "Please remove the 'https://' part before the host and restart the server.");
                    } else if (hostPort.equals("id.public-domain-here.com:443")) {
                        // An exact match with the shipped sample value is rejected, so the server
                        // refuses to advertise it until an operator changes the setting.
                        throw new MalformedURLException(
                                "Property secsignidserver.mobile.hostport is set to the default value of 'id.public-domain-here.com'. "
                                        + "Please change it to the correct value and restart the server.");
                    }

                    // 443 is passed alongside the raw string, so a value without a port part can
                    // fall back to it.
                    return new TCPHostPort(hostPort, 443, false);
                }

            // A null or empty base URL for the organisation ends the lookup with
            // MalformedURLException instead of returning a null host.
            String baseUrl = OrgConfigDao.getBaseUrl(orgId);
            if (StringUtil.isNullOrEmpty(baseUrl))
                throw new MalformedURLException("The base URL is not configured for the Acme ID Server. Check properties.");
            // The parsed URL's host and port become the result; for example, a base URL with host
            // h and port 8443 yields host h and port 8443.
            Url url = new Url(baseUrl);
            return new TCPHostPort(url.getHost(), url.getPort());
        }
    /**
     * Falls back to a fixed application identifier when none is configured.
     */
    public String getMobileAppIdentifier() { return getProperties().getProperty("secsignidserver.mobile.appidentifier", "com.example.idapp"); }
    @Deprecated
    public String getSecSignIdBaseUrl() { return getProperties().getProperty("secsignidserver.baseurl"); }
    public int getSecSignIdPort() { return getProperties().getPropertyInt("secsignidserver.port", -1); }
    public String getSecSignIdBindAddress() { return getProperties().getProperty("secsignidserver.bind.address"); }
    public boolean isSecSignIdTlsRequestClientAuth() { return isTrue("secsignidserver.tlsRequestClientAuth", false); }
    /**
     * The session timeout fallback of 28_800 seconds equals 8 hours.
     */
    public int getSecSignIdSessionTimeoutSeconds() { return getProperties().getPropertyInt("secsignidserver.sessiontimeout", 28_800); }

    public boolean isUsernameBlacklistEnabled() { return isTrue("secsignidserver.username.blacklist", false); }

    public boolean isRestClientReadXForwardedFor() { return isTrue("secsignidserver.rest.client.readxforwardedfor", false); }
    public boolean isJavaSerializedClientReadXForwardedFor() { return isTrue("secsignidserver.javaserialized.client.readxforwardedfor", false); }
    /**
     * Trims, then splits on any run of commas and whitespace, so "a, b  c" gives three entries. A
     * missing key gives an empty array; a blank value gives one empty string, because splitting an
     * empty string yields a single element.
     */
    public String[] getJavaSerializedClientAddresses() { String addresses = getProperties().getProperty("secsignidserver.javaserialized.client.addresses"); if (null == addresses) return new String[0]; else return addresses.trim().split("[,\\s]+"); }

    public boolean isMobileCheckServiceAccess() { return isTrue("secsignidserver.mobile.checkserviceaccess", false); }

    /**
     * appendIfMissing adds a trailing slash when one is missing, so callers can join file names
     * directly onto these folder values.
     */
    public String getPriorityServerRoot() { return StringUtil.appendIfMissing(getProperties().getProperty("develop.secsignidserver.priorityserverroot"), "/"); }
    public String getSourceFolder() { return StringUtil.appendIfMissing(getProperties().getProperty("develop.sourcefolder"), "/"); }
    /**
     * Reads the customlayout.filename key first and falls back to the older customlayoutdir key;
     * isCustomLayoutEnabled is true whenever either is set.
     */
    public String getCustomLayoutFileName() { String s = getProperties().getProperty("secsignidserver.customlayout.filename"); if (null == s) s = getProperties().getProperty("secsignidserver.customlayoutdir"); return s; }
    public String getAccessPassDir() { return StringUtil.appendIfMissing(getProperties().getProperty("secsignidserver.accesspassdir"), "/"); }
    public String getPortalDataDir() { return StringUtil.appendIfMissing(getProperties().getProperty("secsignidportal.datadir"), "/"); }
    public String getSecSignerDir() { return StringUtil.appendIfMissing(getProperties().getProperty("secsignidportal.secsignerdir"), "/"); }
    /**
     * The connection fallback is 100, the same as the web server's.
     */
    public int getSecSignIdMaxConnections() { return getProperties().getPropertyInt("secsignidserver.maxcon", 100); }

    public String getSecPkiAccount() { return getProperties().getProperty("secsignidserver.secpki.account"); }
    public String getSecPkiPin() { return getProperties().getProperty("secsignidserver.secpki.pin"); }
    /**
     * trimToNull turns a blank short name into null, as the other organisation short-name getters
     * do.
     */
    public String getSecPkiOrgShortName() { return StringUtil.trimToNull(getProperties().getProperty("secsignidserver.secpki.orgshortname")); }

    /**
     * The SMTP signing listener settings fall back to the class constants: port -1, backlog 50 and
     * relay port 25.
     */
    public int getSmtpPort() { return getProperties().getPropertyInt("secappserver.smtp.port", smtpPortDefault); }
    public String getSmtpBindAddress() { return getProperties().getProperty("secappserver.smtp.bind.address"); }
    public int getSmtpListenBacklog() { return getProperties().getPropertyInt("secappserver.smtp.listenbacklog", smtpListenBacklogDefault); }
    public String getSmtpDomain() { return getProperties().getProperty("secappserver.smtp.domain"); }
    public int getSmtpSendToPort() { return getProperties().getPropertyInt("secappserver.smtp.sendto.port", smtpSendToPortDefault); }
    public String getSmtpSendToAddress() { return getProperties().getProperty("secappserver.smtp.sendto.address"); }
    public String getSmtpSendToAuthUsername() { return getProperties().getProperty("secappserver.smtp.sendto.auth.username"); }
    /**
     * Three keys are tried. The plain password key wins; otherwise the "encryptedpassword" key, or
     * the older "encrpassword" key when that one is absent, is decrypted. Both inner lookups and
     * the decryption run on every call, because Java evaluates arguments first.
     */
    public String getSmtpSendToAuthPassword()
        { return getProperties().getProperty("secappserver.smtp.sendto.auth.password",
                    PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.smtp.sendto.auth.encryptedpassword",
                                                 getProperties().getProperty("secappserver.smtp.sendto.auth.encrpassword")))); }
    /**
     * Relay TLS is off by default; the STARTTLS and plain-text-only settings are returned as raw
     * strings for the caller to interpret.
     */
    public boolean isSmtpSendToTls() { return isTrue("secappserver.smtp.sendto.tls", smtpSendToTlsDefault); }
    public String getSmtpSendToStartTls() { return getProperties().getProperty("secappserver.smtp.sendto.starttls"); }
    public String getSmtpSendToPlainTextOnly() { return getProperties().getProperty("secappserver.smtp.sendto.plaintextonly"); }
    /**
     * Fallback relay timeout: 3600.
     */
    public int getSmtpSendToTimeout() { return getProperties().getPropertyInt("secappserver.smtp.sendto.timeout", smtpSendToTimeoutDefault); }
    /** The user:password with which a mail with attachments starts a signature portal workflow. */
    public String getSignaturePortalAddonCredential() { return getProperties().getProperty("secappserver.signatureportal.addon.credential", "SIGNATURE_PORTAL_ADDON:<secret>"); }

    /**
     * Three separate debug-copy switches, all off by default through their constants, so each mail
     * category can be copied on its own.
     */
    public boolean isCopyAllMailsToDebugDir() { return isTrue("secappserver.smtp.copyallmailstodebugdir", smtpCopyAllMailsDefault); }
    public boolean isCopyUnsignedMailsToDebugDir() { return isTrue("secappserver.smtp.copyunsignedmailstodebugdir", smtpCopyUnsignedMailsDefault); }
    public boolean isCopyErrorMailsToDebugDir() { return isTrue("secappserver.smtp.copyerrormailstodebugdir", smtpCopyErrorMailsDefault); }

    public String getSmtpErrorMsgSender() { return getProperties().getProperty("secappserver.smtp.errormsg.sender"); }

    /**
     * Mail signing is on unless disabled; the report, archive and daily-subdirectory switches
     * default to off.
     */
    public boolean isSmtpSignEnabled() { return isTrue("secappserver.smtp.sign", true); }
    public boolean isSendReportWithSignedMails() { return isTrue("secappserver.smtp.sendreportwithsignedmails", smtpSendReportDefault); }
    public boolean isArchiveSignedMails() { return isTrue("secappserver.smtp.archivesignedmails", smtpArchiveSignedDefault); }
    public String getKeepFileRecordDir() { return getProperties().getProperty("secappserver.smtp.keepfilerecorddirectory"); }
    public boolean isKeepFileRecordInDailySubdir() { return isTrue("secappserver.smtp.keepfilerecordindailysubdir", smtpKeepFileDailySubdirDefault); }
    public String getFilenameHeaderName() { return getProperties().getProperty("secappserver.smtp.filenameheadername"); }
    public boolean isLogPartDetails() { return isTrue("secappserver.smtp.logpartdetails",smtpLogPartDetailsDefault); }

    /**
     * The sign condition is returned as raw text; signConditionKey gives the same key name for
     * code that needs to refer to it.
     */
    public String getSignCondition() { return getProperties().getProperty("secappserver.smtp.signcondition"); }
    public static String signConditionKey() { return "secappserver.smtp.signcondition"; }
    public boolean isSignIncludeSigInPdf() { return isTrue("secappserver.smtp.sign.includesigintopdf", smtpSignIncludeSigInPdfDefault); }

    /**
     * Allow-list entries are read one index at a time through the static key builder, so callers
     * step n upward themselves.
     */
    public String getSmtpClientAllowed(int n) { return getProperties().getProperty(smtpClientAllowedKey(n)); }

    /**
     * Reads the divert pair for index n through the same static key builders used elsewhere, so
     * the keys stay in one place.
     */
    public String getSignDivertIn(int n) { return getProperties().getProperty(ServerConfig.getProxyPropertyPrefix(n)); }
    public String getSignDivertOut(int n) { return getProperties().getProperty(ServerConfig.signDivertOutKey(n));}

    public String getSubjectReplaceInput(int n) { return getProperties().getProperty(ServerConfig.subjectReplaceInputKey(n)); }
    public String getSubjectReplaceOutput(int n) { return getProperties().getProperty(ServerConfig.subjectReplaceOutputKey(n)); }

    /**
     * Up to 11 retries unless configured.
     */
    public int getSmtpMaxRetry() { return getProperties().getPropertyInt("secappserver.smtp.maxretry",smtpMaxRetryDefault); }

    /**
     * Retry wait and both warn-mail thresholds fall back to 180, 0 and 0 from the constants.
     */
    public int getSmtpRetryMaxWaitTime() { return getProperties().getPropertyInt("secappserver.smtp.retry.maxwaittime", smtpRetryMaxWaitDefault); }
    public int getSmtpRetryWarnMailThreshold() { return getProperties().getPropertyInt("secappserver.smtp.retry.warnmail.threshold", smtpRetryWarnMailThresholdDefault); }
    public int getSmtpRetryAdminWarnMailThreshold() { return getProperties().getPropertyInt("secappserver.smtp.retry.adminwarnmail.threshold", smtpRetryAdminWarnMailThresholdDefault); }

    /** The folder of the stored workflow documents; without it, their files are not checked before a workflow starts. */
    public String getDocumentPath() { return getProperties().getProperty("secappserver.workflow.documentpath"); }

    /**
     * The signature-check listener falls back to port -1 (not configured) and backlog 50.
     */
    public int    getSigCheckPort() { return getProperties().getPropertyInt("secappserver.smtp.sigcheck.port", sigCheckPortDefault); }
    /**
     * The default suffix value lists two endings in one comma-separated string; splitting it is
     * left to the caller.
     */
    public String getSigCheckSuffix() { return getProperties().getProperty("secappserver.smtp.sigcheck.suffix", ".pkcs7, -signed.pdf"); }
    public String getSigCheckBindAddress() { return getProperties().getProperty("secappserver.smtp.sigcheck.bind.address"); }
    public int    getSigCheckListenBacklog() { return getProperties().getPropertyInt("secappserver.smtp.sigcheck.listenbacklog", sigCheckListenBacklogDefault); }
    /**
     * Unlike the signing listener's domain, this one falls back to an empty string instead of
     * null.
     */
    public String getSigCheckDomain() { return getProperties().getProperty("secappserver.smtp.sigcheck.domain", ""); }
    public int getSigCheckSendToPort() { return getProperties().getPropertyInt("secappserver.smtp.sigcheck.sendto.port", sigCheckSendToPortDefault); }
    public String getSigCheckSendToAddress() { return getProperties().getProperty("secappserver.smtp.sigcheck.sendto.address"); }
    public String getSigCheckSendToAuthUsername() { return getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.username"); }
    /**
     * Same three-key order as the signing relay password: the plain key, then the decrypted
     * "encryptedpassword" key, then the decrypted "encrpassword" key.
     */
    public String getSigCheckSendToAuthPassword()
        { return getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.password",
                    PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.encryptedpassword",
                                                 getProperties().getProperty("secappserver.smtp.sigcheck.sendto.auth.encrpassword")))); }
    public boolean isSigCheckSendToTls() { return isTrue("secappserver.smtp.sigcheck.sendto.tls", sigCheckSendToTlsDefault); }
    public String getSigCheckSendToStartTls() { return getProperties().getProperty("secappserver.smtp.sigcheck.sendto.starttls"); }
    public String getSigCheckSendToPlainTextOnly() { return getProperties().getProperty("secappserver.smtp.sigcheck.sendto.plaintextonly"); }
    public String getSigCheckClientAllowed(int n) { return getProperties().getProperty(sigCheckClientAllowedKey(n)); }
    public String getSigCheckOrgShortName() { return StringUtil.trimToNull(getProperties().getProperty("secappserver.smtp.sigcheck.orgshortname")); }

    /**
     * Each check outcome (OK, invalid, no signature) has its own subject tag with a fallback and
     * its own recipient with none.
     */
    public String getSigCheckOkSubject() { return getProperties().getProperty("secappserver.smtp.sigcheck.ok.subject", "[Sig OK]"); }
    public String getSigCheckOkRecipient() { return getProperties().getProperty("secappserver.smtp.sigcheck.ok.recipient"); }

    /**
     * Rejecting mails with an invalid signature or no signature is off by default through the
     * constants.
     */
    public boolean isSigCheckInvalidReject() { return isTrue("secappserver.smtp.sigcheck.invalid.reject", sigCheckInvalidRejectDefault); }
    public String getSigCheckInvalidSubject() { return getProperties().getProperty("secappserver.smtp.sigcheck.invalid.subject", "[Sig INVALID]"); }
    public String getSigCheckInvalidRecipient() { return getProperties().getProperty("secappserver.smtp.sigcheck.invalid.recipient"); }

    public boolean isSigCheckNoSigReject() { return isTrue("secappserver.smtp.sigcheck.nosig.reject", sigCheckNoSigRejectDefault); }
    public String getSigCheckNoSigSubject() { return getProperties().getProperty("secappserver.smtp.sigcheck.nosig.subject", "[NO Sig]"); }
    public String getSigCheckNoSigRecipient() { return getProperties().getProperty("secappserver.smtp.sigcheck.nosig.recipient"); }

    /**
     * Inbox listener settings follow the sigcheck pattern, including an empty-string domain
     * fallback.
     */
    public int    getInboxPort() { return getProperties().getPropertyInt("secappserver.smtp.inbox.port", inboxPortDefault); }
    public String getInboxBindAddress() { return getProperties().getProperty("secappserver.smtp.inbox.bind.address"); }
    public int    getInboxListenBacklog() { return getProperties().getPropertyInt("secappserver.smtp.inbox.listenbacklog", inboxListenBacklogDefault); }
    public String getInboxDomain() { return getProperties().getProperty("secappserver.smtp.inbox.domain", ""); }
    public String getInboxClientAllowed(int n) { return getProperties().getProperty(inboxClientAllowedKey(n)); }

    /**
     * Timestamp allow-list entries use an inline key, "secappserver.timestamp.client.allowed.<n>",
     * with no static builder.
     */
    public String getTimestampClientAllowed(int n) { return getProperties().getProperty("secappserver.timestamp.client.allowed."+n); }
    public int    getMobilePort() { return getProperties().getPropertyInt("secappserver.mobile.port", -1); }
    /**
     * The RADIUS listener falls back to port -1; its bind address has no fallback.
     */
    public int    getRadiusPort() { return getProperties().getPropertyInt("secappserver.radius.port", -1); }
    public String getRadiusBindAddress() { return getProperties().getProperty("secappserver.radius.bind.address"); }
    /**
     * Each RADIUS client is described by index n through three keys: address, secret and name.
     */
    public String getRadiusClientAddress(int n) { return getProperties().getProperty("secappserver.radius.client."+n+".address"); }
    public String getRadiusClientSecret(int n) { return getProperties().getProperty("secappserver.radius.client."+n+".secret"); }
    public String getRadiusClientName(int n) { return getProperties().getProperty("secappserver.radius.client."+n+".name"); }
    public String getRadiusForwardAddress() { return getProperties().getProperty("secappserver.radius.forward.address"); }
    /**
     * The forward port falls back to 1812, the standard RADIUS authentication port.
     */
    public int    getRadiusForwardPort() { return getProperties().getPropertyInt("secappserver.radius.forward.port", 1812); }
    public String getRadiusForwardSecret() { return getProperties().getProperty("secappserver.radius.forward.secret"); }
    /**
     * Five LDAP settings for RADIUS, read as plain strings.
     */
    public String getRadiusLdapUrl() { return getProperties().getProperty("secappserver.radius.ldap.url"); }
    public String getRadiusLdapUser() { return getProperties().getProperty("secappserver.radius.ldap.user"); }
    public String getRadiusLdapPassword() { return getProperties().getProperty("secappserver.radius.ldap.password"); }
    public String getRadiusLdapBaseDn() { return getProperties().getProperty("secappserver.radius.ldap.basedn"); }
    public String getRadiusLdapGroup() { return getProperties().getProperty("secappserver.radius.ldap.group"); }
    public String getRadiusUserNameFormat() { return getProperties().getProperty("secappserver.radius.usernameformat"); }
    public String getRadiusSecSignIdServerUrl() { return getProperties().getProperty("secappserver.radius.secsignidserver.url"); }
    public String getRadiusPinUser() { return getProperties().getProperty("secappserver.radius.pinaccount.user"); }
    public String getRadiusPinPassword() { return getProperties().getProperty("secappserver.radius.pinaccount.password"); }
    /**
     * The card-admin REST and timestamp listeners both fall back to port -1.
     */
    public int    getCardAdminRestPort() { return getProperties().getPropertyInt("secappserver.cardadmin.rest.port", -1); }
    public int    getTimestampPort() { return getProperties().getPropertyInt("secappserver.timestamp.port", -1); }
    public String getTimestampBindAddress() { return getProperties().getProperty("secappserver.timestamp.bind.address"); }
    public int    getTimestampListenBacklog() { return getProperties().getPropertyInt("secappserver.timestamp.listenbacklog", 50); }

    /**
     * OCSP responder settings follow the listener pattern: indexed allow list, port -1, backlog
     * 50.
     */
    public String getOcspResponderClientAllowed(int n) { return getProperties().getProperty("secappserver.ocspresponder.client.allowed."+n); }
    public int    getOcspResponderPort() { return getProperties().getPropertyInt("secappserver.ocspresponder.port", -1); }
    public String getOcspResponderBindAddress() { return getProperties().getProperty("secappserver.ocspresponder.bind.address"); }
    public int    getOcspResponderListenBacklog() { return getProperties().getPropertyInt("secappserver.ocspresponder.listenbacklog", 50); }
    public String getOcspResponderOrg() { return getProperties().getProperty("secappserver.ocspresponder.org"); }
    /**
     * Fresh response generation is on unless disabled.
     */
    public boolean isOcspResponderGenFresh() { return isTrue("secappserver.ocspresponder.genfresh", true); }

    public String getOcspRegistryImportZipTrustedCertFile() { return getProperties().getProperty("secappserver.ocspregistry.importzip.trustedcert.filename"); }

    /**
     * File signing is enabled by default but not force-started.
     */
    public boolean isFileSignatureEnabled() { return isTrue("secappserver.filesignature.enable", true); }
    public boolean isFileSignatureForceStart() { return isTrue("secappserver.filesignature.forcestart", false); }
    /**
     * Resolves a per-directory setting: the indexed key first, then the shared key, then deflt.
     * For i = 1 and name "pkcs7.suffix" it tries "secappserver.filesignature.1.pkcs7.suffix", then
     * "secappserver.filesignature.pkcs7.suffix", then ".pkcs7".
     */
    private final String getFileSignatureProperty(int i, String name, String deflt)
        { String result = getProperties().getProperty("secappserver.filesignature." + i + "." + name);
          // An indexed value, even an empty string, stops the search here.
          if (null != result) return result;
          return getProperties().getProperty("secappserver.filesignature." + name, deflt);
        }
    public String getFileSignaturePkcs7Suffix(int i) { return getFileSignatureProperty(i, "pkcs7.suffix", ".pkcs7"); }
    /**
     * Passing null as deflt means no logo unless the indexed or shared key names one.
     */
    public String getFileSignaturePdfLogo(int i) { return getFileSignatureProperty(i, "pdf.signerlogo", null); }

    /**
     * File archiving and the three hash-archive switches: archiving on, force start off, tree
     * building and original-order hashing on, ID assignment for old hashes off.
     */
    public boolean isArchiveFileEnabled() { return isTrue("secappserver.archive.file.enable", true); }
    public boolean isArchiveFileForceStart() { return isTrue("secappserver.archive.file.forcestart", false); }
    public boolean isHashArchiveBuildTreeAtVerify() { return isTrue("secappserver.hasharchive.buildtreeatverify", true); }
    public boolean isHashArchiveBuildHashOnSigHashesInOriginalOrder() { return isTrue("secappserver.hasharchive.buildhashonsighashesinoriginalorder", true); }
    public boolean isHashArchiveAssignIdToOldHashes() { return isTrue("secappserver.hasharchive.assignidtooldhashes", false); }

    public boolean isNewUserCertValidityCheck() { return isTrue("secappserver.newusercert.validitycheck", true); }
    /**
     * Maps any negative number to null. The unset fallback of -1 therefore gives null, while 0 or
     * any positive number is boxed and returned.
     */
    public Integer getNewUserCertDefaultCheckType()
        { int i = getProperties().getPropertyInt("welroren.newusercert.defaultchecktype", -1);
          return (i < 0) ? null : i;
        }

    public boolean isLoginCertValidityCheck() { return isTrue("secappserver.logincert.validitycheck", false); }
    /**
     * Login certificate checks are off by default; the cache limit falls back to 3_600.
     */
    public int getLoginCertValidityCacheTimeLimit() { return getProperties().getPropertyInt("secappserver.logincert.validitycheck.cachetimelimit", 3_600); }

    /**
     * -1 is the fallback for both the user ID and the organisation ID; the static key methods
     * return the exact key names.
     */
    public int getUnlockUserId() { return getProperties().getPropertyInt("secappserver.unlock.userid", -1); }
    public static String unlockUserIdKey() { return "secappserver.unlock.userid"; }

    /**
     * The fallback is null, so an unset key and an explicit null default give the same result.
     */
    public String getUnlockSecSignId() { return getProperties().getProperty("secappserver.unlock.secsignid", null); }
    public static String unlockSecSignIdKey() { return "secappserver.unlock.secsignid"; }
    public int getUnlockSecSignIdOrgId() { return getProperties().getPropertyInt("secappserver.unlock.secsignid.orgid", -1); }

    /**
     * Same pattern as the unlock settings: numeric IDs fall back to -1, and the static methods
     * expose the key names.
     */
    public int getSuperAdminUserId() { return getProperties().getPropertyInt("secappserver.superadmin.userid", -1); }
    public static String superAdminUserIdKey() { return "secappserver.superadmin.userid"; }

    public String getSuperAdminSecSignId() { return getProperties().getProperty("secappserver.superadmin.secsignid", null); }
    public static String superAdminSecSignIdKey() { return "secappserver.superadmin.secsignid"; }
    public int getSuperAdminSecSignIdOrgId() { return getProperties().getPropertyInt("secappserver.superadmin.secsignid.orgid", -1); }

    /**
     * CRL download and tree building on import are on by default; storing and removing earlier
     * lists are off.
     */
    public boolean isCrlDownloadEnabled() { return isTrue("secappserver.crl.download.enable", true); }
    /**
     * A grace of -1 is returned when unset.
     */
    public int getCrlNextUpdateGraceMinutes() { return getProperties().getPropertyInt("secappserver.crl.nextupdate.graceminutes", -1); }
    public boolean isCrlStore() { return isTrue("secappserver.crl.store", false); }
    public boolean isCrlRemovePrevious() { return isTrue("secappserver.crl.removeprevious", false); }
    public boolean isCrlBuildTreeAtImport() { return isTrue("secappserver.crl.buildtreeatimport", true); }
    public boolean isCaCertBuildTreeAtImport() { return isTrue("secappserver.cacert.buildtreeatimport", true); }
    /**
     * The certificate check type falls back to 2, and the chain validator cache limit to 600.
     */
    public int getCertDefaultCheckType() { return getProperties().getPropertyInt("welroren.cert.defaultchecktype", 2); }
    public int getCertChainValidatorCacheTimeLimit() { return getProperties().getPropertyInt("welroren.cert.chainvalidator.cachetimelimit", 600); }
    /**
     * trimToNull makes a blank short name read as unset.
     */
    public String getKeysOrgShortName() { return StringUtil.trimToNull(getProperties().getProperty("welroren.keys.orgshortname")); }

    public boolean isOverSignEnabled() { return isTrue("oversig.enable", true); }

    /**
     * Four download or maintenance jobs, each on unless explicitly disabled.
     */
    public boolean isCertStackImportDownloadEnabled() { return isTrue("secappserver.certstackimport.download.enable", true); }
    public boolean isEidasTrustedListsDownloadEnabled() { return isTrue("secappserver.eidastrustedlists.download.enable", true); }
    public boolean isAlgoCatImportDownloadEnabled() { return isTrue("secappserver.algocatimport.download.enable", true); }
    public boolean isSoftsignUnitsDisableExpiredEnabled() { return isTrue("secappserver.softsignunits.disableExpired.enable", true); }

    /**
     * A negative index selects the unnumbered key: i = -1 reads
     * "secappserver.certstackimport.org", i = 2 reads "secappserver.certstackimport.org.2".
     */
    public String  getCertStackImportOrg(int i) { return getProperties().getProperty("secappserver.certstackimport.org"+(i < 0 ? "" : "." + i)); }

    /**
     * Only qualified trust centres are added by default; ordinary and test trust centres need
     * explicit switches.
     */
    public boolean isCertStackImportAddNewQualifiedTrustCenters()
            { return isTrue("secappserver.certstackimport.addnewqualifiedtrustcenters", true); }
    public boolean isCertStackImportAddNewTrustCenters()
            { return isTrue("secappserver.certstackimport.addnewtrustcenters", false); }
    public boolean isCertStackImportAddNewTestTrustCenters()
            { return isTrue("secappserver.certstackimport.addnewtesttrustcenters", false); }

    /**
     * Both CRL follow-ups after a certificate stack import default to off.
     */
    public boolean isCertStackImportStartCrlDownload() { return isTrue("secappserver.certstackimport.startcrldownload", false); }
    public boolean isCertStackImportLoadCrlRightAway() { return isTrue("secappserver.certstackimport.loadcrlrightwaway", false); }

    /**
     * The import folder has no fallback; removing an imported stack afterwards defaults to on.
     */
    public String  getCertStackImportDir() { return getProperties().getProperty("secappserver.certstackimport.dir"); }
    public boolean isCertStackImportRemoveImported() { return isTrue("secappserver.certstackimport.removeimportedcertstack", true); }

    /**
     * The three initial administrator certificates (auth, sig, encr) are separate keys with no
     * fallbacks.
     */
    public String  getInitAdminCertAuth() { return getProperties().getProperty("secappserver.init.admincert.auth"); }
    public String  getInitAdminCertSig() { return getProperties().getProperty("secappserver.init.admincert.sig"); }
    public String  getInitAdminCertEncr() { return getProperties().getProperty("secappserver.init.admincert.encr"); }

    public String  getInitOrg() { return getProperties().getProperty("secappserver.init.org"); }
    public String  getInitOrgShortName() { return StringUtil.trimToNull(getProperties().getProperty("secappserver.init.orgshortname")); }

    /**
     * Same index rule as getCertStackImportOrg: i < 0 reads the bare "secappserver.init.script"
     * key. trimToNull turns a blank script value into null.
     */
    public String getInitScript(int i) { return StringUtil.trimToNull(getProperties().getProperty("secappserver.init.script"+(i < 0 ? "" : "." + i))); }

    /**
     * The service name falls back to a built-in name; the logo file and the admin mail switch have
     * no value or default to off.
     */
    public String  getMobileServiceName() { return getProperties().getProperty("secappserver.mobile.servicename", "Acme ID Server"); }
    public String  getMobileServiceLogoFile() { return getProperties().getProperty("secappserver.mobile.servicelogo.filename"); }
    public boolean isMobileAccountCreationSendAdminEmail() { return isTrue("secappserver.mobile.account.creation.sendadminemail", false); }

    /**
     * Collects the IDs from "secappserver.mobile.blocked.msgid.0" upward. With .0=5, .1=x, .2=7
     * and .3 unset, the result is {5, 7}: x is logged and skipped, and the missing .3 ends the
     * scan.
     */
    public Set<Long> getBlockedMsgIds()
        { Set<Long> result = new HashSet<>();
          String key;
          String value;
          // No upper bound; the loop ends only at the first index whose key is missing.
          for (int i = 0; ; i++)
            { key = "secappserver.mobile.blocked.msgid."+i; value = getProperties().getProperty(key);
              // A value that Long.valueOf cannot parse is logged and skipped, and the scan goes on
              // to the next index.
              if (value != null)
                { try { result.add(Long.valueOf(value)); }
                  catch (Exception ex) { Logger.logError("Can't convert blocked msg id to long in property " + key + ": " + ex); }
                }
              // Tested after the add, so a parse failure does not stop the scan; only a missing
              // key does.
              if (value == null) break;
            }
          // Returns null, not an empty set, when no ID could be read, so callers must null-check.
          return result.isEmpty() ? null : result;
        }

    /**
     * The fallback of 60*60*24*30 seconds is 2,592,000.
     */
    public int getMobilePasswordTokenValiditySeconds()
        { return getProperties().getPropertyInt("secappserver.mobile.passwordtoken.validity.seconds",60*60*24*30); }  // default = 30 days


    /**
     * SAML request copies to the debug folder are off by default; encoding the GUID as a string is
     * on.
     */
    public boolean isSamlCopyToDebugDir() { return isTrue("saml.copytodebugdir", false); }
    public boolean isSamlEncodeGuidAsString() { return isTrue("saml.encodeguidasstring", true); }

    public String getOauthIdTokenKeysFolder() { return getProperties().getProperty("oauth.idtoken.keys.folder"); }
    /**
     * The plain key wins; otherwise the encrypted key is decrypted. The decryption runs on every
     * call because the argument is evaluated first.
     */
    public String getOauthIdTokenPrivKeyPassword() { return getProperties().getProperty("oauth.idtoken.privkeypasswd", PasswordUtil.decryptPassword(getProperties().getProperty("oauth.idtoken.encrprivkeypasswd"))); }

    public String getExtUserDirOauthTokenEndpointUrl() { return getProperties().getProperty("extuserdir.oauth.tokenendpoint.url"); }
    public String getExtUserDirOauthTokenEndpointUsername() { return getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.username"); }
    /**
     * Same plain-then-decrypted pattern for the token endpoint password.
     */
    public String getExtUserDirOauthTokenEndpointPassword() { return getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.password", PasswordUtil.decryptPassword(getProperties().getProperty("extuserdir.oauth.tokenendpoint.url.encrpassword"))); }
    public String getExtUserDirOauthUserInfoEndpointUrl() { return getProperties().getProperty("extuserdir.oauth.userinfoendpoint.url"); }

    /**
     * Short-term tokens fall back to 5*60 = 300 seconds; both long-term kinds to 60*60*24*7 =
     * 604,800 seconds, which is 7 days.
     */
    public int getOauthShortTermTokenValiditySeconds() { return getProperties().getPropertyInt("oauth.shorttermtoken.validity.seconds",5*60); }
    public int getOauthLongTermAisTokenValiditySeconds() { return getProperties().getPropertyInt("oauth.longtermtoken.ais.validity.seconds",60*60*24*7); }
    public int getOauthLongTermPisTokenValiditySeconds() { return getProperties().getPropertyInt("oauth.longtermtoken.pis.validity.seconds",60*60*24*7); }

    public String getXs2aPisWmPortalApiHost() { return getProperties().getProperty("xs2a.pis.wmportal.api.host"); }
    public String getXs2aPisWmPortalKeycloakUser() { return getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.user"); }
    public String getXs2aPisWmPortalKeycloakPassword() { return getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.password"); }
    public String getXs2aPisWmPortalKeycloakClientId() { return getProperties().getProperty("xs2a.pis.wmportal.api.keycloak.clientid"); }

    public boolean isOauth2StepAuthSkipSecSignIdAuth() { return isTrue("oauth.2stepauth.skipsecsignidauth", false); }

    /**
     * Loads the CA certificates from "oauth.https.ca.certs.file.0" upward, stopping at the first
     * missing key. A file that parses as PEM adds each of its entries; otherwise the whole file is
     * added as one certificate. The list is built once and then served from the field.
     */
    public CookieWriter getOauthHttpsCaCerts()
        { if (cachedCertificateSource != null) return cachedCertificateSource;
          List<byte[]> certs = new LinkedList<>();
          // The scan has no upper bound and ends at the first index whose key is missing.
          for (int i = 0; ; i++)
            { final String key = "oauth.https.ca.certs.file." + i;
              String filename = getProperties().getProperty(key);
              if (filename != null)
                { try {
                  // Any read or parse failure below lands in the outer catch, which logs it and
                  // moves on to the next index instead of aborting the whole load.
                  byte[] certbytes = FileUtil.readFileBytes(filename);
                  DocumentContent pem[] = null;
                  try {
                    // A PEM parse failure is only traced; pem stays null, which selects the
                    // raw-bytes branch below.
                    pem = PemUtils.parsePem(certbytes);
                  } catch (Exception ex) {
                    Logger.logTrace("Can't parse " + filename + " as PEM. Will try it as DER: " + ex);
                  }
                  // An empty PEM result is treated like a failed parse, so the file bytes are kept
                  // as a single DER certificate.
                  if (pem != null && pem.length > 0)
                      { for (DocumentContent dc : pem)
                            certs.add(dc.getContent());
                        Logger.logInfo("Loaded " + pem.length + " certificates from " + filename + " as configured in " + key);
                      }
                  else
                      { certs.add(certbytes);
                        Logger.logInfo("Loaded one certificate from " + filename + " as configured in " + key);
                      }

                  } catch (Exception e) { Logger.logError("Can't read certs in " + filename + " configured in property " + key + ": " + e); }
                }
              else
                  break;
            }
          // An empty list is stored as null, not as an empty CertificateList, so callers see null
          // when nothing was loaded.
          cachedCertificateSource  = (certs.isEmpty())
                  ? null
                  : new CertificateList(certs);
          return cachedCertificateSource;
        }

    public String getExtUserDirDataImportCasUrl() { return getProperties().getProperty("extuserdir.oauth.dataimport.cas.url"); }
    public String getExtUserDirDataImportCasUser() { return getProperties().getProperty("extuserdir.oauth.dataimport.cas.user"); }
    public String getExtUserDirDataImportCasPassword() { return getProperties().getProperty("extuserdir.oauth.dataimport.cas.password"); }
    public String getExtUserDirDataImportCasClientId() { return getProperties().getProperty("extuserdir.oauth.dataimport.cas.clientid"); }
    public String getExtUserDirDataExportPmpUrl() { return getProperties().getProperty("extuserdir.oauth.dataexport.pmp.url"); }
    public String getPsd2CafAuthApiEndpoint() { return getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.apiendpoint"); }
    public String getPsd2CafAuthUser() { return getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.user"); }
    public String getPsd2CafAuthPassword() { return getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.auth.password"); }
    public String getPsd2CafUrl() { return getProperties().getProperty("extuserdir.oauth.dataexport.psd2.caf.url"); }
    public boolean isPsd2CafRequestLogging() { return isTrue("extuserdir.oauth.dataexport.psd2.caf.request.logging",false); }

    /**
     * The second export delay falls back to 0.
     */
    public String getBbsUrl1() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.url1"); }
    public String getBbsUrl2() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.url2"); }
    public String getBbsUser() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.user"); }
    public String getBbsPassword() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.password"); }
    public String getBbsClientId() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.clientid"); }
    public String getBbsPath() { return getProperties().getProperty("extuserdir.oauth.dataexport.bbs.path"); }
    public int getBbs2ndExportMinutes() { return getProperties().getPropertyInt("extuserdir.oauth.dataexport.bbs.2ndexport.minutes", 0); }

    /**
     * Fallback lifetimes: 30 seconds for authorization codes, 60 for access tokens, 3600 for
     * refresh tokens.
     */
    public int getAuthorizeCodeLifeSeconds() { return getProperties().getPropertyInt("oauth.authorizecode.lifeseconds",30); }
    public int getAccessTokenLifeSeconds() { return getProperties().getPropertyInt("oauth.accesstoken.lifeseconds",60); }
    public int getRefreshTokenLifeSeconds() { return getProperties().getPropertyInt("oauth.refreshtoken.lifeseconds",3600); }

    /**
     * The push-service getters that follow are all marked deprecated and read plain keys.
     */
    @Deprecated
    public String getApsEnvironmentAddress() { return getProperties().getProperty("secappserver.mobile.aps.environment.address"); }

    @Deprecated
    public String getApsOsxEnvironmentAddress() { return getProperties().getProperty("secappserver.mobile.aps.osx.environment.address"); }

    @Deprecated
    public String getApsProviderCertFile() { return getProperties().getProperty("secappserver.mobile.aps.provider.certfilename"); }

    /**
     * Two attempts, as with the TLS server password: the plain privkeypasswd key paired first with
     * the decrypted "encrprivkeypasswd" key, then with the decrypted "privkeyencrpasswd" key.
     */
    @Deprecated
    public String getApsProviderPrivKeyPassword()
        { String result = getProperties().getProperty("secappserver.mobile.aps.provider.privkeypasswd",
                                                      PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.mobile.aps.provider.encrprivkeypasswd")));
          // The second lookup only matters when the first yielded null; it can then fill the
          // result from the alternative encrypted key.
          if (result == null)
          result = getProperties().getProperty("secappserver.mobile.aps.provider.privkeypasswd",
                                               PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.mobile.aps.provider.privkeyencrpasswd")));
          return result;
        }

    @Deprecated
    public String getApsOsxProviderCertFile() { return getProperties().getProperty("secappserver.mobile.aps.osx.provider.certfilename"); }

    /**
     * Same two-step lookup for the OS X provider key password.
     */
    @Deprecated
    public String getApsOsxProviderPrivKeyPassword()
        { String result = getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeypasswd",
                                                      PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.mobile.aps.osx.provider.encrprivkeypasswd")));
          if (result == null)
            result = getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeypasswd",
                                                 PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.mobile.aps.osx.provider.privkeyencrpasswd")));
          return result;
        }

    /**
     * The ticket timeout falls back to 60*60*24 = 86,400 seconds.
     */
    public int getEmailConfirmTicketTimeoutSeconds()
        { return getProperties().getPropertyInt("secsignidserver.emailaddressconfirm.tickettimeout.seconds",60*60*24); }  // default = 24 hours

    /**
     * Credentials and short name for the fallback request forwarder; the short name is trimmed to
     * null like the others.
     */
    public String getFallbackRequestForwarderAccountName()
        { return getProperties().getProperty("secsignid.fallback.requestforwarder.accountname"); }
    public String getFallbackRequestForwarderPassword()
        { return getProperties().getProperty("secsignid.fallback.requestforwarder.password"); }
    public String getFallbackRequestForwarderOrgShortName()
        { return StringUtil.trimToNull(getProperties().getProperty("secsignid.fallback.requestforwarder.orgshortname")); }
    /**
     * The thread interval falls back to -1; the request age limit to 10 days; the batch size to
     * 50.
     */
    public int getFallbackRequestForwarderThreadIntervalMillis()
        { return getProperties().getPropertyInt("secsignid.fallback.requestforwarder.threadinterval.millis", -1); }
    public int getFallbackRequestMaxAgeDays()
        { return getProperties().getPropertyInt("secsignid.fallback.request.maxage.days", 10); }
    public int getFallbackRequestForwarderBatchSizeMax()
        { return getProperties().getPropertyInt("secsignid.fallback.requestforwarder.batchsize.max", 50); }

    public String getDebugDir() { return getProperties().getProperty("secappserver.debugdir"); }

    /**
     * Admin mail addresses are plain reads; the SMTP server comes from the inherited
     * getGeneralSmtpServer with the given key prefix.
     */
    public String getMailAdminTo() { return getProperties().getProperty("secappserver.mail.admin.to"); }
    public String getMailAdminFrom() { return getProperties().getProperty("secappserver.mail.admin.from"); }
    public String getMailAdminReplyTo() { return getProperties().getProperty("secappserver.mail.admin.replyto"); }
    public SmtpHostPort getMailAdminSmtpServer() { return getGeneralSmtpServer("secappserver.mail.admin.provider"); }
    /**
     * The minimum interval between admin mails defaults to 0; the startup mail is on and the error
     * mail off by default, from the constants.
     */
    public int getMailAdminMinimumInterval() { return getProperties().getPropertyInt("secappserver.mail.admin.minimuminterval",mailAdminMinimumIntervalDefault); }
    public boolean isStartupSendAdminEmail() { return isTrue("secappserver.startup.sendadminemail",startupSendAdminEmailDefault); }
    public boolean isMailAdminSenderrorEmail() { return isTrue("secappserver.mail.admin.senderroremail",mailAdminSenderrorEmailDefault); }

    /**
     * Cache limits: 300 for PIN authentication, 60 for data-processing permissions.
     */
    public int getPinAuthCacheTimeLimit() { return getProperties().getPropertyInt("secappserver.pinauth.cachetimelimit", 300); }

    public int getDataProcessPermissionCacheTimeLimit()
        { return getProperties().getPropertyInt("secappserver.dataprocess.permission.cachetimelimit", 60); }

    /**
     * A fixed database prefix that is not read from the properties.
     */
    public static String getSecPkiDbName() { return "secpkidb"; }

    /**
     * Splits lta.connectionid.list on commas and spaces, skipping empty tokens. For example "a,
     * b,,c" gives {"a","b","c"}; an unset or blank value gives an empty array.
     */
    public String[] getLtaConnectionIds()
        { LinkedList<String> result = new LinkedList<>();
          // The empty fallback lets trim run without a null check.
          String connIdList = getProperties().getProperty("lta.connectionid.list", "").trim();
          if (!connIdList.isEmpty())
              { StringTokenizer st = new StringTokenizer(connIdList, ", ");
                while (st.hasMoreTokens())
                      result.add(st.nextToken());
              }
          return result.toArray(new String[] {});
        }

    /**
     * The alias "drvdb" is offered only when drvdb.Schema is set; otherwise null tells callers
     * that database is not configured.
     */
    public String getDrvDbAlias() { return (null != getDrvDbSchema()) ? "drvdb" : null; }

    public boolean isSecSignIdPortalConnectionActive() { return isTrue("secsignidportal.connection.active", false); }

    /**
     * OCSP replication settings: connections off by default; publication and both subscribers are
     * plain reads.
     */
    public boolean isOcspConnectionsActive() { return isTrue("dave.ocsp.connections.active", false); }
    public String getOcspReplicationPublication() { return getProperties().getProperty("dave.ocsp.replication.publication"); }
    public String getOcspReplicationSubscriberA() { return getProperties().getProperty("dave.ocsp.replication.subscriber.a"); }
    public String getOcspReplicationSubscriberB() { return getProperties().getProperty("dave.ocsp.replication.subscriber.b"); }
    public boolean isOcspFillKeyUsageColumns() { return isTrue("dave.ocsp.fillkeyusagecolumns",false); }
    /**
     * Static access to the same key that isOcspFillKeyUsageColumns reads.
     */
    public static String ocspFillKeyUsageColumnsKey() { return "dave.ocsp.fillkeyusagecolumns"; }

    /**
     * The per-database getters below append a fixed suffix to the caller's prefix; prefix
     * "secpkidb" with ".DBType" reads "secpkidb.DBType".
     */
    public String getDbType(String prefix) { return getProperties().getProperty(prefix + ".DBType"); }
    /**
     * "SEQUENCE" is the fallback ID generation type.
     */
    public String getDbAutoIdType(String prefix) { return getProperties().getProperty(prefix+".autoIdType","SEQUENCE"); }
    /**
     * Reads the fixed "secpkidb.Schema" key and throws NullPointerException with the given message
     * when it is absent, so startup fails early without a schema.
     */
    public String getSecPkiDbSchema()
            { String result = getProperties().getProperty("secpkidb.Schema");
              Objects.requireNonNull(result, "Property db.schema.secpki defining the data base schema holding the SecPKI tables is missing.");
              return result;
            }
    public String getDrvDbSchema() { return getProperties().getProperty("drvdb.Schema"); }
    public String getPortalDbSchema() { return getProperties().getProperty("portaldb.Schema"); }
    /**
     * Falls back to the user name "secpki"; the admin user and password fall back to empty
     * strings.
     */
    public String getDbUserName(String prefix) { return getProperties().getProperty(prefix + ".UserName", "secpki"); }
    public String getDbAdminUser(String prefix) { return getProperties().getProperty(prefix + ".adminUser", ""); }
    public String getDbAdminPassword(String prefix) { return getProperties().getProperty(prefix + ".adminPassword", ""); }
    public String getDbUrlProtocol(String prefix) { return getProperties().getProperty(prefix + ".URLProtocol"); }

    public String getDbSslMode(String prefix) { return getProperties().getProperty(prefix + ".ssl.sslMode"); }
    public String getDbSslKeyStore(String prefix) { return getProperties().getProperty(prefix + ".ssl.keyStore"); }
    public String getDbSslKeyStoreType(String prefix) { return getProperties().getProperty(prefix + ".ssl.keyStoreType"); }
    /**
     * Two attempts, each with its own encrypted key as the decrypted fallback: "keyStorePassword"
     * with "encrkeyStorePassword", then "KeyStorePassword" (capital K) with
     * "keyStoreEncrPassword".
     */
    public String getDbSslKeyStorePassword(String prefix)
        { String result = getProperties().getProperty(prefix + ".ssl.keyStorePassword",
                                                      PasswordUtil.decryptPassword(getProperties().getProperty(prefix + ".ssl.encrkeyStorePassword")));
          // Reached only when the first pair yielded null.
          if (result == null)
            result = getProperties().getProperty(prefix + ".ssl.KeyStorePassword",
                                                 PasswordUtil.decryptPassword(getProperties().getProperty(prefix + ".ssl.keyStoreEncrPassword")));
          return result;
        }
    public String getDbSslTrustStore(String prefix) { return getProperties().getProperty(prefix + ".ssl.trustStore"); }
    public String getDbSslTrustStoreType(String prefix) { return getProperties().getProperty(prefix + ".ssl.trustStoreType"); }
    /**
     * Same two-pass scheme for the trust store: "trustStorePassword" with
     * "encrtrustStorePassword", then the same plain key with "trustStoreEncrPassword".
     */
    public String getDbSslTrustStorePassword(String prefix)
        { String result = getProperties().getProperty(prefix + ".ssl.trustStorePassword",
                                                      PasswordUtil.decryptPassword(getProperties().getProperty(prefix + ".ssl.encrtrustStorePassword")));
          if (result == null)
            result = getProperties().getProperty(prefix + ".ssl.trustStorePassword",
                                                 PasswordUtil.decryptPassword(getProperties().getProperty(prefix + ".ssl.trustStoreEncrPassword")));
          return result;
        }
    public String getDbSslEncryptionLevel(String prefix) { return getProperties().getProperty(prefix + ".ssl.encryptionLevel"); }
    public String getDbSslEncryptionTypes(String prefix) { return getProperties().getProperty(prefix + ".ssl.encryptionTypes"); }
    public String getDbSslChecksumLevel(String prefix) { return getProperties().getProperty(prefix + ".ssl.checksumLevel"); }
    public String getDbSslChecksumTypes(String prefix) { return getProperties().getProperty(prefix + ".ssl.checksumTypes"); }
    public String getDbSslAuthenticationServices(String prefix) { return getProperties().getProperty(prefix + ".ssl.authenticationServices"); }

    /**
     * The driver type falls back to -1; the nolock and xactAbortSuspended switches default to off.
     */
    public int getDbDriverType(String prefix) { return getProperties().getPropertyInt(prefix + ".DriverType", -1); }
    public boolean isDbNoLock(String prefix) { return isTrue(prefix + ".nolock", false); }
    public boolean isDbXactAbortSuspended(String prefix) { return isTrue(prefix + ".xactAbortSuspended", false); }
    public String getDbSchema(String prefix) { return getProperties().getProperty(prefix + ".Schema"); }
    public String getDbInitScriptDir(String prefix) { return getProperties().getProperty(prefix + ".initscriptdir"); }
    public String getDbUpdateDir(String prefix) { return getProperties().getProperty(prefix + ".updatedir"); }

    /**
     * Connection-pool defaults: version "1.0", 255 connections, idle timeout 300, login timeout
     * 20, checkout timeout 120.
     */
    public String getDbConnectionPoolVersion(String prefix) { return getProperties().getProperty(prefix + ".ConnectionPoolVersion","1.0"); }
    public int getDbMaxConn(String prefix) { return getProperties().getPropertyInt(prefix + ".MaxConn", 255); }
    public int getDbIdleTimeout(String prefix) { return getProperties().getPropertyInt(prefix + ".IdleTimeout", 300); }
    public int getDbLoginTimeout(String prefix) { return getProperties().getPropertyInt(prefix + ".LoginTimeout", 20); }
    public int getDbCheckoutTimeout(String prefix) { return getProperties().getPropertyInt(prefix + ".CheckoutTimeout", 120); }
    /**
     * A value of 0 is the fallback for the time limit, the maximum checkout count, the statement
     * cache size and the prefetch size.
     */
    public int getDbConnectionTimeLimit(String prefix) { return getProperties().getPropertyInt(prefix + ".DBConnectionTimeLimit", 0); }
    public int getDbMaxCheckout(String prefix) { return getProperties().getPropertyInt(prefix + ".MaxCheckout", 0); }
    public boolean isDbCacheStatements(String prefix) { return isTrue(prefix + ".CacheStatements", true); }
    public int getDbMaxStatementCache(String prefix) { return getProperties().getPropertyInt(prefix + ".MaxStatementCache", 0); }
    public int getDbPreFetchSize(String prefix) { return getProperties().getPropertyInt(prefix + ".PreFetchSize", 0); }
    /**
     * One connection attempt by default, with 20_000 as the pause between attempts.
     */
    public int getDbMaxAttempts(String prefix) { return getProperties().getPropertyInt(prefix + ".MaxAttempts", 1); }
    public int getDbAttemptPause(String prefix) { return getProperties().getPropertyInt(prefix + ".AttemptPause", 20_000); }
    /**
     * The empty-string fallback lets trim run safely; a whitespace-only value comes back as "".
     */
    public String getDbInitSessionStatement(String prefix)
        { return getProperties().getProperty(prefix + ".initSessionStatement", "").trim(); }
    public String getDbMysqlSessionSqlMode(String prefix)
        { return getProperties().getProperty(prefix + ".mysql.SessionSqlMode", "").trim(); }

    /**
     * The caller supplies the fallback, so each call site can choose its own level.
     */
    public int getJdbcDebugLevel(int deflt) { return getProperties().getPropertyInt("log.jdbc.debuglevel", deflt); }

    public boolean isDbconTracing() { return isTrue("dbconjdbc.Tracing", false); }
    public boolean isDbconTracingStatementExecute() { return isTrue("dbconjdbc.TracingStatementExecute", false); }
    public boolean isDbconDriverManagerLogStream() { return isTrue("dbconjdbc.driverManagerLogstream", false); }

    /**
     * Adds a dot only to a non-empty prefix: "" reads "URLProtocol", "secpkidb" reads
     * "secpkidb.URLProtocol".
     */
    public String getDbUrlProtocolWithPrefix(String prefix)
        { String p = prefix; if (! p.isEmpty()) p += "."; return getProperties().getProperty(p + "URLProtocol"); }

    /**
     * Tries the encrypted "EncrDBUserName" (decrypted) first, then the plain "UserName". Both go
     * through getDbPwdFileProperty, so a configured password file is used for both.
     */
    public String getDbUserNameOrFile(String prefix) throws IOException
        { String result;
          result = getDbPwdFileProperty(prefix, "EncrDBUserName", true);
          if (result == null)
            result = getDbPwdFileProperty(prefix, "UserName", false);
          return result;
        }
    /**
     * Three attempts: the decrypted "EncrDBPassword", then the plain "Password", then
     * "EncrPassword" decrypted here. For prefix "secpkidb" the keys read are
     * "secpkidb.EncrDBPassword", "secpkidb.Password" and "secpkidb.EncrPassword".
     */
    public String getDbPasswordOrFile(String prefix) throws IOException
        { String result;
          result = getDbPwdFileProperty(prefix, "EncrDBPassword", true);
          if (result == null)
            result = getDbPwdFileProperty(prefix, "Password", false);
          // The last attempt reads raw and decrypts outside the helper, because decrypt is false
          // in this call.
          if (result == null)
            result = PasswordUtil.decryptPassword(getDbPwdFileProperty(prefix, "EncrPassword", false));
          return result;
        }
    /**
     * Reads "<prefix>.<name>" from a separate properties file when "<prefix>.PwdFile" names one,
     * otherwise from the main properties. With decrypt set, the value is passed through
     * decryptPassword before it is returned.
     */
    private final String getDbPwdFileProperty(String prefix, String name, boolean decrypt) throws IOException
        { final String p = prefix.isEmpty() ? "" : (prefix + ".");
          PropertyUtil pwdProp = getProperties();
          // The PwdFile key itself is always read from the main properties, never from the
          // password file.
          String pwdFilename = getProperties().getProperty(p + "PwdFile", null);
          // An empty file name is treated like an unset one, so the main properties stay in use.
          if (pwdFilename != null && !pwdFilename.isEmpty())
              pwdProp = new PropertyUtil(pwdFilename);
          // Guards the lookup; the else branch raises IOException naming the password file.
          if (pwdProp != null)
            { String result = pwdProp.getProperty(p + name);
              if (decrypt)
                  result = PasswordUtil.decryptPassword(result);
              return result;
            }
          else
              throw new IOException("Passwortdatei \"" + pwdFilename + "\" wurde nicht gefunden!");
        }

    /**
     * The minimum interval between OCSP error mails defaults to 0 through its constant.
     */
    public int getOcspErrorMinimumInterval()
        { return getProperties().getPropertyInt("secappserver.mail.admin.ocsperrorminimuminterval",ocspErrorMinimumIntervalDefault); }

    public boolean isSignatureCheckImportEvidenceRecords()
        { return isTrue("secappserver.signaturecheck.importevidencerecords",false); }

    /**
     * Deleting all transferred files is off by default; the content folder has no fallback.
     */
    public boolean isTransferredFilesDeleteAll()
        { return isTrue("secsignidportal.transferredfiles.deleteall",false); }
    public String getTransferredFilesContentDir()
        { return getProperties().getProperty("secsignidportal.transferredfiles.contentdir"); }

    /**
     * At most 3 download IPs for a free user's shared link unless configured.
     */
    public int getSharedLinkFreeUserDownloadMaxIp()
        { return getProperties().getPropertyInt("secsignidportal.sharedaccesslink.freeuser.download.maxip", 3); }  // default Wert: 3 IPv

    /**
     * Shared links last 3 days for free users and 28 for premium users; cleanup runs every 60
     * minutes by default.
     */
    public int getSharedLinkFreeUserMaxAgeDays()
        { return getProperties().getPropertyInt("secsignidportal.sharedaccesslink.freeuser.maxage.days", 3); }
    public int getSharedLinkPremiumMaxAgeDays()
        { return getProperties().getPropertyInt("secsignidportal.sharedaccesslink.premiumuser.maxage.days", 28); }
    public int getSharedLinkCleanupIntervalMinutes()
        { return getProperties().getPropertyInt("secsignidportal.sharedaccesslink.cleanup.threadinterval.minutes", 60); }
    public int getPermissionCacheMaxAgeSeconds()
        { return getProperties().getPropertyInt("secsignidportal.permissioncache.maxage.seconds", 60); }
    /**
     * Positive premium checks are cached for 300 seconds by default and negative ones for only 20,
     * so a change to premium shows up sooner.
     */
    public int getPremiumCachePositiveMaxAgeSeconds()
        { return getProperties().getPropertyInt("secsignidportal.premiumcache.positive.maxage.seconds", 5 * 60 /*5 minutes*/); }
    public int getPremiumCacheNegativeMaxAgeSeconds()
        { return getProperties().getPropertyInt("secsignidportal.premiumcache.negative.maxage.seconds", 20 /*20 seconds*/); }
    /**
     * Both S3 cleanup limits fall back to 12 * 60 = 720 minutes.
     */
    public int getUnfinishedS3UploadsMaxAgeMinutes()
        { return getProperties().getPropertyInt("secsignidportal.unfinisheds3uploads.maxage.minutes", 12 * 60 /*720 minutes = 12 hours*/); }
    public int getUnreferencedS3DocsMaxAgeMinutes()
        { return getProperties().getPropertyInt("secsignidportal.unreferenceds3docs.maxage.minutes", 12 * 60 /*720 minutes = 12 hours*/); }

    /**
     * Free users default to 1024 storage, 50 upload and 50 download; premium users to 1024*100 =
     * 102,400 storage and 5*1024 = 5,120 for upload and download.
     */
    public int getQuotaFreeUserStorage() { return getProperties().getPropertyInt("secsignidportal.quota.freeuser.storage", 1024); }
    public int getQuotaPremiumUserStorage() { return getProperties().getPropertyInt("secsignidportal.quota.premiumuser.storage", 1024*100); }
    public int getQuotaFreeUserUpload() { return getProperties().getPropertyInt("secsignidportal.quota.freeuser.upload", 50); }
    public int getQuotaPremiumUserUpload() { return getProperties().getPropertyInt("secsignidportal.quota.premiumuser.upload", 5*1024); }
    public int getQuotaFreeUserDownload() { return getProperties().getPropertyInt("secsignidportal.quota.freeuser.download", 50); }
    public int getQuotaPremiumUserDownload() { return getProperties().getPropertyInt("secsignidportal.quota.premiumuser.download", 5*1024); }

    /**
     * 3 shares are required unless configured.
     */
    public int getRequiredShares() { return getProperties().getPropertyInt("secsignidportal.required.shares", 3); } // default value: 3
    public String getApprovedStarterEmail(int index) { return getProperties().getProperty("secsignidportal.approvedstarter." + index + ".emailAddress"); }
    /**
     * The modulus and public exponent are stored as hex text and decoded to bytes by
     * HexUtil.fromHex; the raw property text is also logged at info level.
     */
    public byte[] getApprovedStarterMod(int index) {
        byte[] res = HexUtil.fromHex(getProperties().getProperty("secsignidportal.approvedstarter." + index + ".mod")); Logger.logInfo(getProperties().getProperty("secsignidportal.approvedstarter." + index + ".mod"));return res; }
    public byte[] getApprovedStarterPubExp(int index) {
        byte[] res = HexUtil.fromHex(getProperties().getProperty("secsignidportal.approvedstarter." + index + ".pubexp")); Logger.logInfo(getProperties().getProperty("secsignidportal.approvedstarter." + index + ".pubexp"));return res; }

    /**
     * Maps secsignidportal.storage.location to a code: unset gives 1 after logging an error,
     * "filesystem" gives 2, "s3" gives 3, both compared ignoring case; any other value throws
     * IOException.
     */
    public int getStorageLocationType() throws IOException
        {
            final String STORAGE_LOCATION = "secsignidportal.storage.location";
            final int fileSystem = 2;
            final int amazonS3 = 3;
            String storageLocation = getProperties().getProperty(STORAGE_LOCATION);
            // 1 is kept only when the property is missing, because every other non-matching value
            // throws.
            int result = 1; // returned if the property has not been set
            if (storageLocation == null) Logger.logError("The property \"" + STORAGE_LOCATION + "\" is missing in the properties file.");
            else if (storageLocation.equalsIgnoreCase("filesystem")) result = fileSystem;
            else if ("s3".equalsIgnoreCase(storageLocation)) result = amazonS3;
            else throw new IOException("The property \"" + STORAGE_LOCATION + "\" in the properties file has the illegal value \"" + storageLocation + "\".");
            return result;
        }

    /**
     * Each S3 key prefers its plain property and falls back to the decrypted ".encrypted" variant;
     * the decryption runs on every call.
     */
    public String getS3AccessKey()
        { return getProperties().getProperty("secsignidportal.storage.amazons3.access.key",
                                             PasswordUtil.decryptPassword(getProperties().getProperty("secsignidportal.storage.amazons3.access.key.encrypted"))); }
    public String getS3SecretKey()
        { return getProperties().getProperty("secsignidportal.storage.amazons3.secret.key",
                                             PasswordUtil.decryptPassword(getProperties().getProperty("secsignidportal.storage.amazons3.secret.key.encrypted"))); }
    public String getS3BucketName() { return getProperties().getProperty("secsignidportal.storage.amazons3.bucket.name"); }
    public String getS3BucketRegion() { return getProperties().getProperty("secsignidportal.storage.amazons3.bucket.region"); }

    /**
     * Builds one StarterKeyShare per index from 0 upward, stopping at the first index without an
     * email address; mod and pubexp are read and decoded for each such index.
     */
    public StarterKeyShare[] getApprovedStarters() {
        int index = 0;
        List<StarterKeyShare> aStarters = new ArrayList<StarterKeyShare>();
        while(true) {
            String emailAddress = getApprovedStarterEmail(index);
            // Only the email key ends the scan; a missing mod or pubexp for an index that has an
            // email still yields an entry.
            if(null == emailAddress) break;
            Logger.logTrace("ApprovedStarter(" + index + "): " + emailAddress);
            byte[] mod = getApprovedStarterMod(index);
            byte[] pubExp = getApprovedStarterPubExp(index);
            // The constructor takes the exponent before the modulus, the reverse of the order in
            // which they are read.
            aStarters.add(new StarterKeyShare(emailAddress, pubExp, mod));
            index++;
        }
        // An empty array, never null, is returned when no starter is configured.
        if(!aStarters.isEmpty()) {
            Logger.logTrace("ApprovedStarters found: " + aStarters.size());
            return aStarters.toArray(new StarterKeyShare[0]);
        }
        else return new StarterKeyShare[0];
    }

    /**
     * Activation mails are sent by default, with built-in subject and message texts.
     */
    public boolean isUserActivationMailSend()
        { return isTrue("secappserver.useractivation.mail.send",true); }
    public String  getUserActivationMailSubject()
        { return getProperties().getProperty("secappserver.useractivation.mail.subject","Account aktiviert"); }
    public String  getUserActivationMailMessage()
        { return getProperties().getProperty("secappserver.useractivation.mail.message","Ihr SecPKI-Account wurde aktiviert."); }

    /**
     * Status mails follow the same pattern, all on by default.
     */
    public boolean isUserStatusMailSend()
        { return isTrue("secappserver.userstatus.mail.send",true); }
    public String  getUserStatusMailSubject()
        { return getProperties().getProperty("secappserver.userstatus.mail.subject","User Status Information"); }
    public String  getUserStatusMailMessage()
        { return getProperties().getProperty("secappserver.userstatus.mail.message","Status of UserId "); }

    /**
     * Both database switches are per prefix and default to off.
     */
    public boolean isSuspendTransactionAbort(String prefix)
        { return isTrue(prefix + ".suspendTransactionAbort", false); }
    public boolean isAutoTableCreate(String prefix) { return isTrue(prefix+".autotablecreate",false); }

    public boolean isServerSignatureUserRoleDebug() { return isTrue("welroren.serversignature.userrole.debug",false); }

    public boolean isSoapCopyToDebugDir() { return isTrue("secappserver.soap.copysoaptodebugdir", false); }
    public boolean isSoapReturnErrorAsFault() { return isTrue("secappserver.soap.returnerrorasfault", true); }

    public boolean isHashArchiveAllowBatchInsert() { return isTrue("secappserver.hasharchive.allowbatchinsert",true); }

    /**
     * Maps a fully qualified class and method identifier, compared ignoring case, to the switch
     * that controls that job. A null identifier and any identifier not listed here count as
     * enabled.
     */
    public boolean isClassFeatureEnabled(String classMethodId)
        { if (null == classMethodId) return true;
          // For example, "welroren.secpki.bl.filesignaturebl.signfilesindirectory" in any letter
          // case returns isFileSignatureEnabled().
          if (classMethodId.equalsIgnoreCase("welroren.secpki.bl.FileSignatureBL.signFilesInDirectory"))
              return isFileSignatureEnabled();
          else if (classMethodId.equalsIgnoreCase("welroren.secpki.bl.FileArchivingBL.archiveFiles"))
              return isArchiveFileEnabled();
          else if (classMethodId.equalsIgnoreCase("welroren.secpki.hasharchive.ArchiveOverSignerBL.overSign"))
              return isOverSignEnabled();
          else if (classMethodId.equalsIgnoreCase("welroren.secpki.bl.TrustedCABL.importAlgoCatFromURL"))
              return isAlgoCatImportDownloadEnabled();
          else if (classMethodId.equalsIgnoreCase("welroren.secpki.bl.TrustedCABL.importCertStackFromURL"))
              return isCertStackImportDownloadEnabled();
          else if (classMethodId.equalsIgnoreCase("welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList"))
              return isCrlDownloadEnabled();
          return true;                       // default: true
        }

    /**
     * Mobile signature API certificate and key files default to null; the password prefers the
     * plain key over the decrypted one.
     */
    public String  getMobileSignatureApiCertFile()
        { return getProperties().getProperty("secappserver.mobile.signature.api.certfilename",null); }
    public String  getMobileSignatureApiKeyFile()
        { return getProperties().getProperty("secappserver.mobile.signature.api.keyfilename",null); }
    public String  getMobileSignatureApiPrivKeyPassword()
        { return getProperties().getProperty("secappserver.mobile.signature.api.privkeypasswd",
                                             PasswordUtil.decryptPassword(getProperties().getProperty("secappserver.mobile.signature.api.encrprivkeypasswd"))); }
    /**
     * The validity period falls back to 6; using the CA from the database is off by default.
     */
    public int     getMobileSignatureApiValidityPeriod()
        { return getProperties().getPropertyInt("secappserver.mobile.signature.api.validity.period",6); }
    public boolean isMobileSignatureApiUseCaFromDb()
        { return isTrue("secappserver.mobile.signature.api.use.ca.from.db",false);                      }
    /**
     * CA certificate files are indexed by i with a null fallback, so callers step i until null.
     */
    public String  getMobileSignatureApiCaCertFile(int i)
        { return getProperties().getProperty("secappserver.mobile.signature.api.cacertfilename."+i,null); }
    /**
     * Using and updating the portal profile are both off by default.
     */
    public boolean isMobileSignatureApiUsePortalProfile()
        { return isTrue("secappserver.mobile.signature.api.use.portal.profile",false);                   }
    public boolean isMobileSignatureApiUpdatePortalProfile()
        { return isTrue("secappserver.mobile.signature.api.update.portal.profile",false);                }

    /**
     * The ACME settings are a terms-of-service URL, a folder and a key password that prefers the
     * plain key.
     */
    public String getAcmeTermsOfServiceAcceptedUrl() { return getProperties().getProperty("acme.termsofservice.accepted.url"); }
    public String getAcmeFolder() { return getProperties().getProperty("acme.folder"); }
    public String getAcmePrivKeyPassword() { return getProperties().getProperty("acme.privkeypasswd", PasswordUtil.decryptPassword(getProperties().getProperty("acme.encrprivkeypasswd"))); }
    /**
     * Returns null when unset; otherwise the trimmed value split on runs of commas and whitespace,
     * as for the Java-serialized client addresses.
     */
    public String[] getAcmeHostnamesToCertify() { String names = getProperties().getProperty("acme.hostnames.tocertify"); if (null == names) return null; else return names.trim().split("[,\\s]+"); }
    /**
     * Renewal starts 30 days before expiry unless configured; staging is off by default.
     */
    public int getAcmeRenewBeforeExpiryDays() { return getProperties().getPropertyInt("acme.renew.beforeexpiry.days", 30); }
    public boolean isAcmeLetsEncryptStaging() { return isTrue("acme.letsencrypt.staging", false); }

    /**
     * The TOTP window is 10 steps unless configured.
     */
    public int getTotpWindowSteps() { return getProperties().getPropertyInt("secsignidserver.totp.window.steps",10); }

    /**
     * The four SMS getters below are deprecated and return plain key values without fallbacks.
     */
    @Deprecated
    public String getWebSmsAccessToken()
        {
            return getProperties().getProperty("secsignidserver.websms.accesstoken");
        }

    @Deprecated
    public String getNexmoApiKey()
        {
            return getProperties().getProperty("secsignidserver.nexmo.apikey");
        }

    @Deprecated
    public String getNexmoReqSigSecret()
        {
            return getProperties().getProperty("secsignidserver.nexmo.reqsigsecret");
        }

    @Deprecated
    public String getSmsSender()
        {
            return getProperties().getProperty("secsignidserver.sms.sender");
        }

    /**
     * Credentials for the metrics endpoint, read as plain strings.
     */
    public String getMetricsHttpUsername() { return getProperties().getProperty("metrics.http.username"); }
    public String getMetricsHttpPassword() { return getProperties().getProperty("metrics.http.password"); }

    public boolean isMobileRestApiRequireAccessToken() { return isTrue("secappserver.mobile.restapi.requireaccesstoken",false); }

    public boolean isTestDatabaseCreation() { return isTrue("testdatabasecreation",false); }

    public boolean isLoggingDumpRequests() { return isTrue("secsignidserver.logging.dumprequests",false); }

    /**
     * The int lookup widens to long on return; the fallback is 60_000.
     */
    public long getLicenceCounterUpdateInterval()
        { return getProperties().getPropertyInt("secappserver.licence.counter.updateinterval.millis", 60_000); }
    /**
     * The warning threshold falls back to -1.
     */
    public int getLicenceMaxUserCountWarningThreshold()
        { return getProperties().getPropertyInt("secappserver.licence.maxusercount.warningthreshold",-1); }

    /**
     * Loads trusted certificates from "secappserver.https.trusted.cert.0" upward, with the same
     * PEM-then-DER handling as getOauthHttpsCaCerts, but without caching: every call re-reads the
     * files.
     */
    public List<byte[]> getHttpsTrustedCerts()
        { List<byte[]> result = new LinkedList<>();
          
          // The first missing index ends the scan, so a gap in the numbering hides all later
          // entries.
          for (int i = 0; ; i++)
            { final String key = "secappserver.https.trusted.cert." + i;
              String filename = getProperties().getProperty(key);
              if (filename != null)
                { try {
                  // A file that cannot be read is logged by the outer catch, and the scan goes on
                  // with the next index.
                  byte[] certbytes = FileUtil.readFileBytes(filename);
                  DocumentContent pem[] = null;
                  try {
                    // A PEM parse failure is traced only; the raw bytes are then kept as one DER
                    // certificate.
                    pem = PemUtils.parsePem(certbytes);
                  } catch (Exception ex) {
                    Logger.logTrace("Can't parse " + filename + " as PEM. Will try it as DER: " + ex);
                  }
                  // Each PEM entry is added as its own certificate, so one file can contribute
                  // several.
                  if (pem != null && pem.length > 0)
                      { for (DocumentContent dc : pem)
                            result.add(dc.getContent());
                        Logger.logInfo("Loaded " + pem.length + " certificates from " + filename + " as configured in " + key);
                      }
                  else
                      { result.add(certbytes);
                        Logger.logInfo("Loaded one certificate from " + filename + " as configured in " + key);
                      }

                  } catch (Exception e) { Logger.logError("Can't read certs in " + filename + " configured in property " + key + ": " + e); }
                }
              else
                  break;
            }
          // Returns Collections.emptyList() when nothing loaded; that list rejects additions,
          // unlike the LinkedList returned otherwise.
          if (! result.isEmpty())
              return result;
          else return Collections.emptyList();
        }

    /**
     * Hiding phone numbers in logs is off by default.
     */
    public boolean isHideMobilePhoneNumber() { return isTrue("log.hidemobilephonenumber", false); }
    /**
     * When hiding is on, every number becomes "***", including null or empty input; otherwise the
     * argument is returned unchanged.
     */
    public String  maskPhoneNumberIfHidden(String phoneNumber)
        { if (isHideMobilePhoneNumber())
            return "***";
          else
            return phoneNumber;
        }

    /**
     * The converter location and CSV separator are plain reads with no fallback.
     */
    public String getLibreOfficeLocation()
        { return getProperties().getProperty("secappserver.libreoffice.location"); }
    public String getLibreOfficeCsvSeparator()
        { return getProperties().getProperty("secappserver.libreoffice.csvseperator"); }
    /**
     * Splits on commas without trimming, so "pdf, docx" yields "pdf" and " docx"; an unset key
     * gives an empty array.
     */
    public String[] getLibreOfficeFileTypesToConvert()
        { String fileTypes = getProperties().getProperty("secappserver.libreoffice.filetypestoconvert");

          if (fileTypes != null)
              return fileTypes.split(",");
          else
              return new String[] {};
        }

    /**
     * Requiring eID identification in the app is off by default.
     */
    public boolean isMobileRequireEidIdentInSecSignApp() { return isTrue("secappserver.mobile.requireeididentinsecsignapp", false); }

    /**
     * Fixed values, not read from the properties: the three legacy switches always return false
     * and the default wait is always 5_000.
     */
    public boolean isLegacyAuthDisabled() { return false; }

    public long getDefaultWaitMillis() { return 5_000; }

    public boolean isLegacyTokenDisabled() { return false; }

    public boolean isLegacyKeyDisabled() { return false; }
    

    /** Whether the external signature portal step signers of a user are linked to the user's ID at login. */
    public boolean isExternalStepSignerLinkingEnabled() { return isTrue("secappserver.externalstepsigner.linking", false); }

    /** Whether the SecSign ID is mapped to its stored LDAP user name before attributes are read from the LDAP. */
    public boolean isNameIdLookupEnabled() { return isTrue("secappserver.nameidlookup", false); }
    /** A custom layout is used when one is configured. */
    public boolean isCustomLayoutEnabled() { return null != getCustomLayoutFileName(); }
    /** The folder that relative custom layout paths are resolved in: the priority server root or the working directory. */
    public String getServerRootPath() { String root = getProperties().getProperty("develop.secsignidserver.priorityserverroot"); return null != root ? root : System.getProperty("user.dir"); }
    /**
     * Using the static local bundle is off by default.
     */
    public boolean isUseStaticLocalBundleInSecSignIdServer() { return isTrue("secsignidserver.usestaticlocalbundle", false); }
    /** Whether the form and signature fields of PDF documents are read, so that signers can fill and sign into them. */
    public boolean isSignatureFieldsEnabled() { return isTrue("secappserver.signaturefields", true); }

    /** Whether the organisation of a request without a session is the one of the host name (the first organisation otherwise). */
    public boolean isHostnameOrgDefault() { return isTrue("secappserver.hostnameorgdefault", false); }

    /** Whether the filled form fields of workflow documents are written back into their PDF files. */
    public boolean isFormUpdateEnabled() { return isTrue("secappserver.workflow.formupdate", true); }

    /** The caller IDs listed, comma separated, in secappserver.workflow.callerids; empty when none are set. */
    public List<String> getCallerIds()
    {
        // A fresh list is built on each call, so callers may change it freely.
        List<String> result = new ArrayList<String>();
        // An unset key leaves the list empty rather than returning null.
        String value = getProperties().getProperty("secappserver.workflow.callerids");
        if (value != null) {
            // Entries are split on commas only and trimmed afterwards; "a, ,b" yields ["a", "b"].
            for (String id : value.split(",")) {
                // Entries that are empty after trimming are skipped, so stray or trailing commas
                // add nothing.
                if (!id.trim().isEmpty())
                    result.add(id.trim());
            }
        }
        return result;
    }

    /** The SecSign ID of the support account that receives the answers of the portal's intro survey. */
    public String getSupportSecSignId() { return getProperties().getProperty("secsignidportal.support.secsignid", null); }

    /** The folder of the temporary files of portal uploads; the JVM's temporary folder unless secsignidportal.tempdir names one. */
    public String getTempDirectory() { return getProperties().getProperty("secsignidportal.tempdir", System.getProperty("java.io.tmpdir")); }

    /** Whether the certificates read from smartcards are stored as published user certificates. */
    public boolean isPublishCertificates() { return isTrue("secappserver.smartcard.publishcertificates", false); }

    /** Whether the remote signature providers are offered for the sign units. */
    public boolean isRemoteSigningEnabled() { return isTrue("secappserver.remotesignature.enable", true); }

    /** The label of the document version that the workflow history records; none by default. */
    public String getVersionLabel() { return getProperties().getProperty("secappserver.workflow.versionlabel"); }
}
