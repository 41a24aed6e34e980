/*
 * States of a request: pending, succeeded, failed or cancelled.
 */
package welroren.secsignersigg;

public enum RequestState {
	REQUESTED,
	OK_UNVERIFIED,
	OK_VERIFIED,
	NOK_TIMEOUT,
	NOK_ERROR,
	OK_UNVERIFIED_TIMEOUT,
	OK_UNVERIFIED_ERROR,
	CANCELLED
}
