package welroren.secsignersigg;

import java.io.IOException;

/**
 * One implementation handles one kind of request; process builds only the content part, the caller
 * writes the rest of the response.
 */
public interface RequestHandler {
	/**
	 * Processes a received request and returns the content part of the corresponding response.
	 * 
	 * @param pathInfo the path information.
	 * @param request the HTTPRequest.
	 * @return the content part of the response.
	 * @throws IOException
	 */
	public AbstractMimePart process(MailPart pathInfo, HttpRequest request) throws IOException;
}
