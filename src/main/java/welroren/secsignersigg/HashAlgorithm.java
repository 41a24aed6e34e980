/*
 * Serves as the base type for message digests that also act as signature algorithms. Subclasses
 * supply the digest computation, identifiers and names. This class adds stream hashing and the
 * shared name, type, code and expiry answers. A digest is fed with update calls and finished with
 * doFinal; Hmac calls reset before each use.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public abstract class HashAlgorithm extends SignatureAlgorithm {
	public abstract int getDigestLength();

	public abstract int getBlockLength();

	public abstract ObjectIdentifier getOid();

	public abstract ObjectIdentifier getSignatureOid();

	public abstract ObjectIdentifier getDigestOid();

	public abstract String getDigestName();

	public abstract String getXmlUri();

	public abstract String getJavaName();

	public abstract String getProviderName();

	@Override
	public String getName() {
		return getDigestName();
	}

	public String getParameters() {
		return null;
	}

	public abstract void update(byte[] inBuf);

	public abstract void update(byte[] inBuf, int offset, int len);

	public void update(final InputStream dataStream) throws IOException {
		updateWithDigests(dataStream, null);
	}

	public void updateWithDigests(final InputStream dataStream, final HashAlgorithm[] digests) throws IOException {
		// Reads 2000-byte chunks until read returns a negative count, feeding each chunk to this
		// digest and then to every digest in the array, so several hashes come from one pass. With
		// a null array only this digest is updated, and the stream is not closed.
		final byte buffer[] = new byte[2000];
		while (true) {
			final int length = dataStream.read(buffer);
			if (0 > length)
				break;
			update(buffer, 0, length);
			if (null != digests) {
				for (HashAlgorithm digest : digests) {
					digest.update(buffer, 0, length);
				}
			}
		}
	}

	public abstract byte[] doFinal();

	public abstract void reset();

	public abstract HashAlgorithm copy();

	public abstract Date getCreationDate();

	@Override
	public Date getExpirationDate(final int major, final int minor) {
		return getCreationDate();
	}

	@Override
	public String getType() {
		return CertificateMessages.getMessage(90000072);
	}

	@Override
	public int getCode() {
		return 6027;
	}

	/**
	 * @return the link to the blob kept for this digest algorithm, named by its OID
	 */
	public BlobLink getBlobLink() {
		// The blob is named by the dotted form of this digest's OID.
		return new BlobLink(new NamedBlob(getOid().toDotString()));
	}
}
