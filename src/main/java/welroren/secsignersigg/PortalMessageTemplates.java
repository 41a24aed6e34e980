package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defines the data fields available for each message template and the portal
 * URLs that have to be generated for a template.
 */
public class PortalMessageTemplates {

    /**
     * These two key strings are also used as field names in getTemplateFields and as case labels
     * in getPortalUrlCode. Renaming one changes the template field it looks up as well as the code
     * lookup.
     */
    private static final String EXT_SIGNATURE_PORTAL_URL = "SIGNATURE_PORTAL_EXT_SIGNATURE_URL"; //$NON-NLS-1$
    private static final String SIGNATURE_PORTAL_URL = "SIGNATURE_PORTAL_SIGNATURE_URL"; //$NON-NLS-1$
    /**
     * Each key maps to exactly one code through getPortalUrlCode, so EXT_SIGNATURE_PORTAL_URL
     * gives "60009000" and SIGNATURE_PORTAL_URL gives "60009001".
     */
    private static final String EXT_SIGNATURE_PORTAL_URL_CODE = "60009000"; //$NON-NLS-1$
    private static final String SIGNATURE_PORTAL_URL_CODE = "60009001"; //$NON-NLS-1$

    /**
     * Returns the URL keys that need to be generated when generating a message
     * with the given template. Only the following combinations exist:
     * 
     * templates 18 and 37 contain {@link #EXT_SIGNATURE_PORTAL_URL},
     * templates 23 and 36 contain {@link #SIGNATURE_PORTAL_URL}.
     * 
     * All other calls of this method will return null.
     * 
     * @param templateId
     *
     * @return The URL keys that need to be generated.
     */
    public static String[] getPortalUrlKeys(int templateId) {
        // Keep this mapping in step with getTemplateFields: 18 and 37 are here, but
        // getTemplateFields puts 37 in the group that adds SIGNATURE_PORTAL_URL, not
        // EXT_SIGNATURE_PORTAL_URL. Templates 24, 25, 26, 30 and others also list one of the two
        // URL fields, yet they return null here, so no URL key is produced for them.
        switch (templateId) {
        case 18:
        case 37:
            return new String[] { EXT_SIGNATURE_PORTAL_URL };
        case 23:
        case 36:
            return new String[] { SIGNATURE_PORTAL_URL };
        default:
            // Callers must check for null, since this method does not return an empty array for
            // templates without portal URLs.
            return null;
        }
    }

    /**
     * Returns the URL code for the given key ({@link #EXT_SIGNATURE_PORTAL_URL} or
     * {@link #SIGNATURE_PORTAL_URL}).
     * Returns null for all other keys.
     * @param key
     *
     * @return The code to the given key, or null if there is no code to the given key.
     */
    public static String getPortalUrlCode(String key) {
        // A null key throws NullPointerException here, because a switch on String calls hashCode()
        // on the key; only a non-null key that matches neither constant gives null.
        switch (key) {
        case EXT_SIGNATURE_PORTAL_URL:
            return EXT_SIGNATURE_PORTAL_URL_CODE;
        case SIGNATURE_PORTAL_URL:
            return SIGNATURE_PORTAL_URL_CODE;
        default:
            return null;
        }
    }

