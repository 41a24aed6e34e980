package welroren.secsignersigg;

/** Convenience class for external signing processes.
 *
 */
public class SigningHandler extends ArchiveSigningApi
{
	/** Convenience method for the signing of a batch of documents in the
	 * archive format. Delegates to the superclass.
	 *
	 * @param cert Certificate to use.
	 * @param batch Signed documents in the batch.
	 * @param password Password of the certificate.
	 * @param batchFileName File name of the batch.
	 * @param confirmation Confirmation.
	 *
	 * @exception SecSignerException Error in signing?
	 * @exception SecSignerNoticeException Error in signing?
	 */
	public void signDocuments(String confirmation, SignedDocument[] batch, String batchFileName, String password, String cert)
		throws SecSignerException, SecSignerNoticeException
	{
		super.signDocuments(confirmation, batch, batchFileName, password, cert);
	}

	/** Convenience method for the signing of batches of documents in the
	 * archive format. Delegates to the superclass.
	 *
	 * @param cert Certificate to use.
	 * @param password Password of the certificate.
	 * @param batchNames Names of batches to sign.
	 * @param batchFileNames File names of batches to sign.
	 * @param confirmation Confirmation.
	 * @return result per batch
	 *
	 * @exception SecSignerException Error in signing?
	 * @exception SecSignerNoticeException Error in signing?
	 */
	public boolean[] signBatches(String confirmation, String[] batchNames, String[] batchFileNames, String password, String cert)
		throws SecSignerException, SecSignerNoticeException
	{
		return super.signBatches(batchNames, batchFileNames, confirmation, password, cert);
	}

}
