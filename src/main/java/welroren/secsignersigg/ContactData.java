/*
 * Holds one contact's address, communication, name and organisation fields as a serializable
 * transfer object with plain getters and setters and no logic.
 */
package welroren.secsignersigg;

public class ContactData extends TransferObject
{
  /**
   * Fixed serialization id; keep it unchanged so serialized instances stay readable.
   */
  private static final long serialVersionUID = 5361341091911030278L;
  
  private String title;
  private String street;
  private String zip;
  private String city;
  private String country;
  private String phone;
  private String fax;
  private String email;
  private String mobile;
  /**
   * The ids are Long rather than long, so null can mean "not assigned" and callers must check
   * before unboxing.
   */
  private Long companyId;
  private Long departmentId;
  /**
   * Boolean wrappers give three states: true, false and null for unset; unboxing a null value with
   * a primitive boolean throws a NullPointerException.
   */
  private Boolean active;
  private Boolean deleted;
  private String salutation;
  private String firstName;
  private String lastName;
  private String middleName;
  private String nickname;
  /**
   * The department name and departmentId are stored independently, and neither setter updates the
   * other, so callers must keep them consistent themselves.
   */
  private String department;
  private String position;
  private String note;
  private String website;
  /**
   * fullName is a separate stored value, not computed from salutation, firstName, middleName or
   * lastName; changing those setters leaves it as it was.
   */
  private String fullName;
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public String getStreet()
  {
    return street;
  }
  
  public void setStreet(String street)
  {
    this.street = street;
  }
  
  public String getZip()
  {
    return zip;
  }
  
  public void setZip(String zip)
  {
    this.zip = zip;
  }
  
  public String getCity()
  {
    return city;
  }
  
  public void setCity(String city)
  {
    this.city = city;
  }
  
  public String getCountry()
  {
    return country;
  }
  
  public void setCountry(String country)
  {
    this.country = country;
  }
  
  public String getPhone()
  {
    return phone;
  }
  
  public void setPhone(String phone)
  {
    this.phone = phone;
  }
  
  public String getFax()
  {
    return fax;
  }
  
  public void setFax(String fax)
  {
    this.fax = fax;
  }
  
  public String getEmail()
  {
    return email;
  }
  
  public void setEmail(String email)
  {
    this.email = email;
  }
  
  public String getMobile()
  {
    return mobile;
  }
  
  public void setMobile(String mobile)
  {
    this.mobile = mobile;
  }
  
  public Long getCompanyId()
  {
    return companyId;
  }
  
  public void setCompanyId(Long companyId)
  {
    this.companyId = companyId;
  }
  
  public Long getDepartmentId()
  {
    return departmentId;
  }
  
  public void setDepartmentId(Long departmentId)
  {
    this.departmentId = departmentId;
  }
  
  public Boolean getActive()
  {
    return active;
  }
  
  public void setActive(Boolean active)
  {
    this.active = active;
  }
  
  public Boolean getDeleted()
  {
    return deleted;
  }
  
  public void setDeleted(Boolean deleted)
  {
    this.deleted = deleted;
  }
  
  public String getSalutation()
  {
    return salutation;
  }
  
  public void setSalutation(String salutation)
  {
    this.salutation = salutation;
  }
  
  public String getMiddleName()
  {
    return middleName;
  }
  
  public void setMiddleName(String middleName)
  {
    this.middleName = middleName;
  }
  
  public String getFirstName()
  {
    return firstName;
  }
  
  public void setFirstName(String firstName)
  {
    this.firstName = firstName;
  }
  
  public String getLastName()
  {
    return lastName;
  }
  
  public void setLastName(String lastName)
  {
    this.lastName = lastName;
  }
  
  public String getNickname()
  {
    return nickname;
  }
  
  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }
  
  public String getDepartment()
  {
    return department;
  }
  
  public void setDepartment(String department)
  {
    this.department = department;
  }
  
  public String getPosition()
  {
    return position;
  }
  
  public void setPosition(String position)
  {
    this.position = position;
  }
  
  public String getNote()
  {
    return note;
  }
  
  public void setNote(String note)
  {
    this.note = note;
  }
  
  public String getWebsite()
  {
    return website;
  }
  
  public void setWebsite(String website)
  {
    this.website = website;
  }
  
  public String getFullName()
  {
    return fullName;
  }
  
  public void setFullName(String fullName)
  {
    this.fullName = fullName;
  }
}
