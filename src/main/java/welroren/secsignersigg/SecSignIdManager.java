package welroren.secsignersigg;

/**
 * The SecSign ID service of the server: the authentication sessions of AuthSessionService and the
 * management of the SecSign IDs, their devices and passwords.
 */
public interface SecSignIdManager extends AuthSessionService
{
}
