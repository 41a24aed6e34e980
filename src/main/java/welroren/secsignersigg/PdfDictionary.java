/*
 * Parses, holds, edits and writes a PDF dictionary and any stream that follows it. The tokenizer
 * constructor reads name/value pairs until ">>", then, when asked, scans past the "stream" keyword
 * and collects the content up to "endstream". Image streams with a Length keep only a byte range
 * into the document data until loadLazyStream copies them out. Stream bytes then pass through
 * decryption (getDecryptedStream) and filter decoding (decodeStream, cached in decodedData).
 * setStreamContent and writeTo keep the Length entry in step with the bytes that are stored or
 * written, and the owning document is used to resolve references, decrypt and encrypt.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A PDF object dictionary, optionally followed by stream data.
 */

public class PdfDictionary extends PdfObject {
  /**
   * Keys are stored without the leading slash, and writeTo emits them in the map's iteration
   * order, not the order they were parsed or added.
   */
  private HashMap<String, PdfObjectBase> entries;

  /**
   * Stream bytes as stored: possibly compressed and encrypted, and null when the dictionary has no
   * stream or the stream is still lazy.
   */
  private byte[] streamData;
  /**
   * Result cache for decodeStream, cleared whenever setStreamContent replaces the stream.
   */
  private byte[] decodedData;
  /**
   * True when streamData is held encrypted, so readers must decrypt it and writeTo must not
   * encrypt it again.
   */
  protected boolean isEncrypted;

  private boolean hasLazyStream;

  protected PdfDocumentBase document;

  /**
   * Absolute start and end of a lazy image stream inside document.documentData; set to null once
   * loadLazyStream has copied the bytes out.
   */
  private ByteRange lazyData;

  public static PdfDictionary copyOf(PdfDictionary dict) {
    // A null source yields an empty dictionary with no owning document.
    if (dict == null) return new PdfDictionary(null);
    return dict.copy();
  }

  public PdfDictionary(PdfDocumentBase document) {
    this.document = document;
    this.entries = new HashMap<>();
  }

  /**
   * Builds a stream dictionary from raw bytes, flate-compressing them when compress is set; if
   * that fails, the bytes are stored unchanged and the error is only logged.
   */
  public PdfDictionary(PdfDocumentBase document, byte[] orgStreamData, boolean compress) {
    this(document);
    try {
      setStreamData(orgStreamData, compress);
    }
    catch (ParseException ex) {
      Logger.logError("error assigning stream content: " + ex.getMessage());
      streamData = orgStreamData;
    }
  }

