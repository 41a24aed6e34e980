/*
 * Turns an HTML string into plain text by running Swing's HTML parser with a callback. The
 * callback collects text runs in document order and inserts newlines for BR tags and for closing
 * block tags.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.StringReader;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Strips HTML tags using a full HTML parser and returns pure text content.
 */
public class HtmlTextExtractor {
  
  public static String stripHtml(String html) throws IOException {
    StringReader reader = new StringReader(html);
    StringBuilder text = new StringBuilder();
    
    ParserDelegator parser = new ParserDelegator();
    // Parsing is synchronous, so every callback has run before parse returns and the builder is
    // complete when it is read. Passing true makes the parser ignore any charset declared in the
    // markup.
    parser.parse(reader, new HTMLEditorKit.ParserCallback() {
      @Override
      public void handleText(char[] data, int pos) {
        text.append(data);
      }

      @Override
      public void handleEndTag(HTML.Tag t, int pos) {
        // Add line breaks after block elements
        if (isBlockTag(t)) {
          text.append('\n');
          // Top-level headings get an extra line break
          if (t == HTML.Tag.H1 || t == HTML.Tag.H2) text.append('\n');
        }
      }

      @Override
      public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        if (t == HTML.Tag.BR) {
          text.append('\n');
        }
      }

      // Only these closing tags end a line, so text inside LI, DIV or TD runs on without a break.
      // For example, a closing H3 adds one newline and a closing H1 adds two.
      final boolean isBlockTag(HTML.Tag t) {
        return t == HTML.Tag.P ||
               t == HTML.Tag.IMPLIED ||
               t == HTML.Tag.DT ||
               t == HTML.Tag.H1 ||
               t == HTML.Tag.H2 ||
               t == HTML.Tag.H3 ||
               t == HTML.Tag.H4 ||
               t == HTML.Tag.H5 ||
               t == HTML.Tag.H6;
      }
    }, true);

    return text.toString();
  }
}
