package welroren.secsignersigg;

/**
 * Links to the dashboard profile of a Pin user.
 */
public class PinProfiles {

	/**
	 * Has only static methods and is not instantiated.
	 */
	private PinProfiles() {
	}

	/** Returns the path of the profile of the Pin with the given id. */
	public static String of(Object id) {
		// The ID is appended as text; a null ID gives "/rest/v1/Pin/null".
		return "/rest/v1/Pin/" + id;
	}
}
