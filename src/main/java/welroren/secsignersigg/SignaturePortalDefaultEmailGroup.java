/*
 * Defines the mail pattern group for signature portal notifications. A static table maps each
 * notification type id to its title key, and the id set derived from it is what getPatternTypeIds
 * reports for this group. newPattern supplies EventTo instances. configurePattern assigns each
 * pattern, by its sort index, a recipient role and an event kind. The ids are not contiguous: 42,
 * 43, 49, 50, 54 to 61 and 65 to 68 do not occur.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class SignaturePortalDefaultEmailGroup extends DefaultEmailGroup {
    /**
     * Title keys by notification id; each key begins with its own id followed by an underscore.
     */
    static final Map<Integer, String> titles;
    /**
     * Unmodifiable view of the title table's key set, so it always contains exactly the ids that
     * have titles.
     */
    static final Set<Integer> ids;

    static {
        // The table is filled in a local map and published only through unmodifiable wrappers, so
        // neither static field can be changed after class initialization.
        final Map<Integer, String> map = new HashMap<>();

        //Nur ExternSigner
        map.put(18, "18_signature_portal_-_external_signature");
        //Admin/Operator
        map.put(19, "19_signature_portal_-_closure_-_workflow_finished");
        map.put(20, "20_signature_portal_-_closure_-_workflow_error");
        map.put(21, "21_signature_portal_-_closure_-_workflow_rejected");
        map.put(22, "22_signature_portal_-_otp_for_external_signature");
        map.put(23, "23_signature_portal_-_workflow_inform_to_sign");
        map.put(24, "24_signature_portal_-_workflow_finished");
        //Nur bei Starter
        map.put(25, "25_signature_portal_-_workflow_finished_for_workflow_starter");
        //Nur bei ExtSigner
        map.put(26, "26_signature_portal_-_workflow_finished_for_external_signer");
        map.put(27, "27_signature_portal_-_workflow_rejected");
        //Nur bei Starter
        map.put(28, "28_signature_portal_-_workflow_rejected_for_workflow");
        //Nur bei ExtSigner
        map.put(29, "29_signature_portal_-_workflow_rejected_for_external_signer");
        map.put(30, "30_signature_portal_-_workflow_waiting_for_approval");
        map.put(31, "31_signature_portal_-_workflow_error");
        //Nur bei Starter
        map.put(32, "32_signature_portal_-_workflow_error_for_workflow_starter");
        //Nur bei ExtSigner
        map.put(33, "33_signature_portal_-_workflow_error_for_external_user");
        //Delegation bei Signer
        map.put(34, "34_signature_portal_-_workflow_delegation");
        //Delegation bei ExtSigner
        map.put(35, "35_signature_portal_-_workflow_delegation_for_external_signer");
        // Reminding Message
        map.put(36, "36_signature_portal_-_workflow_reminding");
        map.put(37, "37_signature_portal_-_workflow_reminding_for_external_signer");
        // Reminding Message für Workflowstarter
        map.put(38, "38_signature_portal_-_workflow_reminding_open_workflows_for_workflow_starter");
        map.put(39, "39_signature_portal_-_workflow_reminding_open_placeholder_for_workflow_starter");
        // Information Mail. Ohne spezielle Aktion vom User erforderlich
        map.put(40, "40_signature_portal_-_workflow_inform_signer_no_action_required");
        map.put(41, "41_signature_portal_-_workflow_inform_signer_no_action_required_for_external_signer");

        // Cleanup notices: configurePattern sends 44, 45, 46 and 62 to ADMIN and 69 to
        // WORKFLOW_STARTER, all with WORKFLOW_END.
        map.put(44, "44_signature_portal_-_information_email_about_deleted_expired_workflows");
        map.put(45, "45_signature_portal_-_information_email_about_deleted_inactive_workflows");
        map.put(46, "46_signature_portal_-_information_email_about_deleted_archived_workflows");
        map.put(62, "62_signature_portal_-_information_email_about_workflow_deletion");
        map.put(69, "69_signature_portal_-_information_mail_refused_portfolio");

        // Both expiration warnings are classed as USER_RELATED and addressed to the signer.
        map.put(47, "47_signature_portal_-_warning_secsigner_certificate_expiration");
        map.put(48, "48_signature_portal_-_warning_remote_signature_account_identification_expiration");

        map.put(51, "51_signature_portal_-_workflow_invalidated");
        map.put(52, "52_signature_portal_-_workflow_invalidated_for_workflow");
        map.put(53, "53_signature_portal_-_workflow_invalidated_for_external_signer");

        map.put(63, "63_missing_fixed_signature_image_in_user_profile");

        map.put(64, "64_signature_portal_-_information_email_about_workflow_created_waiting_to_be_started");

        map.put(70, "70_signature_portal_-_information_mail_eid_names_dont_match");

        // 73 has no case in configurePattern, so it keeps the defaults SIGNER and WORKFLOW. 71 and
        // 72 are set explicitly to those same values.
        map.put(73, "73_notification_reminder");
        map.put(71, "71_push_approval_title");
        map.put(72, "72_push_approval_description");

        titles = Collections.unmodifiableMap(map);
        // Iteration order of ids follows HashMap, not the order of the put calls above.
        ids = Collections.unmodifiableSet(map.keySet());
    }

    /**
     * Passes the request context to the base class; this subclass keeps no per-instance state.
     */
    SignaturePortalDefaultEmailGroup(RequestContext serverContext) {
        super(serverContext);
    }

    @Override
    protected Set<Integer> getPatternTypeIds() {
        // Returns the shared static set, so every instance reports the same ids.
        return ids;
    }

    @Override
    protected String getDisplayName() {
        return "Signature Portal Default EMail Group";
    }

    @Override
    protected String getGroupName() {
        return "SignaturePortalDefaultEMailGroup";
    }

    /**
     * Constant type number for this group, independent of the request context.
     */
    @Override
    public int getGroupType() {
        return 3;
    }

    /**
     * Starts from SIGNER with WORKFLOW and overrides both according to the sort index; any index
     * without a case keeps these defaults. Example: a pattern with sort index 25 ends with role
     * WORKFLOW_STARTER and event kind WORKFLOW_END, while index 18 gets EXTERN_SIGNER with
     * WORKFLOW_START.
     */
    @Override
    protected RecipientData configurePattern(RecipientData pattern) {
        RecipientData.Role role = RecipientData.Role.SIGNER;
        EventTo.EventKind eventRole = EventTo.EventKind.WORKFLOW;
        // The case labels are the same numbers used as ids in the title table. Cases 34, 36, 40,
        // 71 and 72 assign exactly the default values.
        switch (pattern.getSortIndex()) {
            case 18:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_START;
                break;
            case 19:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 20:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 21:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            // Only the event kind changes here, so this pattern keeps the default SIGNER role with
            // USER_RELATED.
            case 22:
                eventRole= EventTo.EventKind.USER_RELATED;
                break;
            case 34:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 35:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 36:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 37:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 38:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 39:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 40:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 41:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            // WORKFLOW_START is used by 18, 23 and 64 only; every other case chooses WORKFLOW,
            // WORKFLOW_END or USER_RELATED.
            case 23:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_START;
                break;
            case 24:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 25:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 26:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 27:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 28:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 29:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 30:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 31:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 32:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 33:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 69:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 62:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 44:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 45:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 46:
                role = RecipientData.Role.ADMIN;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 47:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.USER_RELATED;
                break;
            case 48:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.USER_RELATED;
                break;
            case 51:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 52:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 53:
                role = RecipientData.Role.EXTERN_SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW_END;
                break;
            case 63:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.USER_RELATED;
                break;
            case 64:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW_START;
                break;
            case 70:
                role = RecipientData.Role.WORKFLOW_STARTER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 71:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
            case 72:
                role = RecipientData.Role.SIGNER;
                eventRole = EventTo.EventKind.WORKFLOW;
                break;
        }
        // The recipient role is applied to every pattern. The event kind is applied only when the
        // object is exactly an EventTo, because the getClass() comparison excludes subclasses as
        // well as other RecipientData types.
        pattern.setRole(role);
        if(pattern.getClass() == EventTo.class) {
            ((EventTo)pattern).setRole(eventRole);
        }
        return pattern;
    }

    @Override
    protected RecipientData newPattern() {
        // Patterns created by this group are plain EventTo objects, which is what lets
        // configurePattern set their event kind.
        return new EventTo();
    }
}
