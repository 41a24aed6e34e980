/*
 * Holds a user's profile: the id and address text fields, each paired with a Boolean that marks
 * whether it was set, plus fifteen option flags, certificates and portal desktop settings. Data
 * comes in through setters, through two loadFrom methods that pick one row out of a response's
 * parallel arrays, and through applyOptions from a PortalOptions object. It goes out through
 * exportTo, which fills a SetUserRequest, and through copy, which keeps only the fields flagged as
 * set. validate checks the required id and the length limits and stops at the first violation.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.user.bo.UserCertificate;

/**
 * Class to represent a user. 
 */
public class UserProfile implements Cloneable {
  /**
   * The only field validate requires, and the one field copy always carries over whatever the
   * flags say.
   */
  private String secSignId;
  /**
   * The title has no accessor of its own; it is filled by both loadFrom methods and read only by
   * exportTo and toString.
   */
  private String title;
  /**
   * Each xxxSet companion is a Boolean with three states (null, FALSE, TRUE); copy treats only
   * Boolean.TRUE as set, so null and FALSE both drop the paired value.
   */
  private Boolean titleSet;
  private String firstName;
  private Boolean firstNameSet;            
  private String middleName;
  private Boolean middleNameSet;         
  private String familyName;
  private Boolean familyNameSet;
  private String emailAddress;
  private Boolean emailAddressSet;
  /**
   * Separate from emailAddressSet: loadFrom(DocumentFieldsResponse) fills it from the enabled
   * flags, but exportTo does not send it and copy does not keep it.
   */
  private Boolean emailAddressFlag;
  private String companyName;
  private Boolean companyNameSet;
  private String city;
  private Boolean citySet;
  private String state;
  private Boolean stateSet;
  private String country;
  private Boolean countrySet;
  private String zipCode;
  private Boolean zipCodeSet;
  /**
   * Raw certificate bytes, filled only by loadFrom(DocumentFieldsResponse); exportTo hands over
   * this array reference itself.
   */
  private byte[] certificateBytes;
  /**
   * applyOptions assigns all fifteen flags. optionFlag13 and optionFlag14 have getters but no
   * setters, so within this class applyOptions is their only writer.
   */
  private Boolean optionFlag1;
  private Boolean optionFlag2;
  private Boolean optionFlag3;
  private Boolean optionFlag4;
  private Boolean optionFlag5;
  private Boolean optionFlag6;
  private Boolean optionFlag7;
  private Boolean optionFlag8;
  private Boolean optionFlag9;
  private Boolean optionFlag10;
  private Boolean optionFlag11;
  private Boolean optionFlag12;
  private Boolean optionFlag13;
  private Boolean optionFlag14;
  private Boolean optionFlag15;
  /**
   * applyOptions sets optionText from the portal language and optionDate from the date of the
   * inactivity warning.
   */
  private String optionText;
  private Date optionDate;
  
  
  /**
   * Certificate objects, kept apart from certificateBytes; only the two accessors and clone touch
   * this array.
   */
  private UserCertificate[] certificates;
  
  /**
   * Every field starts as null, so a flag that was never set reads as null rather than false.
   */
  public UserProfile() {
  }
  
  public String getSecSignId() {
    return secSignId;
  }
  
  public void setSecSignId(String secSignId) {
    this.secSignId = secSignId;
  } 
  
  /**
   * Returns the stored array itself, so changes made through it show up in this profile.
   */
  public UserCertificate[] getCertificates() {
    return certificates;
  }
  
