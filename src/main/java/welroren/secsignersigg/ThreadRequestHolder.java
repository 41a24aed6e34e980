package welroren.secsignersigg;

/**
 * Hands the file context of the request that the current thread processes to the code that
 * stores document content.
 */
public final class ThreadRequestHolder
{
	/**
	 * Only static access; no instances.
	 */
	private ThreadRequestHolder()
	{
	}

	/**
	 * Returns the file context of the current request, or {@code null} if the server keeps the
	 * content in the database (no secsignidportal.transferredfiles.contentdir is set). It is created
	 * on first use in the request.
	 */
	public static RequestFileContext getCurrent()
	{
		RequestContext context = RequestContext.getInstance();
		RequestFileContext fileContext = context.getAttribute(RequestFileContext.class);
		// If no content directory is set, nothing is created or stored, and every call returns
		// null.
		if (fileContext == null && context.getSettings().getTransferredFilesContentDir() != null) {
			fileContext = new TempUploadHandler(context);
			// Kept on the request context, so later calls in the same request get the same
			// instance.
			context.setAttribute(RequestFileContext.class, fileContext);
		}
		return fileContext;
	}
}
