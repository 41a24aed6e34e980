package welroren.secsignersigg;

/**
 * Links to the dashboard profile of a SecSignId user.
 */
public class SecSignIdProfiles {

	private SecSignIdProfiles() {
	}

	/** Returns the path of the profile of the SecSignId with the given name. */
	public static String of(Object name) {
		// The name is appended as it is, without URL encoding; a null name gives the text "null".
		return "/rest/v1/SecSignId/" + name;
	}
}
