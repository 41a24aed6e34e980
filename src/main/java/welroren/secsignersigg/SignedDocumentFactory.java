/*
 * Picks a SignatureContainer implementation by testing the input in order: XML or the xml flag
 * first, then PDF, then TIFF, with SignedData as the fallback.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class SignedDocumentFactory {
	public static final SignatureContainer open(final byte[] documentBytes) throws ParseException, IOException {
		return open(documentBytes, null, false);
	}

	public static final SignatureContainer open(final byte[] documentBytes, final String filename, final boolean xml)
			throws ParseException, IOException {
		// The xml flag skips content checks; the one-argument open passes no filename hint.
		if (xml || StringUtil.isXml(documentBytes, filename)) {
			return new PdfSignatureData(documentBytes);
		} else if (StringUtil.isPdf(documentBytes)) {
			try {
				return new SignablePdf(documentBytes);
			} catch (ErrorCodeException e) {
				// The PDF error is rethrown as a ParseException at offset 0, keeping the original
				// as cause.
				ParseException pe = new ParseException("Cannot read the PDF document: " + e.getMessage(), 0);
				pe.initCause(e);
				throw pe;
			}
		} else if (StringUtil.isTiff(documentBytes)) {
			return new TiffSignedDocument(documentBytes);
		}
		return new SignedData(documentBytes);
	}
}
