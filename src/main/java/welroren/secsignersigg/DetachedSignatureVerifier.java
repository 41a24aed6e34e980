/*
 * Checks a detached data blob against the first signature of a container, either parsing the
 * container from bytes and closing it afterwards or using one the caller holds and leaves open.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class DetachedSignatureVerifier {
	public static boolean verify(final byte[] blobToVerify, final byte[] serializedBytes)
			throws ParseException, VerificationException, IOException {
		final SignatureContainer signedDocument = SignedDocumentFactory.open(serializedBytes);
		final boolean res=verify(blobToVerify, signedDocument);
		signedDocument.close();
		return res;
	}

	public static boolean verify(final byte[] blobToVerify, final SignatureContainer signedDocument)
			throws ParseException, VerificationException, IOException {
		// Only signature index 0 is checked, with the container's own signing time as the
		// signed-content date and no stream data or validation date.
		final int i = 0;
		return signedDocument.verifyStreamed(i, blobToVerify, null, null, signedDocument.getSigningTime(i), null, false,
				null);
	}
}
