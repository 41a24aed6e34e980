package welroren.secsignersigg;

import java.nio.charset.Charset;

public interface PdfTextObject {
	String getText();
	String decode(Charset fallbackEncoding);
	byte[] getBytes();

	boolean startsWith(String prefix);
	boolean endsWith(String suffix);

	static String stringOf(PdfObject2 object) {
		if(object == null)
			return null;
		else if(object instanceof PdfTextObject)
			return ((PdfTextObject)object).getText();
		else
			return object.toString();
	}
}
