package welroren.secsignersigg;

/**
 * Base of the sessions of logged in users.
 */
public abstract class BaseSession
{
}