  /**
   * Stores the caller's array reference, so later changes the caller makes to that array show up
   * here.
   */
  public void setCertificates(UserCertificate[] certificates) {
    this.certificates = certificates;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public Boolean getFirstNameSet() {
    return firstNameSet;
  }

  /**
   * Accepts null, which copy treats the same as FALSE.
   */
  public void setFirstNameSet(Boolean firstNameSet) {
    this.firstNameSet = firstNameSet;
  }

  public String getMiddleName() {
    return middleName;
  }

  public void setMiddleName(String middleName) {
    this.middleName = middleName;
  }

  public Boolean getMiddleNameSet() {
    return middleNameSet;
  }

  public void setMiddleNameSet(Boolean middleNameSet) {
    this.middleNameSet = middleNameSet;
  }

  public String getFamilyName() {
    return familyName;
  }

  public void setFamilyName(String familyName) {
    this.familyName = familyName;
  }

  public Boolean getFamilyNameSet() {
    return familyNameSet;
  }

  public void setFamilyNameSet(Boolean familyNameSet) {
    this.familyNameSet = familyNameSet;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public Boolean getEmailAddressSet() {
    return emailAddressSet;
  }

  public void setEmailAddressSet(Boolean emailAddressSet) {
    this.emailAddressSet = emailAddressSet;
  }
  
  public Boolean getEmailAddressFlag() {
    return emailAddressFlag;
  }

  public void setEmailAddressFlag(Boolean emailAddressFlag) {
    this.emailAddressFlag = emailAddressFlag;
  }

 
  public String getCompanyName() {
    return companyName;
  }

  public void setCompanyName(String companyName) {
    this.companyName = companyName;
  }

  public Boolean getCompanyNameSet() {
    return companyNameSet;
  }

  public void setCompanyNameSet(Boolean companyNameSet) {
    this.companyNameSet = companyNameSet;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public Boolean getCountrySet() {
    return countrySet;
  }

  public void setCountrySet(Boolean countrySet) {
    this.countrySet = countrySet;
  }

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public Boolean getCitySet() {
    return citySet;
  }

  public void setCitySet(Boolean citySet) {
    this.citySet = citySet;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public Boolean getStateSet() {
    return stateSet;
  }

  public void setStateSet(Boolean stateSet) {
    this.stateSet = stateSet;
  }

  public String getZipCode() {
    return zipCode;
  }

  public void setZipCode(String zipCode) {
    this.zipCode = zipCode;
  }

  public Boolean getZipCodeSet() {
    return zipCodeSet;
  }

  public void setZipCodeSet(Boolean zipCodeSet) {
    this.zipCodeSet = zipCodeSet;
  }

  public Boolean getOptionFlag1() {
    return optionFlag1;
  }

  public void setOptionFlag1(Boolean optionFlag1) {
    this.optionFlag1 = optionFlag1;
  }

  public Boolean getOptionFlag2() {
    return optionFlag2;
  }

  public void setOptionFlag2(Boolean optionFlag2) {
    this.optionFlag2 = optionFlag2;
  }

  public Boolean getOptionFlag3() {
    return optionFlag3;
  }

  public void setOptionFlag3(Boolean optionFlag3) {
    this.optionFlag3 = optionFlag3;
  }

  public Boolean getOptionFlag4() {
    return optionFlag4;
  }

  public void setOptionFlag4(Boolean optionFlag4) {
    this.optionFlag4 = optionFlag4;
  }

  public Boolean getOptionFlag5() {
    return optionFlag5;
  }

  public void setOptionFlag5(Boolean optionFlag5) {
    this.optionFlag5 = optionFlag5;
  }

  public Boolean getOptionFlag6() {
    return optionFlag6;
  }

  public void setOptionFlag6(Boolean optionFlag6) {
    this.optionFlag6 = optionFlag6;
  }

  public Boolean getOptionFlag7() {
    return optionFlag7;
  }

  public void setOptionFlag7(Boolean optionFlag7) {
    this.optionFlag7 = optionFlag7;
  }

  public Boolean getOptionFlag8() {
    return optionFlag8;
  }

  public void setOptionFlag8(Boolean optionFlag8) {
    this.optionFlag8 = optionFlag8;
  }

  public Boolean getOptionFlag9() {
    return optionFlag9;
  }

  public void setOptionFlag9(Boolean optionFlag9) {
    this.optionFlag9 = optionFlag9;
  }

  public Boolean getOptionFlag10() {
    return optionFlag10;
  }

  public void setOptionFlag10(Boolean optionFlag10) {
    this.optionFlag10 = optionFlag10;
  }

  public Boolean getOptionFlag11() {
    return optionFlag11;
  }

  public void setOptionFlag11(Boolean optionFlag11) {
    this.optionFlag11 = optionFlag11;
  }

  public Boolean getOptionFlag12() {
    return optionFlag12;
  }

  public void setOptionFlag12(Boolean optionFlag12) {
    this.optionFlag12 = optionFlag12;
  }

  public Boolean getOptionFlag15() {
    return optionFlag15;
  }

  public void setOptionFlag15(Boolean optionFlag15) {
    this.optionFlag15 = optionFlag15;
  }

  public String getOptionText() {
    return optionText;
  }

  public void setOptionText(String optionText) {
    this.optionText = optionText;
  }

  public Date getOptionDate() {
    return optionDate;
  }

  public void setOptionDate(Date optionDate) {
    this.optionDate = optionDate;
  }

  /**
   * These two flags have getters only; apart from clone, they change only through applyOptions.
   */
  public Boolean getOptionFlag13() {
    return optionFlag13;
  }

  public Boolean getOptionFlag14() {
    return optionFlag14;
  }

  /**
   * Return a shallow copy of this.
   * 
   * @return A copy of this.
   * @throws CloneNotSupportedException This exception is thrown when the underlying clone() method throws it.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {      
    // Object.clone copies the field values, so the clone shares the certificate arrays and the
    // Date objects with this profile; the Cloneable declaration keeps it from throwing.
    return super.clone();
  }

  /**
   * Checks the fields in a fixed order and throws a SecResultException for the first failure,
   * naming the field and an error-type code; once one field fails, later fields are not checked.
   */
  public void validate() throws SecResultException {
    String secSignIdLcl = getSecSignId();
    // A null id fails as REQUIRED. An empty string passes, because only the upper length limit is
    // tested.
    if (secSignIdLcl == null) {
      throw new SecResultException("SecSignId", BoErrorType.REQUIRED.intValue());
    } else if (secSignIdLcl.length() > 255) {
      throw new SecResultException("SecSignId", BoErrorType.TOO_LONG.intValue());
    }      
    String firstNameLcl = getFirstName();
    // Optional text fields pass when null and fail as TOO_LONG above 255 characters; for example,
    // a 256-character first name throws and a 255-character one passes.
    if (firstNameLcl != null && firstNameLcl.length() > 255) {
      throw new SecResultException("firstName", BoErrorType.TOO_LONG.intValue());
    }
    String middleNameLcl = getMiddleName();
    if (middleNameLcl != null && middleNameLcl.length() > 255) {
      throw new SecResultException("middleName", BoErrorType.TOO_LONG.intValue());
    }
    String familyNameLcl = getFamilyName();
    if (familyNameLcl != null && familyNameLcl.length() > 255) {
      throw new SecResultException("familyName", BoErrorType.TOO_LONG.intValue());
    }
    String emailAddressLcl = getEmailAddress();
    if (emailAddressLcl != null && emailAddressLcl.length() > 255) {
      throw new SecResultException("emailAddress", BoErrorType.TOO_LONG.intValue());
    }
    String companyNameLcl = getCompanyName();
    if (companyNameLcl != null && companyNameLcl.length() > 255) {
      throw new SecResultException("companyName", BoErrorType.TOO_LONG.intValue());
    }
    String cityLcl = getCity();
    if (cityLcl != null && cityLcl.length() > 255) {
      throw new SecResultException("city", BoErrorType.TOO_LONG.intValue());
    }
    String zipCodeLcl = getZipCode();
    // The zip code limit is 20, not 255: a 21-character value throws TOO_LONG for zipCode.
    if (zipCodeLcl != null && zipCodeLcl.length() > 20) {
      throw new SecResultException("zipCode", BoErrorType.TOO_LONG.intValue());
    }
    String stateLcl = getState();
    if (stateLcl != null && stateLcl.length() > 255) {
      throw new SecResultException("state", BoErrorType.TOO_LONG.intValue());
    }
    // Title, the set flags, option flags, certificates and the desktop settings are never checked
    // here.
    String countryLcl = getCountry();
    if (countryLcl != null && countryLcl.length() > 255) {
      throw new SecResultException("country", BoErrorType.TOO_LONG.intValue());
    }
  }
  
  /**
   * Creates a copy holding the id and only those fields that are flagged as set.
   * 
   * @return The copy.
   */
  public UserProfile copy() {
    // Starts from an all-null profile, so everything not copied below stays null. That includes
    // the title, the set flags themselves, the option flags and the certificates.
    UserProfile rtn = new UserProfile();
    rtn.setSecSignId(secSignId);
    // Boolean.TRUE.equals avoids unboxing a null flag. For example, with firstNameSet null the
    // copy's firstName stays null even when this profile has one.
    if (Boolean.TRUE.equals(getFirstNameSet())) {
      rtn.setFirstName(getFirstName());
    }
    if (Boolean.TRUE.equals(getFamilyNameSet())) {
      rtn.setFamilyName(getFamilyName());
    }
    if (Boolean.TRUE.equals(getMiddleNameSet())) {
      rtn.setMiddleName(getMiddleName());
    }    
    if (Boolean.TRUE.equals(getEmailAddressSet())) {
      rtn.setEmailAddress(getEmailAddress());
    }
    if (Boolean.TRUE.equals(getCompanyNameSet())) {
      rtn.setCompanyName(getCompanyName());
    }    
    if (Boolean.TRUE.equals(getCitySet())) {
      rtn.setCity(getCity());
    }
    if (Boolean.TRUE.equals(getStateSet())) {
      rtn.setState(getState());
    }
    if (Boolean.TRUE.equals(getCountrySet())) {
      rtn.setCountry(getCountry());
    }
    if (Boolean.TRUE.equals(getZipCodeSet())) {
      rtn.setZipCode(getZipCode());
    }
    return rtn;
  }
  
  /**
   * Fills this profile from row index of the response, taking each field from the same index of
   * its own array; each array needs an element at index, or an ArrayIndexOutOfBoundsException
   * follows. Fields not named here, such as the option flags and certificates, keep their values.
   */
  public void loadFrom(DocumentFieldsResponse response, int index) {     
    // The source arrays do not follow the field names: the id comes from the titles array, the
    // title from the remarks, and each Set flag from a status array such as approved or rejected.
    this.secSignId = response.getTitles()[index];
    this.title = response.getRemarks()[index];
    this.titleSet = response.getApproved()[index];
    this.firstName = response.getCodes()[index];;
    this.firstNameSet = response.getRejected()[index];;      
    this.middleName = response.getSummaries()[index];;
    this.middleNameSet = response.getPending()[index];         
    this.familyName = response.getLabels()[index];;
    this.familyNameSet = response.getArchived()[index];
    this.companyName = response.getOwners()[index];;
    this.companyNameSet = response.getHidden()[index];;
    this.city = response.getLocations()[index];;
    this.citySet = response.getReadOnly()[index];;
    this.zipCode = response.getDates()[index];;
    this.zipCodeSet = response.getSigned()[index];;
    this.state = response.getTags()[index];;
    this.stateSet = response.getSealed()[index];;
    this.country = response.getAliases()[index];
    this.countrySet = response.getRevoked()[index];
    this.emailAddress = response.getNotes()[index];;
    this.emailAddressFlag = response.getEnabledFlags()[index];;
    this.emailAddressSet = response.getLocked()[index];;
    this.certificateBytes = response.getBlobs()[index];;
    this.countrySet = response.getRevoked()[index];
  }
  
  /**
   * Takes only the eleven text fields from row index. The set flags, emailAddressFlag and
   * certificateBytes keep whatever they held before, so a profile reused across calls can carry
   * flags from an earlier load.
   */
  public void loadFrom(SearchUserErrorResponse response, int index) {     
    this.secSignId = response.getSecSignIds()[index];
    this.title = response.getTitles()[index];
    this.firstName = response.getFirstNames()[index];
    this.middleName = response.getMiddleNames()[index];         
    this.familyName = response.getFamilyNames()[index];
    this.emailAddress = response.getEmailAddresses()[index];
    this.companyName = response.getCompanyNames()[index];
    this.city = response.getCities()[index];
    this.zipCode = response.getZipCodes()[index];
    this.state = response.getStates()[index];
    this.country = response.getCountries()[index];
  }  
  
  /**
   * Fills the given request, or a new one when null is passed, and returns that same object, so a
   * request the caller passes in is changed in place.
   */
  public SetUserRequest exportTo(SetUserRequest request) {
    // ids of the attributes transferred with the request
    int attributeIds[] = {
      SetUserRequest.OPTION_1,
      SetUserRequest.OPTION_2,
      SetUserRequest.OPTION_3,
      SetUserRequest.OPTION_4,
      SetUserRequest.OPTION_11,
      SetUserRequest.OPTION_15,
      SetUserRequest.OPTION_16,
      SetUserRequest.OPTION_17,
      SetUserRequest.OPTION_19,
      SetUserRequest.OPTION_10,
      SetUserRequest.OPTION_20
    };
    
    SetUserRequest result;
    
    if (request == null) {
      result = new SetUserRequest();
    } else {
      result = request;
    }
    // The fixed list of eleven attribute ids, with OPTION_10 placed after OPTION_19, replaces any
    // ids the request held before.
    result.setAttributeIds(attributeIds);
    // The request setters do not follow the field names one to one: title goes to the phone,
    // firstName to the last name, familyName to the first name, city to the zip code and zipCode
    // to the city.
    result.setPhone(title);
    result.setLastName(firstName);
    result.setEmail(middleName);
    result.setFirstName(familyName);
    result.setEnabled(titleSet);
    result.setLocked(firstNameSet);
    result.setAdmin(middleNameSet);
    result.setMobileEnabled(familyNameSet);
    result.setDepartment(companyName);
    result.setActive(companyNameSet);
    result.setStreet(state);
    result.setCity(zipCode);
    result.setZipCode(city);    
    result.setDeleted(stateSet);
    result.setExpired(zipCodeSet);
    result.setVerified(citySet);
    result.setCountry(getCountry());
    result.setTemporary(countrySet);
    result.setOrganization(emailAddress);
    result.setNotify(emailAddressSet);
    // The option flags, optionText, optionDate, certificates and emailAddressFlag are not sent.
    result.setCertificate(certificateBytes);
    return result;
  }
  
  /**
   * A null options object leaves every field unchanged. Otherwise all fifteen flags, optionText
   * and optionDate are overwritten with whatever the getters return.
   */
  public void applyOptions(PortalOptions portalOptions) {
    if (portalOptions == null) {
      return;
    }
    // The flag numbers do not follow the getter order; for example, optionFlag1 takes the
    // write-share mail setting and optionFlag5 the message-received one.
    optionFlag5 = portalOptions.getMailIfMsgReceived();;
    optionFlag6 = portalOptions.getMailIfShareInvited();;
    optionFlag1 = portalOptions.getMailIfWriteShare();;
    optionFlag4 = portalOptions.getMailIfReadShare();;
    optionFlag3 = portalOptions.getMailIfInvDenied();;
    optionFlag2 = portalOptions.getMailIfInvAccepted();;
    optionFlag7 = portalOptions.getShowHelp();;
    optionFlag8 = portalOptions.getEmptyFolderHelp();;
    optionFlag9 = portalOptions.getContentHelp();;
    optionFlag10 = portalOptions.getMobileMenuHelp();;
    optionFlag11 = portalOptions.getIPadHelp();;
    optionFlag12 = portalOptions.getIPhoneHelp();;
    optionFlag15 = portalOptions.getSendNewsLetter();;
    optionText = portalOptions.getLanguage();;
    optionDate = portalOptions.getDateWarnedInactive();;
    optionFlag13 = portalOptions.getSignUploads();;
    optionFlag14 = portalOptions.getStoreOrigDoc();;
  }
  
  @Override
  public String toString() {
    // Joins the id and ten text fields; a null field appears as the text null, and zipCode is
    // printed before city.
    return secSignId + " ('" + title + "', '" + firstName + "', '" + middleName + "', '" + familyName +
           "', '" + emailAddress + "', '" + companyName + "', '" + zipCode + 
           "', '" + city + "', '" + state + "', '" + country + "')";
  }

  /*
   * The portal desktop settings of the profile (notification texts and switches, trash and
   * history options) and the time of its last change, as the portal messages carry them.
   */
  private Boolean blockedEnabled;
  private String blockedText;
  private Boolean changeCredentialsEnabled;
  private String changeCredentialsText;
  private Boolean clearDocHistory;
  private Boolean clearHistory;
  private Boolean clearMsgHistory;
  private Boolean clearNotification;
  private Boolean clearTrashAutomatically;
  /**
   * The trash interval is held as text; nothing in this class parses or checks it.
   */
  private String clearTrashInterval;
  private Boolean deleteUserEnabled;
  private String deleteUserText;
  private Boolean emptyTrashAutomatically;
  private Boolean emptyTrashWhenClosing;
  private Boolean emptyTrashWhenDeleting;
  private Boolean notificationsEnabled;
  private Boolean releaseDeviceEnabled;
  private Boolean releaseDeviceFailedEnabled;
  private String releaseDeviceFailedText;
  private String releaseDeviceText;
  private Boolean releasePasswordEnabled;
  private Boolean releasePasswordFailedEnabled;
  private String releasePasswordFailedText;
  private String releasePasswordText;
  private Boolean resetPasswordEnabled;
  private String resetPasswordText;
  private Boolean signOnEnabled;
  private Boolean signOnFailedEnabled;
  private String signOnText;
  private Date timestamp;
  private Boolean trashAutoEmpty;
  private Boolean trashAutoMove;
  private Boolean trashSde;
  private Boolean trashSigg;

  /**
   * The desktop settings from here on have plain accessors only: loadFrom, exportTo, copy,
   * applyOptions and validate neither read nor write them.
   */
  public Boolean getBlockedEnabled() {
    return blockedEnabled;
  }

  public void setBlockedEnabled(Boolean blockedEnabled) {
    this.blockedEnabled = blockedEnabled;
  }

  public String getBlockedText() {
    return blockedText;
  }

  public void setBlockedText(String blockedText) {
    this.blockedText = blockedText;
  }

  public Boolean getChangeCredentialsEnabled() {
    return changeCredentialsEnabled;
  }

  public void setChangeCredentialsEnabled(Boolean changeCredentialsEnabled) {
    this.changeCredentialsEnabled = changeCredentialsEnabled;
  }

  public String getChangeCredentialsText() {
    return changeCredentialsText;
  }

  public void setChangeCredentialsText(String changeCredentialsText) {
    this.changeCredentialsText = changeCredentialsText;
  }

  public Boolean getClearDocHistory() {
    return clearDocHistory;
  }

  public void setClearDocHistory(Boolean clearDocHistory) {
    this.clearDocHistory = clearDocHistory;
  }

  public Boolean getClearHistory() {
    return clearHistory;
  }

  public void setClearHistory(Boolean clearHistory) {
    this.clearHistory = clearHistory;
  }

  public Boolean getClearMsgHistory() {
    return clearMsgHistory;
  }

  public void setClearMsgHistory(Boolean clearMsgHistory) {
    this.clearMsgHistory = clearMsgHistory;
  }

  public Boolean getClearNotification() {
    return clearNotification;
  }

  public void setClearNotification(Boolean clearNotification) {
    this.clearNotification = clearNotification;
  }

  public Boolean getClearTrashAutomatically() {
    return clearTrashAutomatically;
  }

  public void setClearTrashAutomatically(Boolean clearTrashAutomatically) {
    this.clearTrashAutomatically = clearTrashAutomatically;
  }

  public String getClearTrashInterval() {
    return clearTrashInterval;
  }

  public void setClearTrashInterval(String clearTrashInterval) {
    this.clearTrashInterval = clearTrashInterval;
  }

  public Boolean getDeleteUserEnabled() {
    return deleteUserEnabled;
  }

  public void setDeleteUserEnabled(Boolean deleteUserEnabled) {
    this.deleteUserEnabled = deleteUserEnabled;
  }

  public String getDeleteUserText() {
    return deleteUserText;
  }

  public void setDeleteUserText(String deleteUserText) {
    this.deleteUserText = deleteUserText;
  }

  public Boolean getEmptyTrashAutomatically() {
    return emptyTrashAutomatically;
  }

  public void setEmptyTrashAutomatically(Boolean emptyTrashAutomatically) {
    this.emptyTrashAutomatically = emptyTrashAutomatically;
  }

  public Boolean getEmptyTrashWhenClosing() {
    return emptyTrashWhenClosing;
  }

  public void setEmptyTrashWhenClosing(Boolean emptyTrashWhenClosing) {
    this.emptyTrashWhenClosing = emptyTrashWhenClosing;
  }

  public Boolean getEmptyTrashWhenDeleting() {
    return emptyTrashWhenDeleting;
  }

  public void setEmptyTrashWhenDeleting(Boolean emptyTrashWhenDeleting) {
    this.emptyTrashWhenDeleting = emptyTrashWhenDeleting;
  }

  public Boolean getNotificationsEnabled() {
    return notificationsEnabled;
  }

  public void setNotificationsEnabled(Boolean notificationsEnabled) {
    this.notificationsEnabled = notificationsEnabled;
  }

  public Boolean getReleaseDeviceEnabled() {
    return releaseDeviceEnabled;
  }

  public void setReleaseDeviceEnabled(Boolean releaseDeviceEnabled) {
    this.releaseDeviceEnabled = releaseDeviceEnabled;
  }

  public Boolean getReleaseDeviceFailedEnabled() {
    return releaseDeviceFailedEnabled;
  }

  public void setReleaseDeviceFailedEnabled(Boolean releaseDeviceFailedEnabled) {
    this.releaseDeviceFailedEnabled = releaseDeviceFailedEnabled;
  }

  public String getReleaseDeviceFailedText() {
    return releaseDeviceFailedText;
  }

  public void setReleaseDeviceFailedText(String releaseDeviceFailedText) {
    this.releaseDeviceFailedText = releaseDeviceFailedText;
  }

  public String getReleaseDeviceText() {
    return releaseDeviceText;
  }

  public void setReleaseDeviceText(String releaseDeviceText) {
    this.releaseDeviceText = releaseDeviceText;
  }

  public Boolean getReleasePasswordEnabled() {
    return releasePasswordEnabled;
  }

  public void setReleasePasswordEnabled(Boolean releasePasswordEnabled) {
    this.releasePasswordEnabled = releasePasswordEnabled;
  }

  public Boolean getReleasePasswordFailedEnabled() {
    return releasePasswordFailedEnabled;
  }

  public void setReleasePasswordFailedEnabled(Boolean releasePasswordFailedEnabled) {
    this.releasePasswordFailedEnabled = releasePasswordFailedEnabled;
  }

  public String getReleasePasswordFailedText() {
    return releasePasswordFailedText;
  }

  public void setReleasePasswordFailedText(String releasePasswordFailedText) {
    this.releasePasswordFailedText = releasePasswordFailedText;
  }

  public String getReleasePasswordText() {
    return releasePasswordText;
  }

  public void setReleasePasswordText(String releasePasswordText) {
    this.releasePasswordText = releasePasswordText;
  }

  public Boolean getResetPasswordEnabled() {
    return resetPasswordEnabled;
  }

  public void setResetPasswordEnabled(Boolean resetPasswordEnabled) {
    this.resetPasswordEnabled = resetPasswordEnabled;
  }

  public String getResetPasswordText() {
    return resetPasswordText;
  }

  public void setResetPasswordText(String resetPasswordText) {
    this.resetPasswordText = resetPasswordText;
  }

  public Boolean getSignOnEnabled() {
    return signOnEnabled;
  }

  public void setSignOnEnabled(Boolean signOnEnabled) {
    this.signOnEnabled = signOnEnabled;
  }

  public Boolean getSignOnFailedEnabled() {
    return signOnFailedEnabled;
  }

  public void setSignOnFailedEnabled(Boolean signOnFailedEnabled) {
    this.signOnFailedEnabled = signOnFailedEnabled;
  }

  public String getSignOnText() {
    return signOnText;
  }

  public void setSignOnText(String signOnText) {
    this.signOnText = signOnText;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Keeps the Date reference given here, and getTimestamp returns that same object, so a caller
   * that changes it changes this profile.
   */
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * trashAutoEmpty is stored apart from emptyTrashAutomatically and clearTrashAutomatically, and
   * no method here keeps them in step.
   */
  public Boolean getTrashAutoEmpty() {
    return trashAutoEmpty;
  }

  public void setTrashAutoEmpty(Boolean trashAutoEmpty) {
    this.trashAutoEmpty = trashAutoEmpty;
  }

  public Boolean getTrashAutoMove() {
    return trashAutoMove;
  }

  public void setTrashAutoMove(Boolean trashAutoMove) {
    this.trashAutoMove = trashAutoMove;
  }

  public Boolean getTrashSde() {
    return trashSde;
  }

  public void setTrashSde(Boolean trashSde) {
    this.trashSde = trashSde;
  }

  public Boolean getTrashSigg() {
    return trashSigg;
  }

  public void setTrashSigg(Boolean trashSigg) {
    this.trashSigg = trashSigg;
  }
}
