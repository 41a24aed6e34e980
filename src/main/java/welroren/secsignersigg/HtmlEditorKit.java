package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * HTML editor kit for documents that are shown, not trusted. Images from outside the document are
 * only loaded when allowed; when checking is on, the kit records whether the last document read
 * held scripts, links to outside resources or other active content.
 */
@SuppressWarnings("serial")
public class HtmlEditorKit extends HTMLEditorKit {

    /** Whether images with an outside source are loaded. */
    private final boolean loadExternal;

    /** Whether the documents read are checked for scripts, outside links and active content. */
    private final boolean checkContent;

    private boolean scripts;
    private boolean externalLinks;
    private boolean unsafe;

    public HtmlEditorKit(boolean loadExternal) {
        this(loadExternal, false);
    }

    public HtmlEditorKit(boolean loadExternal, boolean checkContent) {
        this.loadExternal = loadExternal;
        this.checkContent = checkContent;
    }

    @Override
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        // The elements must exist before check walks them, so the document is read in full first.
        super.read(in, doc, pos);
        if (this.checkContent) {
            check(doc);
        }
    }

    /**
     * Walks the elements of the document and sets the flags the viewer asks for.
     */
    private void check(Document doc) {
        // Reset first so the flags describe only the last document read; without checking they
        // stay false and isSafe returns true.
        this.scripts = false;
        this.externalLinks = false;
        this.unsafe = false;
        ElementIterator it = new ElementIterator(doc);
        for (Element e = it.first(); e != null; e = it.next()) {
            AttributeSet attrs = e.getAttributes();
            Object name = attrs.getAttribute(AttributeSet.NameAttribute);
            // A script counts both as an element of its own and as a SCRIPT attribute held by
            // another element.
            if (HTML.Tag.SCRIPT == name || null != attrs.getAttribute(HTML.Tag.SCRIPT)) {
                this.scripts = true;
            } else if (HTML.Tag.OBJECT == name || HTML.Tag.APPLET == name || HTML.Tag.FRAME == name
                    || HTML.Tag.FORM == name || HTML.Tag.INPUT == name) {
                this.unsafe = true;
            }
            // Catches src and href held directly by the element, as on img, frame or link.
            if (isExternal(attrs.getAttribute(HTML.Attribute.SRC))
                    || isExternal(attrs.getAttribute(HTML.Attribute.HREF))) {
                this.externalLinks = true;
            }
            // Links are stored as attribute sets of the text they surround.
            Object anchor = attrs.getAttribute(HTML.Tag.A);
            if (anchor instanceof AttributeSet
                    && isExternal(((AttributeSet) anchor).getAttribute(HTML.Attribute.HREF))) {
                this.externalLinks = true;
            }
        }
    }

    private static boolean isExternal(Object ref) {
        if (null == ref) {
            return false;
        }
        String s = ref.toString().trim().toLowerCase();
        return s.startsWith("//") || s.matches("^[a-z][a-z0-9+.-]*:.*") && !s.startsWith("data:")
                && !s.startsWith("mailto:");
    }

    public boolean hasScripts() {
        return this.scripts;
    }

    public boolean hasExternalLinks() {
        return this.externalLinks;
    }

    public boolean isSafe() {
        // Only as fresh as the last check; see check for when the flags are reset.
        return !this.scripts && !this.externalLinks && !this.unsafe;
    }

    @Override
    public ViewFactory getViewFactory() {
        // Fetched once, outside the anonymous factory, so every create delegates to the same
        // standard factory.
        final ViewFactory base = super.getViewFactory();
        if (this.loadExternal) {
            // With loading allowed, the standard factory is used as is and images are fetched.
            return base;
        }
        return new ViewFactory() {
            public View create(Element elem) {
                // An image from outside is shown as its alternative text instead of being fetched.
                if (HTML.Tag.IMG == elem.getAttributes().getAttribute(AttributeSet.NameAttribute)
                        && isExternal(elem.getAttributes().getAttribute(HTML.Attribute.SRC))) {
                    return new InlineView(elem);
                }
                return base.create(elem);
            }
        };
    }
}
