package welroren.secsignersigg;

/**
 * Session of an external (not registered) user.
 */
public class ExternalSession
{
}
