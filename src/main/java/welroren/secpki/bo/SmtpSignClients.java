/*
 * Audited record for one allowed client entry of an SMTP sign configuration, checked with explicit
 * throws like SmtpInboxClient.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpSignClients extends AuditedBusinessObject {

    /**
     * The serial#
     */
    private static final long serialVersionUID = 20241021004L;

    /**
     * names of the persistent entries
     */
    private static final String[] attributeNames = {
            "smtpSignConfigID", "clientAllowed", "dateCreated", "dateChanged", "createdBy",
            "modifiedBy"
    };

    /**
     * Id of the owning sign configuration; required by validate.
     */
    private Long smtpSignConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // Base validation runs before the checks on this class's fields.
        super.validate();

        if (getSmtpSignConfigId() == null) {
            // Reported as smtpSignConfigID, the spelling in attributeNames, while the field and
            // accessors use smtpSignConfigId.
            throw new LengthLimitException(this, "smtpSignConfigID", BoErrorType.REQUIRED);
        }

        String clientAllowed = getClientAllowed();
        // Null passes; 255 characters pass, and 256 throws TOO_LONG.
        if (clientAllowed != null && clientAllowed.length() > 255) {
            throw new LengthLimitException(this, "clientAllowed", BoErrorType.TOO_LONG);
        }
    }

    public Long getSmtpSignConfigId() {
        return smtpSignConfigId;
    }

    public void setSmtpSignConfigId(Long smtpSignConfigId) {
        this.smtpSignConfigId = smtpSignConfigId;
    }

    public String getClientAllowed() {
        return clientAllowed;
    }

    public void setClientAllowed(String clientAllowed) {
        this.clientAllowed = clientAllowed;
    }
}
