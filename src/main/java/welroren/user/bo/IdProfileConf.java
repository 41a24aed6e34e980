/*
 * Each profile section is controlled by a pair of fields, a show flag and an index, and each
 * editable profile attribute by one Edit flag; orgId, dateChanged and modifiedBy record the owner
 * and the last change. A default configuration comes from calling both setAllFieldsTrue and
 * setIndexFieldsValues, which fill the flags and number the 20 sections 1 to 20. copyIndexValues
 * carries another configuration's order over, and getIndexMap turns the indexes into a map from
 * name to position. validate demands only orgId, and indexes are taken as given, duplicates and
 * gaps included.
 */
package welroren.user.bo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * The ID profile configuration of an organisation: which sections of a user's profile page are
 * shown and in which order (their index), and which profile attributes a user may edit.
 */
public class IdProfileConf extends BusinessObject {

    /**
     * A fixed explicit value. Changing it makes instances serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 20210301001L;

    /**
     * 73 names: three owner fields, hideElemsForAdmin, 20 show flags, 20 index fields in the same
     * section order, then 29 Edit flags. The fields below are declared in this same order. A new
     * section needs a name here, a field, and lines in setAllFieldsTrue, setIndexFieldsValues,
     * copyIndexValues and getIndexMap.
     */
    private static final String[] attributeNames = {
        "orgId",
        "dateChanged",
        "modifiedBy",
        "hideElemsForAdmin",
        "showProfileData",
        "showPersonData",
        "showDevices",
        "showUserContgnt",
        "showRestoration",
        "showPassword",
        "showTOTPInDetails",
        "showFidoInDetails",
        "showSmartcard",
        "showTSPQuota",
        "showExtPersonData",
        "showExtendedData",
        "showRemSigAccnts",
        "showHistory",
        "showUserStatus",
        "showUserStatusBar",
        "showUserGroups",
        "showCertificates",
        "showSigImages",
        "showDltGracePerio",
        "indexProfileData",
        "indexPersonData",
        "indexDevices",
        "indexUserContgnt",
        "indexRestoration",
        "indexPassword",
        "indexTOTPInDetails",
        "indexFidoInDetails",
        "indexSmartcard",
        "indexTSPQuota",
        "indexExtPersonData",
        "indexExtendedData",
        "indexRemSigAccnts",
        "indexHistory",
        "indexUserStatus",
        "indexUserStatusBar",
        "indexUserGroups",
        "indexCertificates",
        "indexSigImages",
        "indexDltGracePerio",
        "titleEdit",
        "nobilityTitlEdit",
        "languageEdit",
        "firstNameEdit",
        "middleNameEdit",
        "lastNameEdit",
        "birthDateEdit",
        "birthPlaceEdit",
        "birthCountryEdit",
        "emailAddressEdit",
        "mobilPhoneNrEdit",
        "landlineNrEdit",
        "positionEdit",
        "departmentEdit",
        "upnEdit",
        "adGuidEdit",
        "adSidEdit",
        "companyNameEdit",
        "salutationEdit",
        "mailSalutEdit",
        "address1Edit",
        "address2Edit",
        "coEdit",
        "attrAddition1Edit",
        "attrAddition2Edit",
        "cityEdit",
        "zipCodeEdit",
        "stateEdit",
        "countryEdit",
    };

