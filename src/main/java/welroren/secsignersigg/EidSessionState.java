/*
 * Stages of an eID server session, from not yet started to SUCCESSFUL or FAILED.
 */
package welroren.secsignersigg;

public enum EidSessionState {
    NOT_YET_STARTED, USER_OPENED_STARTING_PAGE, EID_CLIENT_READ_REQUEST, SUCCESSFUL, FAILED
}
