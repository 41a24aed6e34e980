/*
 * Audited record for one allowed client entry of an SMTP check configuration, linked to it by
 * smtpCheckConfigId.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpCheckClient extends AuditedBusinessObject {

    /**
     * The serial#
     */
    private static final long serialVersionUID = 20241106002L;

    /**
     * names of the persistent entries
     */
    private static final String[] attributeNames = {
            "smtpCheckConfigId", "clientAllowed", "dateCreated", "dateChanged",
            "createdBy", "modifiedBy"
    };

    private Long smtpCheckConfigId;
    private String clientAllowed;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        // Base validation runs before the checks on this class's own fields.
        super.validate();

        // Uses the base helpers instead of explicit throws; the config id is required, and
        // clientAllowed gets the same 255 limit as in the inbox and sign client records.
        checkRequired("smtpCheckConfigId", getSmtpCheckConfigId());
        checkMaxLength("clientAllowed", getClientAllowed(), 255);
    }

    public Long getSmtpCheckConfigId() {
        return smtpCheckConfigId;
    }

    public void setSmtpCheckConfigId(Long smtpCheckConfigId) {
        this.smtpCheckConfigId = smtpCheckConfigId;
    }

    public String getClientAllowed() {
        return clientAllowed;
    }

    public void setClientAllowed(String clientAllowed) {
        this.clientAllowed = clientAllowed;
    }
}