  /**
   * Expects the tokenizer to sit just after the opening "<<". parseStream enables the search for a
   * following stream, and processEncryption marks strings and stream content as encrypted.
   */
  public PdfDictionary(Tokenizer pdfObjTokenizer, ByteArrayBitInputStream stream, PdfDocumentBase document, boolean parseStream, boolean processEncryption)
    throws ParseException {
    this(document);
    this.isEncrypted = processEncryption;
    hasLazyStream = false;

    for (;;) {
      pdfObjTokenizer.nextToken();

      // Is this the end of the dictionary?
      if (pdfObjTokenizer.tokenType == '>') {
        // A single '>' must be followed by a second one; anything else is a syntax error.
        pdfObjTokenizer.nextToken();
        if (pdfObjTokenizer.tokenType == '>') break;
        throw new ParseException("PDF tokenizer found type "
          + pdfObjTokenizer.tokenType
          + " instead of the the second '>' in dictionary.", 0);
      }

      // Not end of dictionary, so the first token must be the name
      // of the object
      pdfObjTokenizer.unread();
      // Keys are parsed with parseWhole false, so a number here would still get the reference
      // look-ahead before the non-name check rejects it.
      PdfObject nameObj = PdfObject.parse(pdfObjTokenizer, stream, document, false, false, false, processEncryption);
      if (!(nameObj instanceof PdfName)) {
        int errorCode = 0;
        // The exception offset becomes 23000 when a Contents entry already read is not a hex
        // string, otherwise 0.
        if (entries.get("Contents") != null) {
          if (!(entries.get("Contents") instanceof PdfHexString))
            errorCode = 23000;
        }
        if (nameObj == null) {
          throw new ParseException("Name in dictionary is not of type name, but null.", errorCode);
        }
        throw new ParseException("Name in dictionary is not of type name, but " + PdfObjectBase.toPdfString(nameObj), errorCode);
      }
      // For the keys O, OE, U and UE the value is parsed with the dateStrings flag set, so a
      // literal string is read by PdfStreamParser instead of PdfString.
      String name = ((PdfName) nameObj).getName();

      // Read next object
      PdfObject obj = PdfObject.parse(pdfObjTokenizer, stream, document, false, false,
        name.equals("O") ||
          name.equals("OE") ||
          name.equals("U") ||
          name.equals("UE"),
        processEncryption);
      // Store entry in hashmap
      entries.put(name, obj);
    }

    // image streams with a Length are not copied, only their position in the document data is kept
    PdfObjectBase subtype = resolveEntry("Subtype");
    // Subtype is resolved through the document, but Length only has to be present, direct or
    // indirect.
    if (subtype != null && subtype.isType("Image") && getEntry("Length") != null) {
      hasLazyStream = true;
      lazyData = new ByteRange();
    }

    // If there is a stream-follows
    if (parseStream) {
      boolean startsWithStream = false;
      try {
        boolean foundS = false;
        for (;;) {
          // A fresh one-byte mark before each read lets the final reset step back over the first
          // non-whitespace byte when no stream follows.
          stream.mark(1);
          int ch = stream.read();
          if (ch == 's') {
            foundS = true;
          } else if (ch >= 0 && ch <= 32) {
            // Bytes 0 to 32 (whitespace and control characters) are skipped before the keyword.
            continue;
          }
          if (foundS && stream.read() == 't' && stream.read() == 'r'
            && stream.read() == 'e' && stream.read() == 'a'
            && stream.read() == 'm') {
            // After "stream", a CR LF pair or a lone LF is consumed; a lone CR, or any other byte,
            // is left in the stream.
            stream.mark(2);
            int next = stream.read();
            if (next == '\r') {
              next = stream.read();
              if (next != '\n') {
                // only a CR LF line end after the keyword is consumed
                stream.reset();
              }
            }
            else if (next != '\n') {
              // no line end after the keyword, so nothing is consumed
              stream.reset();
            }
            startsWithStream = true;
            // The lazy range starts at the first content byte, just after the keyword and its line
            // end.
            if (hasLazyStream) lazyData.setStart(stream.getAbsolutePosition());
          }
          break;
        }
      }
      catch (Exception ex) {
        Logger.logException(ex);
        throw new ParseException("Could not read the stream token after dictionary: " + ex.getMessage(), 0);
      }

      if (startsWithStream) {
        PdfObjectBase objLength = entries.get("Length");
        if (null == objLength) throw new ParseException("There is no Length entry in dictionary for streamlength.", 0);
        PdfInteger pdfInt = null;
        if (objLength instanceof PdfReference) {
          // An indirect Length is looked up as a document object and must be a PdfInteger; a null
          // result counts as length 0.
          pdfInt = (PdfInteger) document.getObject(objLength.getObjectNumber());
        } else {
          pdfInt = (PdfInteger) objLength;
        }
        int streamLength = pdfInt != null ? pdfInt.intValue() : 0;
        if (streamLength < 0) throw new ParseException("Negative Length entry in dictionary for streamlength: " + streamLength, 0);
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        try {
          int state = 0; // we want to find "endstream"
          final byte[] endstream = new byte[] { 'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm' };
          int bytesInEndstream = 0;
          boolean wroteEndstreamState = false;
          // This chooses between scanning the content for "endstream" (then re-reading it) and
          // reading Length bytes directly before the scan.
          boolean readStreamContent = stream.getPosition() < stream.getLength() + streamLength;
          if (!readStreamContent) {
            if (hasLazyStream) {
              // Lazy images skip their content without copying it, and the end of the range is
              // taken from the seek target.
              stream.seek(stream.getLength() + streamLength);
              lazyData.setEnd(stream.getAbsolutePosition());
            } else {
              byte[] b = new byte[streamLength];
              stream.read(b);
              ms.write(b);
              // The Length bytes already read are added to the count, so the endstream search
              // continues right after them.
              bytesInEndstream += streamLength;
            }
            stream.mark(endstream.length + 0);
          }
          boolean foundEndstream = false;
          while (!foundEndstream) {
            int ch = stream.read();
            // A simple matcher for "endstream": state counts matched keyword bytes; a mismatch
            // restarts at 0 and re-marks the next byte as a possible keyword start.
            if (ch == endstream[state]) {
              wroteEndstreamState = true;
              state++;
              if (state == endstream.length) {
                // Reset goes back to the mark taken just before the keyword, so the tokenizer can
                // then read "endstream" as a token.
                stream.reset(); // reset to beginning of endstream
                foundEndstream = true;
              }
            } else {
              // endstream starts with a different character;
              // state must be reset, and if some of the characters
              // of endstream already have been found, they have
              // to be written to the stream
              if (wroteEndstreamState) {
                // some characters have been found
                ms.write(endstream, 0, state); // write what we already found
                wroteEndstreamState = false;
              }
              stream.mark(endstream.length + 0);
              state = 0;
            }
            bytesInEndstream++;
          }

          if (readStreamContent) {
            // Example: content "abc\n" followed by "endstream" gives 13 bytes counted, so
            // streamLength = 13 - 9 = 4; the seek moves back 4 bytes, "abc\n" is read, and
            // trimming the LF leaves 3.
            streamLength = bytesInEndstream - endstream.length;
            if (!hasLazyStream) {
              // The mark at the keyword start lets reset return there after the content has been
              // re-read.
              stream.mark(0);
              stream.seek(stream.getAbsolutePosition() - bytesInEndstream + endstream.length);
              byte[] sc = new byte[streamLength];
              stream.readFully(sc);
              stream.reset();
              // Remove trailing line ends
              while (streamLength > 0 && (sc[streamLength - 1] == 10 || sc[streamLength - 1] == 13)) {
                --streamLength;
              }
              ms.reset();
              ms.write(sc);
            } else
              lazyData.setEnd(stream.getAbsolutePosition());
          }
        }
        catch (Exception ex) {
          Logger.logException(ex);
          throw new ParseException("Could not read stream data, len=" + streamLength + ": " + ex.getMessage(), 0);
        }

        if (!hasLazyStream) {
          streamData = ms.toByteArray();
          // ms may still hold the untrimmed bytes, so it is cut to streamLength; with streamLength
          // 0 or 1 nothing is cut.
          if (streamData.length > streamLength && streamLength > 1) {
            byte[] sco = streamData;
            streamData = new byte[streamLength];
            System.arraycopy(sco, 0, streamData, 0, streamLength);
          }
        }

        // The next token must be the "endstream" word that the scan stopped in front of.
        pdfObjTokenizer.nextToken();
        boolean endstreamFound = false;
        if (pdfObjTokenizer.tokenType != -3) throw new ParseException("endstream is of type pdfObjTokenizer.ttype", 0);

        if (pdfObjTokenizer.tokenText.equals("endstream")) endstreamFound = true;
        if (!endstreamFound) {
          throw new ParseException("Found \"" + pdfObjTokenizer.tokenText
            + "\" instead of endstream.", 0);
        }
      }

      // With no stream, the reset restores the byte examined last so that the next token is not
      // lost.
      if (streamData == null && !hasLazyStream) {
        try {
          stream.reset();
        }
        catch (Exception ex) {
          throw new ParseException("Stream.reset() failed in PDF dict." , 0);
        }
      } else if (!startsWithStream && hasLazyStream) {
        // An image dictionary that had a Length but no stream keyword drops its lazy state and
        // keeps only its entries.
        hasLazyStream = false;
        try {
          stream.reset();
        }
        catch (Exception ex) {
          throw new ParseException("Stream.reset() failed in PDF dict." , 0);
        }
      }
    }
  }

