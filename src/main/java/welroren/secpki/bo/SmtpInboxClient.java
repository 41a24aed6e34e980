/*
 * Audited record for one allowed client entry of an SMTP inbox configuration, checked with
 * explicit throws rather than the base helpers.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpInboxClient extends AuditedBusinessObject {

    /**
     * The serial#
     */
    private static final long serialVersionUID = 20241105002L;

    /**
     * names of the persistent entries
     */
    private static final String[] attributeNames = {
        "smtpInboxConfigId", "clientAllowed", "dateCreated", "dateChanged", "createdBy", "modifiedBy"
    };

    /**
     * Id of the owning inbox configuration; the only required field of this class.
     */
    private Long smtpInboxConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // Base validation runs before the checks on this class's fields.
        super.validate();

        if (getSmtpInboxConfigId() == null) {
            // The reported name, smtpInboxConfigId, matches the entry in attributeNames.
            throw new LengthLimitException(this, "smtpInboxConfigId", BoErrorType.REQUIRED);
        }

        String clientAllowed = getClientAllowed();
        // Null passes; exactly 255 characters pass, and 256 throws TOO_LONG.
        if (clientAllowed != null && clientAllowed.length() > 255) {
            throw new LengthLimitException(this, "clientAllowed", BoErrorType.TOO_LONG);
        }
    }

    public Long getSmtpInboxConfigId() {
        return smtpInboxConfigId;
    }

    public void setSmtpInboxConfigId(Long smtpInboxConfigId) {
        this.smtpInboxConfigId = smtpInboxConfigId;
    }

    public String getClientAllowed() {
        return clientAllowed;
    }

    public void setClientAllowed(String clientAllowed) {
        this.clientAllowed = clientAllowed;
    }
}
