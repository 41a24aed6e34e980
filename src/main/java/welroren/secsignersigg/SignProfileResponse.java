/*
 * Adds two boolean switches, a label and two arrays of DatabaseInfo to SecPKIResponse, each with
 * its own getter and setter. DatabaseInfo is used without an import, so it resolves to a type in
 * this same package.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SignProfileResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100012L;



	/**
	 * Primitive booleans start false, so both read false until their setters run.
	 */
	private boolean enabled;
	private String  label;
	/**
	 * Each array is stored by reference and stays null until its setter is called; primary and
	 * secondary are set independently of each other.
	 */
	private DatabaseInfo[] secondary;
	private DatabaseInfo[] primary;
	private boolean active;




	public SignProfileResponse() {
		super();
	}

	public SignProfileResponse(int e, String em) {
		super(e, em);
	}


	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	public void setLabel(String l) {
		label = l;
	}

	public String getLabel() {
		return label;
	}

	public void setPrimary(DatabaseInfo[] in) {
		primary = in;
	}

	public DatabaseInfo[] getPrimary() {
		return primary;
	}

	public void setSecondary(DatabaseInfo[] in) {
		secondary = in;
	}

	public DatabaseInfo[] getSecondary() {
		return secondary;
	}

	public void setActive(boolean a) {
		active = a;
	}

	public boolean getActive() {
		return active;
	}

}