  /**
   * Entries are rendered with each value's toString; the map is empty only when there are no
   * entries.
   */
  public Map<String, String> toStringMap() {
    HashMap<String, String> strings = new HashMap<String, String>();
    if (entries != null) {
      entries.forEach((k, v) -> {
        String was = strings.put(k, v.toString());
      });
    }
    return strings;
  }

  /**
   * Returns the live map, so changes made through it bypass putEntry and its object-id stamping.
   */
  public Map<String, PdfObjectBase> getEntries() {
    return entries;
  }

  public PdfObjectBase getEntry(String key) {
    return entries.get(key);
  }

  public boolean isReference(String key) {
    return entries.get(key) instanceof PdfReference;
  }

  public List<String> getKeys() {
    return new ArrayList<String>(entries.keySet());
  }

  /**
   * Follows a reference entry through the owning document; direct values go through
   * PdfDocument.resolveObject as well.
   */
  public PdfObject resolveEntry(String key) throws ParseException {
    PdfObjectBase entry = getEntry(key);
    return PdfDocument.resolveObject(document, entry);
  }

  @Nullable
  public <T extends PdfObjectBase> T getTyped(String key, Class<T> type) throws ParseException {
    PdfObject entry = resolveEntry(key);
    if (entry != null && entry.getClass() == type) {
      return (T) entry;
    }
    return null;
  }

