/*
 * Keeps the text state of a content stream: text and line matrices, font, size, spacing, scaling,
 * rise and stroke flag, starting from identity matrices and a 12-point size. resetLineMatrix
 * snapshots the text matrix into the line matrix.
 */
package welroren.secsignersigg;

public class TextState implements Cloneable {
	private Matrix textMatrix;
	private Matrix lineMatrix;

	private PdfFont font;
	private float fontSize = 12f;
	private float charSpacing = 0;
	private float wordSpacing = 0;
	private float leading = 0;
	private float horizontalScaling = 1f;
	private float textRise = 0;
	private boolean stroked = false;

	public TextState() {
		textMatrix = Matrix.identity(3);
		lineMatrix = Matrix.identity(3);
	}

	public void setFont(PdfFont font) {
		if(font != null)
			this.font = font;
	}

	/**
	 * With no font set, a new default PdfFont is returned on each call and is not stored.
	 */
	public PdfFont getFont() {
		if(this.font == null)
			return new PdfFont();
		else
			return this.font;
	}

	public void setFontSize(float size) {
		this.fontSize = size;
	}

	public float getFontSize() {
		return this.fontSize;
	}

	public void setLeading(float value) {
		this.leading = value;
	}

	public float getLeading() {
		return this.leading;
	}

	public void setHorizontalScaling(float value) {
		this.horizontalScaling = value;
	}

	public float getHorizontalScaling() {
		return this.horizontalScaling;
	}

	public void setTextRise(float value) {
		this.textRise = value;
	}

	public float getTextRise() {
		return this.textRise;
	}

	public void setStroked(boolean value) {
		this.stroked = value;
	}

	public boolean isStroked() {
		return this.stroked;
	}

	public void setCharSpacing(float value) {
		this.charSpacing = value;
	}

	public float getCharSpacing() {
		return this.charSpacing;
	}

	public void setWordSpacing(float value) {
		this.wordSpacing = value;
	}

	public float getWordSpacing() {
		return this.wordSpacing;
	}

	public void setTextMatrix(Matrix tmpTextMatrix) {
		if(tmpTextMatrix != null)
			this.textMatrix = tmpTextMatrix;
	}

	public Matrix getTextMatrix() {
		return this.textMatrix;
	}

	public Matrix getLineMatrix() {
		return lineMatrix;
	}

	/**
	 * Deep-copies the data, so later changes to the text matrix's array do not alter the line
	 * matrix.
	 */
	public void resetLineMatrix() {
		lineMatrix.data = Matrix.deepCopy(textMatrix.data);
	}

	/**
	 * Object.clone is shallow, so the clone shares the same Matrix and font objects with the
	 * original; resetLineMatrix on either replaces the shared line matrix's data.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		}
		catch(Exception e) {
			return null;
		}

	}
}
