package welroren.secsignersigg;

import javax.swing.text.AbstractDocument;
import javax.swing.text.GapContent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Wrapper to build an HTMLDocument.
 *
 */
public class EditableHtmlDocument extends HTMLDocument {
	/** The HTML editor kit */
	private HTMLEditorKit editorKit;

	/**
	 * A new document with new styles
	 */
	public EditableHtmlDocument() {
		// A 4096 gap buffer and a fresh style sheet give each document its own styles.
		this(new GapContent(4096), new StyleSheet());
	}

	/**
	 * A new document using the given styles
	 * @param paramContent Document content storage
	 * @param paramStyles Style sheet
	 */
	public EditableHtmlDocument(AbstractDocument.Content paramContent, StyleSheet paramStyles) {
		super(paramContent, paramStyles);
		// The editor kit is created but not used by any code in this class.
		this.editorKit = new HTMLEditorKit();
	}
}
