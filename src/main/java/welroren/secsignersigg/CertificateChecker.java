/*
 * Checks the configured TLS server chains, the org's Apple push certificates and the mobile
 * signature API certificate, and turns their problems into user notifications. buildCertMap loads
 * each certificate and checkCertValidity records a problem entry under the certificate's property
 * name: a string-keyed map marked error, expired or warn. A load failure is recorded the same way
 * with the exception message. check takes that map from the optional CertificateCache when one was
 * given, or else builds it fresh, and mapToResult turns each entry into a notification for the org
 * and user. Maps are built per org, so with a cache all users of an org share one map.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import welroren.mobile.bo.PushNotiSettings;

public class CertificateChecker implements Checker {

    private final RequestContext context;
    private final Connection connection;
    /**
     * Empty unless the three-argument constructor is used; while it is empty, every check rebuilds
     * the certificate map.
     */
    private Optional<CertificateCache> cache = Optional.empty();

    public CertificateChecker(RequestContext context, Connection connection) {
        this.context = context;
        this.connection = connection;
    }

    /**
     * With a shared cache, a map built for an org is reused across checker instances for as long
     * as the cache lives.
     */
    public CertificateChecker(RequestContext context, Connection connection, CertificateCache cache) {
        this.context = context;
        this.connection = connection;
        this.cache = Optional.of(cache);
    }

    @Override
    public List<UserNotification> check(Long orgId, Long userId) {
        Logger.logTrace("Certificate Check started for Org " + orgId + " and User " + userId);
        // The cache is keyed only by org id, so the first check for an org fixes its map for later
        // users and later calls; userId is applied only in collectResults.
        var certMap = cache.map(c -> c.getOrLoad(orgId, this::buildCertMap))
            .orElseGet(() -> buildCertMap(orgId));
        return collectResults(certMap, orgId, userId);
    }

    /**
     * Entries that map to an empty Optional are dropped, so the list holds one notification per
     * entry that could be classified; the map keys themselves are ignored.
     */
    private final List<UserNotification> collectResults(Map<String, Object> certMap, Long orgId, Long userId) {
        return certMap.values().stream()
         .map(o -> mapToResult(o, orgId, userId))
         .filter(Optional::isPresent)
         .map(Optional::get)
         .collect(Collectors.toList());
    }

    private final Optional<UserNotification> mapToResult(Object o, Long orgId, Long userId) {
        // Every entry written by buildCertMap is a map; any other value is logged and dropped.
        if (!(o instanceof Map)) {
            Logger.logError("Invalid object type: " + o);
            return Optional.empty();
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) o;

        // Parses the expiry text written by checkCertValidity back to an Instant. A missing key
        // gives an empty Optional, but a string that does not match the pattern throws here,
        // before the try block, and leaves the method.
        var validNotAfter = Optional.ofNullable(info.get("validNotAfter"))
            .map(Object::toString)
            .map(this::parseInstant);

        var property = Optional.ofNullable(info.get("property"))
            .map(Object::toString);

        var cert = Optional.ofNullable(info.get("cert"))
            .map(Object::toString);

        var pushNotification = Optional.ofNullable(info.get("pushnotification"))
            .map(Object::toString);

        // checkCertValidity writes a pushnotification key for the iOS and Mac certificates; such
        // entries are logged and dropped here, so the branches below only see entries without it.
        if (info.containsKey("pushnotification")) {
            Logger.logInfo("Skip pushnotifications.");
            return Optional.empty();
        }

        // The markers are tested in the order expired, error, warn; each entry from
        // checkCertValidity carries exactly one of them, and each failure entry from buildCertMap
        // carries only error.
        try {
            // An expired entry needs validNotAfter, property and cert; if any is absent, get()
            // throws NoSuchElementException, which the catch below logs before the method returns
            // empty.
            if (info.containsKey("expired")) {
                return pushNotification.isPresent() ? Optional.of(new PushExpiryWarning(userId, orgId, validNotAfter.orElse(null), pushNotification.get())) : Optional.of(new CertificateExpiryWarning(userId, orgId, validNotAfter.get(), property.get(), cert.get()));
            } else if (info.containsKey("error")) {
                return pushNotification.isPresent() ? Optional.of(new PushRegistrationNotice(userId, orgId, pushNotification.get())) : Optional.of(new CertificateNotification(userId, orgId, property.get(), cert.get()));
            } else if (info.containsKey("warn")) {
                return pushNotification.isPresent() ? Optional.of(new PushExpiryInfo(userId, orgId, validNotAfter.get(), pushNotification.get())) : Optional.of(new CertificateExpiryInfo(userId, orgId, validNotAfter.get(), property.get(), cert.get()));
            } else {
                Logger.logError("Notification could not be mapped: " + info);
            }
        } catch (Exception e) {
            Logger.logError("Failed to map notification: " + info + ", " + e);
        }

        return Optional.empty();
    }

    /**
     * Uses the same pattern as the SimpleDateFormat in checkCertValidity; its Z letter writes a
     * numeric offset such as +0100, which DateTimeFormatter's Z reads back.
     */
    private final Instant parseInstant(String instant) {
        return OffsetDateTime.parse(instant, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant();
    }

    /**
     * Builds a fresh map on each call from the server settings and the given org's push settings.
     * Each problem is keyed by its property name, so each TLS chain, iOS, Mac, ApplePushCerts and
     * the signature API hold at most one key each.
     */
    private final Map<String,Object> buildCertMap(Long orgId) {
        Map<String, Object> resultMap = new HashMap();

        ServerConfig settings = context.getSettings();

        // get current time stamp
        Date validationDate = new Date();

        // check the configured TLS server certificate chains
        int i = 0;
        // Chains are numbered from 0, and the scan stops at the first index with no key file name,
        // so a gap ends it; i finishes as the number of chains examined, and all of them are
        // judged against the one validationDate.
        while (null != settings.getTlsServerKeyFileName(i)) {

            // This name is both the result-map key and the property reported in the notification
            // for chain i.
            String secappserverTlsServerCertKey = "secappserver.tls.server." + i + ".keyfilename";

            // get the certificate from the store
            try {
                // ChainConfigLookup tells the keystore where chain i's files are; only the
                // signature certificate it yields is checked.
                X509Cert rootCert =
                    new SoftCertKeyStore(
                        new ChainConfigLookup(settings, i),
                        settings.getTlsServerKeyFileName(i),
                        null,
                        settings.getTlsServerKeyPassword(i)
                    ).getSignatureCert();
                checkCertValidity(rootCert, validationDate, settings.getTlsServerKeyFileName(i), secappserverTlsServerCertKey, resultMap, null);
            } catch (Exception ee) {
                Map<String, Object> certProbMap = new HashMap<>();
                certProbMap.put("error", ee.getMessage());
                certProbMap.put("property", secappserverTlsServerCertKey);
                certProbMap.put("cert", settings.getTlsServerKeyFileName(i));
                resultMap.put(secappserverTlsServerCertKey, certProbMap);
            }

            ++i;
        }

        Logger.logInfo("Static TLS server certificate chain configuration finished with " + i + " chains.");

        // Check Apple Push Certificates
        try {
            // Any exception from here on, including the one a null settings object causes, is
            // caught below and recorded once under ApplePushCerts, so an iOS load failure also
            // skips the Mac check.
            PushNotiSettingsDao dao = new PushNotiSettingsDao(context, null);
            PushNotiSettings pushNotiSettings = dao.getSettingsForOrg(orgId, connection);

            // A platform is checked only when both its certificate bytes and its password are set;
            // the password makes loadCertificate read a PKCS#12 container.
            if (null != pushNotiSettings.getIOSCert() && null != pushNotiSettings.getIOSPassword()) {
                // Push entries pass a null file name and the platform name as pushNotiCert, so
                // checkCertValidity stores a pushnotification key in place of property and cert.
                checkCertValidity(loadCertificate(pushNotiSettings.getIOSCert(), pushNotiSettings.getIOSPassword()), validationDate, null, "iOS", resultMap, "iOS");
            }
            if (null != pushNotiSettings.getMacCert() && null != pushNotiSettings.getMacPassword()) {
                checkCertValidity(loadCertificate(pushNotiSettings.getMacCert(), pushNotiSettings.getMacPassword()), validationDate, null, "Mac", resultMap, "Mac");
            }

        } catch (Exception e) {
            Map<String, Object> certProbMap = new HashMap<>();
            certProbMap.put("error", e.getMessage());
            resultMap.put("ApplePushCerts", certProbMap);
        }

        // Starts as the cert-file property name and switches to the key-file name only on the
        // fallback path; the catch reports whichever name is in effect.
        String secappserverMobileSignatureApi = "secappserver.mobile.signature.api.certfilename";

        String apiSignCertFN = settings.getMobileSignatureApiCertFile();

        try {
            // Without a certificate file, the key file is used if one is configured; with neither,
            // nothing is checked for the signature API.
            if (null == apiSignCertFN) {
                if (null != settings.getMobileSignatureApiKeyFile()) {
                    secappserverMobileSignatureApi = "secappserver.mobile.signature.api.keyfilename";
                    X509Cert cert = new SoftCertKeyStore(
                        new MainCertLookup(settings),
                        settings.getMobileSignatureApiKeyFile(),
                        null,
                        settings.getMobileSignatureApiPrivKeyPassword()
                    ).getSignatureCert();
                    checkCertValidity(cert, validationDate, settings.getMobileSignatureApiKeyFile(), secappserverMobileSignatureApi, resultMap, null);
                }
            } else {
                // The certificate file is parsed as a plain certificate because the password
                // argument is null.
                X509Cert certificate = loadCertificate(FileUtil.readFileBytes(apiSignCertFN), null);
                checkCertValidity(certificate, validationDate, apiSignCertFN, secappserverMobileSignatureApi, resultMap, null);
            }

        } catch (Exception ee) {
            Map<String, Object> certProbMap = new HashMap<String, Object>();
            certProbMap.put("error", ee.getMessage());
            certProbMap.put("property", secappserverMobileSignatureApi);
            certProbMap.put("cert", apiSignCertFN);
            resultMap.put(secappserverMobileSignatureApi, certProbMap);
        }

        Logger.logTrace("Certificate Check executed for Org " + orgId);

        return resultMap;
    }

    /***
     * Checks the validity of a certificate and puts a message into a map if the certificate is not valid yet,
     * has expired or expires within the next 3 months.
     *
     * @param certificate  certificate to be checked
     * @param currentDate  date for checking
     * @param certFilename filename of the certificate
     * @param property     property name
     * @param resultMap    map with a message to be used in addNotification
     * @param pushNotiCert push notification platform of the certificate, or null for other certificates
     */
    public static void checkCertValidity(X509Cert certificate, Date currentDate, String certFilename, String property, Map<String, Object> resultMap, String pushNotiCert) {
        // A null certificate, which loadCertificate returns for null data, records nothing.
        if (null == certificate) {
            return;
        }
        // A null map is replaced by a local one, so entries written then stay inside this call.
        if (null == resultMap) {
            resultMap = new HashMap<>();
        }
        // A new formatter is made on each call. It uses the JVM default time zone, and the offset
        // it writes lets parseInstant recover the instant to the second.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date validityNotBefore = certificate.getNotBefore();
        Date validityNotAfter = certificate.getNotAfter();
        // The outcomes exclude each other: not valid yet, expired, or valid but expiring before
        // the three-month mark; a certificate valid beyond that mark adds no entry. A check time
        // exactly equal to notAfter falls to the last branch and gives a warning.
        if (currentDate.before(validityNotBefore)) {
            Map<String, Object> certProbMap = new HashMap<>();
            certProbMap.put("validNotBefore", df.format(validityNotBefore));
            certProbMap.put("validNotAfter", df.format(validityNotAfter));
            certProbMap.put("error", "not valid yet");
            // Push certificates get the platform name in place of property and cert; the entry is
            // still keyed by property.
            if (null != pushNotiCert) {
                certProbMap.put("pushnotification", pushNotiCert);
            } else {
                certProbMap.put("property", property);
                certProbMap.put("cert", certFilename);
            }
            resultMap.put(property, certProbMap);
        } else if (currentDate.after(validityNotAfter)) {
            Map<String, Object> certProbMap = new HashMap<>();
            certProbMap.put("validNotBefore", df.format(validityNotBefore));
            certProbMap.put("validNotAfter", df.format(validityNotAfter));
            certProbMap.put("expired", "expired");
            if (null != pushNotiCert) {
                certProbMap.put("pushnotification", pushNotiCert);
            } else {
                certProbMap.put("property", property);
                certProbMap.put("cert", certFilename);
            }
            resultMap.put(property, certProbMap);
        } else {
            GregorianCalendar calendar = new GregorianCalendar();
            // we examine the validity period for the next 3 months and put a warning if
            // the certificate is no more valid 3 months from today

            calendar.setTime(currentDate);
            // Calendar.add clamps to the length of the target month, so three months after the
            // 31st of a month, landing in a 30-day month, gives the 30th.
            calendar.add(Calendar.MONTH, 3);
            // acceptedDate := 3 Months
            Date acceptedDate = calendar.getTime();
            // For example, if the certificate expires two months after the check, acceptedDate
            // lies after the expiry and a warn entry is made; if it expires four months after,
            // nothing is recorded.
            if (acceptedDate.after(validityNotAfter)) {
                Map<String, Object> certProbMap = new HashMap<>();
                certProbMap.put("validNotBefore", df.format(validityNotBefore));
                certProbMap.put("validNotAfter", df.format(validityNotAfter));
                certProbMap.put("warn", "warn");
                if (null != pushNotiCert) {
                    certProbMap.put("pushnotification", pushNotiCert);
                } else {
                    certProbMap.put("property", property);
                    certProbMap.put("cert", certFilename);
                }
                resultMap.put(property, certProbMap);
            }
        }
    }

    /**
     * Load a certificate from its byte encoding. This can be either a pkcs12 structure requiring a passphrase, or a
     * plain certificate.
     *
     * @param certificateData        The certificate data.
     * @param certFilePassword       The password for a pkcs12 certificate.
     *
     * @return A parsed certificate, or null if no certificate data is given.
     *
     * @throws SecResultException if the pkcs12 container holds no certificate
     */
    private static X509Cert loadCertificate(byte[] certificateData, String certFilePassword)
            throws SecResultException, SecSignerException, IOException, ParseException, SecSignerCheckException {

            X509Cert signCert = null;
    
            // Null data returns null without an error, which checkCertValidity treats as nothing
            // to check.
            if (certificateData != null) {
    
                // Without a password, the bytes are parsed directly as one certificate; with one,
                // they are read as a PKCS#12 container.
                if (null == certFilePassword) {
                    signCert = new X509Cert(certificateData);
                } else {
                    // read in pkcs12 data
                    ByteArrayInputStream bais = new ByteArrayInputStream(certificateData);
                    Pkcs12Keystore signqp12 = new Pkcs12Keystore(bais, certFilePassword);
                    // Signature chains come first. Only a null result falls back to the
                    // authentication chains, while an empty array throws at once.
                    X509Cert[] signCerts = signqp12.getSignatureChains();
                    if (null != signCerts) {
                        if (signCerts.length < 1) {
                            throw new SecResultException("Did not find a certificate in pkcs12 container");
                        } else {
                            // The first entry of the returned array is the certificate that gets
                            // checked.
                            signCert = signCerts[0];
                        }
                    } else {
                        X509Cert[] authCerts = signqp12.getAuthChains();
                        if (null == authCerts || authCerts.length < 1) {
                            throw new SecResultException("Did not find a certificate (auth) in pkcs12 container");
                        } else {
                            signCert = authCerts[0];
                        }
                    }
                }
            }
    
            return signCert;
    
        }

    /**
     * Gives SoftCertKeyStore the file lookups for the TLS server chain fixed by chainIndex; certNo
     * is passed through together with that index.
     */
    private static class ChainConfigLookup implements SoftKeyReader.FileNameProvider {
        private ServerConfig config;
        private int chainIndex;

        private ChainConfigLookup(ServerConfig config, int chainIndex) {
            this.config = config;
            this.chainIndex = chainIndex;
        }

        @Override
        public String getKeyFileName(int certNo) {
            // Delegates to the static ServerConfig.tlsServerCertKey, so the config instance is not
            // consulted for key names.
            return (ServerConfig.tlsServerCertKey(chainIndex, certNo));
        }

        @Override
        public String getCertFileName(int certNo) {
            return (config.getTlsServerCertFileName(chainIndex, certNo));
        }
    }

    /**
     * Lookup for the mobile signature API keystore: only certNo 0 resolves, and every other number
     * gives null.
     */
    private static class MainCertLookup implements SoftKeyReader.FileNameProvider {
        private ServerConfig config;

        private MainCertLookup(ServerConfig config) {
            this.config = config;
        }

        @Override
        public String getKeyFileName(int certNo) {
            // Returns the property name itself, not a value read from the config.
            return (0 == certNo ? "secappserver.mobile.signature.api.certfilename" : null);
        }

        @Override
        public String getCertFileName(int certNo) {
            return (0 == certNo ? config.getMobileSignatureApiCertFile() : null);
        }
    }
}