    protected Long orgId;
    protected Date dateChanged;
    /**
     * A user id held as a Long. No method here sets it, so it matches the last change only if
     * callers update it together with dateChanged.
     */
    protected Long modifiedBy;
    /**
     * The only flag outside the indexes that setAllFieldsTrue sets to FALSE.
     */
    protected Boolean hideElemsForAdmin;
    /**
     * Show flags, one per section, each paired with the index field of the same suffix.
     * getIndexMap reports the index whatever the show flag says, so hiding a section does not
     * remove it from the map.
     */
    protected Boolean showProfileData;
    protected Boolean showPersonData;
    protected Boolean showDevices;
    protected Boolean showUserContgnt;
    protected Boolean showRestoration;
    protected Boolean showPassword;
    protected Boolean showTOTPInDetails;
    protected Boolean showFidoInDetails;
    protected Boolean showSmartcard;
    protected Boolean showTSPQuota;
    protected Boolean showExtPersonData;
    protected Boolean showExtendedData;
    protected Boolean showRemSigAccnts;
    protected Boolean showHistory;
    protected Boolean showUserStatus;
    protected Boolean showUserStatusBar;
    protected Boolean showUserGroups;
    protected Boolean showCertificates;
    protected Boolean showSigImages;
    protected Boolean showDltGracePerio;
    /**
     * Section positions. setIndexFieldsValues numbers them 1 to 20 in declaration order,
     * copyIndexValues copies them, and getIndexMap drops those left null. As Integer wrappers they
     * stay null until one of these methods or a setter runs.
     */
    protected Integer indexProfileData;
    protected Integer indexPersonData;
    protected Integer indexDevices;
    protected Integer indexUserContgnt;
    protected Integer indexRestoration;
    protected Integer indexPassword;
    protected Integer indexTOTPInDetails;
    protected Integer indexFidoInDetails;
    protected Integer indexSmartcard;
    protected Integer indexTSPQuota;
    protected Integer indexExtPersonData;
    protected Integer indexExtendedData;
    protected Integer indexRemSigAccnts;
    protected Integer indexHistory;
    protected Integer indexUserStatus;
    protected Integer indexUserStatusBar;
    protected Integer indexUserGroups;
    protected Integer indexCertificates;
    protected Integer indexSigImages;
    protected Integer indexDltGracePerio;
    /**
     * Edit flags for 29 profile attributes. Several names are shortened and differ from the
     * profile attribute names, e.g. upnEdit, mailSalutEdit and nobilityTitlEdit. Each is null
     * until set, and setAllFieldsTrue turns all 29 to TRUE.
     */
    protected Boolean titleEdit;
    protected Boolean nobilityTitlEdit;
    protected Boolean languageEdit;
    protected Boolean firstNameEdit;
    protected Boolean middleNameEdit;
    protected Boolean lastNameEdit;
    protected Boolean birthDateEdit;
    protected Boolean birthPlaceEdit;
    protected Boolean birthCountryEdit;
    protected Boolean emailAddressEdit;
    protected Boolean mobilPhoneNrEdit;
    protected Boolean landlineNrEdit;
    protected Boolean positionEdit;
    protected Boolean departmentEdit;
    protected Boolean upnEdit;
    protected Boolean adGuidEdit;
    protected Boolean adSidEdit;
    protected Boolean companyNameEdit;
    protected Boolean salutationEdit;
    protected Boolean mailSalutEdit;
    protected Boolean address1Edit;
    protected Boolean address2Edit;
    protected Boolean coEdit;
    protected Boolean attrAddition1Edit;
    protected Boolean attrAddition2Edit;
    protected Boolean cityEdit;
    protected Boolean zipCodeEdit;
    protected Boolean stateEdit;
    protected Boolean countryEdit;

    @Override
    public String[] defAttributes() {
        // Returns the static array of 73 names, the same instance on every call.
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        if (orgId == null) {
            // LengthLimitException is the checked type this override declares, so the missing
            // value is reported with it, tagged BoErrorType.REQUIRED and the field name "OrgId".
            throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
        }
    }

