/*
 * Handles a POST whose only URL parameter is CAF. After a permission check it builds and signs a
 * JWT that expires at the requested validity date, then verifies it. When both endpoint URLs are
 * configured, it fetches an id_token from an auth service using form-encoded credentials and posts
 * the CAF token, with account, card and e-mail data, to a second service as JSON. The returned map
 * always holds the token, and a sendcaftoken flag and a message report whether delivery happened.
 * Input, permission and verification problems are thrown; delivery failures are reported in the
 * map.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CafTokenEndpoint extends JwtUtil {

	@Override
	protected void doPost(RequestContext ctx, Connection conn)
			throws SQLException, SecSignerException, SecResultException {
		// Only a path with exactly one URL parameter equal to CAF, in any letter case, is handled
		// here; everything else, including CAF followed by more parameters, goes to the inherited
		// handler.
		if (getUrlParamCount() == 1) {
			if ("CAF".equalsIgnoreCase(getUrlParam(0))) {
				this.result = createPasswordToken(ctx, conn);
				return;
			}
		}
		super.doPost(ctx, conn);
	}

	private final Map<String, Object> createPasswordToken(RequestContext ctx, Connection conn)
			throws SecResultException {
		// Callers lacking this permission get a 403 before any parameter is read.
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", ctx,
				conn)) {
			throw new SecResultException(
					"User '" + permissionChecker.getUserName()
							+ "' is not allowed to create CAF token in PSD2/XS2A context.",
					403);
		}

		// get input parameters
		String secSignId = getParamValue("secsignid");
		String tppRegNumber = getParamValue("tppregnumber");
		String email = getParamValue("email");
		String cardNumber = getParamValue("cardnumber");
		String validUntil = getParamValue("validUntil");
		final Date validUntilDate;
		try {
			// A missing or malformed validUntil surfaces as a 400 with the parser's message; the
			// parsed date drives both the token lifetime and the date sent downstream.
			validUntilDate = parseDate(validUntil);
		} catch (ParseException pe) {
			throw new SecResultException(
					"Could not parse the validity date to create CAF " +
							"token/consent: " + pe.getMessage(),
					400);
		}
		String iban = getParamValue("accountnumber");
		if (iban == null) {
			throw new SecResultException(
					"No accountnumber was given.",
					400);
		}
		// All whitespace is removed, so an account number given as "DE12 3456" becomes "DE123456"
		// in the token claim and in the request body.
		iban = iban.replaceAll("\\s", "");
		String product = iban;

		// Create signed CAF token
		final ServerConfig settings = ctx.getSettings();
		// The token's lifetime is the number of seconds left until the validity date, so the token
		// expires together with the consent.
		long remainingSecondsUntilExpiration = JwtUtil.remainingSeconds(validUntilDate);
		JwtClaims claims = JwtUtil.createToken(getResourcePath(),
				ctx, remainingSecondsUntilExpiration, this.getOrgId());
		claims.set("xs2aGrantType", "CAF");
		claims.set("account", iban);

		final String cafToken = JwtUtil.createSignedToken(claims);
		// Test the generated CAF token
		try {
			// The token is checked right after signing; the 500 thrown for an invalid result is
			// also caught by the handler below, so every verification failure is rethrown as a 500
			// with a prefixed message.
			boolean isValid = JwtUtil.isTokenValid(cafToken);
			Logger.logTrace("Generated CAF token is valid: " + isValid);
			if(!isValid) {
				throw new SecResultException(
						"The generated CAF token is not valid.",
						500);
			}
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e,
					"Cannot verify the generated CAF token: " + e.getMessage());
			throw new SecResultException("The generated CAF token is not valid: " +
					e.getMessage(),
					500);
		}

		// The result contains the generated token
		Map<String, Object> res = new HashMap<String, Object>();
		// From here on, failures no longer throw: each early return still hands back the token,
		// with sendcaftoken false and a message.
		res.put("cafToken", cafToken);
		final String cafAuthApiEndpointUrl = StringUtil.trimToNull(settings.getPsd2CafAuthApiEndpoint());
		final String cafApiEndpointUrl = StringUtil.trimToNull(settings.getPsd2CafUrl());
		// Both URLs must be set; if either is missing, nothing is sent and the else branch records
		// a warning.
		if (cafAuthApiEndpointUrl != null && cafApiEndpointUrl != null) {
			Map<String, String> headers;
			byte response[];
			// 1. Requesting authentication token
			headers = new HashMap<String, String>();
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			String username = StringUtil.trimToNull(settings.getPsd2CafAuthUser());
			if (username == null) {
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", "Username to get authentication JWT token is not specified in " +
						"properties. Inform admin.");
				return res;
			}
			String userpw = StringUtil.trimToNull(settings.getPsd2CafAuthPassword());
			if (userpw == null) {
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", "User password to get authentication JWT token is not specified in " +
						"properties. Inform admin.");
				return res;
			}
			// get id_token - prepare input fields
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("username", username);
			input.put("password", userpw);
			// Username and password are sent as an urlencoded form body, and the JSON reply is
			// expected to carry id_token.
			String form = StringUtil.buildQueryString(input);
			try {
				final UrlConnectionHttpConnection con = new UrlConnectionHttpConnection(cafAuthApiEndpointUrl, "POST", 60, headers,
						form.getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", null, null);
				con.sendRequest();
				final DocumentContent content = con.getResponse(false);
				con.close();
				response = content.getContent();
			}
			catch (Exception e) {
				String msg = "Cannot get authorization token from '" + cafAuthApiEndpointUrl + "': " + e.getMessage();
				Logger.logError(msg);
				Logger.logException(e);
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", msg);
				return res;
			}
			if (response == null) {
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", "Did not get a response from '" + cafAuthApiEndpointUrl + "'.");
				return res;
			}
			String idToken;
			try {
				// A reply that cannot be parsed ends delivery here with the parser's message.
				idToken = JsonParser.parse(response).getString("id_token");
			}
			catch (Exception e) {
				String msg = "Cannot parse auth request response: " + e.getMessage();
				Logger.logError(msg);
				Logger.logException(e);
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", msg);
				return res;
			}
			// Send CAF token with the JWT access token in the header
			Map<String, Object> postvalues = new HashMap<String, Object>();
			postvalues.put("tppId", tppRegNumber);
			// The validity date is sent as year-month-day only, dropping any time of day the
			// parsed date carried.
			postvalues.put("validUntil", new SimpleDateFormat("yyyy-MM-dd").format(validUntilDate));
			postvalues.put("cardNumber", cardNumber);
			postvalues.put("email", email);
			Map<String, String> acc = new HashMap<String, String>();
			acc.put("iban", product);
			postvalues.put("account", acc);
			Map<String, String> prop = new HashMap<String, String>();
			prop.put("token", cafToken);
			postvalues.put("customProperties", prop);

			headers = new HashMap<String, String>();
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");
			Map<String, String> pu = new HashMap<String, String>();
			pu.put("id", secSignId);
			// principalUsers is a one-element list holding the SecSign ID given in the request;
			// the id_token from the first call authorizes this one as a bearer token.
			postvalues.put("principalUsers", CollectionUtils.listOf(pu));
			headers.put("Authorization", "Bearer " + idToken);
			Logger.logTrace("Send request to '" + cafApiEndpointUrl + "'.");
			final String jsonRequestBody = Json.toJson(postvalues, true, true);
			// The full request body, which includes the CAF token, is logged only when request
			// logging is enabled.
			if (settings.isPsd2CafRequestLogging()) {
				Logger.logTrace("Request: " + jsonRequestBody);
			}
			final byte[] postvalbytes = jsonRequestBody.getBytes(StandardCharsets.UTF_8);
			try {
				final UrlConnectionHttpConnection con = new UrlConnectionHttpConnection(cafApiEndpointUrl, "POST", 60,
						headers, postvalbytes, "application/json", null, null);
				con.sendRequest();
				final DocumentContent content = con.getResponse(false);
				con.close();
				response = content.getContent();
				// The reply is parsed only to confirm it is JSON; its content is not used, and a
				// parse failure counts as a failed delivery.
				JsonParser.parse(response); // Just as parsing test here.
				if (settings.isPsd2CafRequestLogging()) {
					Logger.logTrace("Response: " + new String(response, StandardCharsets.UTF_8));
				}
				// Everything seems to be just fine.
				res.put("sendcaftoken", Boolean.TRUE);
			}
			catch (Exception e) {
				String msg = "Cannot send CAF token to '" + cafApiEndpointUrl + "': " + e.getMessage();
				Logger.logError(msg);
				Logger.logException(e);
				res.put("sendcaftoken", Boolean.FALSE);
				res.put("message", msg);
				return res;
			}
		}
		else {
			res.put("sendcaftoken", Boolean.FALSE);
			res.put("message", "No api endpoint URL for CAF token specified in SecSign ID Server properties as value of '" +
					"extuserdir.oauth.dataexport.psd2.caf.auth.apiendpoint' or '" +
					"extuserdir.oauth.dataexport.psd2.caf.url'.");
			Logger.logWarning((String) res.get("message"));
		}
		return res;
	}

}
