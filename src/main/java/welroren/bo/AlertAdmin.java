/*
 * Holds one alert setting for an organisation: the alert type id, the recipients, the subject and
 * the text. The organisation is given either by its id or by an Org object, and getOrgId falls
 * back to the object's id. setOrg also rewrites the CC address from the request's settings, so the
 * CC field depends on when setOrg is called. validate runs the base checks first and then limits
 * the lengths of the four mail fields.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.RequestContext;

public class AlertAdmin extends BusinessObject {

    private static final long serialVersionUID = 100013L;

	private Long alertTypeId;

    private String alertType;

    private Long orgId;

    private String mailTo;

    private String mailCC;

    private String mailSubject;

    private String alertText;
    
    private Org org;

	private static final String[] attributeNames = {
		"alertTypeId",
		"orgId",
		"mailTo",
		"mailCC",
		"mailSubject",
		"alertText",
	};

    @Override
    public String[] defAttributes() { return attributeNames; }

    public AlertAdmin() {
    }

	public Long getAlertTypeId() {
        return alertTypeId;
    }

    public void setAlertTypeId(Long alertTypeId) {
        this.alertTypeId = alertTypeId;
    }

    public String getAlertType() {
	    return alertType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
    /**
     * The organisation's ID, or that of the organisation set by setOrg.
     */
    public Long getOrgId() {
        // Example: with orgId null and an org whose id is 7, this returns 7. After setOrgId(3) it
        // returns 3, whatever the org's id is.
        return (null == orgId && null != org) ? org.getId() : orgId;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailCC() {
        return mailCC;
    }

    public void setMailCC(String mailCC) {
        this.mailCC = mailCC;
    }

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getAlertText() {
        return alertText;
    }

    public void setAlertText(String alertText) {
        this.alertText = alertText;
    }

    /**
     * Setting the org overwrites any mailCC set before with the mail address of the organisation's
     * administrators (the server's admin mail address, as an org has none of its own), and clearing
     * the org clears mailCC; call setMailCC afterwards to override.
     */
    public void setOrg(Org org) {
    	this.org = org;
    	// Reads the admin address through the RequestContext singleton. A non-null org therefore
    	// needs a current context that has settings.
    	setMailCC((org != null) ? RequestContext.getInstance().getSettings().getMailAdminTo() : null);
    }
    
    @Override
    public void validate() throws LengthLimitException {
        // The base checks come first, so their errors are reported before any length error here.
        super.validate();
        String mailToValue = getMailTo();
        // The limits are in chars: 512 for mailTo, mailCC and mailSubject, and 1024 for alertText.
        // Null values pass.
        if (mailToValue != null && mailToValue.length() > 512) {
        	throw new LengthLimitException(this, "mailTo", BoErrorType.TOO_LONG);
        }
        String mailCCValue = getMailCC();
        if (mailCCValue != null && mailCCValue.length() > 512) {
        	throw new LengthLimitException(this, "mailCC", BoErrorType.TOO_LONG);
        }
        String mailSubjectValue = getMailSubject();
        if (mailSubjectValue != null && mailSubjectValue.length() > 512) {
        	throw new LengthLimitException(this, "mailSubject", BoErrorType.TOO_LONG);
        }
        String alertTextValue = getAlertText();
        if (alertTextValue != null && alertTextValue.length() > 1024) {
        	throw new LengthLimitException(this, "alertText", BoErrorType.TOO_LONG);
        }
    }
}
