package welroren.secsignersigg;

import java.nio.charset.Charset;

public interface PdfTextObject {
	String getText();
	String decode(Charset fallbackEncoding);
	byte[] getBytes();

	/** the bytes of the string as decoded from the PDF syntax; by default those of getBytes */
	default byte[] getDecodedBytes() {
		return getBytes();
	}

	boolean startsWith(String prefix);
	boolean endsWith(String suffix);

	/**
	 * Null gives null, a text object gives its decoded text, and any other object gives its
	 * toString form.
	 */
	static String stringOf(PdfObjectBase object) {
		if(object == null)
			return null;
		else if(object instanceof PdfTextObject)
			return ((PdfTextObject)object).getText();
		else
			return object.toString();
	}
}
