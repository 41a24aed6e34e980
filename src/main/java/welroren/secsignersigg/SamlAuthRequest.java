package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.Instant;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SamlServiceProv;

/**
 * The SAML AuthnRequest that a service provider sent to this identity provider: it is parsed and
 * checked when the browser arrives, and after the SecSign ID login the SAML response for the
 * service provider is built from it.
 */
public class SamlAuthRequest {

    /**
     * Where and with what the browser posts the SAML response to the service provider.
     */
    public static class SamlRedirect {
        private final String samlResponse;
        private final String relayState;
        private final String responseUrl;

        public SamlRedirect(String samlResponse, String relayState, String responseUrl) {
            this.samlResponse = samlResponse;
            this.relayState = relayState;
            this.responseUrl = responseUrl;
        }

        /** @return the Base64 encoded SAML response */
        public String getSamlResponse() {
            return samlResponse;
        }

        public String getRelayState() {
            return relayState;
        }

        /** @return the assertion consumer URL of the service provider */
        public String getResponseUrl() {
            return responseUrl;
        }

        /** @return the URL the SAML response is posted to, the assertion consumer URL */
        public String getPostUrl() {
            return responseUrl;
        }
    }

    /**
     * The data of the service provider that the login session shows. As in the OIDC login
     * session, the password hash, recovery code and certificate slots carry the provider's
     * identifier, its login description and its login logo.
     */
    public static class Assertion {
        private final SamlServiceProv serviceProvider;

        Assertion(SamlServiceProv serviceProvider) {
            this.serviceProvider = serviceProvider;
        }

        public String getPasswordHash() {
            return serviceProvider.getIssuer();
        }

        public String getRecoveryCode() {
            return serviceProvider.getLoginDescription();
        }

        public byte[] getCertificateBytes() {
            return serviceProvider.getLoginLogo();
        }
    }

    private final RequestContext context;
    private final Long orgId;
    private String relayState;
    private String requestId;
    private String issuer;
    private String subject;
    private final String sessionIndex;
    private SamlServiceProv serviceProvider;
    private SamlRedirect redirect;
    private int attemptLimit;

    /**
     * @param context the request context of the server
     * @param orgId the org whose service providers are asked for
     * @param conn a database connection; not kept
     */
    public SamlAuthRequest(RequestContext context, Long orgId, Connection conn) {
        this.context = context;
        this.orgId = orgId;
        // the identity provider's index of the single sign-on session
        this.sessionIndex = "_" + HexUtil.toHex(generateRandomBytes(16));
    }

