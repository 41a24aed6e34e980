package welroren.secsignersigg;

/**
 * Links to the dashboard profile of a UserId user.
 */
public class UserIdProfiles {

	private UserIdProfiles() {
	}

	/** Returns the path of the profile of the UserId with the given id. */
	public static String of(Object id) {
		// The id is appended without URL encoding; a null id gives ".../UserId/null".
		return "/rest/v1/UserId/" + id;
	}
}
