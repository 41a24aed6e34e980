/*
 * Contact data of a person or organisation: address lines, zip code, city, state, phone, country
 * and contact type, plus a display name and notes. Setting a Person object also sets personId.
 * Within this class the org reference is read only by toString, and orgID is a separate plain id.
 * validate runs the base checks, requires a contact type and then checks each text field against
 * its own limit with checkMaxBytes.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.user.bo.Person;

/**
 * Kontaktdaten einer Person oder Organisation.
 * 
 */
public class Contact extends BusinessObject {
	
	private static final long serialVersionUID = 201903290001L;

	protected String co;

	protected String address1;

	protected String address2;

	protected String zipCode;

	protected String city;

	protected String telNr;

	protected String state;

	protected Long personId;

	protected Person person;

	protected Long countryId;

	protected Org org;

	protected Long contactTypeId;
	
	protected Long contactId;

	private String displayName;

	private String notes;

	/**
	 * The names are spelled "personID", "orgID" and "countryID". displayName, notes and contactId
	 * are not among them.
	 */
	private static final String[] attributeNames = {
	    "personID",
		"orgID",
		"contactTypeId",
		"co",
		"address1",
		"address2",
		"zipCode",
		"city",
		"telNr",
		"countryID",
		"state",
	};

    @Override
    public String[] defAttributes() {
		return attributeNames;
	}

	public String getCo() {
		return co;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getTelNr() {
		return telNr;
	}

	public String getState() {
		return state;
	}

	public Long getPersonId() {
		return personId;
	}

	public Person getPerson() {
		return person;
	}

	public Long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNotes() {
		return notes;
	}
	
	public void setPerson(Person person) {
		this.person = person;
		// Keeps personId in step with person: a person with id 5 sets personId to 5, and null
		// clears both. setPersonId alone leaves person unchanged.
		if (this.person != null) {
			personId = person.getId();
		} else {
			personId = null;
		}
	}

	public Long getCountryId() {
		return countryId;
	}

	public Long getContactTypeId() {
		return contactTypeId;
	}

	public void setCo(String co) {
		this.co = co;
	}
	
	public void setAddress1(String address1) {
		this.address1 = address1;
	}
	
	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setTelNr(String telNr) {
		this.telNr = telNr;
	}
	
	public void setState(String state) {
		this.state = state;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setContactTypeId(Long contactTypeId) {
		this.contactTypeId = contactTypeId;
	}	  
  
	@Override
	public void validate() throws LengthLimitException {
		  super.validate();
		  // The contact type is the only field required here.
		  if (getContactTypeId() == null) {
			  throw new LengthLimitException(this, "contactTypeId", BoErrorType.REQUIRED);
		  }
		  // checkMaxBytes is inherited. Each field gets its own limit, e.g. 20 for zipCode and 40
		  // for telNr.
		  checkMaxBytes(getCo(), "co", 255);
		  checkMaxBytes(getAddress1(), "address1", 100);
		  checkMaxBytes(getAddress2(), "address2", 100);
		  checkMaxBytes(getZipCode(), "zipCode", 20);
		  checkMaxBytes(getCity(), "city", 100);
		  checkMaxBytes(getTelNr(), "telNr", 40);
		  checkMaxBytes(getState(), "state", 100);
	}
	
	@Override
	public String toString() {
		// The org is checked first, so a contact that has both an org and a person prints as the
		// org.
		if (org != null) {
			return org.toString();
		} else if (person != null) {
			return person.toString();
		} else {
			return super.toString();
		}
	}

	/**
	 * A plain id kept apart from the org field. Setting it does not change what toString prints.
	 */
	private Long orgID;

	public Long getOrgID() {
		return orgID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}
}
