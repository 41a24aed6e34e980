/*
 * Declares a checked exception type with no added members.
 */
package welroren.secsignersigg;

public class AuthenticatorException extends Exception
{
}
