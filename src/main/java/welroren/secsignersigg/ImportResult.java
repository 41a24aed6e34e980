package welroren.secsignersigg;

import java.util.List;

/**
 * Counts of an import into the certificate and OCSP response registry: the certificates, OCSP
 * responses and CRLs imported and skipped, and the messages of the entries that failed.
 */
public class ImportResult
{
	private int certsImported;
	private int certsSkipped;
	private int ocspImported;
	private int ocspSkipped;
	private int crlsImported;
	private int crlsSkipped;
	private List<String> errorMessages;

	public ImportResult( int certsImported, int certsSkipped, int ocspImported, int ocspSkipped,
						 int crlsImported, int crlsSkipped, List<String> errorMessages )
	{
		this.certsImported = certsImported;
		this.certsSkipped = certsSkipped;
		this.ocspImported = ocspImported;
		this.ocspSkipped = ocspSkipped;
		this.crlsImported = crlsImported;
		this.crlsSkipped = crlsSkipped;
		// The list is kept as passed, not copied, so later changes to it show through the getters.
		this.errorMessages = errorMessages;
	}

	public int getCertsImported()
	{
		return certsImported;
	}

	public int getCertsSkipped()
	{
		return certsSkipped;
	}

	public int getOcspImported()
	{
		return ocspImported;
	}

	public int getOcspSkipped()
	{
		return ocspSkipped;
	}

	public int getCrlsImported()
	{
		return crlsImported;
	}

	public int getCrlsSkipped()
	{
		return crlsSkipped;
	}

	/**
	 * Returns the number of entries imported, of all kinds.
	 */
	public int getImportedCount()
	{
		return certsImported + ocspImported + crlsImported;
	}

	/**
	 * Returns the number of entries skipped because they were stored already, of all kinds.
	 */
	public int getSkippedCount()
	{
		// Failed entries are not counted here; they appear only in the error messages.
		return certsSkipped + ocspSkipped + crlsSkipped;
	}

	/**
	 * Returns one message for each entry that could not be imported.
	 */
	public List<String> getErrorMessages()
	{
		return errorMessages;
	}

	/**
	 * Returns the same list as getErrorMessages.
	 */
	public List<String> getErrors()
	{
		return errorMessages;
	}
}
