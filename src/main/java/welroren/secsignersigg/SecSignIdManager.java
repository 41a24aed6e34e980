package welroren.secsignersigg;

/**
 * Manages the SecSign IDs of the server.
 */
public class SecSignIdManager
{
}