  public PdfObjectBase removeEntry(String key) {
    return entries.remove(key);
  }

  public int entryCount() {
    return entries.size();
  }

  @Override
  public boolean equals(Object dict) {
    if (dict == null) return false;
    if (dict == this) return true;
    if (dict instanceof PdfDictionary) {
      PdfDictionary pdfDict = (PdfDictionary) dict;
      // Equal entry counts plus a match for every key of the other dictionary mean both key sets
      // are the same.
      if (pdfDict.entryCount() != entryCount()) return false;
      Map<String, PdfObjectBase> otherEntries = pdfDict.getEntries();
      for (String k : otherEntries.keySet()) {
        PdfObjectBase thisValue = pdfDict.getEntry(k);
        if (!thisValue.equals(getEntry(k))) return false;
      }
      // same entries, but do they hold the same data?
      return Arrays.equals(pdfDict.streamData, streamData);
    }
    return false;
  }

  public boolean isEmpty() {
    return entryCount() < 1;
  }

  public PdfObjectBase putEntry(String key, PdfObjectBase entry) {
    // Direct values are stamped with this dictionary's object number and generation; references
    // keep their own target ids.
    if (!(entry instanceof PdfReference) && entry instanceof PdfObject) {
      ((PdfObject) entry).setObjectId(getObjectNumber(), getGeneration());
    }
    return entries.put(key, entry);
  }

  public void deleteEntry(String key) {
    entries.remove(key);
  }

  public boolean hasEntry(String key) {
    return getEntry(key) != null;
  }

  /**
   * Matches only a direct PdfName or PdfString value, compared exactly; references are not
   * resolved.
   */
  public boolean hasNameEntry(String key, String expectedValue) {
    if (expectedValue == null) return false;
    PdfObjectBase value = getEntry(key);
    if (value == null) return false;
    if (value.getClass() == PdfName.class) return expectedValue.equals(((PdfName) value).getName());
    else if (value.getClass() == PdfString.class) return expectedValue.equals(((PdfString) value).getText());
    return false;
  }

  public boolean hasType(String type) {
    return hasNameEntry("Type", type);
  }

  @Override
  public boolean isType(String type) {
    return hasType(type);
  }

  public boolean hasAnyType(String... types) {
    // Takes the raw Type entry and asks its own isType for each candidate; a referenced Type goes
    // through the reference's isType.
    PdfObjectBase typeValue = getEntry("Type");
    if (typeValue == null) return false;
    for (String t : types) {
      if (typeValue.isType(t)) return true;
    }
    return false;
  }

  public boolean lacksType() {
    return !hasEntry("Type");
  }

  public boolean isSubtype(String type) {
    return hasNameEntry("Subtype", type);
  }

  public int getPageNumber() {
    return getReferenceNumber("P");
  }

