/*
 * Maps a REST URL path to a RestRequest subclass and builds an instance of it. createRequest first
 * redirects two legacy dashboard paths and then checks the path with splitRestPath. It then forms
 * dotted candidate names from the first 3, 4 and 5 segments and tries each through
 * createRequestFromPath. That method resolves a name with loadRequestClass (table, last segment,
 * or last segment plus "Resource") and builds it with instantiateRequest. Any path that yields no
 * instance becomes a ClassNotFoundRequest. The two maps filled once from REST_CLASSES serve the
 * name-to-class lookup and its reverse for getRestName.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * All members are static; the only state is the two maps, which are filled in the static block and
 * only read afterwards.
 */
public class RestRequestResolver {

	/** The prefix of the names that the REST paths and the permission names give the REST classes. */
	private static final String REST_NAME_PREFIX = "welroren.secsignid.";

	/**
	 * The REST classes of this package whose own name is not the last segment of their path: the
	 * path with dots (as in their permission names) and the class. The others stand under the
	 * segment's name, or under it with "Resource" added.
	 */
	private static final String[][] REST_CLASSES = {
			{ "rest.boss.v1.EmailOnboarding", "EmailOnboardingRequest" },
			{ "rest.boss.v1.ResetPassword", "PasswordResetRequest" },
			{ "rest.boss.v1.TwoStepAuth", "TwoStepAuthHandler" },
			{ "rest.boss.v1.UserData", "UserDataHandler" },
			{ "rest.boss.v1.UserStatus", "UserStatusHandler" },
			{ "rest.certocsp.v1.CRL", "CrlHandler" },
			{ "rest.certocsp.v1.Cert", "CertOcspRestHandler" },
			{ "rest.certocsp.v1.CryptographicAlgorithm", "CryptoAlgResource" },
			{ "rest.certocsp.v1.OcspResp", "OcspResponseRestHandler" },
			{ "rest.certocsp.v1.Timestamp", "TimestampCreateHandler" },
			{ "rest.certocsp.v1.UserCertificateNameAttribute", "UserCertNameAttrHandler" },
			{ "rest.custom.v1.Color", "OrgThemeColorsStep" },
			{ "rest.custom.v1.EMailSettings", "EmailSettingsHandler" },
			{ "rest.custom.v1.LogoFont", "OrgThemeLogoFontStep" },
			{ "rest.custom.v1.Text", "OrgThemeTextsStep" },
			{ "rest.custom.v1.Theme", "CustomThemeConfigPage" },
			{ "rest.hpp.v1.Onboarding", "OnboardingRest" },
			{ "rest.hpp.v1.Transaction", "TransactionRestHandler" },
			{ "rest.login.v1.AuthMethod", "AuthMethodHandler" },
			{ "rest.login.v1.SAML", "OpenIdConnectHandler" },
			{ "rest.login.v1.AccessPass", "LoginSessionHandler" },
			{ "rest.login.v1.DashboardLogin", "DashboardLoginHandler" },
			{ "rest.login.v1.MailOtp", "MailOtpLoginHandler" },
			{ "rest.login.v1.OIDC", "OidcAuthorizeHandler" },
			{ "rest.login.v1.Password", "PasswordLoginHandler" },
			{ "rest.login.v1.TOTP", "TotpLoginHandler" },
			{ "rest.mailbox.v1.Email", "EmailListHandler" },
			{ "rest.onboarding.v1.AccessPass", "OnboardingTwoFactorStep" },
			{ "rest.onboarding.v1.FIDO", "FidoLoginHandler" },
			{ "rest.onboarding.v1.MailOtp", "MailOtpHandler" },
			{ "rest.onboarding.v1.Password", "PasswordOnboardingHandler" },
			{ "rest.onboarding.v1.Signup", "SignUpResource" },
			{ "rest.onboarding.v1.TOTP", "OnboardingTotpStep" },
			{ "rest.signatureportal.v1.Bulk", "BulkSignAction" },
			{ "rest.signatureportal.v1.SPArchive.Portfolio", "ArchivePortfolioResource" },
			{ "rest.signatureportal.v1.SPAutoSigPos", "AutoSigPosAction" },
			{ "rest.signatureportal.v1.SPDocumentPattern", "SignaturePortalDocumentPatternHandler" },
			{ "rest.signatureportal.v1.SPExternalUser", "ExternalUserStep" },
			{ "rest.signatureportal.v1.SPMetaData", "PortfolioMetaDataResource" },
			{ "rest.signatureportal.v1.SPMetaDataType", "WorkflowMetaDataTypeResource" },
			{ "rest.signatureportal.v1.SPPortfolio", "PortfolioActionHandler" },
			{ "rest.signatureportal.v1.SPProcuration", "ProcurationSupplement" },
			{ "rest.signatureportal.v1.SPSearch", "UserSearchHandler" },
			{ "rest.signatureportal.v1.SPSignatureImage", "SignatureImageResource" },
			{ "rest.signatureportal.v1.SPSignerPattern", "WorkflowSignerPatternResource" },
			{ "rest.signatureportal.v1.SPStatistic", "SignaturePortalStatistic" },
			{ "rest.signatureportal.v1.SPTemplate", "WorkflowTemplateResource" },
			{ "rest.signatureportal.v1.SPTemplateDocument", "WorkflowTemplateDocResource" },
			{ "rest.signatureportal.v1.SPUserProfile", "SignerProfileResource" },
			{ "rest.signatureportal.v1.SPWorkflow", "WorkflowRestResource" },
			{ "rest.signatureportal.v1.SPWorkflowAction", "WorkflowActionTypeList" },
			{ "rest.signatureportal.v1.SPWorkflowConfig", "SignaturePortalWorkflowConfigHandler" },
			{ "rest.signatureportal.v1.SPWorkflowContext", "WorkflowContextResource" },
			{ "rest.signatureportal.v1.SPWorkflowDocument", "PortfolioDocumentResource" },
			{ "rest.signatureportal.v1.SPWorkflowPreset", "WorkflowPresetBo" },
			{ "rest.signatureportal.v1.SPWorkflowProtocolConfig", "WorkflowProtocolConfigBo" },
			{ "rest.signatureportal.v1.SPWorkflowSigPos", "SigPosTemplateService" },
			{ "rest.signatureportal.v1.SPWorkflowStep", "WorkflowStepHandler" },
			{ "rest.signatureportal.v1.ui.Dashboard", "Dashboard" },
			{ "rest.signatureportal.v1.ui.FormEditor", "FormEditor" },
			{ "rest.signatureportal.v1.ui.SignatureEditor", "SignatureEditorPage" },
			{ "rest.signatureportal.v1.ui.SignatureProcess", "SignatureProcess" },
			{ "rest.signatureportal.v1.ui.SignaturePublic", "ExternalSignaturePage2" },
			{ "rest.signatureportal.v1.ui.SignatureStatus", "SignatureStatusPage2" },
			{ "rest.timestamp.v1.TimestmpQuota", "TimestampQuotaResource" },
			{ "rest.v1.AppUpdateMessage", "AppUpdateMsgResource" },
			{ "rest.v1.CertificateServiceManager", "CertServiceMgrResource" },
			{ "rest.v1.ConfirmationItem", "ConfirmationItemsResource" },
			{ "rest.v1.Enrollment", "UserImportHandler" },
			{ "rest.v1.EMailPattern", "EMailTemplateResource" },
			{ "rest.v1.ExtUserGroup", "ExtUserGroupPage" },
			{ "rest.v1.Field", "FieldPage" },
			{ "rest.v1.GroupTemplate", "GroupTemplateRestHandler" },
			{ "rest.v1.IdentityProv", "IdentityProvRestHandler" },
			{ "rest.v1.IdPInitiatedSAML", "IdpInitiatedSamlRestHandler" },
			{ "rest.v1.LDAPDirectory", "ExtLdapDirRestRequest" },
			{ "rest.v1.LDAPEntity", "ExtLdapSearchRestHandler" },
			{ "rest.v1.LongTermArchiveAccess", "LtaAccessResource" },
			{ "rest.v1.Notifications", "AdminNotificationResource" },
			{ "rest.v1.OIDCIdentityProvider", "OidcIdentityProviderHandler" },
			{ "rest.v1.OidcClient", "OidcClientRest" },
			{ "rest.v1.OidcIDTokenClaim", "OidcIdTokenClaimResource" },
			{ "rest.v1.PINAccount", "PinAccountResource" },
			{ "rest.v1.PasswordAuthenticator", "LoginValidationResource" },
			{ "rest.v1.PersonData", "ExtPersonDataTypeResource" },
			{ "rest.v1.RegistrationAuthority", "RegistAuthRestResource" },
			{ "rest.v1.RegistrationAuthorityPinLetter", "RegAuthPinLetterResource" },
			{ "rest.v1.RemoteSignatureConfiguration", "RemoteSignatureConfigResource" },
			{ "rest.v1.RemoteSignatureHistoryConfiguration", "RemoteSignatureHistoryConfigResource" },
			{ "rest.v1.RemoteSignatureProvider", "RemoteSigProvHandler" },
			{ "rest.v1.SAMLAuthSession", "SamlAuthSessionResource" },
			{ "rest.v1.SAMLIdentityProvider", "SamlIdentityProviderHandler" },
			{ "rest.v1.SAMLResponseAttribute", "SamlResponseAttribResource" },
			{ "rest.v1.SAMLSetup", "SamlSetupRegistry" },
			{ "rest.v1.SAMLServiceProvider", "SamlServiceProviderResource" },
			{ "rest.v1.SecSignId", "SecSignIdDetailsResource" },
			{ "rest.v1.SecSignId", "SecSignIdStatusServlet" },
			{ "rest.v1.ServerConfiguration", "ServerConfigSection" },
			{ "rest.v1.ServerConnection", "ConnectionTestService" },
			{ "rest.v1.Signature", "TrustedListSignHandler" },
			{ "rest.v1.SignatureAnnotation", "SignatureAnnotationOperation" },
			{ "rest.v1.SignUp", "SignUpResource2" },
			{ "rest.v1.SoftKey", "SoftSignUnitResource2" },
			{ "rest.v1.Statistic", "SecSignIdStatisticResource" },
			{ "rest.v1.Task", "TaskListRequest" },
			{ "rest.v1.TrustCenter", "TrustCenterAction" },
			{ "rest.v1.User", "UserResource" },
			{ "rest.v1.UserConfiguration", "UserConfigResource" },
			{ "rest.v1.UserProfile", "ProfileAttributeLoader" },
			{ "rest.v1.UserProfileConfiguration", "ProfileConfigurationLoader" },
			{ "rest.v2.AccessToken", "AccessTokenRestResource" },
			{ "rest.v2.Eid", "EidWizardPage" },
			{ "rest.v2.FIDO", "FidoRestService" },
			{ "rest.v2.FIDOConformanceTest", "FidoConformanceResource" },
			{ "rest.v2.FIDOMetaData", "FidoMetaDataHandler" },
			{ "rest.v2.FIDOSettings", "FidoSettingsHandler" },
			{ "rest.v2.Login", "SimpleLoginHandler" },
			{ "rest.v2.MobilePhoneOnBoarding", "MobilePhoneNumberResource" },
			{ "rest.v2.OnBoarding", "OnBoardingStateServlet" },
			{ "rest.v2.OTP", "OtpMailResource" },
			{ "rest.v2.PushNotificationSettings", "PushNotificationSettingsHandler" },
			{ "rest.v2.SDK", "DeviceManagementServlet" },
			{ "rest.v2.SecSignLock", "SecSignLockAction" },
			{ "rest.v2.Smartcard", "SmartcardResource" },
			{ "rest.v2.SmsHistory", "SmsHistoryRequest" },
			{ "rest.v2.SmsProviderConfiguration", "SmsProviderSettingsRest" },
			{ "rest.v2.TOTP", "TotpRest" },
			{ "rest.v2.Token", "JwtUtil" },
			{ "rest.v2.TokenAuthSession", "TokenAuthSessionRest" },
			{ "rest.v2.TransactionRelease", "TransactionReleaseHandler" },
			{ "rest.v2.TwoStepAuth", "TwoStepAuthHandler2" },
			{ "rest.v2.UserContingentHistory", "UserContingentHistoryHandler" },
			{ "rest.v2.UserContingentUsers", "UserContingentUsersHandler" },
			{ "rest.xs2a.v1.XS2AToken", "CafTokenEndpoint" },
			{ "rest.xs2a.v1.XS2ATwoStepAuth", "Xs2aTwoStepAuth" },
	};