    /**
     * Shows every section and lets every attribute be edited.
     */
    public void setAllFieldsTrue() {
        // Set to FALSE, unlike every other flag here. orgId, dateChanged, modifiedBy and all 20
        // indexes are left untouched, so setIndexFieldsValues must also be called to get a
        // complete default.
        hideElemsForAdmin = Boolean.FALSE;
        // The 20 show flags follow, each set to the shared Boolean.TRUE instance.
        showProfileData = Boolean.TRUE;
        showPersonData = Boolean.TRUE;
        showDevices = Boolean.TRUE;
        showUserContgnt = Boolean.TRUE;
        showRestoration = Boolean.TRUE;
        showPassword = Boolean.TRUE;
        showTOTPInDetails = Boolean.TRUE;
        showFidoInDetails = Boolean.TRUE;
        showSmartcard = Boolean.TRUE;
        showTSPQuota = Boolean.TRUE;
        showExtPersonData = Boolean.TRUE;
        showExtendedData = Boolean.TRUE;
        showRemSigAccnts = Boolean.TRUE;
        showHistory = Boolean.TRUE;
        showUserStatus = Boolean.TRUE;
        showUserStatusBar = Boolean.TRUE;
        showUserGroups = Boolean.TRUE;
        showCertificates = Boolean.TRUE;
        showSigImages = Boolean.TRUE;
        showDltGracePerio = Boolean.TRUE;
        // All 29 Edit flags follow, so every Edit flag is TRUE after this call.
        titleEdit = Boolean.TRUE;
        nobilityTitlEdit = Boolean.TRUE;
        languageEdit = Boolean.TRUE;
        firstNameEdit = Boolean.TRUE;
        middleNameEdit = Boolean.TRUE;
        lastNameEdit = Boolean.TRUE;
        birthDateEdit = Boolean.TRUE;
        birthPlaceEdit = Boolean.TRUE;
        birthCountryEdit = Boolean.TRUE;
        emailAddressEdit = Boolean.TRUE;
        mobilPhoneNrEdit = Boolean.TRUE;
        landlineNrEdit = Boolean.TRUE;
        positionEdit = Boolean.TRUE;
        departmentEdit = Boolean.TRUE;
        upnEdit = Boolean.TRUE;
        adGuidEdit = Boolean.TRUE;
        adSidEdit = Boolean.TRUE;
        companyNameEdit = Boolean.TRUE;
        salutationEdit = Boolean.TRUE;
        mailSalutEdit = Boolean.TRUE;
        address1Edit = Boolean.TRUE;
        address2Edit = Boolean.TRUE;
        coEdit = Boolean.TRUE;
        attrAddition1Edit = Boolean.TRUE;
        attrAddition2Edit = Boolean.TRUE;
        cityEdit = Boolean.TRUE;
        zipCodeEdit = Boolean.TRUE;
        stateEdit = Boolean.TRUE;
        // A new Edit flag must be added here too, or it stays null after this call.
        countryEdit = Boolean.TRUE;
    }

    /**
     * Numbers the sections 1, 2, 3, ... in their default order.
     */
    public void setIndexFieldsValues() {
        // The counter starts at 1, so positions run from 1 to 20, not 0 to 19.
        int i = 1;
        // Post-increment: the field takes the current value and then i grows. indexProfileData
        // gets 1, indexPersonData 2, and indexDltGracePerio 20. The int is boxed to Integer on
        // assignment.
        indexProfileData = i++;
        indexPersonData = i++;
        indexDevices = i++;
        indexUserContgnt = i++;
        indexRestoration = i++;
        indexPassword = i++;
        indexTOTPInDetails = i++;
        indexFidoInDetails = i++;
        indexSmartcard = i++;
        indexTSPQuota = i++;
        indexExtPersonData = i++;
        indexExtendedData = i++;
        indexRemSigAccnts = i++;
        indexHistory = i++;
        indexUserStatus = i++;
        indexUserStatusBar = i++;
        indexUserGroups = i++;
        indexCertificates = i++;
        indexSigImages = i++;
        // The order here is the same as in getIndexMap, so right after this call the map's
        // iteration order and its values agree.
        indexDltGracePerio = i++;
    }

    /**
     * Copies only the 20 index fields from other, nulls included. The show flags, Edit flags and
     * owner fields stay as they are. A null other throws NullPointerException on the first read.
     */
    public void copyIndexValues(IdProfileConf other) {
        indexProfileData = other.indexProfileData;
        indexPersonData = other.indexPersonData;
        indexDevices = other.indexDevices;
        indexUserContgnt = other.indexUserContgnt;
        indexRestoration = other.indexRestoration;
        indexPassword = other.indexPassword;
        indexTOTPInDetails = other.indexTOTPInDetails;
        indexFidoInDetails = other.indexFidoInDetails;
        indexSmartcard = other.indexSmartcard;
        indexTSPQuota = other.indexTSPQuota;
        indexExtPersonData = other.indexExtPersonData;
        indexExtendedData = other.indexExtendedData;
        indexRemSigAccnts = other.indexRemSigAccnts;
        indexHistory = other.indexHistory;
        indexUserStatus = other.indexUserStatus;
        indexUserStatusBar = other.indexUserStatusBar;
        indexUserGroups = other.indexUserGroups;
        indexCertificates = other.indexCertificates;
        indexSigImages = other.indexSigImages;
        // A new section must be listed here too, or its position is not carried over.
        indexDltGracePerio = other.indexDltGracePerio;
    }