  public int getReferenceNumber(String key) {
    PdfObjectBase page = getEntry(key);
    // Returns whatever page index the document reports for the raw entry value, as a reference or
    // a direct object.
    return document.indexOfPage(page);
  }

  /**
   * Returns the index of the first page whose dictionary containsObject matches this one, or -1
   * when none does or the document has no pages.
   */
  public int findPageIndex() {
    for (int pi = 0; pi < document.getPageCount(); ++pi) {
      PdfPageObject page = document.getPage(pi);
      if (null == page) continue;
      PdfDictionary pd = page.getDictionary();
      if (containsObject(document, pd)) {
        return pi;
      }
    }
    return -1;
  }

  public boolean hasStreamData() {
    // A lazy stream counts as present before its bytes are loaded.
    if (hasLazyStream && lazyData != null) return true;
    return null != streamData;
  }

  public void loadLazyStream() {
    if (hasLazyStream && lazyData != null) {
      // Copies the recorded range from the document bytes; afterwards lazyData is null, so the
      // lazy checks fail and streamData is used.
      streamData = new byte[lazyData.length()];
      System.arraycopy(document.documentData, (int) lazyData.getStart(), streamData, 0, streamData.length);
      lazyData = null;
    }
  }

  public byte[] getStreamBytes() {
    loadLazyStream();
    return streamData;
  }

  public int getStreamLength() {
    // Range length of a lazy stream, otherwise the stored byte count, which may be compressed or
    // encrypted.
    if (hasLazyStream && lazyData != null) return lazyData.length();
    if (streamData == null) return 0;
    return streamData.length;
  }

  @Override
  public PdfDictionary copy() {
    PdfDictionary pc = new PdfDictionary(document);
    entries.forEach((k, v) -> {
      // Each value is copied through its own copy method; the cached decoded data is not carried
      // over and is rebuilt on demand.
      PdfObjectBase was = pc.entries.put(k, v.copy());
    });
    if (streamData != null) {
      byte[] sc = new byte[streamData.length];
      System.arraycopy(this.streamData, 0, sc, 0, sc.length);
      pc.streamData = sc;
      pc.isEncrypted = isEncrypted;
    }
    if (hasLazyStream && lazyData != null) {
      pc.hasLazyStream = true;
      // The copy gets its own range object with the same bounds, so loading the copy leaves this
      // one lazy.
      pc.lazyData = new ByteRange(lazyData.getStart(), lazyData.getEnd());
      pc.isEncrypted = isEncrypted;
    }
    pc.document = document;
    // Setting the id after the entries also stamps every copied direct value with this object's
    // id.
    pc.setObjectId(objectNumber, generation);
    return pc;
  }

  private final byte[] decryptStreamContent() throws ParseException {
    // metadata streams of unencrypted documents are returned as stored
    if (document == null) return null;
    // Metadata streams of a document reported as unencrypted come back exactly as stored.
    if (!document.isEncrypted() && hasType("Metadata")) return getStreamBytes();
    if (hasLazyStream && document.hasEncryptDict()) {
      return document.decrypt(getStreamBytes(), getObjectNumber(), getGeneration());
    }
    // Returns null when the document has no Encrypt dictionary.
    if (streamData != null && document != null && document.hasEncryptDict()) {
      return document.decrypt(streamData, getObjectNumber(), getGeneration());
    }
    return null;
  }

  /**
   * Stored bytes are returned unchanged unless isEncrypted is set; a lazy stream is loaded first.
   */
  public byte[] getDecryptedStream() throws ParseException {
    if (isEncrypted) {
      return decryptStreamContent();
    }
    return getStreamBytes();
  }

