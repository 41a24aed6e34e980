/*
 * Abstract base for parsed PDF values, which carry an object number and generation. The static
 * parse reads one value from the tokenizer and picks its concrete type from the first token:
 * array, literal or hex string, dictionary (with an optional stream), number, reference, boolean,
 * null or name. Numbers are checked for the "n g R" reference form by reading ahead, and any
 * unused tokens are pushed back. Subclasses supply copy and writeTo, and toBytes serializes
 * through writeTo without encryption.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

/** the base item in a PDF document */

public abstract class PdfObject extends PdfObjectBase implements Cloneable {

  @Override
  public abstract PdfObject copy();

  /**
   * Default of 0; PdfDictionary returns its stored stream byte count.
   */
  public int length() { return 0; }

  public boolean isIndirect () {
    return false;
  }

  @Override
  public boolean isType(String type) {
    // No type matches by default; PdfDictionary compares against its Type entry.
    return false;
  }

  /**
   * Parse a PDF object from the given PDF tokenizer.
   * Include any tokens in the object that follow a NUMBER token.
   *
   * @throws ParseException
   *             If the tokens do not form a valid object.
   */
  public static PdfObject parse(final Tokenizer pdfObjTokenizer,
                                final ByteArrayBitInputStream pdfObjInStream, final PdfDocumentBase document,
                                boolean isIndirect, boolean parseWhole, boolean dateStrings, boolean isEncrypted)
    throws ParseException {
    // isIndirect is passed on as the dictionary's parseStream flag, so a stream after "<<...>>" is
    // read only for indirect objects.
    PdfObject retval = null;
    try {
      // An array bounds error from the tokenizer's first read is turned into a ParseException.
      pdfObjTokenizer.nextToken();
    } catch (ArrayIndexOutOfBoundsException ex) {
      Logger.logException(ex);
      throw new ParseException("PDF object tokenizer failed at first token: ArrayIndexOutOfBoundsException: " + ex.getMessage(), 0);
    }
    switch (pdfObjTokenizer.tokenType) {
      case '[':
        retval = new PdfArray(pdfObjTokenizer, pdfObjInStream, document);
        break;
      case '(':
        // A decryptor is fetched only for encrypted content; dateStrings chooses PdfStreamParser
        // over PdfString.
        PdfEncryption cipher = isEncrypted ? document.getDecryptor() : null;
        retval = dateStrings
          ?
          new PdfStreamParser(pdfObjInStream, cipher)
          :
          new PdfString(pdfObjInStream, cipher, false);
        break;
      case '<':
        pdfObjTokenizer.nextToken();
        if (pdfObjTokenizer.tokenType == '<') {
          retval = new PdfDictionary(pdfObjTokenizer, pdfObjInStream, document, isIndirect, isEncrypted);
        } else if (pdfObjTokenizer.tokenType == '>') {
          // "<>" is an empty hex string.
          retval = new PdfHexString("");  // empty string
        } else if (pdfObjTokenizer.tokenType == -3) {
          // Hex digits may be split across several text tokens, and all of them are joined up to
          // the closing '>'.
          StringBuilder sb = new StringBuilder(pdfObjTokenizer.tokenText);
          pdfObjTokenizer.nextToken();
          while (pdfObjTokenizer.tokenType != '>') {
            if (pdfObjTokenizer.tokenType == -3) {
              sb.append(pdfObjTokenizer.tokenText);
            } else {
              throw new ParseException("PDF tokenizer found type "
                + pdfObjTokenizer.tokenType + "='" + ((char)pdfObjTokenizer.tokenType)
                + "' after hex string.", 0);
            }
            pdfObjTokenizer.nextToken();
          }
          retval = new PdfHexString(sb.toString());
        } else {
          throw new ParseException("PDF tokenizer found type "
            + pdfObjTokenizer.tokenType + "='" + ((char)pdfObjTokenizer.tokenType)
            + "' after first '<'", 0);
        }
        break;
      case -3:
        PdfNumber pdfNumber = PdfNumber.parse(pdfObjTokenizer.tokenText);
        if (null != pdfNumber) {
          // Check for this to be a reference `1245 0 R`
          if (!parseWhole) {
            pdfObjTokenizer.nextToken();
            PdfReference possibleReference = null;
            if (pdfObjTokenizer.tokenType == -3) {
              PdfNumber generationToken = PdfNumber.parse(pdfObjTokenizer.tokenText);
              if (null != generationToken) {
                pdfObjTokenizer.nextToken();
                if (pdfObjTokenizer.tokenType == -3) {
                  String keyword = pdfObjTokenizer.tokenText;
                  if (null == PdfNumber.parse(keyword)) {
                    if ("R".equals(keyword)) {
                      // Both parts of a reference must be integers, so "1.5 0 R" is rejected.
                      if (!(pdfNumber instanceof PdfInteger))
                        throw new ParseException("first num of object ref has comma: " + pdfNumber, 0);
                      if (!(generationToken instanceof PdfInteger))
                        throw new ParseException("second num of object ref has comma: " + generationToken, 0);
                      possibleReference = new PdfReference(pdfNumber.intValue(), generationToken.intValue());
                    }
                  }
                }
                if (possibleReference == null)
                  pdfObjTokenizer.unread();
              }

              if (possibleReference == null)
                pdfObjTokenizer.unread();
              if (possibleReference != null) {
                retval = possibleReference;
              } else
                retval = pdfNumber;
            } else {
              pdfObjTokenizer.unread();
              retval = pdfNumber;
            }
          } else {
            // With parseWhole set, the number is returned without any look-ahead.
            pdfObjTokenizer.unread();
            retval = pdfNumber;
          }
        } else {
          // Text that is not a number must be a keyword; any other word is rejected with its bytes
          // shown in hex.
          switch (pdfObjTokenizer.tokenText) {
            case "true":
              retval = PdfBoolean.TRUE;
              break;
            case "false":
              retval = PdfBoolean.FALSE;
              break;
            case "null":
              retval = PdfNull.NULL;
              break;
            default:
              String text = pdfObjTokenizer.tokenText;
              throw new ParseException("Do not know the type of string "
                + text + " (" + HexUtil.toHex(text.getBytes(StandardCharsets.UTF_8)) + ")", 0);
          }
        }
        break;
      case '/':
        pdfObjTokenizer.nextToken();
        String pdfName = "/";
        // The name text must follow the slash with no whitespace in between; otherwise the name is
        // just "/" and the token is pushed back.
        if (pdfObjTokenizer.tokenType == -3
          && !pdfObjTokenizer.hadWhitespace) {
          pdfName += pdfObjTokenizer.tokenText;
        } else {
          pdfObjTokenizer.unread();
        }
        retval = new PdfName(pdfName);
        break;
      default:
        throw new ParseException("PDF tokenizer found type "
          + pdfObjTokenizer.tokenType + "='"
          + ((char)pdfObjTokenizer.tokenType)
          + "' at start of object", 0);
    }
    return retval;
  }

  /**
   * Base version sets only this object's id; PdfDictionary also passes it on to its direct values.
   */
  public void setObjectId(int objectNumber, int generationNumber) {
    this.objectNumber = objectNumber;
    this.generation = generationNumber;
  }

  /**
   * Serializes with no cipher, so content is written as it is held.
   */
  public byte[] toBytes() throws IOException {
    ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
    writeTo(byteOutputStream, null);
    return byteOutputStream.toByteArray();
  }

  public abstract void writeTo(final OutputStream output, PdfEncryption cipher)
    throws IOException;

}
