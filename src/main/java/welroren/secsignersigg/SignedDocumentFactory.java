package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class SignedDocumentFactory {
	public static final SignedDocument2 open(final byte[] documentBytes) throws ParseException, IOException {
		return open(documentBytes, null, false);
	}

	public static final SignedDocument2 open(final byte[] documentBytes, final String filename, final boolean xml)
			throws ParseException, IOException {
		if (xml || StringUtil.isXml(documentBytes, filename)) {
			return new PdfSignatureData(documentBytes);
		} else if (StringUtil.isPdf(documentBytes)) {
			return new SignablePdf(documentBytes);
		} else if (StringUtil.isOleCompound(documentBytes)) {
			return new PdfSignatureContext(documentBytes);
		}
		return new SignedData(documentBytes);
	}
}
