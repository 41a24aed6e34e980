package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME part whose content is streamed into a temporary file, optionally
 * encrypted.
 */
public class UploadedFilePart extends AbstractMimePart
{
	private static final long serialVersionUID = -5798937204382453864L;
	private CipherKey cipherKey;
	private byte[] keyBytes;
	private File tempFile;
	private long byteCount;

	/**
	 * @param part
	 *            metadata about the part
	 * @param tmpFile
	 *            the temporary file to store the content of the part in.
	 */
	public UploadedFilePart(final MailPart part, final File tmpFile)
	{
		this(part, tmpFile, null, null);
	}

	/**
	 * Prepares this temporary file part to not keep the content in plaintext.
	 * 
	 * @param part
	 *            metadata about the part
	 * @param tmpFile
	 *            the temporary file that shall contain the encrypted content
	 *            after the part's content is converted into a stream.
	 * @param key
	 *            the key to use for encrypting the content stream, or
	 *            <code>null</code> to store the content unencrypted.
	 * @param userProvidedKey
	 *            the key bytes used together with the key, or
	 *            <code>null</code> to store the content unencrypted.
	 */
	public UploadedFilePart(final MailPart part, final File tmpFile, final CipherKey key,
			final byte[] userProvidedKey)
	{
		super(part);
		this.tempFile = tmpFile;
		cipherKey = key;
		keyBytes = userProvidedKey;
	}

	/**
	 * If a key was assigned to the file, the method first wraps a stream
	 * encryption with the specified key before streaming the content into
	 * the file.
	 * 
	 * @param content
	 *            the buffered input stream to get the content from.
	 * @param request
	 *            the request that contained the MIME part being streamed with
	 *            this content.
	 * @throws IOException
	 *             if the content cannot be stored in the temporary file.
	 */
	@Override
	public void parseContent(final BufferedInputStream content, final HttpRequest request) throws IOException
	{
		EncryptingStream encryptor = null;
		// Content is encrypted only when both the key and the key bytes are given; if either is
		// missing it is stored in plaintext.
		if ((null != cipherKey) && (null != keyBytes))
			try
			{
				encryptor = new EncryptingStream(null, cipherKey, keyBytes, true, false);
			}
			catch (final Exception ex)
			{
				Logger.logException(ex);
				throw new IOException(
						"Could not prepare a stream to encrypt the content of a MIME part upload into a file: "
								+ ex.getMessage());
			}
		// The digest is computed over the incoming plaintext, not over the encrypted bytes written
		// to the file.
		final Sha256Digest digest = new Sha256Digest();
		OutputStream file = null;
		try
		{
			Logger.logTrace("Streaming an uploaded file to the temporary file: " + tempFile.getAbsolutePath());
			file = new BufferedOutputStream(new FileOutputStream(tempFile));
			if (null != encryptor)
				encryptor.setOutputStream(file);
			final HashAlgorithm[] digests = new HashAlgorithm[] { digest };
			// The byte count is the number of plaintext bytes read, which can differ from the file
			// size when encrypting.
			byteCount = StreamUtils.copyStreamNotifying(content, null != encryptor ? encryptor : file, digests);
			// The encryptor is closed before the file so its final block reaches the file stream.
			if (null != encryptor)
				encryptor.close();
			file.close();
			// rawContent holds the SHA-256 digest of the content, not the content itself.
			rawContent = digest.doFinal();
			contentHandler = digest;
			Logger.logTrace("Streamed " + byteCount + " bytes into the "
					+ (null != encryptor ? "encryption stream leading to the " : "") + "temporary file.");
		}
		catch (final Exception ex)
		{
			Logger.logException(ex);
			try
			{
				if (null != encryptor)
					encryptor.close();
			}
			catch (final Exception closeEx)
			{
				Logger.logException(closeEx);
			}
			try
			{
				if (null != file)
					file.close();
			}
			catch (final Exception closeEx)
			{
				Logger.logException(closeEx);
			}
			throw new IOException("Could not stream the temporary MIME part upload file: " + ex.getMessage());
		}
	}

	/**
	 * @return the byteCount
	 */
	public long getByteCount()
	{
		return byteCount;
	}

	/**
	 * The data source of an uploaded file part is a file.
	 */
	@Override
	public DocumentContent getDataSource()
	{
		// The file document is built with the plaintext byte count and the digest taken during
		// parseContent, so this must only be called after parsing.
		return new FileDocument(tempFile, getByteCount(), true, getCharset(), getFilename(), rawContent
				, contentHandler);
	}

	/**
	 * Returns {@link #rawContent}, the digest computed while streaming the
	 * content into the file.
	 */
	@Override
	public byte[] getContentBytes()
	{
		return rawContent;
	}
}
