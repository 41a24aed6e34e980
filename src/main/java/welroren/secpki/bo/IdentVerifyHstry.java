/*
 * Records one identity verification: who was identified and how, the org and user it belongs to,
 * the browser's IP and user agent, and personal details. Each attribute has a plain getter and
 * setter with no checks. The validity date is kept apart from the creation date.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class IdentVerifyHstry extends BusinessObject {

  private static final long serialVersionUID = 20210525001L;

  /**
   * Attribute names start with a lower-case letter here, and one is spelled "orgID"; any code that
   * maps these to accessors must match this spelling.
   */
  private final static String[] attributeNames = { "identificationId", "identificationType", "remSigProvTypeId", "orgID", "userIdId", 
                                                    "userName", "dateCreated", "dateValid", "browserIpAddr", "browserUserAgent", "firstName", "lastName", 
                                                    "emailAddress", "department" };

  /**
   * The identification id and type are plain strings with no length limit in this class.
   */
  private String identificationId;
  private String identificationType;
  private Long remSigProvTypeId;
  private Long orgId;
  private Long userIdId;
  private String userName;
  private String browserIpAddr;
  private String browserUserAgent;
  private String firstName;
  private String lastName;
  private Date dateCreated;
  private String emailAddress;
  private String department;

  @Override
  public String[] defAttributes() {
    return attributeNames;
  }

  public String getIdentificationId() {
    return identificationId;
  }

  public void setIdentificationId(String identificationId) {
    this.identificationId = identificationId;
  }

  public String getIdentificationType() {
    return identificationType;
  }

  public void setIdentificationType(String identificationType) {
    this.identificationType = identificationType;
  }

  public void setRemSigProvTypeId(Long remSigProvTypeId) {
    this.remSigProvTypeId = remSigProvTypeId;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setUserIdId(Long userIdId) {
    this.userIdId = userIdId;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  /**
   * Keeps the caller's Date object itself, so changing that Date later also changes this record.
   */
  public void setDateCreated(Date date) {
    this.dateCreated = date;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public void setDepartment(String department) {
    this.department = department;
  }

  /**
   * Browser data is stored exactly as given, with no length or format check.
   */
  public void setBrowserIpAddr(String browserIpAddr) {
    this.browserIpAddr = browserIpAddr;
  }

  public void setBrowserUserAgent(String browserUserAgent) {
    this.browserUserAgent = browserUserAgent;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }
  

  /**
   * The validity date is separate from dateCreated and has its own getter and setter.
   */
  private Date dateValid;

  public Long getRemSigProvTypeId() {
    return remSigProvTypeId;
  }

  /**
   * Getter is spelled getOrgID, matching the "orgID" attribute, while the setter is setOrgId.
   */
  public Long getOrgID() {
    return orgId;
  }

  public Long getUserIdId() {
    return userIdId;
  }

  public String getUserName() {
    return userName;
  }

  public Date getDateCreated() {
    return dateCreated;
  }

  public Date getDateValid() {
    return dateValid;
  }

  public void setDateValid(Date dateValid) {
    this.dateValid = dateValid;
  }

  public String getBrowserIpAddr() {
    return browserIpAddr;
  }

  public String getBrowserUserAgent() {
    return browserUserAgent;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getDepartment() {
    return department;
  }
}