    /**
     * Returns the template fields relevant for the template with the given ID.
     * 
     * @param templateId
     *
     * @return The fields relevant for the given template, or an empty list for an unknown template.
     */
    public static List<TemplateField> getTemplateFields(int templateId) {
        // Fields go into the list in the order they are added below. Duplicates are not removed,
        // so the shared workflow group gives DOCUMENT_NAMES twice.
        List<TemplateField> result = new ArrayList<TemplateField>();
        
        // Several IDs share one case group and so get identical field lists; changing a group
        // changes every template listed in it.
        switch (templateId) {
        case 1:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            result.add(TemplateField.forName("CONFIRMATION_LINK")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR")); //$NON-NLS-1$
            break;
        case 2:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("LOCK_TICKET_LINK")); //$NON-NLS-1$ // Link
            result.add(TemplateField.forName("LOCK_TICKET_TIMEOUT_SECONDS")); //$NON-NLS-1$ // Timeout(in seconds)
            break;
        case 3:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("GENERATED_EPHEMERAL_RESTORATION_CODE")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            break;
        case 9:
        case 11:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("USER_PASSWORD")); //$NON-NLS-1$ // Password
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 10:
        case 56:
        case 57:
        case 68:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("OTP")); //$NON-NLS-1$ // One Time Password
            break;
        case 13:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            break;
        case 14:
            result.add(TemplateField.forName("LASTNAME")); //$NON-NLS-1$ // Nachname
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("SUBJECT_SURNAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("INITIAL_PASSWORD")); //$NON-NLS-1$
            break;
        case 15:
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNUP_LINK")); //$NON-NLS-1$
            break;
        case 16:
            result.add(TemplateField.forName("OTP_URLENCODED")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_ADDRESS_URLENCODED")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP_LINK")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 17:
            result.add(TemplateField.forName("OTP_RETURN_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP_LINK")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP")); //$NON-NLS-1$
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            break;
        case 18:
        case 26:
        case 29:
        case 33:
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_SIGNER_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS")); //$NON-NLS-1$
            // The field is looked up through the same constant that getPortalUrlKeys returns for
            // templates 18 and 37, so the field name and the URL key always match.
            result.add(TemplateField.forName(EXT_SIGNATURE_PORTAL_URL));
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            break;
        case 19:
        case 20:
        case 21:
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 22:
            result.add(TemplateField.forName("FIRSTNAME")); //$NON-NLS-1$ // Vorname
            result.add(TemplateField.forName("LASTNAME")); //$NON-NLS-1$ // Nachname
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            break;
        case 23:
        case 24:
        case 27:
        case 31:
        case 34:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 51:
        case 52:
        case 53:
            // These names are spelled "WORKLOW" and are looked up as written; correcting the
            // spelling here alone would change which field TemplateField.forName resolves.
            result.add(TemplateField.forName("WORKLOW_SIGNER_FIRSTNAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKLOW_SIGNER_LASTNAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKLOW_SIGNER_SECSIGNID")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("INVALIDATED_DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_CREATE_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_START_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_ACTION")); //$NON-NLS-1$
            // DOCUMENT_NAMES was already added above; with the second add it appears twice in this
            // group's result.
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_REJECTION_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNATURE_PORTAL_DASHBOARD_URL")); //$NON-NLS-1$
            // Templates 23 and 36 get this URL key from getPortalUrlKeys, and the same constant
            // keeps the field name matched to it.
            result.add(TemplateField.forName(SIGNATURE_PORTAL_URL));
            result.add(TemplateField.forName("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NEXT_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_PREV_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("PORTFOLIO_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_SIGNER_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            break;
        case 25:
        case 28:
        case 32:
        case 64:
        case 69:
        case 70:
            // This group matches the 23-53 workflow group without the three signer fields and
            // INVALIDATED_DOCUMENT_NAMES, and it adds DOCUMENT_NAMES only once.
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_CREATE_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_START_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_ACTION")); //$NON-NLS-1$
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_REJECTION_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNATURE_PORTAL_DASHBOARD_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName(SIGNATURE_PORTAL_URL));
            result.add(TemplateField.forName("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NEXT_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_PREV_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("PORTFOLIO_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_SIGNER_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            break;
        case 30:
            // Unlike the 25-70 group, this list has no WORKFLOW_REJECTION_DATE and adds
            // WORKFLOW_APPROVAL.
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_CREATE_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_START_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_ACTION")); //$NON-NLS-1$
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNATURE_PORTAL_DASHBOARD_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName(SIGNATURE_PORTAL_URL));
            result.add(TemplateField.forName("SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NEXT_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_PREV_SIGNER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_APPROVAL")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("PORTFOLIO_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_SIGNER_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            break;
        case 35:
            // Like the 18-33 group but without the external signature portal URL, so it needs no
            // generated URL.
            result.add(TemplateField.forName("WORKFLOW_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DOCUMENT_NAMES")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_SIGNER_NOTE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SIGNATURE_PORTAL_EXT_EMAIL_ADDRESS")); //$NON-NLS-1$
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            break;
        case 42:
        case 43:
            // OTP_URLENCODED and EMAIL_ADDRESS_URLENCODED are offered alongside the plain values,
            // so a template can use either form.
            result.add(TemplateField.forName("OTP")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP_URLENCODED")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$
            result.add(TemplateField.forName("EMAIL_ADDRESS_URLENCODED")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP_LINK")); //$NON-NLS-1$
            break;
        case 62:
            // Template 62 gets WORKFLOW_STARTER_NAME first, followed by the five deletion fields
            // from 44-46, in that order.
            result.add(TemplateField.forName("WORKFLOW_STARTER_NAME")); //$NON-NLS-1$
            // falls through: also gets the deletion fields
        case 44:
        case 45:
        case 46:
            result.add(TemplateField.forName("DELETION_OPERATION_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("NUMBER_DELETED_PORTFOLIOS")); //$NON-NLS-1$
            result.add(TemplateField.forName("DELETED_PORTFOLIOS")); //$NON-NLS-1$
            result.add(TemplateField.forName("DELETION_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("DELETION_STATUS")); //$NON-NLS-1$
            break;
        case 47:
            result.add(TemplateField.forName("FIRSTNAME")); //$NON-NLS-1$ // Vorname
            result.add(TemplateField.forName("LASTNAME")); //$NON-NLS-1$ // Nachname
            result.add(TemplateField.forName("CERTIFICATE_ISSUER")); //$NON-NLS-1$ // Certificate Issuer
            result.add(TemplateField.forName("EXPIRATION_DATE")); //$NON-NLS-1$
            break;
        case 48:
            result.add(TemplateField.forName("FIRSTNAME")); //$NON-NLS-1$ // Vorname
            result.add(TemplateField.forName("LASTNAME")); //$NON-NLS-1$ // Nachname
            result.add(TemplateField.forName("REMOTE_SIGNATURE_PROVIDER")); //$NON-NLS-1$ // Remote Signature Provider
            result.add(TemplateField.forName("IDENTIFICATION_END_DATE")); //$NON-NLS-1$
            break;
        case 49:
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DAYS_TO_EXPIRY")); //$NON-NLS-1$
            result.add(TemplateField.forName("VALID_NOT_AFTER")); //$NON-NLS-1$
            break;
        case 50:
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DAYS_TO_EXPIRY")); //$NON-NLS-1$
            result.add(TemplateField.forName("VALID_NOT_AFTER")); //$NON-NLS-1$
            result.add(TemplateField.forName("REMAINING_QUOTA")); //$NON-NLS-1$
            break;
        case 54:
            result.add(TemplateField.forName("CERT_REQUEST_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SUBJECT_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 55:
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("DAYS_TO_EXPIRY")); //$NON-NLS-1$
            result.add(TemplateField.forName("SMARTCARD_SERIAL_NUMBER")); //$NON-NLS-1$
            result.add(TemplateField.forName("RENEWAL_AUTH_CODE")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 58:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("GENERATED_EPHEMERAL_RESTORATION_CODE")); //$NON-NLS-1$
            break;
        case 59:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("MOBILE_PHONE_NUMBER")); //$NON-NLS-1$ // phone number
            break;
        case 60:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            break;
        case 61:
            result.add(TemplateField.forName("SECSIGNID")); //$NON-NLS-1$ // secsignID
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("OTP_RETURN_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP_LINK")); //$NON-NLS-1$
            result.add(TemplateField.forName("OTP")); //$NON-NLS-1$
            break;
        case 63:
            result.add(TemplateField.forName("FIRSTNAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("LASTNAME")); //$NON-NLS-1$
            break;
        case 65:
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$ // User Name
            result.add(TemplateField.forName("EMAIL_ADDRESS")); //$NON-NLS-1$ // email
            result.add(TemplateField.forName("CERT_PROFILE")); //$NON-NLS-1$ // cert profile
            result.add(TemplateField.forName("CERT_REQUEST_CONTENT")); //$NON-NLS-1$ // cert request content
            result.add(TemplateField.forName("CERT_REQUEST_PROBLEMS")); //$NON-NLS-1$ // cert request problems
            result.add(TemplateField.forName("CERT_REQUEST_VIOLATION_REASON")); //$NON-NLS-1$ // cert request violation reason
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 66:
            result.add(TemplateField.forName("USER_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("SOFTKEY_DOWNLOAD_AUTH_CODE")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 67:
            result.add(TemplateField.forName("CERT_REQUEST_DATE")); //$NON-NLS-1$
            result.add(TemplateField.forName("SUBJECT_NAME")); //$NON-NLS-1$
            result.add(TemplateField.forName("CERT_REQUEST_REJECT_REASON")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_URL")); //$NON-NLS-1$
            result.add(TemplateField.forName("ID_SERVER_SERVICE_NAME")); //$NON-NLS-1$
            break;
        case 73:
            // Template 73 exposes only SUBJECT and BODY.
            result.add(TemplateField.forName("SUBJECT")); //$NON-NLS-1$
            result.add(TemplateField.forName("BODY")); //$NON-NLS-1$
            break;
        default:
            // Unknown IDs return the immutable shared empty list, so callers can't add to it;
            // known IDs get a fresh ArrayList that callers may change without affecting later
            // calls.
            return Collections.emptyList();
        }
        return result;
    }
}
