package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Response of a user search that lists, per found user, the SecSign ID and the text fields of the
 * user's profile in parallel arrays; index i of each array belongs to the same user.
 */
public class SearchUserErrorResponse extends SecPKIResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * The getters return these arrays themselves, not copies, so a change to a returned array
	 * changes this response.
	 */
	private String[] secSignIds;
	private String[] titles;
	private String[] firstNames;
	private String[] middleNames;
	private String[] familyNames;
	private String[] emailAddresses;
	private String[] companyNames;
	private String[] cities;
	private String[] zipCodes;
	private String[] states;
	private String[] countries;

	/**
	 * Every array is null after this constructor.
	 */
	public SearchUserErrorResponse() {
	}

	/**
	 * Only status and message are set; every array stays null.
	 */
	public SearchUserErrorResponse(int status, String message) {
		super(status, message);
	}

	public String[] getSecSignIds() {
		return secSignIds;
	}

	public String[] getTitles() {
		return titles;
	}

	public String[] getFirstNames() {
		return firstNames;
	}

	public String[] getMiddleNames() {
		return middleNames;
	}

	public String[] getFamilyNames() {
		return familyNames;
	}

	public String[] getEmailAddresses() {
		return emailAddresses;
	}

	public String[] getCompanyNames() {
		return companyNames;
	}

	public String[] getCities() {
		return cities;
	}

	public String[] getZipCodes() {
		return zipCodes;
	}

	public String[] getStates() {
		return states;
	}

	public String[] getCountries() {
		return countries;
	}
}
