/*
 * Parses HTML with Swing's DocumentParser against the DTD named html32. The first instance built
 * loads that DTD through createDTD into a static field, and every later instance and parse call
 * reuses it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

class Html32ParserDelegator extends ParserDelegator {

  private static final long serialVersionUID = -4619279634988892573L;
  private static DTD sharedDtd;

  public Html32ParserDelegator() {
    super();
    if (sharedDtd == null) {
      DTD dtd = null;
      String name = "html32";
      try {
        dtd = DTD.getDTD(name);
      } catch (IOException e) {
      }
      sharedDtd = createDTD(dtd, name);
    }
  }

  @Override
  public void parse(Reader r, HTMLEditorKit.ParserCallback cb, boolean ignoreCharSet) throws IOException {
    // Each call builds a new DocumentParser, so parser state is not carried between calls while
    // the DTD is shared.
    new DocumentParser(sharedDtd).parse(r, cb, ignoreCharSet);
  }
}
