/*
 * Lists the notification types, each with a tag string equal to its constant name. The static
 * block builds two lookups: one from tag to type for fromTag, and one from type to message key for
 * getLocalizedMessage.
 */
package welroren.secsignersigg;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The supported notification types of the SecSigner system.
 *
 */
public enum NotificationType {
	REMIND_USER_ABOUT_SIGNATURE("REMIND_USER_ABOUT_SIGNATURE"),
	INFORM_SIGNER_ABOUT_SIGNATURE("INFORM_SIGNER_ABOUT_SIGNATURE"),
	INFORM_SIGNER_ABOUT_DELEGATION("INFORM_SIGNER_ABOUT_DELEGATION"),
	WORKFLOWSTATUS_CHANGED("WORKFLOWSTATUS_CHANGED"),
	WORKFLOW_EDITED("WORKFLOW_EDITED"),
	INACTIVE_PORTFOLIOS("INACTIVE_PORTFOLIOS"),
	WORKFLOW_APPROVAL_NEEDED("WORKFLOW_APPROVAL_NEEDED"),
	WAITING_FOR_PLACEHOLDERS("WAITING_FOR_PLACEHOLDERS"),
	INFORM_EXTERNAL_SIGNATURE("INFORM_EXTERNAL_SIGNATURE"),
	INFORM_EXTERNAL_ABOUT_DELEGATION("INFORM_EXTERNAL_ABOUT_DELEGATION"),
	INFORM_EXTERNAL_ABOUT_DOWNLOAD("INFORM_EXTERNAL_ABOUT_DOWNLOAD"),
	REMIND_EXTERNAL_SIGNATURE("REMIND_EXTERNAL_SIGNATURE"),
	CLOSURE("CLOSURE"),
	INFORM_STARTER_ABOUT_DELETION("INFORM_STARTER_ABOUT_DELETION"),
	INFORM_STARTER_ABOUT_EID_MISMATCH("INFORM_STARTER_ABOUT_EID_MISMATCH");
	
	/**
	 * Used as the key in byTag, so the tag strings must stay distinct or a later constant would
	 * replace an earlier one.
	 */
	public final String tag;
	
	private static final Map<String, NotificationType> byTag = new HashMap<>();
	
	/**
	 * Each of the 15 constants gets exactly one key in the static block; a constant added without
	 * a key would pass a null tag to translate.
	 */
	public static final Map<NotificationType, String> messageIds = new EnumMap<NotificationType, String>(NotificationType.class);

	static {
        // The enum constants are fully built before this static block runs, so values() is
        // complete here.
        for (NotificationType e : values()) {
            byTag.put(e.tag, e);
        }
        messageIds.put(REMIND_USER_ABOUT_SIGNATURE, "93000016");
        messageIds.put(INFORM_SIGNER_ABOUT_SIGNATURE, "93000017");
        messageIds.put(INFORM_SIGNER_ABOUT_DELEGATION, "93000018");
        messageIds.put(WORKFLOWSTATUS_CHANGED, "93000019");
        messageIds.put(WORKFLOW_EDITED, "93000020");
        messageIds.put(INACTIVE_PORTFOLIOS, "93000021");
        messageIds.put(WORKFLOW_APPROVAL_NEEDED, "93000022");
        messageIds.put(WAITING_FOR_PLACEHOLDERS, "93000023");
        messageIds.put(INFORM_EXTERNAL_SIGNATURE, "93000024");
        messageIds.put(INFORM_EXTERNAL_ABOUT_DELEGATION, "93000025");
        messageIds.put(INFORM_EXTERNAL_ABOUT_DOWNLOAD, "70004752");
        messageIds.put(REMIND_EXTERNAL_SIGNATURE, "93000026");
        messageIds.put(CLOSURE, "93000027");
        messageIds.put(INFORM_STARTER_ABOUT_DELETION, "70004753");
        messageIds.put(INFORM_STARTER_ABOUT_EID_MISMATCH, "71000425");
    }
	
	NotificationType(final String tag) {
		this.tag = tag;
	}
	
	/**
	 * Returns null for an unknown or null tag, because HashMap.get finds no entry.
	 */
	public static NotificationType fromTag(final String tag) {
		return byTag.get(tag);
	}
	
	/**
	 * Looks up the type's message key and translates it for the language and org; a failed
	 * translation is logged and returns an empty string instead of null.
	 */
	public static String getLocalizedMessage(final NotificationType type, final String language, final Long orgId) {
		String tag = messageIds.get(type);
		String msg = SignatureMessages.translate(tag, language, orgId);
		if(msg == null) {
			Logger.logWarning("Did not find a localized string for tag '" + tag + "' for language '" + language + "'.");
			return "";
		}
		return msg;
	}
}
