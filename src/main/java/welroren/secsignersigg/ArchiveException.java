package welroren.secsignersigg;

/**
 * Exception that can be thrown by the archive processing.
 */
public class ArchiveException extends Exception
{
    /** The archive error response. */
    private ArchiveResponse3 response;

    /**
     * Creates a new archive exception.
     * 
     * @param message --> The message in english.
     * @param response --> The archive error response. 
     */
    public ArchiveException(String message, ArchiveResponse3 response)
    {
        // The message is kept for the exception itself, while the response carries the result to
        // send back.
        super(message);
        this.response = response;
    }

    /**
     * Returns the archive error response.
     *  
     * @return the archive error response.
     */
    public ArchiveResponse3 getResponse()
    {
        // The response is returned as stored, so callers can build an error reply from it.
        return response;
    }
}