  public byte[] decodeStream() throws ParseException {
    if (decodedData != null) return decodedData;

    byte[] data = getDecryptedStream();
    // A missing or empty stream yields null, and nothing is cached for it.
    if (data == null || data.length < 1) return null;

    // decode filters if needed
    PdfObject fo = resolveEntry("Filter");
    String[] filters = null;
    if (null != fo) {
      if (fo instanceof PdfName) {
        PdfName pf = (PdfName) fo;
        filters = new String[] { pf.getName() };
      } else if (fo instanceof PdfArray) {
        PdfArray outer = (PdfArray) fo;
        filters = new String[outer.size()];
        for (int fi = 0; fi < outer.size(); ++fi) {
          // Each element of a Filter array must be a name; any other element causes a
          // ClassCastException.
          filters[fi] = ((PdfName) outer.get(fi)).getName();
        }
      } else throw new ParseException("Filter of PDF object is of type " + PdfObjectBase.toPdfString(fo), 0);
      try {
        // DecodeParms is used, with DP as a fallback; only a dictionary value is passed to the
        // filters, so an array of parameters becomes null.
        PdfObject dp = resolveEntry("DecodeParms");
        if (dp == null)
          dp = resolveEntry("DP");
        PdfDictionary dict = null;
        if (dp instanceof PdfDictionary) {
          dict = (PdfDictionary) dp;
        }
        // Filters run in array order, each one getting the previous output; for [/A85 /Fl] the
        // data is first decoded with A85 and then with Fl.
        for (String filter : filters) {
          data = StreamFilters.decode(data, filter, dict);
        }
      } catch (Exception ex) {
        // Any decoding failure is logged and rethrown as a ParseException that names the object
        // and its filter list.
        Logger.logExceptionWithMessage(ex, "Error decoding object " + this.getObjectNumber() + " " + getGeneration() + " obj using " + Arrays.toString(filters));
        throw new ParseException("Error decoding object " + this.getObjectNumber() + " " + getGeneration() + " obj using " + Arrays.toString(filters) + ": " + ex.getMessage(), 0);
      }
    }
    decodedData = data;
    return decodedData;
  }

  @Override
  public void setObjectId(int num, int gen) {
    super.setObjectId(num, gen);
    for (PdfObjectBase d : entries.values()) {
      // Propagates the id to direct values, and nested dictionaries pass it on further through
      // this same override.
      if (!(d instanceof PdfReference)) ((PdfObject) d).setObjectId(num, gen);
    }
  }

  public void setStreamData(byte[] newData) throws ParseException {
    setStreamContent(newData, true, false);
  }

  public void setStreamData(byte[] newData, boolean deflate) throws ParseException {
    setStreamContent(newData, deflate, false);
  }

  /**
   * Order matters: compression runs first, then encryption on the compressed bytes, then Length is
   * set from the final byte count. A null newData leaves everything unchanged.
   */
  public void setStreamContent(byte[] newData, boolean deflate, boolean encrypt)
    throws ParseException {
    if (newData == null) return;
    if (deflate) {
      streamData = Compressor.compress(newData);
      // Filter is replaced with a single FlateDecode, overwriting any earlier filter chain.
      putEntry("Filter", PdfName.FLATE_DECODE);
    } else {
      streamData = newData;
    }
    isEncrypted = encrypt;
    if (encrypt) {
      streamData = document.encrypt(streamData, this.getObjectNumber(), this.getGeneration(), false);
    }

    decodedData = null;
    PdfObjectBase objLength = entries.get("Length");

    // An indirect Length object is removed from the document, because a direct integer replaces
    // it.
    if (null != objLength && objLength instanceof PdfReference) {
      document.removeObject(objLength.getObjectNumber());
    }
    PdfInteger newLength = new PdfInteger(streamData.length);
    putEntry("Length", newLength);
  }

  public void writeTo(OutputStream out) throws IOException {
    writeTo(out, null);
  }

