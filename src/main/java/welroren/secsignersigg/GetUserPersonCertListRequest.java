/*
 * Holds paging values and optional search filters for the getUserPersonCertList operation. Every
 * String setter turns a blank value into null, so each String getter returns either null or text
 * with at least one non-whitespace character. The Integer fields are stored as given, and failures
 * map to a UserPersonCertListResponse.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class GetUserPersonCertListRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100018L;

	/**
	 * personId, pageNumber and pageSize are boxed, so null marks an unset value; no range check is
	 * made here, so zero or negative numbers pass through unchanged.
	 */
	private Integer personId;
	private Integer pageNumber;
	private Integer pageSize;
	/**
	 * Filter fields; null means the filter is not set.
	 */
	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String city;
	private String street;
	private String zipCode;
	private String country;
	private String department;

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public void setFirstName(String firstName) {
		// trim() is used only for the test, so "  " becomes null while " x " is stored untrimmed
		// as " x ". A null argument stays null.
		if (firstName != null && firstName.trim().isEmpty()) {
			firstName = null;
		}
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		if (lastName != null && lastName.trim().isEmpty()) {
			lastName = null;
		}
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		if (email != null && email.trim().isEmpty()) {
			email = null;
		}
		this.email = email;
	}

	public void setPhone(String phone) {
		if (phone != null && phone.trim().isEmpty()) {
			phone = null;
		}
		this.phone = phone;
	}

	public void setCity(String city)
	{
		// Same blank-to-null rule as the other String setters; a lone tab or newline also counts
		// as blank, because trim() strips every character at or below a space.
		if (city != null && city.trim().isEmpty()) {
			city = null;
		}
		this.city = city;
	}

	public void setStreet(String street)
	{
		if (street != null && street.trim().isEmpty()) {
			street = null;
		}
		this.street = street;
	}

	public void setZipCode(String zipCode)
	{
		if (zipCode != null && zipCode.trim().isEmpty()) {
			zipCode = null;
		}
		this.zipCode = zipCode;
	}
	public void setCountry(String country)
	{
		if (country != null && country.trim().isEmpty()) {
			country = null;
		}
		this.country = country;
	}

	public void setDepartment(String department)
	{
		if (department != null && department.trim().isEmpty()) {
			department = null;
		}
		this.department = department;
	}

	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.getUserPersonCertList";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new UserPersonCertListResponse(errorCode, errorMessage);
	}

	public Integer getPersonId() {
		return personId;
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCountry() {
		return country;
	}

	public String getDepartment() {
		return department;
	}
}
