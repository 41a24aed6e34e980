package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

/**
 * Request handler that streams uploaded MIME parts into temporary files in the
 * configured content directory.
 */
public class TempUploadHandler implements RequestHandler, RequestFileContext
{
	protected String contentDir;
	protected RequestContext context;

	/**
	 * @param servCtx
	 *            the context to access the settings.
	 */
	public TempUploadHandler(final RequestContext servCtx)
	{
		context = servCtx;
		// Fails at construction with a NullPointerException when no content directory is
		// configured.
		contentDir = Objects.requireNonNull(context.getSettings().getTransferredFilesContentDir(),
				"No directory to store the content of the transferred files has been configured. "
						+ "Property secsignidportal.transferredfiles.contentdir must have a value.");
	}

	/**
	 * Implements the interface function by streaming the part to a temporary
	 * file in the file system.
	 * 
	 * @param part
	 *            the part to parse and keep in the temporary file.
	 * @param request
	 *            the request containing the part.
	 * @return the part whose content is kept in a temporary file.
	 * @throws IOException
	 *             if the temporary file could not be created.
	 */
	@Override
	public AbstractMimePart process(final MailPart part, final HttpRequest request) throws IOException
	{
		return new UploadedFilePart(part, createTempFile());
	}

	/**
	 * Creates a temporary file in this handler's content directory.
	 * 
	 * @return a temporary file that can be used for uploaded content.
	 * @throws IOException
	 *             if the file could not be created.
	 */
	public File createTempFile() throws IOException
	{
		final String dirName = contentDir;
		Logger.logTrace("Creating a temporary file for the uploaded file in " + dirName);
		// Temporary files land in the same directory as the stored document content, named
		// upload-*.tmp.
		return File.createTempFile("upload-", ".tmp", new File(dirName));
	}
}
