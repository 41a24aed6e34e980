package welroren.secsignersigg;

/**
 * Base of the sessions the server keeps for its clients.
 */
public abstract class ServerSession
{
}