	/**
	 * Keyed by the full dotted name with the prefix, e.g. "welroren.secsignid.rest.v1.PINAccount"
	 * to "PinAccountResource"; read by loadRequestClass.
	 */
	private static final Map<String, String> CLASS_BY_REST_NAME = new HashMap<>();
	/**
	 * Reverse lookup by simple class name, read only by getRestName.
	 */
	private static final Map<String, String> REST_NAME_BY_CLASS = new HashMap<>();

	static {
		for (String[] entry : REST_CLASSES) {
			// HashMap.put keeps the last row for a repeated key: "rest.v1.SecSignId" appears
			// twice, so that path resolves to SecSignIdStatusServlet, while both classes get the
			// same name in the reverse map.
			CLASS_BY_REST_NAME.put(REST_NAME_PREFIX + entry[0], entry[1]);
			REST_NAME_BY_CLASS.put(entry[1], REST_NAME_PREFIX + entry[0]);
		}
	}

	/**
	 * Returns the name that the path of a REST class gives it, such as
	 * "welroren.secsignid.rest.v1.PINAccount" for PinAccountResource; the class's canonical name
	 * when the table does not list it.
	 */
	public static String getRestName(Class<?> type) {
		// The lookup uses only the simple name, so a class in any package whose simple name is in
		// the table gets that table name.
		String name = REST_NAME_BY_CLASS.get(type.getSimpleName());
		return name != null ? name : type.getCanonicalName();
	}

