/*
 * Keeps a fixed, read-only table of placeholder names and binds the generic BaseDao to the
 * EMailValPattern type. The static initializer builds the table once, when the class is loaded,
 * before any caller can reach getPlaceholders. Each caller then gets the same shared view.
 * Instances keep no state of their own beyond what the constructor passes up, and they add only
 * the createBo factory.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.EMailValPattern;

/**
 * This class manages EMailValPattern business objects.
 *
 */
public class EMailValPatternDao extends BaseDao<EMailValPattern> {

	/**
	 * A list of placeholders that we support when resolving a template.
	 */
	private static final Map<String, String> placeholders;

	/**
	 * Returns the same unmodifiable view on every call, so all callers share one instance. Calls
	 * such as put or remove on it throw UnsupportedOperationException instead of changing the
	 * table for everyone.
	 */
	public static Map<String, String> getPlaceholders() {
		return placeholders;
	}

	static {
		// Entries go into a local HashMap first so that the final field is assigned exactly once,
		// and only after every key is present. Because it is a HashMap, iterating over the result
		// follows no set order, not the order of the put calls below.
		final Map<String, String> tempPlaceholders = new HashMap<String, String>();
        // Each key is an upper-case name wrapped in percent signs, and the lookup is exact and
        // case-sensitive. A new placeholder therefore needs its own put call here, with both
        // percent signs. A repeated key would silently replace the earlier entry rather than add a
        // second one.
        tempPlaceholders.put("%ID_SERVER_URL%", "");
        tempPlaceholders.put("%DASHBOARD_LOGIN_URL%", "");
        tempPlaceholders.put("%ID_SERVER_SERVICE_NAME%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_SERVICE_NAME%", "");
        tempPlaceholders.put("%ID_SERVER_SERVICE_LOGO%", "");
        tempPlaceholders.put("%ID_SERVER_SUPPORT_WEBSITE_URL%", "");
        tempPlaceholders.put("%ID_SERVER_SUPPORT_WEBSITE_NAME%", "");
        tempPlaceholders.put("%ID_SERVER_SUPPORT_EMAIL_ADDRESS%", "");
        tempPlaceholders.put("%ID_SERVER_SUPPORT_PHRASE%", "");
        tempPlaceholders.put("%SECSIGNID%", "");
        tempPlaceholders.put("%USER_NAME%", "");
        tempPlaceholders.put("%USER_PASSWORD%", "");
        tempPlaceholders.put("%FIRSTNAME%", "");
        tempPlaceholders.put("%LASTNAME%", "");
        tempPlaceholders.put("%EMAIL_ADDRESS%", "");
        tempPlaceholders.put("%EMAIL_ADDRESS_URLENCODED%", "");
        tempPlaceholders.put("%CONFIRMATION_LINK%", "");
        tempPlaceholders.put("%EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR%", "");
        tempPlaceholders.put("%LOCK_TICKET_LINK%", "");
        tempPlaceholders.put("%LOCK_TICKET_TIMEOUT_SECONDS%", "");
        tempPlaceholders.put("%GENERATED_EPHEMERAL_RESTORATION_CODE%", "");
        tempPlaceholders.put("%DAYS_TO_EXPIRY%", "");
        tempPlaceholders.put("%RENEWAL_AUTH_CODE%", "");
        tempPlaceholders.put("%SOFTKEY_DOWNLOAD_AUTH_CODE%", "");
        tempPlaceholders.put("%VALID_NOT_AFTER%", "");
        tempPlaceholders.put("%MOBILE_PHONE_NUMBER%", "");
        tempPlaceholders.put("%WORKFLOW_NAME%", "");
        tempPlaceholders.put("%WORKFLOW_ACTION%", "");
        tempPlaceholders.put("%OTP%", "");
        tempPlaceholders.put("%OTP_RETURN_URL%", "");
        tempPlaceholders.put("%OTP_LINK%", "");
        tempPlaceholders.put("%SIGNUP_LINK%", "");
        tempPlaceholders.put("%SUBJECT_SURNAME%", "");
        tempPlaceholders.put("%INITIAL_PASSWORD%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_EXT_SIGNATURE_URL%", "");
        tempPlaceholders.put("%WORKFLOW_PREV_SIGNER_NAME%", "");
        tempPlaceholders.put("%WORKFLOW_PREV_SIGNER_FIRSTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_PREV_SIGNER_LASTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_PREV_SIGNER_SECSIGNID%", "");
        tempPlaceholders.put("%WORKFLOW_NEXT_SIGNER_NAME%", "");
        tempPlaceholders.put("%WORKFLOW_NEXT_SIGNER_FIRSTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_NEXT_SIGNER_LASTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_NEXT_SIGNER_SECSIGNID%", "");
        tempPlaceholders.put("%DOCUMENT_NAMES%", "");
        tempPlaceholders.put("%INVALIDATED_DOCUMENT_NAMES%", "");
        tempPlaceholders.put("%DOWNLOAD_PORTFOLIO_LINK%", "");
        tempPlaceholders.put("%DOWNLOAD_PF_LINK_LIFE%", "");
        tempPlaceholders.put("%WORKFLOW_APPROVAL%", "");
        tempPlaceholders.put("%PORTFOLIO_NOTE%", "");
        tempPlaceholders.put("%WORKFLOW_NOTE%", "");
        tempPlaceholders.put("%WORKFLOW_SIGNER_NOTE%", "");
        tempPlaceholders.put("%WORKLOW_SIGNER_NAME%", "");
        tempPlaceholders.put("%WORKLOW_SIGNER_SECSIGNID%", "");
        tempPlaceholders.put("%WORKLOW_SIGNER_TITLE%", "");
        tempPlaceholders.put("%WORKLOW_SIGNER_FIRSTNAME%", "");
        tempPlaceholders.put("%WORKLOW_SIGNER_LASTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_SIGNER_DELEGATED_NAME%", "");
        tempPlaceholders.put("%WORKFLOW_STARTER_NAME%", "");
        tempPlaceholders.put("%WORKFLOW_STARTER_FIRSTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_STARTER_LASTNAME%", "");
        tempPlaceholders.put("%WORKFLOW_STARTER_SECSIGNID%", "");
        tempPlaceholders.put("%WORKFLOW_START_DATE%", "");
        tempPlaceholders.put("%WORKFLOW_CREATE_DATE%", "");
        tempPlaceholders.put("%WORKFLOW_REJECTION_DATE%", "");
        tempPlaceholders.put("%WORKFLOW_EMAIL_REASON%", "");
        tempPlaceholders.put("%WORKFLOW_SIGNER_NAME_FOR_REASON%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_DASHBOARD_URL%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_SIGNATURE_URL%", "");
        tempPlaceholders.put("%SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL%", "");
		// Wrapping the map makes the published table read-only. The temporary map is never exposed
		// outside this block, so nothing else holds a writable reference to these entries.
		placeholders = Collections.unmodifiableMap(tempPlaceholders);
	}

	/**
	 * Constructor
	 * @param requestContext - The request context.
	 */
	public EMailValPatternDao(final RequestContext requestContext, final DaoConfig requestThread) {
		// Hands both arguments unchanged to the BaseDao constructor. This class adds no fields
		// that need setting up here.
		super (requestContext, requestThread);
	}

	/**
	 * Returns a new, empty EMailValPattern on each call, so no object is shared between calls.
	 */
	@Override
	protected EMailValPattern createBo() {
		return new EMailValPattern();
	}

}
