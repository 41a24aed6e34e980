package welroren.secsignersigg;

/**
 * A node representing text with CDATA.
 */
public class CDataNode extends XmlText {
    /**
     * The constructor.
     * @param text The text content.
     */
    public CDataNode(final String text) {
    	super(text);
    }

    @Override
    public String getText(final int encodingType) {
	    // Encoding mode 1 keeps the CDATA section.
	    if (encodingType == 1) {
	    	// Only the wrapper is added; text containing "]]>" is written unchanged and would end
	    	// the section early.
	    	return "<![CDATA[" + this.getText() + "]]>";
	    } else {
	    	// In every other encoding mode the raw text is returned, and escaping is left to the
	    	// caller.
	    	return this.getText();
	    }
    }

    @Override
    public Object clone() {
        // A new node is built from the text only, so the clone has no parent.
        return new CDataNode(this.getText());
    }
}