	/**
	 * Returns a relative REST path up to and including its first version segment, plus a trailing
	 * slash. Returns null when the path is null or empty, or when it does not begin with exactly
	 * "rest/"; a leading slash or other letter case also gives null.
	 */
	public static String getRestBasePath(String path) {
		if (StringUtil.isNullOrEmpty(path)) {
			return null;
		}
		if (!path.startsWith("rest/")) {
			return null;
		}

		String[] parts = StringUtil.splitOnChar(path, '/');
		List<String> segments = new ArrayList<>();
		for (String part : parts) {
			// Only the first "v1" or "v2" ends the scan; e.g. "rest/login/v1/DashboardLogin" keeps
			// rest, login and v1 and returns "rest/login/v1/".
			if (part.equals("v1") || part.equals("v2")) {
				segments.add(part);
				break;
			} else {
				segments.add(part);
			}
		}
		// With no version segment every segment is kept, so "rest/foo/bar" returns
		// "rest/foo/bar/".
		return String.join("/", segments) + "/";
	}

	/**
	 * Passes the base from getRestBasePath to StringUtil.removePrefix; for "rest/v1/User/42" that
	 * base is "rest/v1/".
	 */
	public static String stripBasePath(String path) {

		// Only null returns early; an empty or non-REST path reaches removePrefix with a null
		// base.
		if (path == null) {
			return null;
		}

		return StringUtil.removePrefix(path, getRestBasePath(path));
	}

