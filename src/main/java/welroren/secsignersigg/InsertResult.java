/*
 * Holds the outcome of a person data insert, a success flag and a message, both fixed at
 * construction because there are no setters.
 */
package welroren.secsignersigg;

public class InsertResult {
	private boolean success;
	private String message;

	public InsertResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return success;
	}

}
