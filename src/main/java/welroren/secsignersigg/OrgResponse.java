package welroren.secsignersigg;

import welroren.bo.Org;
import welroren.secpki.api.SecPKIResponse;

/**
 * A SecPKIResponse that also carries an Org, which stays null until setOrg is called; the
 * constructors set only the inherited code and description.
 */
public class OrgResponse extends SecPKIResponse {
	private static final long serialVersionUID = 100005L;
	
	private Org org;

	public OrgResponse() {
		super();	
	}
	
	public OrgResponse(int code, String description) {
		super(code, description);	
	}

	public Org getOrg() {
		return org;
	}

	public void setOrg(Org org) {
		this.org = org;
	}
}
