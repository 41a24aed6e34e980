package welroren.secsignersigg;

/**
 * Error answer of a REST request: carries the HTTP status code to send back.
 */
public class RestException extends Exception
{
}
