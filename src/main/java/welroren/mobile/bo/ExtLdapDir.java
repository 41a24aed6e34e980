/*
 * Holds the settings of one external directory connection: its URL, login, password and base DNs,
 * a set of strings naming attributes and object classes to read, and the list of ExtLdapUseCase
 * entries attached to it. validate requires the URL, login, password and users base DN, caps every
 * string it checks at 255 characters, and throws LengthLimitException at the first violation. The
 * use-case queries scan the list given to setUseCases and match entries by their numeric type id.
 * Depending on the method, they report whether a match exists, return its raw required-group
 * string, or split that string into trimmed values. The hasUseCaseTypeN and getUseCaseTypeNValues
 * methods are fixed-id shortcuts over those scans, and getDisplayName picks a label from the short
 * name or the URL.
 */
package welroren.mobile.bo;

import java.util.List;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ExtUserGroupProvider;
import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.LengthLimitException;

public class ExtLdapDir extends BusinessObject
    implements ExtUserGroupProvider {
  private static final long serialVersionUID = 20230918001L;
  /**
   * Not checked by validate, so null is accepted here.
   */
  private Long orgId;
  /**
   * Boxed flag with three possible states: TRUE, FALSE or null.
   */
  private Boolean active;
  /**
   * Required and limited to 255 characters by validate; getDisplayName also returns it when the
   * short name is null or empty.
   */
  private String url;
  /**
   * Login and password are both required by validate and limited to 255 characters each.
   */
  private String login;
  private String passwd;
  /**
   * Backs two accessor pairs, getLdapUsernamePattern/setLdapUsernamePattern and
   * getLdapUsernamePatter/setLdapUsernamePatter, so a value set through either pair is read
   * through both; validate does not check it.
   */
  private String ldapUsernamePattern;
  private Boolean resolveName;
  /**
   * Boxed Long with no range check in this class, so null, zero or negative values all pass
   * validate.
   */
  private Long nestedGroupsDepth;
  private String urlAfterLogin;
  /**
   * Required by validate, unlike userGroupBaseDN below, which may be null; both are capped at 255
   * characters.
   */
  private String usersBaseDN;
  private String userGroupBaseDN;
  /**
   * The strings from here down name directory attributes or object classes; each is optional, and
   * validate caps most of them at 255 characters.
   */
  private String attrAccountName;
  private String objectClassUser;
  private String objectClassPerson;
  private String attrUserMemberOf;
  private String attrGroupName;
  private String objectClassGroup;
  private String attrGroupMember;
  private String attrOuName;
  private String attrOuDescription;
  private String attributeEmail;
  private String attributeFirstName;
  private String attributeLastName;
  private String attrLanguage;
  private String attrTitle;
  private String attrMiddlename;
  private String attrBirthdate;
  private String attrBirthplace;
  private String attrBirthcountry;
  private String attrNationality;
  private String attrMobilphoneNr;
  private String attrLandlineNr;
  private String attrDepartment;
  private String attrCompanyName;
  private String attrAddress1;
  private String attrAddress2;
  private String attrCo;
  private String attrCity;
  private String attrZipCode;
  private String attrState;
  private String attrCountry;
  private String attrUpn;
  private String attrAdGuid;
  private String attrAdSid;

  /**
   * Stored as passed to setUseCases; a null or empty list makes every lookup below report no
   * match, as FALSE or null.
   */
  private List<ExtLdapUseCase> useCases;

  /**
   * Returned by defAttributes; it lists ShortName and Description, which are not fields of this
   * class, and it does not list useCases.
   */
  private final static String[] ATTRIBUTE_NAMES = new String[]{
      "orgId",
      "active",
      "Url",
      "ShortName",
      "Description",
      "Login",
      "Passwd",
      "UsersBaseDN",
      "userGroupBaseDN",
      "ldapUsernamePatter",
      "resolveName",
      "nestedGroupsDepth",
      "urlAfterLogin",
      "objectClassUser",
      "objectClassPerson",
      "objectClassGroup",
      "objectClassOU",
      "attrAccountName",
      "attrGroupName",
      "attrGroupMember",
      "attrUserMemberOf",
      "attrOUName", // OU Name
      "AttributeEmail", // Email-Adress
      "AttributeFirstName", // Firstname
      "AttributeLastName", // Lastname
      "attrTitle",
      "attrLanguage",
      "attrMiddlename",
      "attrBirthdate",
      "attrBirthplace",
      "attrBirthcountry",
      "attrNationality",
      "attrMobilphoneNr",
      "attrLandlineNr",
      "attrDepartment",
      "attrCompanyName",
      "attrAddress1",
      "attrAddress2",
      "attrCo",
      "attrCity",
      "attrZipCode",
      "attrState",
      "attrCountry",
      "attrUpn",
      "attrAdGuid",
      "attrAdSid",
  };

  /**
   * Returns the shared static array itself on every call, not a copy.
   */
  @Override
  public String[] defAttributes() {
    return ATTRIBUTE_NAMES;
  }

  /**
   * Checks run top to bottom and the first failure throws, so one call reports one problem: with
   * url null and a 300-character login, only the URL REQUIRED error surfaces. Only url, login,
   * passwd and usersBaseDN are required.
   */
  @Override
  public void validate()
      throws LengthLimitException {
    // The required checks test for null only, so an empty URL passes; a 256-character URL fails
    // while exactly 255 characters pass.
    String valueStr = getUrl();
    if (null == valueStr) {
      throw new LengthLimitException(this, "URL", BoErrorType.REQUIRED);
    }
    if (valueStr.length() > 255) {
      throw new LengthLimitException(this, "Url", BoErrorType.TOO_LONG);
    }

    // Login and password follow the same pattern as the URL: null gives REQUIRED, and a length
    // above 255 gives TOO_LONG.
    valueStr = getLogin();
    if (null == valueStr) {
      throw new LengthLimitException(this, "Login", BoErrorType.REQUIRED);
    }
    if (valueStr.length() > 255) {
      throw new LengthLimitException(this, "Login", BoErrorType.TOO_LONG);
    }

    valueStr = getPasswd();
    if (null == valueStr) {
      throw new LengthLimitException(this, "Password", BoErrorType.REQUIRED);
    }
    if (valueStr.length() > 255) {
      throw new LengthLimitException(this, "Passwd", BoErrorType.TOO_LONG);
    }

    // The users base DN is the last required value; every value checked after it may be null.
    valueStr = getUsersBaseDN();
    if (null == valueStr) {
      throw new LengthLimitException(this, "UsersBaseDN", BoErrorType.REQUIRED);
    }
    if (valueStr.length() > 255) {
      throw new LengthLimitException(this, "UsersBaseDN", BoErrorType.TOO_LONG);
    }

    // For optional fields the null test comes first, so a missing value is accepted and length()
    // is never called on null.
    valueStr = getUserGroupBaseDN();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "UserGroupBaseDN", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrAccountName();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrAccountName", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrGroupName();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrGroupName", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrUserMemberOf();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrUserMemberOf", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrGroupMember();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrGroupMember", BoErrorType.TOO_LONG);
    }
    // Object-class names are optional too and share the same 255 limit as the attribute names.
    valueStr = getObjectClassUser();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "objectClassUser", BoErrorType.TOO_LONG);
    }

    valueStr = getObjectClassPerson();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "objectClassPerson", BoErrorType.TOO_LONG);
    }

    valueStr = getObjectClassGroup();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "objectClassGroup", BoErrorType.TOO_LONG);
    }

    valueStr = getAttributeEmail();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "AttributeEmail", BoErrorType.TOO_LONG);
    }

    valueStr = getAttributeFirstName();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "AttributeFirstName", BoErrorType.TOO_LONG);
    }

    valueStr = getAttributeLastName();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "AttributeLastName", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrTitle();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrTitle", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrLanguage();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrLanguage", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrMiddlename();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrMiddlename", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrBirthdate();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrBirthdate", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrBirthplace();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrBirthplace", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrBirthcountry();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrBirthcountry", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrNationality();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrNationality", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrMobilphoneNr();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrMobilphonenr", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrLandlineNr();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrLandlinenr", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrDepartment();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrDepartment", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrAddress1();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrAddress1", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrAddress2();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrAddress2", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrCo();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrCo", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrCity();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrCity", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrZipCode();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrZipcode", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrState();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrState", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrCountry();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrCountry", BoErrorType.TOO_LONG);
    }

    // The last three checks cover attrUpn, attrAdGuid and attrAdSid; if all of them pass, validate
    // returns without changing any field.
    valueStr = getAttrUpn();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrUpn", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrAdGuid();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrAdGuid", BoErrorType.TOO_LONG);
    }

    valueStr = getAttrAdSid();
    if (null != valueStr && valueStr.length() > 255) {
      throw new LengthLimitException(this, "attrAdSid", BoErrorType.TOO_LONG);
    }
  }

  public Long getOrgId() {
    return orgId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public Boolean getActive() {
    return active;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getPasswd() {
    return passwd;
  }

  public void setPasswd(String passwd) {
    this.passwd = passwd;
  }

  public String getUsersBaseDN() {
    return usersBaseDN;
  }

  public void setUsersBaseDN(String usersBaseDN) {
    this.usersBaseDN = usersBaseDN;
  }

  public String getLdapUsernamePattern() {
    return ldapUsernamePattern;
  }

  public void setLdapUsernamePattern(String ldapUsernamePattern) {
    this.ldapUsernamePattern = ldapUsernamePattern;
  }

  public Boolean getResolveName() {
    return resolveName;
  }

  public void setResolveName(Boolean resolveName) {
    this.resolveName = resolveName;
  }

  public Long getNestedGroupsDepth() {
    return nestedGroupsDepth;
  }

  public void setNestedGroupsDepth(Long nestedGroupsDepth) {
    this.nestedGroupsDepth = nestedGroupsDepth;
  }

  public String getUrlAfterLogin() {
    return urlAfterLogin;
  }

  public void setUrlAfterLogin(String urlAfterLogin) {
    this.urlAfterLogin = urlAfterLogin;
  }

  public String getUserGroupBaseDN() {
    return userGroupBaseDN;
  }

  public void setUserGroupBaseDN(String userGroupBaseDN) {
    this.userGroupBaseDN = userGroupBaseDN;
  }

  public String getAttrGroupName() {
    return attrGroupName;
  }

  public void setAttrGroupName(String attrGroupName) {
    this.attrGroupName = attrGroupName;
  }

  public String getAttrGroupMember() {
    return attrGroupMember;
  }

  public void setAttrGroupMember(String attrGroupMember) {
    this.attrGroupMember = attrGroupMember;
  }

  public String getAttrUserMemberOf() {
    return attrUserMemberOf;
  }

  public void setAttrUserMemberOf(String attrUserMemberOf) {
    this.attrUserMemberOf = attrUserMemberOf;
  }

  public String getObjectClassUser() {
    return objectClassUser;
  }

  public void setObjectClassUser(String objectClassUser) {
    this.objectClassUser = objectClassUser;
  }

  public String getObjectClassPerson() {
    return objectClassPerson;
  }

  public void setObjectClassPerson(String objectClassPerson) {
    this.objectClassPerson = objectClassPerson;
  }

  public String getObjectClassGroup() {
    return objectClassGroup;
  }

  public void setObjectClassGroup(String objectClassGroup) {
    this.objectClassGroup = objectClassGroup;
  }

  /**
   * The object class of organizational units, the attribute objectClassOU.
   */
  private String objectClassOu;

  public String getObjectClassOu() {
    return objectClassOu;
  }

  public void setObjectClassOu(String objectClassOu) {
    this.objectClassOu = objectClassOu;
  }

  public String getAttrOuName() {
    return attrOuName;
  }

  public void setAttrOuName(String attrOUName) {
    this.attrOuName = attrOUName;
  }

  public String getAttrOuDescription() {
    return attrOuDescription;
  }

  public void setAttrOuDescription(String attrOUDescription) {
    this.attrOuDescription = attrOUDescription;
  }

  public String getAttributeEmail() {
    return attributeEmail;
  }

  public String getAttributeFirstName() {
    return attributeFirstName;
  }

  public String getAttributeLastName() {
    return attributeLastName;
  }

  public String getAttrAccountName() {
    return attrAccountName;
  }

  public void setAttrAccountName(String attrAccountName) {
    this.attrAccountName = attrAccountName;
  }

  public String getAttrTitle() {
    return attrTitle;
  }

  public String getAttrLanguage() {
    return attrLanguage;
  }

  public String getAttrMiddlename() {
    return attrMiddlename;
  }

  public String getAttrBirthdate() {
    return attrBirthdate;
  }

  public String getAttrBirthplace() {
    return attrBirthplace;
  }

  public String getAttrBirthcountry() {
    return attrBirthcountry;
  }

  public String getAttrNationality() {
    return attrNationality;
  }

  public String getAttrMobilphoneNr() {
    return attrMobilphoneNr;
  }

  public String getAttrLandlineNr() {
    return attrLandlineNr;
  }

  public String getAttrDepartment() {
    return attrDepartment;
  }

  public String getAttrCompanyName() {
    return attrCompanyName;
  }

  public String getAttrAddress1() {
    return attrAddress1;
  }

  public String getAttrAddress2() {
    return attrAddress2;
  }

  public String getAttrCo() {
    return attrCo;
  }

  public String getAttrCity() {
    return attrCity;
  }

  public String getAttrZipCode() {
    return attrZipCode;
  }

  public String getAttrState() {
    return attrState;
  }

  public String getAttrCountry() {
    return attrCountry;
  }

  public String getAttrUpn() {
    return attrUpn;
  }

  public String getAttrAdGuid() {
    return attrAdGuid;
  }

  public String getAttrAdSid() {
    return attrAdSid;
  }

  /**
   * Keeps the caller's list object, so later additions or removals by the caller change what the
   * use-case lookups find.
   */
  public void setUseCases(List<ExtLdapUseCase> useCases) {
    this.useCases = useCases;
  }

  /**
   * Linear scan in list order that returns TRUE at the first entry whose type id, converted with
   * intValue, equals the argument; a null or empty list gives FALSE. Every entry needs a non-null
   * type id, because intValue is called on it.
   */
  public Boolean hasUseCase(int useCaseTypeId) {
    // The null test comes before isEmpty, so a list that was never set causes no
    // NullPointerException.
    if (null != useCases && !useCases.isEmpty()) {
      for (ExtLdapUseCase uc : useCases) {
        if (uc.getLdapUseCaseTypeId().intValue() == useCaseTypeId) {
          return Boolean.TRUE;
        }
      }
    }
    return Boolean.FALSE;
  }

  /**
   * Same scan as hasUseCase, but it yields the entry itself; when two entries share a type id the
   * earlier one wins, and no match gives null.
   */
  private final ExtLdapUseCase findUseCase(int useCaseTypeId) {
    if (null != useCases && !useCases.isEmpty()) {
      for (ExtLdapUseCase uc : useCases) {
        if (uc.getLdapUseCaseTypeId().intValue() == useCaseTypeId) {
          return uc;
        }
      }
    }
    return null;
  }

  // Splits the required user groups of the use case at ';' and trims each entry.
  private final String[] findUseCaseValues(int useCaseTypeId) {
    // Stays null when no entry has this type id or its required-group string is null, so callers
    // must handle a null array.
    String[] requiredUserGroups = null;
    ExtLdapUseCase uc = findUseCase(useCaseTypeId);
    if (null != uc && null != uc.getRequiredUserGroup()) {
      // If splitOnChar returns [" admins ", "users"], the loop below turns it into ["admins",
      // "users"], changing that same array in place.
      requiredUserGroups = StringUtil.splitOnChar(uc.getRequiredUserGroup(), ';');
      if (null != requiredUserGroups) {
        for (int i = 0; i < requiredUserGroups.length; i++) {
          // Null entries from the split are left as they are instead of failing on trim.
          if (null != requiredUserGroups[i]) {
            requiredUserGroups[i] = requiredUserGroups[i].trim();
          }
        }
      }
    }
    return requiredUserGroups;
  }

  /**
   * Returns the required-group string as stored, neither split nor trimmed, so " a ; b" comes back
   * unchanged; returns null when no entry has the type id.
   */
  public String getUseCaseValue(int useCaseTypeId) {
    ExtLdapUseCase uc = findUseCase(useCaseTypeId);
    if (null != uc) {
      return uc.getRequiredUserGroup();
    }
    return null;
  }

  /**
   * Each hasUseCaseTypeN method passes a fixed type id to hasUseCase and returns its Boolean
   * unchanged.
   */
  public Boolean hasUseCaseType1() {
    return hasUseCase(1);
  }

  public Boolean hasUseCaseType6() {
    return hasUseCase(6);
  }

  /**
   * Value shortcuts exist only for type ids 3, 5, 6 and 10; each returns the split and trimmed
   * array, or null, from findUseCaseValues.
   */
  public String[] getUseCaseType6Values() {
    return findUseCaseValues(6);
  }

  public Boolean hasUseCaseType3() {
    return hasUseCase(3);
  }

  public String[] getUseCaseType3Values() {
    return findUseCaseValues(3);
  }

  public Boolean hasUseCaseType9() {
    return hasUseCase(9);
  }

  public Boolean hasUseCaseType10() {
    return hasUseCase(10);
  }

  public String[] getUseCaseType10Values() {
    return findUseCaseValues(10);
  }

  public Boolean hasUseCaseType5() {
    return hasUseCase(5);
  }

  public String[] getUseCaseType5Values() {
    return findUseCaseValues(5);
  }

  public Boolean hasUseCaseType12() {
    return hasUseCase(12);
  }

  public Boolean hasUseCaseType11() {
    return hasUseCase(11);
  }

  public Boolean hasUseCaseType7() {
    return hasUseCase(7);
  }

  public Boolean hasUseCaseType8() {
    return hasUseCase(8);
  }

  public Boolean hasUseCaseType13() {
    return hasUseCase(13);
  }

  public Boolean hasUseCaseType14() {
    return hasUseCase(14);
  }

  // Falls back to the URL when no short name is set.
  @Override
  public String getDisplayName() {
    // A short name for which StringUtil.isNullOrEmpty is true, such as an empty string, falls back
    // as well; if the URL is also null, null is returned.
    if (StringUtil.isNullOrEmpty(getShortName())) {
      return getUrl();
    } else {
      return getShortName();
    }
  }

  /**
   * Returns the same list object that setUseCases stored, or null if none was set.
   */
  public List<ExtLdapUseCase> getUseCases() {
    return useCases;
  }

  /**
   * Second accessor pair over ldapUsernamePattern, spelled like the ldapUsernamePatter entry in
   * ATTRIBUTE_NAMES; it reads and writes the same field as getLdapUsernamePattern.
   */
  public String getLdapUsernamePatter() {
    return ldapUsernamePattern;
  }

  public void setLdapUsernamePatter(String ldapUsernamePattern) {
    this.ldapUsernamePattern = ldapUsernamePattern;
  }

  /**
   * Setters only assign; length limits apply only when validate runs, so an over-long value can
   * sit in the object until then.
   */
  public void setAttributeEmail(String attributeEmail) {
    this.attributeEmail = attributeEmail;
  }

  public void setAttributeFirstName(String attributeFirstName) {
    this.attributeFirstName = attributeFirstName;
  }

  public void setAttributeLastName(String attributeLastName) {
    this.attributeLastName = attributeLastName;
  }

  public void setAttrTitle(String attrTitle) {
    this.attrTitle = attrTitle;
  }

  public void setAttrLanguage(String attrLanguage) {
    this.attrLanguage = attrLanguage;
  }

  public void setAttrMiddlename(String attrMiddlename) {
    this.attrMiddlename = attrMiddlename;
  }

  public void setAttrBirthdate(String attrBirthdate) {
    this.attrBirthdate = attrBirthdate;
  }

  public void setAttrBirthplace(String attrBirthplace) {
    this.attrBirthplace = attrBirthplace;
  }

  public void setAttrBirthcountry(String attrBirthcountry) {
    this.attrBirthcountry = attrBirthcountry;
  }

  public void setAttrNationality(String attrNationality) {
    this.attrNationality = attrNationality;
  }

  public void setAttrMobilphoneNr(String attrMobilphoneNr) {
    this.attrMobilphoneNr = attrMobilphoneNr;
  }

  public void setAttrLandlineNr(String attrLandlineNr) {
    this.attrLandlineNr = attrLandlineNr;
  }

  public void setAttrDepartment(String attrDepartment) {
    this.attrDepartment = attrDepartment;
  }

  public void setAttrCompanyName(String attrCompanyName) {
    this.attrCompanyName = attrCompanyName;
  }

  public void setAttrAddress1(String attrAddress1) {
    this.attrAddress1 = attrAddress1;
  }

  public void setAttrAddress2(String attrAddress2) {
    this.attrAddress2 = attrAddress2;
  }

  public void setAttrCo(String attrCo) {
    this.attrCo = attrCo;
  }

  public void setAttrCity(String attrCity) {
    this.attrCity = attrCity;
  }

  public void setAttrZipCode(String attrZipCode) {
    this.attrZipCode = attrZipCode;
  }

  public void setAttrState(String attrState) {
    this.attrState = attrState;
  }

  public void setAttrCountry(String attrCountry) {
    this.attrCountry = attrCountry;
  }

  /**
   * Like the other setters, this performs no check; validate later caps attrUpn, attrAdGuid and
   * attrAdSid at 255 characters.
   */
  public void setAttrUpn(String attrUpn) {
    this.attrUpn = attrUpn;
  }

  public void setAttrAdGuid(String attrAdGuid) {
    this.attrAdGuid = attrAdGuid;
  }

  public void setAttrAdSid(String attrAdSid) {
    this.attrAdSid = attrAdSid;
  }
}
