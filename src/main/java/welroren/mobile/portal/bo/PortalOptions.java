package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class PortalOptions extends BusinessObject {

    private static final long serialVersionUID = 100003L;

    /**
     * SecSignID the portal options are for.
     */
    private String secSignId;

    /**
     * Flag if the SecSignID shall receive a mail for each message
     * sent to him.
     */
    private Boolean mailIfMsgReceived;

    /**
     * Flag if the SecSignID shall receive a mail for each invitation
     * related to a shared folder.
     *
     * There are also other flags for more specific invitation and
     * share-related mails below.
     */
    private Boolean mailIfShareInvited;

    /**
     * Flag if the SecSignID shall receive a mail for each folder
     * share with write access.
     */
    private Boolean mailIfWriteShare;

    /**
     * Flag if the SecSignID shall receive a mail for each folder
     * share with read-only access
     */
    private Boolean mailIfReadShare;

    /**
     * Flag if the SecSignID shall receive a confirmation mail if an
     * invitation is denied.
     */
    private Boolean mailIfInvDenied;

    /**
     * Flag if the SecSign ID shall receive a confirmation mail if
     * an invitation is accepted.
     */
    private Boolean mailIfInvAccepted;

    /**
     * Flag if the SecSign ID shall see the help pages on the Portal.
     */
    private Boolean showHelp;

    /**
     * Flag if the SecSign ID shall see the help page for an empty folder.
     */
    private Boolean emptyFolderHelp;

    /**
     * Flag if the SecSign ID shall see the Content help page.
     */
    private Boolean contentHelp;

    /**
     * Flag if the SecSign ID shall see the mobile menu help page.
     */
    private Boolean mobileMenuHelp;

    /**
     * Flag if the SecSign ID shall see the iPad help page.
     */
    private Boolean iPadHelp;

    /**
     * Flag if the SecSign ID shall see the iPhone help page.
     */
    private Boolean iPhoneHelp;

    /**
     * Flag if the SecSign ID shall receive a newsletter.
     */
    private Boolean sendNewsLetter;

    /**
     * Language of the SecSign ID (at most two characters).
     */
    private String language;

    /**
     * Date the SecSign ID was warned about its inactivity.
     */
    private Date dateWarnedInactive;

    /**
     * Flag if the uploads of the SecSign ID shall be signed.
     */
    private Boolean signUploads;

    /**
     * Flag if the original document shall be stored.
     */
    private Boolean storeOrigDoc;

    /**
     * These are the attribute names reported for portal options. Every flag listed here may be
     * null, since validation checks none of them.
     */
    private static final String[] attributeNames = {
        "SecSignId",
        "mailIfMsgReceived",
        "mailIfShareInvited",
        "mailIfWriteShare",
        "mailIfReadShare",
        "mailIfInvDenied",
        "mailIfInvAccepted",
        "showHelp",
        "emptyFolderHelp",
        "contentHelp",
        "mobileMenuHelp",
        "iPadHelp",
        "iPhoneHelp",
        "sendNewsLetter",
        "language",
        "dateWarnedInactive",
        "signUploads",
        "storeOrigDoc",
    };

    /**
     * Only the SecSign ID and the language are checked. None of the Boolean options is required.
     */
    @Override
    public void validate() throws LengthLimitException {
        String secSignId2 = this.getSecSignId();
        if (null == secSignId2)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.REQUIRED);
        // A SecSign ID may have at most 255 characters.
        if (secSignId2.length() > 255)
            throw new LengthLimitException(this, "SecSignId", BoErrorType.TOO_LONG);

        // The language is optional, but if it is set it may have at most two characters, so "de"
        // passes and "deu" is rejected.
        String language = this.getLanguage();
        if (language != null && language.length() > 2)
            throw new LengthLimitException(this, "language", BoErrorType.TOO_LONG);
    }

    public String getSecSignId() {
        return this.secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public Boolean getMailIfMsgReceived() {
        return this.mailIfMsgReceived;
    }

    public void setMailIfMsgReceived(Boolean flag) {
        this.mailIfMsgReceived = flag;
    }

    public Boolean getMailIfShareInvited() {
        return this.mailIfShareInvited;
    }

    public void setMailIfShareInvited(Boolean flag) {
        this.mailIfShareInvited = flag;
    }

    public Boolean getMailIfWriteShare() {
        return this.mailIfWriteShare;
    }

    public void setMailIfWriteShare(Boolean flag) {
        this.mailIfWriteShare = flag;
    }

    public Boolean getMailIfReadShare() {
        return this.mailIfReadShare;
    }

    public void setMailIfReadShare(Boolean flag) {
        this.mailIfReadShare = flag;
    }

    public Boolean getMailIfInvDenied() {
        return this.mailIfInvDenied;
    }

    public void setMailIfInvDenied(Boolean flag) {
        this.mailIfInvDenied = flag;
    }

    public Boolean getMailIfInvAccepted() {
        return this.mailIfInvAccepted;
    }

    public void setMailIfInvAccepted(Boolean flag) {
        this.mailIfInvAccepted = flag;
    }

    public Boolean getShowHelp() {
        return this.showHelp;
    }

    public void setShowHelp(Boolean flag) {
        this.showHelp = flag;
    }

    public Boolean getEmptyFolderHelp() {
        return this.emptyFolderHelp;
    }

    public void setEmptyFolderHelp(Boolean flag) {
        this.emptyFolderHelp = flag;
    }

    public Boolean getContentHelp() {
        return this.contentHelp;
    }

    public void setContentHelp(Boolean flag) {
        this.contentHelp = flag;
    }

    public Boolean getMobileMenuHelp() {
        return this.mobileMenuHelp;
    }

    public void setMobileMenuHelp(Boolean flag) {
        this.mobileMenuHelp = flag;
    }

    public Boolean getIPadHelp() {
        return this.iPadHelp;
    }

    public void setIPadHelp(Boolean flag) {
        this.iPadHelp = flag;
    }

    public Boolean getIPhoneHelp() {
        return this.iPhoneHelp;
    }

    public void setIPhoneHelp(Boolean flag) {
        this.iPhoneHelp = flag;
    }

    public Boolean getSendNewsLetter() {
        return this.sendNewsLetter;
    }

    public void setSendNewsLetter(Boolean flag) {
        this.sendNewsLetter = flag;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The date of the inactivity warning can be read here but has no setter in this class.
     */
    public Date getDateWarnedInactive() {
        return this.dateWarnedInactive;
    }

    public Boolean getSignUploads() {
        return this.signUploads;
    }

    public void setSignUploads(Boolean flag) {
        this.signUploads = flag;
    }

    public Boolean getStoreOrigDoc() {
        return this.storeOrigDoc;
    }

    public void setStoreOrigDoc(Boolean flag) {
        this.storeOrigDoc = flag;
    }

    /**
     * The options are identified by the SecSign ID, so there is one set of options per SecSign ID.
     */
    @Override
    public String getIdName() {
        return "secSignId";
    }

    /**
     * This is declared as not a single key, even though the identifier name holds only one
     * attribute.
     */
    @Override
    public boolean isSingleKey() {
        return false;
    }

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
}
