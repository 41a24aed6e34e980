package welroren.secpki.bo;

import java.util.Date;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpCheckClient extends BusinessObject {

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
        // The superclass checks run first, so their errors come before the field checks below.
        super.validate();

        // A client entry must always point to its configuration.
        checkRequired("smtpCheckConfigId", getSmtpCheckConfigId());
        // clientAllowed may be null, and only its length is limited, to at most 255.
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

    public Date getDateCreated() {
        return getStartDate();
    }

    public void setDateCreated(Date dateCreated) {
        setStartDate(dateCreated);
    }

    public Date getDateChanged() {
        return getEndDate();
    }

    public void setDateChanged(Date dateChanged) {
        setEndDate(dateChanged);
    }

    public Long getCreatedBy() {
        return getTypeId();
    }

    public void setCreatedBy(Long createdBy) {
        setTypeId(createdBy);
    }

    public Long getModifiedBy() {
        return getTertiaryId();
    }

    public void setModifiedBy(Long modifiedBy) {
        setTertiaryId(modifiedBy);
    }
}