    /**
     * @return the index of each section, keyed by the section's name
     */
    public Map<String, Integer> getIndexMap() {
        // LinkedHashMap keeps insertion order, so iteration follows this fixed section order, not
        // the index values. With indexDevices 1 and indexProfileData 3, "profiledata" still comes
        // first.
        Map<String, Integer> map = new LinkedHashMap<>();
        // The keys are fixed lowercase section names, and some differ from the field suffixes; for
        // example, indexUserContgnt is put under "usercontingent".
        map.put("profiledata", indexProfileData);
        map.put("persondata", indexPersonData);
        map.put("devices", indexDevices);
        map.put("usercontingent", indexUserContgnt);
        map.put("restoration", indexRestoration);
        map.put("password", indexPassword);
        map.put("totpindetails", indexTOTPInDetails);
        map.put("fidoindetails", indexFidoInDetails);
        map.put("smartcard", indexSmartcard);
        map.put("tspquota", indexTSPQuota);
        map.put("extpersondata", indexExtPersonData);
        map.put("extendeddata", indexExtendedData);
        map.put("remsigaccnts", indexRemSigAccnts);
        map.put("history", indexHistory);
        map.put("userstatus", indexUserStatus);
        map.put("userstatusbar", indexUserStatusBar);
        map.put("usergroups", indexUserGroups);
        map.put("certificates", indexCertificates);
        map.put("sigimages", indexSigImages);
        // A new section needs a key here as well, or it never appears in the map.
        map.put("dltgraceperio", indexDltGracePerio);
        // Removing through the values view deletes whole entries whose index is null. For example,
        // with only indexHistory null, the map has 19 entries and no "history" key. Equal index
        // values are both kept.
        map.values().removeIf(v -> v == null);
        // Builds a new map on each call, so changes to it do not reach the fields.
        return map;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * validate fails while this is null, so set it before validate is called.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getDateChanged() {
        return dateChanged;
    }

    /**
     * No method here stamps this automatically; the caller supplies the date.
     */
    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Boolean getHideElemsForAdmin() {
        return hideElemsForAdmin;
    }

    public void setHideElemsForAdmin(Boolean hideElemsForAdmin) {
        this.hideElemsForAdmin = hideElemsForAdmin;
    }

    /**
     * Returns the wrapper, which may be null. Using it directly as a condition throws
     * NullPointerException when it is unset.
     */
    public Boolean getShowProfileData() {
        return showProfileData;
    }

    /**
     * Stores any value, null included. Hiding the section here leaves indexProfileData unchanged.
     */
    public void setShowProfileData(Boolean showProfileData) {
        this.showProfileData = showProfileData;
    }

    public Boolean getShowPersonData() {
        return showPersonData;
    }

    public void setShowPersonData(Boolean showPersonData) {
        this.showPersonData = showPersonData;
    }

    public Boolean getShowDevices() {
        return showDevices;
    }

    public void setShowDevices(Boolean showDevices) {
        this.showDevices = showDevices;
    }

    public Boolean getShowUserContgnt() {
        return showUserContgnt;
    }

    public void setShowUserContgnt(Boolean showUserContgnt) {
        this.showUserContgnt = showUserContgnt;
    }

    public Boolean getShowRestoration() {
        return showRestoration;
    }

    public void setShowRestoration(Boolean showRestoration) {
        this.showRestoration = showRestoration;
    }

    public Boolean getShowPassword() {
        return showPassword;
    }

    public void setShowPassword(Boolean showPassword) {
        this.showPassword = showPassword;
    }

    public Boolean getShowTOTPInDetails() {
        return showTOTPInDetails;
    }

    public void setShowTOTPInDetails(Boolean showTOTPInDetails) {
        this.showTOTPInDetails = showTOTPInDetails;
    }

    public Boolean getShowFidoInDetails() {
        return showFidoInDetails;
    }

    public void setShowFidoInDetails(Boolean showFidoInDetails) {
        this.showFidoInDetails = showFidoInDetails;
    }

    public Boolean getShowSmartcard() {
        return showSmartcard;
    }

    public void setShowSmartcard(Boolean showSmartcard) {
        this.showSmartcard = showSmartcard;
    }

    public Boolean getShowTSPQuota() {
        return showTSPQuota;
    }

    public void setShowTSPQuota(Boolean showTSPQuota) {
        this.showTSPQuota = showTSPQuota;
    }

    public Boolean getShowExtPersonData() {
        return showExtPersonData;
    }

    public void setShowExtPersonData(Boolean showExtPersonData) {
        this.showExtPersonData = showExtPersonData;
    }

    public Boolean getShowExtendedData() {
        return showExtendedData;
    }

    public void setShowExtendedData(Boolean showExtendedData) {
        this.showExtendedData = showExtendedData;
    }

    public Boolean getShowRemSigAccnts() {
        return showRemSigAccnts;
    }

    public void setShowRemSigAccnts(Boolean showRemSigAccnts) {
        this.showRemSigAccnts = showRemSigAccnts;
    }

    public Boolean getShowHistory() {
        return showHistory;
    }

    public void setShowHistory(Boolean showHistory) {
        this.showHistory = showHistory;
    }

    public Boolean getShowUserStatus() {
        return showUserStatus;
    }

    public void setShowUserStatus(Boolean showUserStatus) {
        this.showUserStatus = showUserStatus;
    }

    public Boolean getShowUserStatusBar() {
        return showUserStatusBar;
    }

    public void setShowUserStatusBar(Boolean showUserStatusBar) {
        this.showUserStatusBar = showUserStatusBar;
    }

    public Boolean getShowUserGroups() {
        return showUserGroups;
    }

    public void setShowUserGroups(Boolean showUserGroups) {
        this.showUserGroups = showUserGroups;
    }

    public Boolean getShowCertificates() {
        return showCertificates;
    }

    public void setShowCertificates(Boolean showCertificates) {
        this.showCertificates = showCertificates;
    }

    public Boolean getShowSigImages() {
        return showSigImages;
    }

    public void setShowSigImages(Boolean showSigImages) {
        this.showSigImages = showSigImages;
    }

    public Boolean getShowDltGracePerio() {
        return showDltGracePerio;
    }

    public void setShowDltGracePerio(Boolean showDltGracePerio) {
        this.showDltGracePerio = showDltGracePerio;
    }

    /**
     * May return null, for example after copyIndexValues from a configuration whose index was
     * null; getIndexMap then leaves out "profiledata".
     */
    public Integer getIndexProfileData() {
        return indexProfileData;
    }

    /**
     * Accepts any Integer, including null, zero, negative values or a number another section
     * already uses. With a duplicate, getIndexMap holds both keys with the same number.
     */
    public void setIndexProfileData(Integer indexProfileData) {
        this.indexProfileData = indexProfileData;
    }

    public Integer getIndexPersonData() {
        return indexPersonData;
    }

    public void setIndexPersonData(Integer indexPersonData) {
        this.indexPersonData = indexPersonData;
    }

    public Integer getIndexDevices() {
        return indexDevices;
    }

    public void setIndexDevices(Integer indexDevices) {
        this.indexDevices = indexDevices;
    }

    public Integer getIndexUserContgnt() {
        return indexUserContgnt;
    }

    public void setIndexUserContgnt(Integer indexUserContgnt) {
        this.indexUserContgnt = indexUserContgnt;
    }

    public Integer getIndexRestoration() {
        return indexRestoration;
    }

    public void setIndexRestoration(Integer indexRestoration) {
        this.indexRestoration = indexRestoration;
    }

    public Integer getIndexPassword() {
        return indexPassword;
    }

    public void setIndexPassword(Integer indexPassword) {
        this.indexPassword = indexPassword;
    }

    public Integer getIndexTOTPInDetails() {
        return indexTOTPInDetails;
    }

    public void setIndexTOTPInDetails(Integer indexTOTPInDetails) {
        this.indexTOTPInDetails = indexTOTPInDetails;
    }

    public Integer getIndexFidoInDetails() {
        return indexFidoInDetails;
    }

    public void setIndexFidoInDetails(Integer indexFidoInDetails) {
        this.indexFidoInDetails = indexFidoInDetails;
    }

    public Integer getIndexSmartcard() {
        return indexSmartcard;
    }

    public void setIndexSmartcard(Integer indexSmartcard) {
        this.indexSmartcard = indexSmartcard;
    }

    public Integer getIndexTSPQuota() {
        return indexTSPQuota;
    }

    public void setIndexTSPQuota(Integer indexTSPQuota) {
        this.indexTSPQuota = indexTSPQuota;
    }

    public Integer getIndexExtPersonData() {
        return indexExtPersonData;
    }

    public void setIndexExtPersonData(Integer indexExtPersonData) {
        this.indexExtPersonData = indexExtPersonData;
    }

    public Integer getIndexExtendedData() {
        return indexExtendedData;
    }

    public void setIndexExtendedData(Integer indexExtendedData) {
        this.indexExtendedData = indexExtendedData;
    }

    public Integer getIndexRemSigAccnts() {
        return indexRemSigAccnts;
    }

    public void setIndexRemSigAccnts(Integer indexRemSigAccnts) {
        this.indexRemSigAccnts = indexRemSigAccnts;
    }

    public Integer getIndexHistory() {
        return indexHistory;
    }

    public void setIndexHistory(Integer indexHistory) {
        this.indexHistory = indexHistory;
    }

    public Integer getIndexUserStatus() {
        return indexUserStatus;
    }

    public void setIndexUserStatus(Integer indexUserStatus) {
        this.indexUserStatus = indexUserStatus;
    }

    public Integer getIndexUserStatusBar() {
        return indexUserStatusBar;
    }

    public void setIndexUserStatusBar(Integer indexUserStatusBar) {
        this.indexUserStatusBar = indexUserStatusBar;
    }

    public Integer getIndexUserGroups() {
        return indexUserGroups;
    }

    public void setIndexUserGroups(Integer indexUserGroups) {
        this.indexUserGroups = indexUserGroups;
    }

    public Integer getIndexCertificates() {
        return indexCertificates;
    }

    public void setIndexCertificates(Integer indexCertificates) {
        this.indexCertificates = indexCertificates;
    }

    public Integer getIndexSigImages() {
        return indexSigImages;
    }

    public void setIndexSigImages(Integer indexSigImages) {
        this.indexSigImages = indexSigImages;
    }

    public Integer getIndexDltGracePerio() {
        return indexDltGracePerio;
    }

    /**
     * This is the last section in the default order, 20 after setIndexFieldsValues.
     */
    public void setIndexDltGracePerio(Integer indexDltGracePerio) {
        this.indexDltGracePerio = indexDltGracePerio;
    }

    public Boolean getTitleEdit() {
        return titleEdit;
    }

    public void setTitleEdit(Boolean titleEdit) {
        this.titleEdit = titleEdit;
    }

    public Boolean getNobilityTitlEdit() {
        return nobilityTitlEdit;
    }

    public void setNobilityTitlEdit(Boolean nobilityTitlEdit) {
        this.nobilityTitlEdit = nobilityTitlEdit;
    }

    public Boolean getLanguageEdit() {
        return languageEdit;
    }

    public void setLanguageEdit(Boolean languageEdit) {
        this.languageEdit = languageEdit;
    }

    public Boolean getFirstNameEdit() {
        return firstNameEdit;
    }

    public void setFirstNameEdit(Boolean firstNameEdit) {
        this.firstNameEdit = firstNameEdit;
    }

    public Boolean getMiddleNameEdit() {
        return middleNameEdit;
    }

    public void setMiddleNameEdit(Boolean middleNameEdit) {
        this.middleNameEdit = middleNameEdit;
    }

    public Boolean getLastNameEdit() {
        return lastNameEdit;
    }

    public void setLastNameEdit(Boolean lastNameEdit) {
        this.lastNameEdit = lastNameEdit;
    }

    public Boolean getBirthDateEdit() {
        return birthDateEdit;
    }

    public void setBirthDateEdit(Boolean birthDateEdit) {
        this.birthDateEdit = birthDateEdit;
    }

    public Boolean getBirthPlaceEdit() {
        return birthPlaceEdit;
    }

    public void setBirthPlaceEdit(Boolean birthPlaceEdit) {
        this.birthPlaceEdit = birthPlaceEdit;
    }

    public Boolean getBirthCountryEdit() {
        return birthCountryEdit;
    }

    public void setBirthCountryEdit(Boolean birthCountryEdit) {
        this.birthCountryEdit = birthCountryEdit;
    }

    public Boolean getEmailAddressEdit() {
        return emailAddressEdit;
    }

    public void setEmailAddressEdit(Boolean emailAddressEdit) {
        this.emailAddressEdit = emailAddressEdit;
    }

    public Boolean getMobilPhoneNrEdit() {
        return mobilPhoneNrEdit;
    }

    public void setMobilPhoneNrEdit(Boolean mobilPhoneNrEdit) {
        this.mobilPhoneNrEdit = mobilPhoneNrEdit;
    }

    public Boolean getLandlineNrEdit() {
        return landlineNrEdit;
    }

    public void setLandlineNrEdit(Boolean landlineNrEdit) {
        this.landlineNrEdit = landlineNrEdit;
    }

    public Boolean getPositionEdit() {
        return positionEdit;
    }

    public void setPositionEdit(Boolean positionEdit) {
        this.positionEdit = positionEdit;
    }

    public Boolean getDepartmentEdit() {
        return departmentEdit;
    }

    public void setDepartmentEdit(Boolean departmentEdit) {
        this.departmentEdit = departmentEdit;
    }

    public Boolean getUpnEdit() {
        return upnEdit;
    }

    public void setUpnEdit(Boolean upnEdit) {
        this.upnEdit = upnEdit;
    }

    public Boolean getAdGuidEdit() {
        return adGuidEdit;
    }

    public void setAdGuidEdit(Boolean adGuidEdit) {
        this.adGuidEdit = adGuidEdit;
    }

    public Boolean getAdSidEdit() {
        return adSidEdit;
    }

    public void setAdSidEdit(Boolean adSidEdit) {
        this.adSidEdit = adSidEdit;
    }

    public Boolean getCompanyNameEdit() {
        return companyNameEdit;
    }

    public void setCompanyNameEdit(Boolean companyNameEdit) {
        this.companyNameEdit = companyNameEdit;
    }

    public Boolean getSalutationEdit() {
        return salutationEdit;
    }

    public void setSalutationEdit(Boolean salutationEdit) {
        this.salutationEdit = salutationEdit;
    }

    public Boolean getMailSalutEdit() {
        return mailSalutEdit;
    }

    public void setMailSalutEdit(Boolean mailSalutEdit) {
        this.mailSalutEdit = mailSalutEdit;
    }

    public Boolean getAddress1Edit() {
        return address1Edit;
    }

    public void setAddress1Edit(Boolean address1Edit) {
        this.address1Edit = address1Edit;
    }

    public Boolean getAddress2Edit() {
        return address2Edit;
    }

    public void setAddress2Edit(Boolean address2Edit) {
        this.address2Edit = address2Edit;
    }

    public Boolean getCoEdit() {
        return coEdit;
    }

    public void setCoEdit(Boolean coEdit) {
        this.coEdit = coEdit;
    }

    public Boolean getAttrAddition1Edit() {
        return attrAddition1Edit;
    }

    public void setAttrAddition1Edit(Boolean attrAddition1Edit) {
        this.attrAddition1Edit = attrAddition1Edit;
    }

    public Boolean getAttrAddition2Edit() {
        return attrAddition2Edit;
    }

    public void setAttrAddition2Edit(Boolean attrAddition2Edit) {
        this.attrAddition2Edit = attrAddition2Edit;
    }

    public Boolean getCityEdit() {
        return cityEdit;
    }

    public void setCityEdit(Boolean cityEdit) {
        this.cityEdit = cityEdit;
    }

    public Boolean getZipCodeEdit() {
        return zipCodeEdit;
    }

    public void setZipCodeEdit(Boolean zipCodeEdit) {
        this.zipCodeEdit = zipCodeEdit;
    }

    public Boolean getStateEdit() {
        return stateEdit;
    }

    public void setStateEdit(Boolean stateEdit) {
        this.stateEdit = stateEdit;
    }

    public Boolean getCountryEdit() {
        return countryEdit;
    }

    /**
     * Like every Edit setter, it stores null as given, which replaces the TRUE set by
     * setAllFieldsTrue.
     */
    public void setCountryEdit(Boolean countryEdit) {
        this.countryEdit = countryEdit;
    }
}