	/**
	 * Returns the binary name of the first candidate that loads as a RestRequest, without building
	 * an instance. Unlike createRequest, it does not skip names ending in a version, so such a
	 * name is tried like any other.
	 */
	public static String findRequestClassName(String path)
			throws ClassNotFoundException {
		String[] parts = splitRestPath(path);

		// Tries prefixes of 3, 4 and 5 segments, shortest first, and returns the first one that
		// loads as a RestRequest. Example: "rest/v1/SecSignId/x" tries
		// "welroren.secsignid.rest.v1.SecSignId" first.
		for (int i = 3; i <= parts.length && i <= 5; i++) {

			// try other package combinations or return class not found
			String name = buildClassName(parts, i);
			try {
				// try loading a class with that name and return its full name
				Class<? extends RestRequest> clazz = loadRequestClass(name);
				// loadRequestClass either returns a class or throws, so a non-null result ends the
				// search at once.
				if(clazz != null) return clazz.getName();
			} catch (ClassNotFoundException | InstantiationException ignored) {
			}
		}
		// Reached when every tried prefix failed; the message carries the original path.
		throw new ClassNotFoundException("Cannot find REST request class for path '" + path + "'.");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends RestRequest> loadRequestClass(String name)
			throws InstantiationException, ClassNotFoundException {

		// The REST class of a path is the one the table names, else the last segment X, or
		// XResource, of this package.
		String simpleName = CLASS_BY_REST_NAME.getOrDefault(name, name.substring(name.lastIndexOf('.') + 1));
		// Only the simple name decides the class, looked up in RestRequest's package; e.g.
		// "welroren.secsignid.rest.boss.v1.Foo" and "welroren.secsignid.rest.v2.Foo" both load
		// class Foo unless the table lists one of them.
		String className = RestRequest.class.getPackage().getName() + "." + simpleName;
		Class<?> clazz = null;
		try {
			// A missing class is swallowed here so that the "Resource" variant can still be tried.
			clazz = Class.forName(className);
		} catch (ClassNotFoundException ignored) {
		}
		// The second attempt also runs when X exists but is not a RestRequest, e.g. Foo loads but
		// fails the type test, so FooResource is tried; if that class is missing, Class.forName
		// throws ClassNotFoundException out of this method.
		if (clazz == null || !RestRequest.class.isAssignableFrom(clazz)) {
			clazz = Class.forName(className + "Resource");
		}

		// assert correct relationship between request and this generic handler
		if (!RestRequest.class.isAssignableFrom(clazz)) {
			// Reached when the Resource variant loads but is not a RestRequest;
			// findRequestClassName ignores this like a missing class, while createRequest logs it.
			throw new InstantiationException(name + " is not of type REST request.");
		}
		// The unchecked cast is backed by the isAssignableFrom test just above.
		return (Class<? extends RestRequest>) clazz;
	}

	/**
	 * Example: parts {"rest","v1","User","42"} with i=3 gives "welroren.secsignid.rest.v1.User",
	 * and i=4 appends ".42". Segment case is kept, so "REST/v1/User" builds a name that matches no
	 * table key and falls back to the last segment.
	 */
	private static String buildClassName(String[] parts, int i) {
		// Joins the first i segments with dots under the welroren.secsignid package, so each
		// URL segment maps to a package or class name.
		return "welroren.secsignid." +
                StringUtil.joinArrayLimit(parts, ".", i);
	}

	@NotNull
	private static String[] splitRestPath(String path)
			throws ClassNotFoundException {
		// ensure path exists and starts with rest package
		String[] parts = StringUtil.splitOnChar(path, '/');
		// Guards against a null or empty split result before parts[0] is read.
		if (parts == null || parts.length < 1) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL has no path.");
		}
		// The first segment is compared as "rest" in any letter case.
		if (!parts[0].equalsIgnoreCase("rest")) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL path does not point to rest package.");
		}
		// Three segments is the minimum because candidate names start at three: "rest/v1" alone is
		// rejected, "rest/v1/User" passes.
		if (parts.length < 3) {
			throw new ClassNotFoundException(
					"Cannot find REST request class. The URL path does not point to rest class.");
		}
		return parts;
	}

	/**
	 * Never returns null: every path yields a redirect, a resolved RestRequest or a
	 * ClassNotFoundRequest. A null connection, request, target or orgId throws
	 * NullPointerException with the given message; a null session is accepted.
	 */
	@NotNull
	public static RestRequest createRequest(WebConnection connection,
	                                        HttpRequest request,
	                                        RequestTarget target,
	                                        Long orgId,
	                                        ServerSession session) {

		// validate the given input
		Objects.requireNonNull(connection, "Cannot load and init REST class. " +
				"WebServerConnection is null.");
		Objects.requireNonNull(request, "Cannot load and init REST class. " +
				"HttpRequestHeader is null.");
		Objects.requireNonNull(target, "Cannot load and init REST class. " +
				"HttpRequestUrl is null.");
		Objects.requireNonNull(orgId, "Cannot load and init REST class. " +
				"OrgId is null.");

		//reroute back legacy dashboard REST endpoints to new ones
		String targetPath = target.getPath();
		// prependIfMissing lets both "rest/v1/DashboardLogin" and "/rest/v1/DashboardLogin" match;
		// the comparison is exact, so a longer path below it goes on to normal resolution.
		if ("/rest/v1/DashboardLogin".equals(StringUtil.prependIfMissing(targetPath, "/"))) {
			// These checks run before splitRestPath, so the legacy paths need no class; 301 marks
			// the move as permanent.
			return new RedirectRestRequest(connection, request, target, orgId,
					session, "/rest/login/v1/DashboardLogin", 301);
		} else if ("/rest/v1/DashboardLogout".equals(StringUtil.prependIfMissing(targetPath, "/"))) {
			return new RedirectRestRequest(connection, request, target, orgId,
					session, "/rest/login/v1/DashboardLogout", 301);
		}

		// ensure path exists and starts with rest package
		String[] parts;
		try {
			parts = splitRestPath(targetPath);
		} catch (ClassNotFoundException e) {
			// A malformed path is not thrown to the dispatcher; the carried exception says which
			// check rejected it.
			return new ClassNotFoundRequest(connection, request, target, orgId, session, e);
		}

		// Collects each candidate that failed so the final ClassNotFoundRequest can list them.
		List<String> failedClassNames = new ArrayList<>();

		// Example: "rest/v1/Foo/bar" tries "welroren.secsignid.rest.v1.Foo" (class Foo or
		// FooResource), then "welroren.secsignid.rest.v1.Foo.bar" (class bar or barResource). The
		// first one that builds is returned, so a shorter match hides a longer one.
		for (int i = 3; i <= parts.length && i <= 5; i++) {

			// try other package combinations
			String name = buildClassName(parts, i);

			// Example: "rest/login/v1/X" gives the 3-segment name
			// "welroren.secsignid.rest.login.v1", which is a package and is skipped.
			if(EnvPathUtils.endsWithAny(name, new String[]{".v1", ".v2"})) {
				// a name ending with the version cannot be a REST class
				continue;
			}

			try {
				// Returning inside the try ends the loop as soon as one instance is built.
				return createRequestFromPath(name, connection, request, target, orgId, session);
			} catch (ClassNotFoundException e) {
				// A missing class is expected for most candidates, so it is recorded without
				// logging.
				failedClassNames.add(name);
			} catch (Exception ex) {
				// Other failures, such as a throwing constructor, a class that is not a
				// RestRequest or a missing no-argument constructor, are logged, and the next
				// candidate is tried.
				failedClassNames.add(name);
				Logger.logException(ex);
			} catch (NoClassDefFoundError ignored) {
				// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch;
				// it is recorded without logging.
				failedClassNames.add(name);
			}
		}

		// cnf stays null when every candidate was skipped as a version name, e.g. "rest/login/v1",
		// whose only candidate ends in ".v1".
		ClassNotFoundException cnf = null;
		if(!failedClassNames.isEmpty()) {
			// The message is the list's toString, e.g. "[welroren.secsignid.rest.v1.Foo,
			// welroren.secsignid.rest.v1.Foo.bar]".
			cnf =
					new ClassNotFoundException(failedClassNames.toString());
		}
		return new ClassNotFoundRequest(connection, request, target, orgId, session, cnf);
	}

	/**
	 * Unlike createRequest, this passes every lookup or construction failure to the caller instead
	 * of building a ClassNotFoundRequest.
	 */
	public static RestRequest createRequestFromPath(String name, WebConnection connection,
                                                    HttpRequest request, RequestTarget target, Long orgId, ServerSession session)
			throws ClassNotFoundException, InstantiationException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {

		Class<? extends RestRequest> clazz = loadRequestClass(name);

		// init the instance
		return RestRequestResolver.instantiateRequest(clazz, connection, request, target, orgId, session);
	}

	/**
	 * Matches only a declared constructor taking exactly (WebConnection, HttpRequest,
	 * RequestTarget, Long, ServerSession); any other parameter list leads to the no-argument path.
	 */
	public static RestRequest instantiateRequest(Class<? extends RestRequest> clazz,
			WebConnection connection,
			HttpRequest request,
			RequestTarget target,
			Long orgId,
			ServerSession session)
			throws ClassNotFoundException, InstantiationException,
					NoSuchMethodException, IllegalAccessException,
					InvocationTargetException {

		// init the instance
		try {
			// A constructor that throws surfaces as InvocationTargetException. Only
			// NoSuchMethodException leads to the no-argument path, and if that constructor is also
			// absent, the second lookup's NoSuchMethodException leaves this method.
			return clazz.getDeclaredConstructor(
					WebConnection.class,
					HttpRequest.class,
					RequestTarget.class,
					Long.class,
					ServerSession.class)
					.newInstance(connection, request, target, orgId, session);
		} catch (NoSuchMethodException e) {
			// most request classes have no constructor of their own: they get the request data by init
			RestRequest restRequest = clazz.getDeclaredConstructor().newInstance();
			// init must run before the instance is returned, since the no-argument constructor
			// gave it no connection, request, target, org id or session.
			restRequest.init(connection, request, target, orgId, session);
			return restRequest;
		}
	}

}
