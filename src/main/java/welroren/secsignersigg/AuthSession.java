package welroren.secsignersigg;

/**
 * An authentication session.
 */
public class AuthSession
{
}
