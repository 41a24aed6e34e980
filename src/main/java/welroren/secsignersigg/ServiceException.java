package welroren.secsignersigg;

/**
 * Error of a server service call.
 */
public class ServiceException extends Exception
{
}