  @Override
  public void writeTo(OutputStream out, PdfEncryption encryption)
      throws IOException {
    // Lazy bytes must be in memory before they can be encrypted or written.
    if (hasLazyStream && lazyData != null) {
      loadLazyStream();
    }
    byte[] sc = streamData;
    boolean recalcContent = false;
    // Plain content is encrypted on the way out, and encrypted content is decrypted when writing
    // without encryption; in both cases Length is recomputed.
    if (encryption != null && !isEncrypted) {
      try {
        sc = encryption.encryptString(sc, getObjectNumber(), getGeneration(), false);
        recalcContent = true;
      } catch (ParseException e) {
        throw new IOException("Streamcontent could not be encrypted: " + e.getMessage(), e);
      }
    }
    else if (encryption == null && isEncrypted) {
      try {
        sc = getDecryptedStream();
        recalcContent = true;
      } catch (ParseException e) {
        throw new IOException("Streamcontent could not be decrypted: " + e.getMessage(), e);
      }
    }

    out.write(PdfTokens.dictStart);
    Set<String> keys = entries.keySet();
    Iterator<String> iter = keys.iterator();
    while (iter.hasNext()) {
      String key = iter.next();
      // Keys beginning with "Prop_" are left out of the output, except "Prop_Build".
      if (key.startsWith("Prop_") && !key.equals("Prop_Build")) continue;
      PdfObject val = (PdfObject) entries.get(key);
      if (recalcContent && key.equals("Length") && sc != null) {
        val = new PdfInteger(sc.length);
      }
      out.write(PdfTokens.nameSlash);
      out.write(key.getBytes(StandardCharsets.UTF_8));
      // Indirect values get a separating space, so the name and the following number tokens do not
      // run together.
      if (val.isIndirect()) {
        out.write(PdfTokens.space);
      }
      val.writeTo(out, encryption);
    }
    out.write(PdfTokens.dictEnd);
    // Stream content is written only when bytes exist, framed by the stream and endstream tokens.
    if (null != sc) {
      out.write(PdfTokens.streamStart);
      out.write(sc);
      out.write(PdfTokens.streamEnd);
    }
  }

  private final byte[] serialize() throws IOException {
    // this is only for non-encrypted debug output
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Output contains the entries only, with no stream bytes and no encryption.
    writeEntries(bos);
    return bos.toByteArray();
  }

  private final void writeEntries(ByteArrayOutputStream bos)
      throws IOException {
    bos.write(PdfTokens.dictStart);
    Set<Map.Entry<String, PdfObjectBase>> es = entries.entrySet();
    for (Map.Entry<String, PdfObjectBase> entry : es) {
      PdfObject cc = (PdfObject) entry.getValue();
      bos.write(PdfTokens.nameSlash);
      bos.write(entry.getKey().getBytes(StandardCharsets.UTF_8));
      if (cc.isIndirect()) {
        bos.write(PdfTokens.space);
      }
      // Nested dictionaries are written through writeEntries as well, so their stream bytes are
      // left out too.
      if (cc instanceof PdfDictionary)
        ((PdfDictionary) cc).writeEntries(bos);
      else
        cc.writeTo(bos, null);
    }
    bos.write(PdfTokens.dictEnd);
  }

  @Override
  public int length() {
    return streamData != null ? streamData.length : 0;
  }

  @Override
  public String toString() {
    try {
      return getObjectNumber() + " " + getGeneration() + " "
          + new String(serialize(), StandardCharsets.UTF_8)
          + " (sclen=" + ArrayUtils.describe(streamData) + ")";
    } catch (IOException e) {
      // do nothing
    }
    // Fallback when serialization throws: the entries are shown as a string map instead.
    return getObjectNumber() + " " + getGeneration() + " " + toStringMap() + " (sclen=" + ArrayUtils.describe(streamData) + ")";
  }

  public String toDebugString(boolean compact) {
    if (compact) return getObjectNumber() + " " + getGeneration() + " obj";
    return toString();
  }

  /**
   * Free the held data.
   * @param threaded also release the entries and nested dictionaries and arrays
   */
  final void releaseResources(boolean threaded) {
    // document, streamData and decodedData are always dropped; entries are cleared only when
    // threaded is set, and entries becomes null afterwards.
    document = null;
    streamData = null;
    decodedData = null;
    if (threaded && entries != null) {
      for (PdfObjectBase v : entries.values()) {
        if (v instanceof PdfDictionary) ((PdfDictionary) v).releaseResources(threaded);
        else if (v instanceof PdfArray) ((PdfArray) v).clear();
      }
      entries.clear();
      entries = null;
    }
  }

  public PdfObjectBase resolveReference(PdfReference reference) throws ParseException {
    // A null reference resolves to PdfNull rather than to null.
    if (reference == null) return PdfNull.NULL;
    return reference.resolve(document);
  }

}
