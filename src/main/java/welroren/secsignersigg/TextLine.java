/*
 * Holds one line of text with its font name, size and encoding, and renders it as a content stream
 * fragment that fills the text in an RGB colour at a given point, hex-encoded through
 * TextUtils.toHexString.
 */
package welroren.secsignersigg;

public class TextLine {
	private float fontSize;
	private String text;
	private String fontName;
	private int style;
	private Encoding encoding;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public void setEncoding(Encoding encoding) {
		this.encoding = encoding;
	}

	@Override
	public String toString() {
		return text + "@ size=" + this.fontSize + " style=" + this.style + " font=" + fontName;
	}

	/**
	 * textColor needs at least three entries, read as red, green and blue for rg; x and y become
	 * the text matrix translation.
	 */
	public String toContentStream(float x, float y, float[] textColor) {
		StringBuilder content = new StringBuilder();
		String convertedText = getText();

		// The paired q/Q save and restore the graphics state, so the colour and font set here do
		// not leak into following content.
		content.append("q q ").append("\n");
		content.append(textColor[0]).append(" ").append(textColor[1]).append(" ").append(textColor[2]).append(" rg ").append("\n");
		content.append("BT \n");
		content.append("1 0 0 1 ").append(x).append(" ").append(y).append(" Tm ").append("\n"); // starting position

		content.append("/").append(fontName).append(" ").append(fontSize).append(" Tf ").append("\n"); // set font and size

		content.append("0 Tr ").append("\n"); // render mode; 0 fill

		content.append("<").append(TextUtils.toHexString(convertedText, getEncoding())).append("> Tj ").append("\n");
		content.append("ET Q Q ").append("\n\n");
		return content.toString();
	}
}
