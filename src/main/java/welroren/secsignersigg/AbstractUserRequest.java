package welroren.secsignersigg;

/**
 * Base of the requests of a user.
 */
public abstract class AbstractUserRequest
{
}