    private static byte[] generateRandomBytes(int length) {
        byte[] bytes = new byte[length];
        RequestContext.getRandom().nextBytes(bytes);
        return bytes;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public String getRelayState() {
        return relayState;
    }

    /**
     * Parses and checks the SAMLRequest parameter and finds the service provider that sent it.
     *
     * @param samlRequest the Base64 encoded AuthnRequest; deflated too when it came in the URL
     * @param postBinding whether it came in a posted form (not deflated)
     * @param conn a database connection
     * @throws SamlException if the request is missing, can't be parsed or comes from an unknown
     *             service provider
     */
    public void parseSamlRequest(String samlRequest, boolean postBinding, Connection conn) throws SamlException {
        if (StringUtil.isNullOrEmpty(samlRequest)) {
            throw new SamlException("The SAML log-in request contains no SAMLRequest.");
        }
        XmlElement authnRequest;
        try {
            byte[] decoded = Base64Codec.decode(samlRequest);
            // The URL (redirect) binding sends Base64 of raw-deflated XML. The POST binding sends
            // Base64 of the XML only.
            authnRequest = XmlParser.parseUtf8(postBinding ? decoded : inflate(decoded));
        } catch (Exception e) {
            Logger.logException(e);
            throw new SamlException("Could not parse the SAMLRequest: " + e.getMessage());
        }
        try {
            if (!"AuthnRequest".equals(authnRequest.getLocalName())) {
                throw new SamlException("The SAMLRequest is no AuthnRequest but a " + authnRequest.getLocalName() + ".");
            }
            if (authnRequest.getAttributeNode("ID") == null || authnRequest.getAttributeNode("ID").getValue(false).isEmpty()) {
                throw new SamlException("The SAML AuthnRequest has no attribute \"ID\".");
            }
            // requestId is stored as soon as it is read, so it stays set even if a later check
            // fails.
            requestId = authnRequest.getAttributeNode("ID").getValue(false);
            if (authnRequest.getAttributeNode("Version") == null || !"2.0".equals(authnRequest.getAttributeNode("Version").getValue(false))) {
                throw new SamlException("The SAML AuthnRequest has no attribute \"Version\" with value \"2.0\".");
            }
            // IssueInstant is optional here, unlike in an Assertion. When present it gets the same
            // 180 s skew allowance.
            if (authnRequest.getAttributeNode("IssueInstant") != null
                    && Instant.parse(authnRequest.getAttributeNode("IssueInstant").getValue(false)).isAfter(Instant.now().plusSeconds(180L))) {
                throw new SamlException("The SAML AuthnRequest attribute \"IssueInstant\" is after the current date.");
            }
            if (!authnRequest.hasChild("Issuer")) {
                throw new SamlException("The SAML AuthnRequest has no element \"Issuer\".");
            }
            // The issuer is trimmed so that whitespace around the Issuer text does not break the
            // service provider lookup.
            issuer = authnRequest.getChild("Issuer").getTextContent().trim();
            if (authnRequest.hasChild("Subject") && authnRequest.getChild("Subject").hasChild("NameID")) {
                // When no NameID was requested, subject stays null, and resolveAssertion then
                // accepts any SecSign ID.
                subject = authnRequest.getChild("Subject").getChild("NameID").getTextContent().trim();
            }
        } catch (ParseException e) {
            throw new SamlException("Could not read the SAML AuthnRequest: " + e.getMessage());
        }
        // The lookup runs only after the whole request was read. An unknown issuer throws, leaving
        // requestId and issuer already set.
        serviceProvider = findServiceProvider(conn);
        Logger.logTrace("SAML AuthnRequest " + requestId + " of the service provider '" + issuer + "' for org " + orgId + ".");
    }

    private static byte[] inflate(byte[] deflated) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Inflater(true) reads raw DEFLATE data without a zlib header or checksum, which is the
        // form the redirect binding uses.
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    private SamlServiceProv findServiceProvider(Connection conn) throws SamlException {
        SamlServiceProv found;
        try {
            // The name argument is null, so the issuer and the org select the service provider.
            found = new SamlServiceProvDao(context, null).findByNameOrIssuer(null, issuer, orgId, conn);
        } catch (SecSignerException e) {
            Logger.logException(e);
            throw new SamlException("Could not look up the SAML service provider '" + issuer + "': " + e.getMessage());
        }
        if (found == null) {
            throw new SamlException("The SAML service provider '" + issuer + "' is not configured for org " + orgId + ".");
        }
        return found;
    }

    public SamlServiceProv getServiceProvider() {
        return serviceProvider;
    }

    /** @return the name of the service provider that sent the request */
    public String getName() {
        // Before a service provider was found, the issuer stands in as the name.
        return serviceProvider == null ? issuer : serviceProvider.getName();
    }

    public String getIssuer() {
        return issuer;
    }

    /** @return the NameID the service provider asked for, or null */
    public String getSubject() {
        return subject;
    }

    public String getSessionIndex() {
        return sessionIndex;
    }

    /** @return the service provider's data for the login session, or null before the request was parsed */
    public Assertion getAssertion() {
        // A new wrapper is made on every call. It reads the service provider's current fields.
        return serviceProvider == null ? null : new Assertion(serviceProvider);
    }

    /**
     * Builds the SAML response for the logged in SecSign ID.
     *
     * @param secSignId the SecSign ID that has logged in
     * @param ldapDir the LDAP directory the attributes come from, or null
     * @throws SecSignerException if the response can't be built
     * @throws SecResultException if the SecSign ID may not use the service provider
     */
    public void resolveAssertion(String secSignId, ExtLdapDir ldapDir) throws SecSignerException, SecResultException {
        // The comparison ignores case. A mismatch is refused with result code 3 before any
        // connection is opened.
        if (subject != null && !subject.equalsIgnoreCase(secSignId)) {
            throw new SecResultException("The service provider '" + issuer + "' asked for '" + subject
                    + "', but SecSign ID '" + secSignId + "' has logged in.", 3);
        }
        Connection conn = null;
        try {
            conn = context.openConnection();
            // loginData holds the Base64 response at 0, a relay state at 1 and the assertion
            // consumer URL at 2.
            String[] loginData = new SamlResponseBuilder().buildSamlLoginData(getName(), issuer, requestId, secSignId,
                    ldapDir, orgId, false, conn);
            context.commit(conn);
            // A relay state set from the browser request takes precedence over the one the builder
            // returns.
            String state = relayState != null ? relayState : loginData[1];
            // redirect is set only after the commit. After an SQLException it keeps its earlier
            // value, which is null if nothing was built before.
            redirect = new SamlRedirect(loginData[0], state, loginData[2]);
        } catch (SQLException e) {
            context.rollback(conn, e);
            throw new SecSignerException("Could not build the SAML response: " + e.getMessage(), e);
        } finally {
            context.releaseConnection(conn);
        }
    }

    /**
     * Checks that the SAML response was built and that its service provider is still configured.
     *
     * @throws SecResultException if not
     */
    public void validateSession(RequestContext ctx, Connection conn) throws SecResultException {
        // resolveAssertion must have succeeded first. The service provider is then looked up
        // again, so one deleted in between fails the session.
        if (redirect == null) {
            throw new SecResultException("No SAML response has been built for the service provider '" + issuer + "'.", 3);
        }
        try {
            findServiceProvider(conn);
        } catch (SamlException e) {
            throw new SecResultException(e.getMessage(), 3);
        }
    }

    /** @return whether the org's SAML log-in may use FIDO (login type 6): the licence and the SAML settings */
    public boolean isFidoEnabled() {
        // Both the licence and the org's SAML_AUTH_METHOD setting must allow FIDO.
        return context.getLicence().isFidoEnabled() && hasAuthMethod("6");
    }

    /** @return whether the org's SAML log-in may use TOTP (login type 5): the licence and the SAML settings */
    public boolean isTotpEnabled() {
        return context.getLicence().isTotpEnabled() && hasAuthMethod("5");
    }

    /** @return whether the org's SAML log-in may use a mailed OTP (login type 4): the licence and the SAML settings */
    public boolean isMailOtpEnabled() {
        return context.getLicence().isMailOtpEnabled() && hasAuthMethod("4");
    }

    /** @return whether the SAML log-in asks for a one-time password (TOTP or mailed OTP) */
    public boolean isOtpRequired() {
        // FIDO does not count here. Only TOTP or a mailed OTP makes this true.
        return isTotpEnabled() || isMailOtpEnabled();
    }

    /** @return whether the org combines its SecSign IDs with its LDAP directory (SAML_COMBINED_USERDIRECTORY) */
    public boolean isLdapLinkRequired() {
        // Boolean.parseBoolean yields true only for "true" in any case. A null setting counts as
        // false.
        return Boolean.parseBoolean(samlSetting("SAML_COMBINED_USERDIRECTORY"));
    }

    /** @return the number of log-in attempts after which the session is overridden */
    public int getAttemptLimit() {
        return attemptLimit;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptLimit = attemptCount;
    }

    /**
     * Links the SecSign ID to its user in the org's active LDAP directories: the LDAP user name that
     * the directories find for the SecSign ID's name is stored as its origin.
     *
     * @throws SecSignerException if no directory knows the user
     */
    public void linkToLdapUser(String secSignId, RequestContext ctx, SecAppServerThread thread, Connection conn)
            throws BoException, SecSignerException, SQLException {
        SecSignIdBL ids = new SecSignIdBL(ctx, thread);
        welroren.mobile.bo.SecSignID id = ids.getSecSignIdForUsername(secSignId, orgId, true, conn);
        java.util.List<LdapConnector> connectors = new ExtLdapDirService(ctx, thread).listConnectors(orgId, conn);
        // A null list of connectors is treated as empty, so the method ends in the exception
        // below.
        for (LdapConnector connector : connectors == null ? java.util.List.<LdapConnector>of() : connectors) {
            try {
                // The first directory that finds the user, looked up by the name without its
                // domain, is stored and ends the loop. A directory that fails is logged and the
                // next one is tried.
                id.setUserOriginDetail(connector.findUserName(LdapConnector.stripDomain(secSignId)));
                ids.update(id, conn);
                return;
            } catch (SecSignerException | ParseException e) {
                Logger.logVerbose("LDAP directory " + connector.getConnectorId() + " has no user for SecSign ID '" + secSignId + "'.");
            }
        }
        throw new SecSignerException("No LDAP directory of org " + orgId + " has a user for SecSign ID '" + secSignId + "'.");
    }

    /** @return whether the org's SAML_AUTH_METHOD setting lists the login type */
    private boolean hasAuthMethod(String loginType) {
        String methods = samlSetting("SAML_AUTH_METHOD");
        // Entries are split on commas without trimming. "4,5" enables type 5, but "4, 5" does not,
        // because the entry is " 5".
        return methods != null && java.util.Arrays.asList(methods.split(",")).contains(loginType);
    }

    /** @return a SAML setting of the org, its default if it has none */
    private String samlSetting(String name) {
        Connection conn = null;
        try {
            // Every call opens its own connection. isOtpRequired can therefore open up to two.
            conn = context.openConnection();
            SamlSettingsDao settings = new SamlSettingsDao(context, null);
            // Only two settings are read here. Any name other than SAML_AUTH_METHOD returns the
            // combined user directory flag as "true" or "false".
            return "SAML_AUTH_METHOD".equals(name) ? settings.getAuthMethod(orgId, conn)
                    : String.valueOf(settings.isCombinedUserDirectory(orgId, conn));
        } catch (SQLException e) {
            // no setting stored for the org
            Logger.logVerbose(e.getMessage());
            // When the read fails with an SQLException, the setting's default is used.
            return SamlSettingsDao.getDefaultSettingValue(name);
        } finally {
            context.releaseConnection(conn);
        }
    }

    /** @return where and with what the browser posts the SAML response, or null before it was built */
    public SamlRedirect getRedirect() {
        return redirect;
    }
}
