package welroren.secsignersigg;

/**
 * Error of the application server that cannot be handled where it occurs.
 */
public class AppException extends Exception
{
}
