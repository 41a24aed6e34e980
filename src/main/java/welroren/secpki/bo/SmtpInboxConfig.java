/*
 * Audited per-organization settings for an SMTP inbox: port, bind address, listen backlog and
 * inbox domain. validate runs the base checks first, then requires orgId and port. It passes
 * bindAddress and inboxDomain to checkMaxLength with a limit of 255, and never checks
 * listenBacklog.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpInboxConfig extends AuditedBusinessObject {

    /**
     * The serial#
     */
    private static final long serialVersionUID = 20241105001L;

    /**
     * names of the persistent entries
     */
    private static final String[] attributeNames = {
            "orgId", "port", "bindaddress", "listenbacklog", "inboxDomain", "dateCreated",
            "dateChanged", "createdBy", "modifiedBy"
    };

    private Long orgId;

    /**
     * Required, but no range is checked, so 0 or a negative value passes validate.
     */
    private Integer port;
    private String bindAddress;
    /**
     * May stay null; validate does not look at it.
     */
    private Integer listenBacklog;
    private String inboxDomain;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        super.validate();

        checkRequired("orgId", getOrgId());
        checkRequired("port", getPort());
        // Reported under bindaddress, the spelling used in attributeNames.
        checkMaxLength("bindaddress", getBindAddress(), 255);
        checkMaxLength("inboxDomain", getInboxDomain(), 255);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindaddress) {
        this.bindAddress = bindaddress;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public void setListenBacklog(Integer listenbacklog) {
        this.listenBacklog = listenbacklog;
    }

    public String getInboxDomain() {
        return inboxDomain;
    }

    public void setInboxDomain(String inboxDomain) {
        this.inboxDomain = inboxDomain;
    }
}
