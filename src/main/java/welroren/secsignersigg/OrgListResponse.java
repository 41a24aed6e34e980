/*
 * Adds an array of Org objects and an array of String labels to SecPKIResponse.
 */
package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;

public class OrgListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100008L;

	/**
	 * Set separately through setOrgs and setLabels, so nothing here keeps the two arrays the same
	 * length.
	 */
	private Org[]    orgs;
	private String[] labels;



	public OrgListResponse() {
		super();
	}

	public OrgListResponse(int e, String em) {
		super(e, em);
	}



	public Org[] getOrgs() {
		return orgs;
	}
	public String[] getLabels() {
		return labels;
	}

	public void setOrgs(Org[] orgs) {
		this.orgs = orgs;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}
}
