/*
 * Wraps a RestException that must carry a positive delay in its flags. The delay is read from
 * those flags and the attempt count from the exception's HTTP status. An optional details buffer
 * stays null until setDetails is called.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class RetryDelayInfo {

	private RestException exception;
	private StringBuilder details;

	public RetryDelayInfo(@NotNull RestException exception) {
		Objects.requireNonNull(exception, "The causing exception must be set.");
		if (exception.getFlags() <= 0) {
			throw new IllegalArgumentException(
					"There must be a delay longer than 0 seconds.");
		}
		this.exception = exception;
	}

	public int getAttempts() {
		return this.exception.getHttpStatus();
	}

	public int getDelaySeconds() {
		return this.exception.getFlags();
	}

	public StringBuilder getDetails() {
		return this.details;
	}

	public void setDetails(@NotNull StringBuilder buffer) {
		this.details = buffer;
	}

	public RestException getException() {
		return this.exception;
	}
}
