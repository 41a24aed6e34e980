/*
 * Checks a parsed PdfDocument against PDF/A rules and records each finding as a ComplianceIssue
 * with a numeric code in a list the caller supplies. The rules are those of the first level, or of
 * PDF/A-2 when the pdfA2 flag is set. validate is the only public method and runs the checks in a
 * fixed order: the raw file layout, the catalog, every object in the xref table (dispatched by
 * Type to the annotation, action, XObject, image, stream and metadata helpers), EOL bytes around
 * stream and endobj keywords, and finally each page's fonts and content stream. Once validate has
 * flipped its flag, a true breakOnError makes the helpers return false at the first issue that
 * fails the document; otherwise they keep recording. The document field is the only state and is
 * read by the instance methods; the static helpers work only on their arguments.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every validate call appends to the list it is given and never clears it, so one list passed to
 * several calls collects issues from all of them.
 */
public class PdfaValidator {

    /**
     * Assigned only by the constructor. Read by validate, checkFileStructure, checkCatalog,
     * checkAnnotation, checkFont and checkPageResources to reach the raw bytes, trailers, xref
     * table and pages, and to resolve references.
     */
    private PdfDocument document = null;


    /**
     * Only stores the document; all parsing and checking waits until validate is called.
     */
    public PdfaValidator(PdfDocument document){
        this.document = document;
    }


    /**
     * Finds missing end-of-line bytes around the stream and endobj keywords by looking only at
     * neighbouring raw bytes, without parsing. Searching for stream also finds every endstream. A
     * match preceded by 'd' is treated as endstream and checked for an EOL before it. A match
     * preceded by '>', LF, CR or space is treated as the stream keyword and checked for an EOL
     * after it. Issues 402, 403 and 406 carry the byte position of the match as their detail.
     */
    private static boolean checkEolMarkers(byte[] content, List<ComplianceIssue> issues, boolean breakOnError){

        boolean valid = true;

        // In the tests below, the bytes 13 and 10 are CR and LF, and the keyword is matched as
        // plain ASCII bytes.
        byte[] streamdecl = "stream".getBytes(StandardCharsets.UTF_8);
        int indexStart = 0;
        int index = 0;

        while (-1 != (index = ArrayUtils.indexOf(streamdecl, content, indexStart))){
            // Resuming six bytes past the match, the length of stream, keeps the next search from
            // finding the same keyword again.
            indexStart = index + 6;

            // "endstream" has to be preceded by an EOL marker
            if (content[index-1] == 100){

                // index points at the 's' inside endstream, so index-4 is the byte directly before
                // its 'e' and index-5 the byte before that. Example: for ...\r\nendstream, index-4
                // holds LF and the check passes. For ...xendstream with no CR two bytes back,
                // issue 402 is recorded.
                byte b2 = content[index - 5];
                byte b3 = content[index - 4];

                // A CR two bytes before endstream is also accepted, so CR followed by any single
                // byte passes as well.
                if (b3 != 13 && b3 != 10 && b2 != 13){
                    issues.add(new ComplianceIssue(402, "the stream @" + index + " is not preceded by an EOL marker", String.valueOf(index)));
                    valid = false;
                    if (breakOnError)
                        return false;
                }
            }

            // These are the two bytes after the six-byte keyword. The first must be CR or LF, or
            // else the second must be LF.
            byte b2 = content[index + 6];
            byte b3 = content[index + 7];

            // The after-check runs only when the keyword follows '>', LF, CR or space, as in
            // >>stream after a stream dictionary; an endstream match, preceded by 'd', never
            // reaches it. Example: >>stream\r\n passes on the CR, while >>stream x, where neither
            // following byte qualifies, records 403.
            if (content[index-1] == 62 || content[index-1] == 10 || content[index-1] == 13 || content[index-1] == 32){
                if (b2 != 13 && b2 != 10 && b3 != 10){
                    issues.add(new ComplianceIssue(403, "the stream @" + index + " is not followed by an EOL marker", String.valueOf(index)));
                    valid = false;
                    if (breakOnError)
                        return false;
                }
            }
        }


        // Second pass over the same bytes for the endobj keyword, restarting the search variables
        // at position zero.
        streamdecl = "endobj".getBytes(StandardCharsets.UTF_8);
        indexStart = 0;
        index = 0;

        while (-1 != (index = ArrayUtils.indexOf(streamdecl, content, indexStart))){
            indexStart = index + 6;

            // b2 is the byte right before endobj and b1 the one before it. The object end passes
            // when b2 is CR or LF, or when b1 is CR. Example: endstream\nendobj passes on the LF,
            // while >> endobj, with a space before it and '>' two back, records 406.
            byte b1 = content[index-2];
            byte b2 = content[index-1];

            if (b2 != 13 && b2 != 10 && b1 != 13){
                issues.add(new ComplianceIssue(406, "the object end @" + index + " is not preceded by an EOL marker", String.valueOf(index)));
                valid = false;
                if (breakOnError)
                    return false;
            }
        }


        // false as soon as either pass recorded an issue. When breakOnError is false, every
        // missing marker in the file is listed before returning.
        return valid;
    }


    // checks the fonts of every page and the rendering intents used in the page contents
    private final boolean checkPageResources( final List<ComplianceIssue> issues, final boolean breakOnError, final boolean pdfA2, final boolean skipTagging){

        // Walks the pages up to document.getProgress(). For each page it collects the fonts in the
        // page's Font resources and runs checkFont on each font object not seen on an earlier
        // page. It then tokenizes the page content stream, collecting operands until an operator
        // is recognised, so that ri operators can be inspected.
        boolean valid = true;

        // With no pages field nothing is checked and the method returns true.
        if (null != document.pages){

            // Keyed by the object number of each font reference and shared by all pages. A font
            // object that was parsed, or failed to parse, is not handled again on later pages, and
            // any issue for it cites the first page that named it.
            final Map<Object, String> addedFonts = new HashMap<Object, String>();
            int pageCount = 0;

            int count = document.getProgress();
            for (int index = 0; index < count; index++){

                // pageCount mirrors the zero-based index; the messages add one so pages are
                // numbered from 1.
                pageCount = index;

                final PdfPageObject page = document.getPage(index);
                // A null page ends all page checks with false even when breakOnError is false, so
                // later pages and their fonts are never examined.
                if (null == page){
                    issues.add(new ComplianceIssue(423, "fonts for page " + (pageCount + 1) + " couldnt be parsed. page is null", "page " + (pageCount + 1) + ": page is null", true));
                    return false;
                }
                final List<PdfFont> fonts = new ArrayList<PdfFont>();
                try {
                    // Only a Font entry that resolves to a dictionary is walked. Each value is
                    // cast to a reference to get the object number used for de-duplication.
                    final PdfObject pRes = page.getResources().resolveEntry("Font");
                    if (pRes instanceof PdfDictionary){
                        final PdfDictionary pd = (PdfDictionary)pRes;


                        for (final String s : pd.getKeys()){
                            final PdfReference pref = (PdfReference)pd.getEntry(s);
                            // A font object already in addedFonts is skipped without being
                            // resolved again.
                            if (null == addedFonts.get(pref.getObjectNumber())){
                                final PdfObject pdfobj = pd.resolveEntry(s);

                                PdfDictionary pdfFont = null;
                                // A value that resolves to something other than a dictionary is
                                // only logged. Since nothing is put in addedFonts for it, it is
                                // looked at again on every page that names it.
                                if (pdfobj instanceof PdfDictionary){
                                    pdfFont = (PdfDictionary)pdfobj;
                                } else {
                                    if (null != pdfobj)
                                        Logger.logWarning("Unknown class for PDF font dictionary '" + s + "' found: " + PdfObjectBase.toPdfString(pdfobj));
                                }

                                if (null != pdfFont){

                                    try {
                                        // Building a PdfFont parses the font. A failure becomes
                                        // issue 423 for this font only, and the loop goes on with
                                        // the remaining keys.
                                        fonts.add(new PdfFont(document, pdfFont));
                                    } catch (Exception e){
                                        Logger.logWarning("Error parsing PDF font " + s + " (obj=" + pdfFont.getObjectNumber()+ ") : " + e.getMessage());
                                        Logger.logException(e);

                                        issues.add(new ComplianceIssue(423, "font " + s + " (obj=" + pdfFont.getObjectNumber() + ")  for page " + (pageCount + 1) + " couldnt be parsed", "page " + (pageCount + 1) + ": " + e.getMessage(), false));
                                    }
                                    // Recorded after success and failure alike, so a font that
                                    // could not be parsed on one page is not retried on later
                                    // pages.
                                    addedFonts.put(pref.getObjectNumber(), s);
                                }
                            }
                        }
                    }
                } catch (Exception e){

                    // Any exception while reading the page's font resources, including one from
                    // the reference cast above, becomes issue 423 for the page. Fonts collected
                    // before the failure are still checked below, and the content scan still runs.
                    Logger.logError("Error parsing PDF fonts for page " + (pageCount + 1) + ": " + e.getMessage());
                    Logger.logException(e);

                    issues.add(new ComplianceIssue(423, "fonts for page " + (pageCount + 1) + " couldnt be parsed", "page " + (pageCount + 1) + ": " + e.getMessage(), false));
                }

                for (PdfFont pdffont : fonts){

                    // checkFont gets the zero-based page index. releaseResources runs right after
                    // each check, whether or not the font passed, and before a possible early
                    // return.
                    final boolean isFontValid = checkFont(pdffont, pageCount, issues, breakOnError, pdfA2, skipTagging);
                    pdffont.releaseResources();

                    if (!isFontValid){
                        valid = false;
                        if (breakOnError) return valid;
                    }
                }


                // Tokenizes the page content by hand, keeping operand tokens as strings until an
                // operator is recognised; only ri is actually checked. Any Throwable during
                // decoding or scanning becomes issue 11 without changing valid, and the loop moves
                // on to the next page.
                try {
                    byte[] content = page.getContentBytes();
                    int i0 = 0;
                    int i1 = 0;

                    // A null or empty content stream skips the scan.
                    if (content != null && content.length != 0){

                        final int length = content.length;
                        byte b = content[i0];

                        // Holds the operands seen since the last recognised operator; it is
                        // cleared each time an operator is matched.
                        List<String> operands = new ArrayList<String>();
                        TokenType currentToken;

                        while (i0 < length){

                            // Only CR, LF and space are skipped here; other whitespace bytes, such
                            // as tab, are handed to classify.
                            while (i0 < length){

                                b = content[i0];

                                if ((b != 13) & (b != 10) & (b != 32)){
                                    break;
                                }
                                i0++;
                            }

                            if (i0 == length){
                                break;
                            }

                            // nextByte is the byte after b, or a space when b is the last byte, so
                            // classify always receives two bytes.
                            byte nextByte = 32;
                            if (i0 + 1 < length){
                                nextByte = content[i0 + 1];
                            }

                            // The token kind picks the branch. LETTER tokens may be operators.
                            // OBJECT_DELIMITER and ARRAY_DELIMITER are scanned to their closing
                            // bytes. WHITE_SPACE is passed over. Anything else goes through the
                            // string-or-plain-token branch.
                            currentToken = TokenType.classify(b, nextByte);

                            if (currentToken == TokenType.LETTER){

                                // A LETTER token runs until CR, LF or space, or until one of '(',
                                // '/' and '['. Those three bytes also start the next token, so an
                                // operator followed directly by a name still ends at the '/'.
                                int start = i0;
                                while (true){
                                    i0++;

                                    if ((i0 == length))
                                        break;

                                    b = content[i0];
                                    if ((b == 13 || b == 10) || (b == 32 || b == '(' || b == '/' || b == '[')){
                                        break;
                                    }
                                }

                                // i1 is the index of the token's last byte, or length-1 when the
                                // token reaches the end of the content.
                                i1 = i0 - 1;

                                if (content[i1] == '/' || content[i1] == '['){
                                    i1--;
                                }

                                // operators have at most three characters, their bytes are packed into one lookup code
                                int opKey = -1;
                                // i1-start is the token length minus one, so tokens of one to
                                // three bytes are packed. The loop adds bytes from the last one at
                                // shift 0 upward. For ri that gives 'r'(114)<<8 + 'i'(105) = 29184
                                // + 105 = 29289.
                                if ((i1-start) < 3){
                                    int code = 0;
                                    int offset = 0;

                                    for (int i = i1; i > start-1; i--){
                                        code += ((int)content[i] << offset);
                                        offset += 8;
                                    }

                                    // A positive key from ContentParser.knownOperatorCode is
                                    // treated as an operator; any other result leaves the token to
                                    // be kept as an operand.
                                    opKey = ContentParser.knownOperatorCode(code);
                                }

                                if (opKey > 0){

                                    // 29289 is the code of the rendering intent operator "ri"
                                    if (opKey == 29289){

                                        // An ri with any operand count other than one records
                                        // issue 112, which does not fail the document, and the
                                        // first operand is still read. With no operands at all,
                                        // get(0) throws, and the outer catch records issue 11 and
                                        // ends this page's scan.
                                        if (operands.size() != 1){
                                            issues.add(new ComplianceIssue(112, "rendering intent ri has more than one parameter", operands.toString(), false));
                                        }

                                        final String renderIntent = operands.get(0);
                                        // The operand must be one of four intent names, slash
                                        // included. Example: /Perceptual passes, while /Foo
                                        // records 208 and fails the document.
                                        if (!renderIntent.equals("/RelativeColorimetric") && !renderIntent.equals("/AbsoluteColorimetric") && !renderIntent.equals("/Perceptual") && !renderIntent.equals("/Saturation")){
                                            issues.add(new ComplianceIssue(208, "rendering intent " + renderIntent + " isn't allowed", renderIntent));
                                            valid = false;
                                            if (breakOnError) return false;
                                        }
                                    }

                                    // Every recognised operator, not only ri, clears the list, so
                                    // operands never carry over from one operator to the next.
                                    operands.clear();

                                } else {
                                    // A LETTER token that is not a known operator is kept as an
                                    // operand; the copy takes i1-start bytes starting at start.
                                    final byte[] currentOperand = new byte[(i1-start)];
                                    System.arraycopy(content, start, currentOperand, 0 , currentOperand.length);
                                    operands.add(new String(currentOperand, StandardCharsets.UTF_8));
                                }

                            } else if (currentToken != TokenType.WHITE_SPACE) {

                                // Set when the object or array branch consumed the token, so the
                                // string-or-plain branch below is skipped.
                                boolean tokenParsed = false;

                                int i2 = i0;


                                // For these two token kinds the scan starts at the opening byte
                                // and walks forward to the closing bytes, treating CR and LF
                                // inside as spaces.
                                if (currentToken == TokenType.OBJECT_DELIMITER | currentToken == TokenType.ARRAY_DELIMITER){

                                    tokenParsed = true;

                                    byte currentByte = b;
                                    byte lastByte = 32;

                                    int countOpenArrayStartTokens = 0;

                                    while (true){

                                        // A pair of backslashes (byte 92) cancels out: lastByte
                                        // becomes 'x' (120) so the byte after the pair does not
                                        // count as escaped. Example: in \\) the ')' follows
                                        // lastByte 'x' and is a real closer, while in \) it
                                        // follows a backslash and is not.
                                        if (lastByte == 92 && currentByte == 92){
                                            lastByte = 120;
                                        } else {
                                            lastByte = currentByte;
                                        }

                                        i0++;

                                        if (i0 >= length){
                                            break;
                                        } else {
                                            currentByte = content[i0];

                                            if (currentByte == 10 || currentByte == 13){
                                                currentByte = 32;
                                            }
                                        }

                                        // An object token ends at the first >> pair; nested <<
                                        // pairs are not counted.
                                        if ((currentToken == TokenType.OBJECT_DELIMITER)){
                                            if (lastByte == '>' && currentByte == '>')
                                                break;
                                            else
                                                continue;
                                        }

                                        if ((currentToken == TokenType.ARRAY_DELIMITER)){

                                            // a ']' inside a string does not end the array
                                            if (currentByte == '(' && lastByte != 92){
                                                // Only one level is tracked here: an unescaped '('
                                                // sets the flag and an unescaped ')' clears it.
                                                countOpenArrayStartTokens = 1;
                                            } else if (currentByte == ')' && lastByte != 92){
                                                countOpenArrayStartTokens = 0;
                                            }

                                            if (countOpenArrayStartTokens == 0 && currentByte == ']' && lastByte != 92)
                                                break;
                                        }
                                    }


                                    // The operand text starts after the opening bytes: two for an
                                    // object token and one for an array token. i1 is the closing
                                    // byte's index, so the copy excludes that byte.
                                    if (currentToken == TokenType.OBJECT_DELIMITER){
                                        i2 = i2 + 2;
                                    }

                                    if (currentToken == TokenType.ARRAY_DELIMITER){
                                        i2++;
                                    }

                                    i1 = i0;
                                }

                                // For other tokens, a '<' or '(' starts a string that ends at its
                                // matching unescaped closer, with nested openers counted. Anything
                                // else is a plain token that runs to the next CR, LF, space, '(',
                                // '[' or '/'.
                                if (!tokenParsed){

                                    byte currentByte = b;
                                    byte lastByte = 32;
                                    boolean isString = false;
                                    int countOpenArrayStartTokens = 0;

                                    // hex strings <...> and literal strings (...)
                                    byte[] stringTokens = {60, 40};
                                    byte[] stringTokensEnd = {62, 41};

                                    for (int j = 0; j < stringTokens.length; j++){
                                        if (currentByte == stringTokens[j]){
                                            isString = true;

                                            // i2 marks the opening byte and i1 ends up one past
                                            // the closer, so a string operand keeps both
                                            // delimiters; for example, (abc) is stored as (abc).
                                            i2 = i0;

                                            while (true){
                                                if (lastByte == 92 && currentByte == 92){
                                                    lastByte = 120;
                                                } else {
                                                    lastByte = currentByte;
                                                }

                                                i0++;

                                                if (i0 >= length){
                                                    break;
                                                }


                                                currentByte = content[i0];


                                                if (currentByte == 10 || currentByte == 13){
                                                    currentByte = 32;
                                                }

                                                // nested unescaped delimiters have to be closed before the string ends
                                                if (currentByte == stringTokens[j] && lastByte != 92)
                                                    countOpenArrayStartTokens++;

                                                // Example: in (a(b)c) the inner '(' raises the count
                                                // to 1, the first ')' lowers it to 0, and the last
                                                // ')' ends the string.
                                                if (currentByte == stringTokensEnd[j] && lastByte != 92){
                                                    if (countOpenArrayStartTokens != 0){
                                                        countOpenArrayStartTokens--;
                                                    } else {
                                                        break;
                                                    }
                                                }
                                            }
                                            // Leaves the loop over the two string kinds once a
                                            // string has been read, so a '<' string is not scanned
                                            // again as '('.
                                            break;
                                        }
                                    }

                                    // For a string this is the index just past its closing
                                    // delimiter; the plain-token branch below overrides it.
                                    i1 = i0 + 1;



                                    // A plain token runs to the next CR, LF, space, '(', '[' or
                                    // '/'. i1 becomes the index of that stopping byte, which the
                                    // copy excludes.
                                    if (!isString){
                                        i2 = i0;

                                        while (true){
                                            i0++;

                                            if ((i0 == length))
                                                break;

                                            currentByte = content[i0];
                                            if ((currentByte == '\r' || currentByte == '\n') || (currentByte == ' ' || currentByte == '(' || currentByte == '[' || currentByte == '/')){
                                                break;
                                            }
                                        }
                                        i1 = i0;
                                    }
                                }

                                if (i1 < length && (content[i1] == '/' || content[i1] == '[')){
                                    i1--;
                                }

                                int len = i1-i2;

                                final byte[] currentOperand = new byte[len];
                                System.arraycopy(content, i2, currentOperand, 0 , currentOperand.length);
                                // This operand is decoded with the platform default charset, while
                                // LETTER-token operands above use UTF-8.
                                operands.add(new String(currentOperand));


                            }

                            // After a token, i0 sits on the byte that ended it. That byte is
                            // skipped unless it is '/', '(' or '[', which begin the next token and
                            // must be read again.
                            if (i0 >= length)
                                break;

                            b = content[i0];


                            if ((b != '/' && b != '(' && b != '[')){
                                i0++;
                            }
                        }
                    }

                } catch (Throwable e){
                    // Any failure while decoding or scanning, including an index error on unusual
                    // content, records issue 11 for the page without changing valid.
                    issues.add(new ComplianceIssue(11, "error during page content decoding", e.getMessage(), false));
                }
            }

            // The map lives only for this call, so the next validate call checks every font again.
            addedFonts.clear();
        }

        return valid;
    }


    /**
     * Runs every check in a fixed order and returns true only when none of them failed the
     * document. Issues recorded as non-failing, such as a missing Lang entry, leave the result
     * unchanged. Because the method is synchronized, concurrent calls on one instance run one at a
     * time.
     */
    public synchronized boolean validate(List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2, boolean skipTagging){

        // With a null list the issues go into a fresh list local to this call, so the caller
        // learns only the boolean result.
        if (null == issues)
            issues = new ArrayList<ComplianceIssue>();

        // the flag is inverted: a true argument collects all issues instead of stopping at the first one
        breakOnError = !breakOnError;

        boolean valid = true;


        // The raw file bytes feed the structure, object-header and EOL checks, which read them
        // directly rather than through parsed objects.
        final byte[] content = document.getDocumentData();


        // Non-short-circuit & keeps every later check running after valid has turned false, which
        // is what lets all issues be collected.
        valid = valid & checkFileStructure(content, issues, breakOnError, pdfA2);
        if (!valid && breakOnError){
            return false;
        }

        // A ParseException from checkCatalog is swallowed. valid keeps its earlier value, and any
        // issues the catalog check recorded before the exception stay in the list.
        try {
            valid = valid & checkCatalog(document.getCatalog(), issues, breakOnError, pdfA2, skipTagging);
        } catch (ParseException e) {}

        if (!valid && breakOnError){
            return false;
        }


        // Both values go to checkXObject for every XObject. hasOutputIntents becomes true when the
        // catalog has no OutputIntents entry or reading it fails, and false when the array is
        // present. checkXObject records issue 503 only while it is true.
        PdfArray outputIntentsArray = null;
        boolean hasOutputIntents = false;
        {
            try {
                outputIntentsArray = (PdfArray) document.getCatalog().resolveEntry("OutputIntents");
                hasOutputIntents = outputIntentsArray == null;
            } catch (ParseException e) {
                hasOutputIntents = true;
            }
        }


        // Walks every xref entry, using its key as the object number to load. An object that fails
        // to parse is logged and skipped. Any other exception ends validation with false and adds
        // no issue.
        for (final Map.Entry<Integer, ObjectRef> entry : document.xrefTable.entrySet()){

            final Integer objOffsetKey = entry.getKey();

            PdfObject pobj = null;

            try {
                if (null == objOffsetKey)
                    throw new ParseException("objOffsetKey is null", 0);

                pobj = document.getObjectOrNull(objOffsetKey.intValue(), false);
            } catch (final ParseException pe){
                Logger.logWarning("Cannot check PDF object " + objOffsetKey + ": " + pe.getMessage());
                continue;
            } catch (final Exception e){
                Logger.logExceptionWithMessage(e, "Cannot check PDF object " + objOffsetKey + ": " + e.getMessage());
                return false;
            }


            // Only dictionaries are checked. Other object kinds reach neither the type dispatch
            // nor the header-spacing check further down.
            if (pobj instanceof PdfDictionary){

                PdfDictionary pdfobj = (PdfDictionary)pobj;

                // checkStream runs for every dictionary but returns true at once for those without
                // stream data.
                valid = valid & checkStream(pdfobj, issues, breakOnError, pdfA2);
                if (!valid && breakOnError){
                    return false;
                }

                // Only a Type entry that is a direct name selects one of the checks below; an
                // indirect Type, or none, skips them.
                PdfObjectBase typeObj = pdfobj.getEntry("Type");

                if (typeObj != null && typeObj instanceof PdfName){

                    PdfName type = (PdfName)typeObj;


                    if (type.isType("XObject")){

                        // The last argument is pdfA2, so XObjects are checked with the rules of the
                        // selected level.
                        valid = valid & checkXObject(pdfobj, hasOutputIntents, outputIntentsArray, issues, breakOnError, pdfA2);
                        if (!valid && breakOnError){
                            return valid;
                        }

                    } else if (type.isType("Annot")){

                        // This is also called with pdfA2, so annotations follow the branches for
                        // the selected level in checkAnnotation.
                        boolean valid2 = checkAnnotation(pdfobj, issues, breakOnError, pdfA2);
                        valid = valid & valid2;
                        if (!valid2 && breakOnError){
                            return valid2;
                        }

                    } else if (type.isType("Action")){

                        // The last argument is always true here, whatever level is being checked.
                        // Actions found through the xref table therefore follow checkAction's
                        // PDF/A-2 branch, in which Hide is not among the defined actions.
                        boolean valid2 = checkAction(pdfobj, issues, breakOnError, true);
                        if (!valid2){
                            valid = false;
                            if (breakOnError){
                                return valid2;
                            }
                        }

                    } else if (type.isType("Metadata")){

                        // A Metadata-typed object records 27 for any Filter. Its decoded stream
                        // then goes to checkXmpMetadata, and a ParseException from decoding
                        // records 25.
                        if (null != pdfobj.getEntry("Filter")){
                            issues.add(new ComplianceIssue(27, "metadata object stream is encoded/compressed by a filter"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }


                        try {
                            boolean valid2 = checkXmpMetadata(pdfobj.decodeStream(), issues);
                            if (!valid2){
                                valid = false;
                                if (breakOnError){
                                    return valid2;
                                }
                            }
                        } catch (ParseException e) {
                            issues.add(new ComplianceIssue(25, "document contains metadata which cant be read in", e.getMessage()));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }


                    } else if (type.isType("Filespec")){

                        // An EF key in a file specification is reported only at the first level;
                        // with pdfA2 it passes.
                        if (!pdfA2 && null != pdfobj.getEntry("EF")){
                            issues.add(new ComplianceIssue(300, "the file specification dictionary contains the key EF"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }

                    } else if (type.isType("Image")){

                        // A dictionary whose Type is Image goes to checkImageXObject, which
                        // applies the same OPI, Alternates and Interpolate rules that checkXObject
                        // applies to the Image subtype.
                        valid = valid & checkImageXObject(pdfobj, issues, breakOnError);
                        if (!valid && breakOnError){
                            return valid;
                        }
                    }
                }


                // Looks at the ExtGState entry of any dictionary, and only when that entry is a
                // direct dictionary; the keys below are looked up on that dictionary itself. An
                // ExtGState given as a reference is not followed.
                PdfObjectBase pObj = pdfobj.getEntry("ExtGState");

                if (pObj instanceof PdfDictionary){

                    PdfDictionary auxPDFDict = (PdfDictionary)pObj;

                    if (auxPDFDict.getEntry("TR") != null){
                        issues.add(new ComplianceIssue(303, "ExtGState has TR entry"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }

                    if (auxPDFDict.getEntry("HTP") != null){
                        issues.add(new ComplianceIssue(343, "ExtGState has HTP entry"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }

                    // TR2 passes when it is the name Default. A TR2 that is not a name is not
                    // reported.
                    if (auxPDFDict.getEntry("TR2") != null){

                        final PdfObjectBase pobj2 = auxPDFDict.getEntry("TR2");

                        if (pobj2 instanceof PdfName){
                            if (!((PdfName)pobj2).getName().equals("Default")){
                                issues.add(new ComplianceIssue(304, "ExtGState has TR2 entry with value not equal Default"));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    }

                    // At the first level, an SMask key, a blend mode other than Normal or
                    // Compatible, and alpha values other than 1.0 are rejected. With pdfA2 none of
                    // these keys is examined.
                    if (!pdfA2){

                        if (auxPDFDict.getEntry("SMask") != null){
                            issues.add(new ComplianceIssue(305, "ExtGState has an entry SMask"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }

                        PdfObjectBase entryObj = auxPDFDict.getEntry("BM");

                        if (entryObj instanceof PdfName){

                            // allowed blend modes are Normal and Compatible
                            String blendMode = ((PdfName)entryObj).getName();

                            if (!(blendMode.equals("Normal") || blendMode.equals("Compatible"))){
                                issues.add(new ComplianceIssue(305, "ExtGState has BM entry with value " + blendMode, blendMode));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }

                        entryObj = auxPDFDict.getEntry("CA");


                        // CA and ca are each checked separately, both as issue 110, and a
                        // non-numeric value is ignored. Example: /ca 0.5 records 110 with detail
                        // 0.5.
                        if (entryObj instanceof PdfNumber){
                            double value = ((PdfNumber)entryObj).doubleValue();
                            if (value != 1.0){
                                issues.add(new ComplianceIssue(110, "ExtGState has CA entry with value not euqal 1.0", String.valueOf(value)));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }

                        entryObj = auxPDFDict.getEntry("ca");

                        if (entryObj instanceof PdfNumber){
                            double value = ((PdfNumber)entryObj).doubleValue();
                            if (value != 1.0){
                                issues.add(new ComplianceIssue(110, "ExtGState has CA entry with value not euqal 1.0", String.valueOf(value)));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    }
                }



                // First level only: form fields of type Sig, Ch, Btn or Tx must not carry AA
                // (issue 330). Any dictionary with an Alternate entry has its stream decoded and
                // checked as an ICC profile.
                if (!pdfA2){
                    PdfObjectBase ftEntry = pdfobj.getEntry("FT");

                    if (ftEntry instanceof PdfName){

                        String ft = ((PdfName)ftEntry).getName();
                        if (ft.equals("Sig") || ft.equals("Ch") || ft.equals("Btn") || ft.equals("Tx")){
                            if (pdfobj.getEntry("AA") != null){
                                issues.add(new ComplianceIssue(330, "FT field has an AA entry"));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    }

                    if (pdfobj.getEntry("Alternate") != null){

                        try {
                            // A false result from hasValidIccProfile, or any Throwable from it or
                            // from decodeStream, records issue 200, which does not fail the
                            // document.
                            boolean isProfileValid = ImageConverter.hasValidIccProfile(pdfobj.decodeStream());

                            if (!isProfileValid){
                                issues.add(new ComplianceIssue(200, "ICC profile is invalid", "null", false));
                            }
                        } catch (Throwable e){
                            issues.add(new ComplianceIssue(200, "ICC profile is invalid", e.getMessage(), false));
                        }
                    }
                }



                {
                    //Note: for objects in XRefStreams or using an offset header there is no number and generation in the pdf document
                    ObjectRef objpo = entry.getValue();

                    // Only uncompressed, in-use entries are checked. The value from
                    // getObjectNumber is used as a byte position in content, and the object header
                    // is scanned from there up to the first 'j' (byte 106), which ends the obj
                    // keyword in a header such as 12 0 obj.
                    if (!objpo.isCompressed() && !objpo.isFree()){

                        int objoffset = objpo.getObjectNumber();
                        int currentIndex = objoffset;



                        while ((content[currentIndex] != 106) && currentIndex < content.length){

                            // Letters and digits are skipped; every other byte before 'j' must
                            // have a letter or digit on both sides. Example: in 12 0 obj each
                            // space sits between alphanumerics and passes. In 12  0 obj the first
                            // space has a space after it and the second a space before it, so two
                            // 405 issues are recorded.
                            if (Character.isLetterOrDigit((char)content[currentIndex])){
                                currentIndex++;
                                continue;
                            }

                            // byte0 starts as '0', a digit, so a separator at position zero is
                            // judged only by the byte after it.
                            char byte0 = '0';
                            if (currentIndex > 0){
                                byte0 = (char)content[currentIndex-1];
                            }

                            // byte1 is the byte after the separator; both neighbours must be
                            // letters or digits for the separator to pass.
                            char byte1 = (char)content[currentIndex+1];

                            if (!(Character.isLetterOrDigit(byte0) && Character.isLetterOrDigit(byte1))){
                                issues.add(new ComplianceIssue(405, "number and generation of object @" + objoffset + " are not seperated by single whitespace character", String.valueOf(objoffset)));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                            currentIndex++;
                        }
                    }
                }
            }
        }


        {
            // The EOL scan covers the whole file after the per-object checks and before the page
            // checks.
            valid = valid & checkEolMarkers(content, issues, breakOnError);
            if (!valid && breakOnError){
                return valid;
            }
        }




        // Page fonts and content are checked last, so with breakOnError off every page is visited
        // after all object-level issues have been recorded.
        valid = valid & checkPageResources(issues, breakOnError, pdfA2, skipTagging);
        if (!valid && breakOnError){
            return valid;
        }

        return valid;
    }

    /**
     * Tells whether an end-of-line starts at index. The result is true when that byte is CR or LF;
     * otherwise it is true only when a following byte exists and is LF. Example: for content
     * starting %PDF-1.7\n, index 8 holds LF and the result is true. At a last byte that is neither
     * CR nor LF, the result is false.
     */
    private static boolean isEolAt(byte[] content, int index){

        if (index > content.length)
            return false;

        if (content[index] == '\r' || content[index] == '\n'){
            return true;
        }

        if (index + 1 >= content.length)
            return false;

        if (content[index] == '\r'){
            return true;
        } else {
            // So any single byte followed by LF is accepted: for bytes x\n starting at index, the
            // result is true.
            return content[index + 1] == '\n';
        }
    }


    /**
     * Checks the byte-level layout. First the leading %, then for PDF/A-2 the header, its EOL and
     * the following % comment. Next the trailer keys ID and Encrypt and, at the first level,
     * JavaScript in the Names tree and root OCProperties/AA. Last, for classic xref tables, the
     * spacing and line ends of subsection headers and entries. An empty or short file returns
     * false at once, whatever breakOnError says.
     */
    private final boolean checkFileStructure(byte[] content, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2){

        boolean valid = true;

        // A file of 8 bytes or fewer is rejected; the header %PDF-1.n alone takes 8 bytes, so
        // every header byte read below index 9 is within the array.
        if (content == null || content.length <= 8){
            issues.add(new ComplianceIssue(10, "document is null or empty"));
            return false;
        }


        if (content[0] != '%'){
            issues.add(new ComplianceIssue(12, "first byte is not %"));
            valid = false;
            if (breakOnError)
                return false;
        }



        // fileheader holds the 7 bytes after the %, e.g. PDF-1.7. fullHeaderSize is the 8-byte
        // length of %PDF-1.n, so the EOL is expected at index 8.
        byte[] fileheader = new byte[7];
        int fullHeaderSize = 8;
        System.arraycopy(content, 1, fileheader, 0, fileheader.length);
        Logger.logTrace("Checking " + (pdfA2 ? "pdf/a-2" : "pdf/a") + " compliance for document with version " + new String(fileheader, StandardCharsets.UTF_8));

        // The header digits, EOL and comment line are checked only for PDF/A-2; at the first level
        // the header is only logged.
        if (pdfA2){


            // Example: %PDF-1.4 passes both tests, %PDF-2.0 fails this one with issue 13, and
            // %PDF-1.8 passes it but fails the range test below with 14.
            if (!(fileheader[0] == 'P' && fileheader[1] == 'D' && fileheader[2] == 'F' && fileheader[3] == '-' && fileheader[4] == '1' && fileheader[5] == '.')){
                issues.add(new ComplianceIssue(13, "fileheader ist not %PDF-1.n"));
                valid = false;
                if (breakOnError) return false;
            }


            if (!(fileheader[6] >= '0' && fileheader[6] <= '7')){
                issues.add(new ComplianceIssue(14, "file version is not between 0 and 7"));
                valid = false;
                if (breakOnError) return false;
            }


            if (!isEolAt(content, fullHeaderSize)){
                issues.add(new ComplianceIssue(13, "fileheader is not followed by an EOL marker."));
                valid = false;
                if (breakOnError)
                    return false;
            }


            // the comment line follows the EOL marker, which may be two bytes long
            int randomBytesIndex = fullHeaderSize + 1;
            // Example: %PDF-1.7\r\n% has CR at 8 and LF at 9, so the % is looked for at 10. With a
            // lone LF at 8 it is looked for at 9.
            if (content[randomBytesIndex] == 10 || content[randomBytesIndex] == 13){
                randomBytesIndex++;
            }

            if (content[randomBytesIndex] != '%'){
                issues.add(new ComplianceIssue(13, "fileheaders random bytes are not lead by '%'."));
                valid = false;
                if (breakOnError)
                    return false;
            }
        }


        // The trailer from getFirstDocument is the one checked for ID, Root and Encrypt. Every
        // trailer from getDocuments is walked only for the OCProperties and AA checks.
        final PdfDictionary lastTrailer = document.trailers.getFirstDocument();


        // ID is required at both levels; its value is not examined.
        if (lastTrailer.getEntry("ID") == null){
            issues.add(new ComplianceIssue(20, "trailer has no ID entry"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }





        // A missing Root leaves rootRef null and skips the JavaScript check.
        PdfReference rootRef = (PdfReference)lastTrailer.getEntry("Root");


        // First level only: a Names dictionary reached through a reference must not hold a
        // JavaScript entry, and a Names dictionary stored directly in the root is not inspected.
        // Parse errors become issue 11.
        if (!pdfA2 && rootRef != null){
            try {
                PdfDictionary rootObj = (PdfDictionary)document.getObject(rootRef.getObjectNumber());
                PdfObjectBase namesObj = rootObj.getEntry("Names");

                if (namesObj != null && namesObj instanceof PdfReference){
                    PdfDictionary namesDict = (PdfDictionary)document.getObject(namesObj.getObjectNumber());

                    if (namesDict.getEntry("JavaScript") != null){
                        issues.add(new ComplianceIssue(332, "document contains JavaScript in Names entry"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            } catch (ParseException pe) {
                issues.add(new ComplianceIssue(11, "error occured during pdf/a check", pe.getMessage()));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        }



        // At the first level, the root of every trailer, not just the first one, is checked for
        // OCProperties (301) and AA (302).
        if (!pdfA2){

            for (PdfDictionary trailer : document.trailers.getDocuments()){

                rootRef = (PdfReference)trailer.getEntry("Root");

                if (null != rootRef){
                    try {
                        PdfDictionary rootObj = (PdfDictionary)document.getObject(rootRef.getObjectNumber());
                        if (rootObj.getEntry("OCProperties") != null){
                            issues.add(new ComplianceIssue(301, "root object has OCProperties entry"));
                            valid = false;
                            if (breakOnError)
                                return false;
                        }
                        if (rootObj.getEntry("AA") != null){
                            issues.add(new ComplianceIssue(302, "root object has AA entry"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }

                        }
                    } catch (ParseException pe) {
                        issues.add(new ComplianceIssue(11, "error occured during pdf/a check", pe.getMessage()));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }
        }



        // Encrypt in the checked trailer fails at both levels.
        if (lastTrailer.getEntry("Encrypt") != null){
            issues.add(new ComplianceIssue(21, "trailer has Encrypt entry"));
            valid = false;
            if (breakOnError)
                return false;
        }


        // Marks where each classic xref table ends.
        byte[] fullTrailerToken = PdfTokens.trailerKeyword;


        // Cross-reference streams have no text table, so these table checks apply only to files
        // with classic xref sections at trailerOffsets.
        if (!document.usesXrefStream){

            for (final int trailerOffset : document.trailerOffsets){

                // traceStart is four bytes past the offset, just after the xref keyword. An offset
                // preceded by 't' is the xref at the end of startxref and is skipped.
                int traceStart = trailerOffset + 4;

                if (content[trailerOffset - 1] == 't'){
                    continue;
                }

                // The xref keyword must be followed by an EOL; issue 400 gives the position just
                // after the keyword.
                if (!isEolAt(content, trailerOffset + 4)){
                    issues.add(new ComplianceIssue(400, "the xref @" + (trailerOffset + 4) + " has no EOL marker", String.valueOf((trailerOffset + 4))));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                // The table text runs from after xref to the next trailer keyword. When none is
                // found, the table itself is not examined.
                int trailerGuessed = ArrayUtils.indexOf(fullTrailerToken, content, traceStart);
                if (trailerGuessed > 0){

                    byte[] xrefTable = new byte[trailerGuessed - traceStart];
                    System.arraycopy(content, traceStart, xrefTable, 0, xrefTable.length);

                    //skip whitespaces before sections
                    int cx = 0;
                    while (Character.isWhitespace((char)xrefTable[cx])) cx++;

                    // The first line after the leading whitespace is the first subsection header,
                    // such as 0 6. It must contain a space, and no space in it may be followed by
                    // another. Example: 0  6 records 404 at the first space, and 06 with no space
                    // records 404 at the line start.
                    int initialSubsection = cx;
                    boolean initialEntryValid = false;
                    while (xrefTable[cx] != '\n' && xrefTable[cx] != '\r'){
                        if (xrefTable[cx] == ' '){
                            initialEntryValid = true;
                            if (xrefTable[cx+1] == ' '){
                                issues.add(new ComplianceIssue(404, "the xref subsection entry @" + (traceStart + cx) + " is not separated by a single space", String.valueOf((traceStart + cx))));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                        cx++;
                    }

                    if (!initialEntryValid){
                        issues.add(new ComplianceIssue(404, "the xref subsection entry @" + (traceStart + initialSubsection) + " is not separated by a single space", String.valueOf((traceStart + initialSubsection))));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }


                    // Each letter in the table, such as the n or f type of an entry, may be
                    // followed by spaces and then must reach an EOL. Example: 0000000017 00000 n
                    // \n passes, since the space is skipped and LF follows. Entries run together,
                    // as in ...n 0000000081..., record 401, which does not fail the document.
                    for (int xrefIndex = 0; xrefIndex < xrefTable.length; xrefIndex++){


                        if (Character.isLetter((char)xrefTable[xrefIndex])){
                            while (xrefTable[xrefIndex+1] == 32){
                                xrefIndex++;
                            }

                            if (!isEolAt(xrefTable, xrefIndex+1)){

                                issues.add(new ComplianceIssue(401, "the xref subsection @" + (traceStart + xrefIndex) + " has no EOL marker", String.valueOf((traceStart + xrefIndex)), false));
                            }
                        }
                    }
                }
            }
        }


        return valid;
    }




    /**
     * Checks the catalog. For PDF/A-2 it checks Perms, NeedsRendering, AcroForm XFA and
     * Requirements. It then checks the Metadata stream; unless skipTagging, Lang, MarkInfo and
     * StructTreeRoot; and each OutputIntents entry's S name and profile. A ParseException from
     * resolveEntry, getObject or decodeStream leaves the method, and validate swallows it.
     */
    private final boolean checkCatalog(PdfDictionary catalog, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2, boolean skipTagging) throws ParseException{

        boolean valid = true;

        if (pdfA2){

            PdfDictionary permissions = (PdfDictionary)catalog.resolveEntry("Perms");
            if (null != permissions){

                // More than two entries record 28 even when both UR3 and DocMDP are present. With
                // at most two entries, at least one of them must be present. Example: Perms
                // holding only DocMDP passes, while Perms holding only a key X records 29.
                if (permissions.entryCount() > 2){
                    issues.add(new ComplianceIssue(28, "not only entries UR3 or DocMP exist in Perms dictionary <" + permissions.getKeys() + ">", permissions.getKeys().toString()));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                } else if (null == permissions.getEntry("UR3") && null == permissions.getEntry("DocMDP")){
                    issues.add(new ComplianceIssue(29, "UR3 and/or DocMP are missing in Perms dictionary <" + permissions.getKeys() + ">", permissions.getKeys().toString()));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }


            // NeedsRendering and Requirements are rejected on presence alone, whatever their
            // values.
            if (catalog.getEntry("NeedsRendering") != null){
                issues.add(new ComplianceIssue(30, "document catalog contains an entry 'NeedsRendering'"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }

            // An AcroForm that resolves to a dictionary must not contain XFA.
            PdfObject acrofrom = catalog.resolveEntry("AcroForm");
            if (acrofrom instanceof PdfDictionary && ((PdfDictionary)acrofrom).getEntry("XFA") != null){
                issues.add(new ComplianceIssue(31, "documents catalog entry 'AcroForm' contains an entry 'XFA'"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }

            if (catalog.getEntry("Requirements") != null){
                issues.add(new ComplianceIssue(32, "document catalog contains an entry 'Requirements'"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        }


        // A Metadata value that resolves to something other than a dictionary is neither checked
        // nor reported as missing.
        PdfObject metadataObj = catalog.resolveEntry("Metadata");
        if (metadataObj != null){

            if (metadataObj instanceof PdfDictionary){

                PdfDictionary metadataDict = (PdfDictionary)metadataObj;


                PdfObjectBase filter = metadataDict.getEntry("Filter");
                if (filter != null){
                    issues.add(new ComplianceIssue(26, "metadata object stream is encoded/compressed by a filter"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                // decodeStream sits outside the try, so its ParseException leaves checkCatalog;
                // only exceptions escaping checkXmpMetadata record issue 25 here.
                byte[] metadata = metadataDict.decodeStream();

                try {

                    boolean valid2 = checkXmpMetadata(metadata, issues);
                    if (!valid2){
                        valid = false;
                        if (breakOnError){
                            return valid2;
                        }
                    }
                } catch (Exception e) {
                    issues.add(new ComplianceIssue(25, e.getMessage()));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }
        } else {
            // A missing Metadata entry fails PDF/A-2. At the first level it is recorded without
            // changing valid.
            if (pdfA2){
                issues.add(new ComplianceIssue(24, "document catalog does not contain a Metadata entry"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            } else {
                issues.add(new ComplianceIssue(24, "document catalog does not contain a Metadata entry", false));
            }
        }



        // Lang is read even with skipTagging, and its absence is only noted, without failing the
        // document.
        PdfObjectBase langObj = catalog.getEntry("Lang");
        if (!skipTagging){
            if (langObj == null){
                issues.add(new ComplianceIssue(22, "document catalog does not contain Lang entry", false));
            }
        }




        PdfObject markinfo = catalog.resolveEntry("MarkInfo");

        if (!skipTagging){
            if (markinfo == null){
                issues.add(new ComplianceIssue(33, "document catalog does not contain MarkInfo entry"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            } else {
                // MarkInfo is cast to a dictionary. Marked must be the boolean true: a missing or
                // non-boolean entry records 35, and false records 36.
                PdfObjectBase mobj2 = ((PdfDictionary)markinfo).getEntry("Marked");
                if (!(mobj2 instanceof PdfBoolean)){
                    issues.add(new ComplianceIssue(35, "MarkInfo does not contain a Marked entry or it has the wrong type."));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                } else {
                    if (!((PdfBoolean)mobj2).getValue()){
                        issues.add(new ComplianceIssue(36, "value of Marked entry is not 'true'."));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }
        }




        // StructTreeRoot is only tested for presence; its content is not examined.
        PdfObjectBase structroottree = catalog.getEntry("StructTreeRoot");
        if (!skipTagging && structroottree == null){
            issues.add(new ComplianceIssue(23, "document catalog does not contain StructTreeRoot entry"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }




        PdfObject outputIntentsObj = catalog.resolveEntry("OutputIntents");
        // An OutputIntents value that is not an array records 201 with its PDF text as detail. A
        // missing OutputIntents entry records 416 without failing the document.
        if (outputIntentsObj != null){

            if (outputIntentsObj instanceof PdfArray){

                PdfArray outputIntentsAry = (PdfArray)outputIntentsObj;

                boolean iccInDocument = false;
                PdfDictionary colorProfileDict;

                // Each element, resolved if it is a reference, is checked only when it is a
                // dictionary. At both levels its S name, when present, must be GTS_PDFA1, or else
                // issue 100 fails the document.
                for (int index0 = 0; index0 < outputIntentsAry.size(); index0++){

                    PdfObjectBase intent = outputIntentsAry.get(index0);
                    if (intent instanceof PdfReference)
                        intent = document.getObject(intent.getObjectNumber());

                    if (intent instanceof PdfDictionary){

                        PdfDictionary intentDict = (PdfDictionary)intent;

                        // S is cast to a name; a missing S is not reported.
                        PdfName s = (PdfName)intentDict.getEntry("S");
                        if (s != null){

                            String intentsentry = s.getName();
                            if (!intentsentry.equals("GTS_PDFA1")){
                                issues.add(new ComplianceIssue(100, "wrong value for OutputIntents S entry", intentsentry, false));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }

                        // The profile is resolved one level and decoded. The return value of
                        // hasValidIccProfile is not used; only a Throwable from it records issue
                        // 200.
                        PdfObjectBase intentObj = intentDict.getEntry("DestOutputProfile");
                        if (intentObj instanceof PdfReference){
                            intentObj = document.getObject(((PdfReference)intentObj).getObjectNumber());
                        }


                        if (intentObj instanceof PdfDictionary){
                            colorProfileDict = (PdfDictionary)intentObj;

                            byte[] iccProfile = colorProfileDict.decodeStream();

                            try {
                                ImageConverter.hasValidIccProfile(iccProfile);
                            } catch (Throwable e){
                                issues.add(new ComplianceIssue(200, "ICC profile is invalid", e.getMessage(), false));
                            }

                            if (iccInDocument){
                                issues.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    }
                }

            } else {
                issues.add(new ComplianceIssue(201, "wrong typed OutputIntents", PdfObjectBase.toPdfString(outputIntentsObj)));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        } else {
            issues.add(new ComplianceIssue(416, "document catalog does not contain OutputIntents", false));
        }





        return valid;
    }



    /**
     * Checks one annotation dictionary: its Subtype against the set allowed at the level, CA, the
     * F flags, the AA and A actions, AP for PDF/A-2, and a Contents entry. Every issue here fails
     * the document except 325, 407, and the 421 for a missing or unreadable AP.
     */
    private final boolean checkAnnotation(PdfDictionary annot, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2){

        boolean valid = true;

        PdfObjectBase subtypeObj = annot.getEntry("Subtype");
        String subtype = null;

        if (subtypeObj instanceof PdfName){
            subtype = ((PdfName)subtypeObj).getName();
        }
        if (subtype != null){

            // Sound and Movie are rejected at both levels, 3D and Screen only with pdfA2, and
            // FileAttachment only at the first level.
            if (subtype.equals("Sound")){
                issues.add(new ComplianceIssue(314, "sound annotations are not permitted"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            } else if (subtype.equals("Movie")){
                issues.add(new ComplianceIssue(316, "movie annotations are not permitted"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }


            if (pdfA2){
                if (subtype.equals("3D")){
                    issues.add(new ComplianceIssue(336, "3d annotations are not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                } else if (subtype.equals("Screen")){
                    issues.add(new ComplianceIssue(337, "sceen annotations are not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            } else {
                if (subtype.equals("FileAttachment")){
                    issues.add(new ComplianceIssue(315, "fileattachment annotations are not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }



            // defined counts matches against the subtypes known at the level, and zero records
            // issue 206. Every subtype rejected above is also absent from these lists, so it gets
            // 206 as well. Example: with pdfA2 a 3D annotation records 336 and then 206.
            int defined = 0;
            String[] arr = {"Text", "Link", "FreeText", "Line", "Square", "Circle", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Ink", "Popup", "Widget", "PrinterMark", "TrapNet"};
            for (String s : arr){
                if (subtype.equals(s)){
                    defined++;
                }
            }


            if (pdfA2){
                if (subtype.equals("FileAttachment")){
                    defined++;
                }

                String[] aarr = {"Polygon", "PolyLine", "Caret", "Watermark"};
                for (String s : aarr){
                    if (subtype.equals(s)){
                        defined++;
                    }
                }

                String[] aaarr = {"Redact"};
                for (String s : aaarr){
                    if (subtype.equals(s)){
                        defined++;
                    }
                }
            }

            if (defined == 0){

                if (pdfA2){
                    issues.add(new ComplianceIssue(206, "annotation " + subtype + " is not defined in PDF reference v1.6 or v1.7 (PDF 32000-1:2008)", subtype));
                } else {
                    issues.add(new ComplianceIssue(206, "annotation " + subtype + " is not defined in PDF reference v1.4", subtype));
                }


                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        }




        // First level only: a numeric CA other than 1.0, e.g. 0.5, records 103. Non-numeric values
        // are ignored.
        if (!pdfA2){
            PdfObjectBase ca = annot.getEntry("CA");
            if (null != ca){
                if (ca instanceof PdfNumber){
                    double d = ((PdfNumber)ca).doubleValue();
                    if (d != 1.0){
                        issues.add(new ComplianceIssue(103, "annotation CA value has a value (" + d + ") other than 1.0", String.valueOf(d)));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }
        }



        PdfObjectBase fobj = annot.getEntry("F");
        if (fobj != null){

            // F is read as bits: bit 0 Invisible, bit 1 Hidden, bit 2 Print, bit 3 NoZoom, bit 4
            // NoRotate and bit 5 NoView. Print must be set, and Invisible, Hidden and NoView must
            // be clear. Example: F = 4 passes, while F = 6 has Print but also Hidden and records
            // 106. An F that is not an integer is not checked.
            if (fobj instanceof PdfInteger){
                int flags = ((PdfNumber)fobj).intValue();
                boolean print = ((flags >> 2) & 1) == 1;
                boolean invisible = (flags & 1) == 1;
                boolean hidden = ((flags >> 1) & 1) == 1;
                boolean noView = ((flags >> 5) & 1) == 1;

                if (!print){
                    issues.add(new ComplianceIssue(104, "annotations F value " + flags + " dont set the bit for Print", String.valueOf(flags)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (invisible){
                    issues.add(new ComplianceIssue(105, "annotations F value " + flags + " sets the bit for Invisible", String.valueOf(flags)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (hidden){
                    issues.add(new ComplianceIssue(106, "annotations F value " + flags + " sets the bit for Hidden", String.valueOf(flags)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (noView){
                    issues.add(new ComplianceIssue(107, "annotations F value " + flags + " sets the bit for NoView", String.valueOf(flags)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                // NoZoom and NoRotate are rejected for every subtype except Text, and not checked
                // when there is no Subtype name. Example: F = 12 (Print plus NoZoom) records 108
                // on a Link but passes on a Text annotation.
                if (null != subtype && !subtype.equals("Text")){
                    boolean noZoom = ((flags >> 3) & 1) == 1;
                    boolean noRotate = ((flags >> 4) & 1) == 1;

                    if (noZoom){
                        issues.add(new ComplianceIssue(108, "text annotations F value " + flags + " sets the bit for NoZoom", String.valueOf(flags)));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }

                    if (noRotate){
                        issues.add(new ComplianceIssue(109, "text annotations F value " + flags + " sets the bit for NoRotate", String.valueOf(flags)));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }


        } else {
            // A missing F fails at the first level; with pdfA2 it is accepted only for Popup
            // annotations.
            if (!pdfA2 || subtype == null || !subtype.equals("Popup")){
                issues.add(new ComplianceIssue(420, "annotation dictionary does not contain an entry F"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        }





        // AA and A are resolved once and reused below. A parse error leaves the value null, so the
        // entry is treated as absent.
        PdfObject aadict = null;
        try {
            aadict = annot.resolveEntry("AA");
        } catch (ParseException pe){
            //ignore
        }


        PdfObject actiondic = null;
        try {
            actiondic = annot.resolveEntry("A");
        } catch (ParseException pe){
            //ignore
        }

        if (subtype != null && subtype.equals("Widget") && aadict != null){
            issues.add(new ComplianceIssue(324, "widget annotation has an AA entry"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }


        // PDF/A-2: a Widget may not have an A entry, the A action of any annotation goes through
        // checkAction with PDF/A-2 rules, and a true NeedAppearances on the annotation records
        // 339. A null A passes checkAction untouched.
        if (pdfA2){
            if (null != subtype && subtype.equals("Widget") && actiondic != null){
                issues.add(new ComplianceIssue(338, "widget annotation has an A entry"));
                valid = false;
                if (breakOnError){
                    return false;
                }
            }

            boolean valid2 = checkAction((PdfDictionary)actiondic, issues, breakOnError, pdfA2);
            if (!valid2){
                valid = false;
                if (breakOnError){
                    return valid2;
                }
            }

            PdfObjectBase neednonEntry = annot.getEntry("NeedAppearances");
            if (null != neednonEntry && neednonEntry instanceof PdfBoolean){
                PdfBoolean bobj = (PdfBoolean)neednonEntry;
                if (bobj.value){
                    issues.add(new ComplianceIssue(339, "annotations dictionary entry 'NeedAppearances' is not false"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }
        }


        // Any AA entry is noted as issue 325 at both levels without changing valid, in addition to
        // the Widget rule above.
        if (aadict != null){
            issues.add(new ComplianceIssue(325, "annotation has an AA entry", false));
        }


        // First level only: each AA entry held as a reference is resolved and must not contain a
        // JS key (334). A failed resolve records 333, and the value left behind is still a
        // reference, so the JS test does not match it. Entries held directly in AA are not
        // inspected.
        if (!pdfA2){
            if (aadict instanceof PdfDictionary){

                PdfDictionary aaPdfDict = (PdfDictionary)aadict;


                for (final String key : aaPdfDict.getEntries().keySet()){

                    PdfObjectBase actionObj = aaPdfDict.getEntry(key);
                    if (actionObj instanceof PdfReference){
                        try {
                            actionObj = document.getObject(actionObj.getObjectNumber());
                        } catch (Exception e){
                            issues.add(new ComplianceIssue(333, "annotation AA entry could not be parsed"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }

                        if (actionObj instanceof PdfDictionary && ((PdfDictionary)actionObj).getEntry("JS") != null){
                            issues.add(new ComplianceIssue(334, "annotation AA entry contains javascript content"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }
                    }
                }
            }
        }




        // PDF/A-2: AP must have exactly one entry, and it must be N. Example: AP with N and D
        // records 340, and AP with only D records 421 and fails. A missing AP is noted as 421
        // without failing.
        if (pdfA2){
            try {
                PdfDictionary apdict = (PdfDictionary)annot.resolveEntry("AP");

                if (null == apdict){
                    issues.add(new ComplianceIssue(421, "annotation has no AP entry", false));
                } else {

                    if (apdict.entryCount() != 1){
                        issues.add(new ComplianceIssue(340, "appearance stream AP contains more entries than just 'N'", apdict.getKeys().toString()));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    } else {
                        if (apdict.getEntry("N") == null){
                            issues.add(new ComplianceIssue(421, "annotations appearance stream does not contain entry 'N'", false));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }
                    }
                }
            } catch (ParseException pe){
                issues.add(new ComplianceIssue(421, "annotation has no AP entry", false));
            }
        }



        // the missing Contents entry is reported only once
        if (annot.getEntry("Contents") == null && !issues.contains(new ComplianceIssue(407, ""))){
            issues.add(new ComplianceIssue(407, "annotation has no Contents entry", false));
        }



        return valid;
    }







    /**
     * Checks one Image-typed dictionary. OPI (327) and Alternates (328) must be absent, and
     * Interpolate must not be true (329).
     */
    private static boolean checkImageXObject(PdfDictionary imageXObject, List<ComplianceIssue> issues, boolean breakOnError){

        boolean valid = true;

        if (imageXObject.getEntry("OPI") != null){
            issues.add(new ComplianceIssue(327, "image XObject contains entry OPI"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }

        if (imageXObject.getEntry("Alternates") != null){
            issues.add(new ComplianceIssue(328, "image XObject contains entry Alternates"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }

        // Interpolate, when present, is cast to PdfBoolean, and only a true value records 329.
        if (imageXObject.getEntry("Interpolate") != null && ((PdfBoolean)imageXObject.getEntry("Interpolate")).value){
            issues.add(new ComplianceIssue(329, "image XObject entry Interpolate has the value true"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }


        return valid;
    }






    /**
     * Checks one XObject. At both levels it rejects Ref, and at the first level it checks SMask
     * and Group. Then, by Subtype, it checks the Form keys OPI, PS and Subtype2, rejects a PS
     * subtype, and for images checks OPI, Alternates, Interpolate and Intent plus the output
     * intents needed by Device colour spaces. hasOutputIntents and outputIntentsAry come from
     * validate and are the same for every XObject.
     */
    private static boolean checkXObject(PdfDictionary xObject, boolean hasOutputIntents, PdfArray outputIntentsAry, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2){

        boolean valid = true;


        // An XObject with a Ref entry records 502 at both levels.
        if (xObject.getEntry("Ref") != null){
            issues.add(new ComplianceIssue(502, "XObject serves as a proxy by referencing an extern pdf-resource"));
            valid = false;
            if (breakOnError){
                return false;
            }
        }


        // A parse error leaves smask null, so the SMask checks are skipped.
        PdfObjectBase smask = null;
        try {
            smask = xObject.resolveEntry("SMask");
        } catch (ParseException pe){
            //ignore
        }

        if (smask != null){
            if (pdfA2){
                if (smask instanceof PdfDictionary){
                    PdfDictionary smaskDict = (PdfDictionary)smask;

                    if (smaskDict.hasStreamData()){
                    }
                }
            } else {
                // At the first level SMask passes only when it is the name None, either directly
                // or as the Name entry of a dictionary; anything else records 310. Example: /SMask
                // /None passes, while an SMask dictionary without Name records 310.
                boolean isNameNoneType = false;

                if (smask instanceof PdfDictionary)
                    smask = ((PdfDictionary)smask).getEntry("Name");

                if (smask instanceof PdfName && ((PdfName)smask).getName().equals("None"))
                    isNameNoneType = true;


                if (!isNameNoneType){
                    issues.add(new ComplianceIssue(310, "XObject " + xObject.getObjectNumber() + " has an entry SMask"));

                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

            }
        }


        // First level only: the resolved Group is cast to a dictionary, and an S of Transparency
        // records 101.
        if (!pdfA2){
            try {
                smask = xObject.resolveEntry("Group");
            } catch (ParseException pe){
                //ignore
            }
            if (smask != null){

                PdfObjectBase styObj = ((PdfDictionary)smask).getEntry("S");
                if (styObj instanceof PdfName){

                    if (((PdfName)styObj).getName().equals("Transparency")){
                        issues.add(new ComplianceIssue(101, "XObject contains a group entry whose entry S has the value Transparency"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }
        }


        PdfObjectBase subTypeObj = xObject.getEntry("Subtype");

        if (subTypeObj != null && subTypeObj instanceof PdfName){

            PdfName subType = (PdfName)subTypeObj;



            if (subType.getName().equals("Form")){

                // The Form checks collect into valid2, so OPI, PS and Subtype2 PS are all recorded
                // before a possible early return.
                boolean valid2 = true;

                if (null != xObject.getEntry("OPI")){
                    issues.add(new ComplianceIssue(311, "XObject has OPI entry"));
                    valid2 = false;
                }


                if (null != xObject.getEntry("PS")){
                    issues.add(new ComplianceIssue(312, "XObject has PS entry"));
                    valid2 = false;
                }


                PdfObjectBase obj2 = xObject.getEntry("Subtype2");
                if (null != obj2){

                    if (obj2 instanceof PdfName){
                        if (((PdfName)obj2).getName().equals("PS")){
                            issues.add(new ComplianceIssue(313, "XObject entry subtype2 has value PS"));
                            valid2 = false;
                        }
                    }
                }

                if (!valid2){
                    valid = false;

                    if (breakOnError){
                        return false;
                    }
                }

            } else if (subType.getName().equals("PS")){

                issues.add(new ComplianceIssue(501, "XObject subtype is PS"));
                valid = false;
                if (breakOnError){
                    return false;
                }

            } else if (subType.getName().equals("Image")){


                if (xObject.getEntry("OPI") != null){
                    issues.add(new ComplianceIssue(327, "image XObject contains entry OPI"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (xObject.getEntry("Alternates") != null){
                    issues.add(new ComplianceIssue(328, "image XObject contains entry Alternates"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (xObject.getEntry("Interpolate") != null && ((PdfBoolean)xObject.getEntry("Interpolate")).value){
                    issues.add(new ComplianceIssue(329, "image XObject entry Interpolate has the value true"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                // Intent, when present, is cast to a name and must be one of the four rendering
                // intents. Example: /Saturation passes, while /Foo records 335.
                if (xObject.getEntry("Intent") != null){

                    PdfName intentName = (PdfName)xObject.getEntry("Intent");

                    if (intentName != null
                            && !intentName.isType("RelativeColorimetric")
                            && !intentName.isType("AbsoluteColorimetric")
                            && !intentName.isType("Perceptual")
                            && !intentName.isType("Saturation")){

                        issues.add(new ComplianceIssue(335, "image XObject entry Intent has a different value that RelativeColorimetric, AbsoluteColorimetric, Perceptual or Saturation"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }

                // images in a device color space need the document's output intents
                PdfObjectBase colorSpaceObj = xObject.getEntry("ColorSpace");
                if (colorSpaceObj instanceof PdfName){

                    String colorSpace = ((PdfName)colorSpaceObj).getName();

                    // A colour space name beginning with Device, such as DeviceRGB, takes this
                    // path. Colour spaces given as arrays are not checked here.
                    if (colorSpace.startsWith("Device")){
                        if (outputIntentsAry == null){

                            // When contains already finds a 205 issue (probed with empty text),
                            // nothing is added and valid is left unchanged.
                            if (!issues.contains(new ComplianceIssue(205, ""))){
                                issues.add(new ComplianceIssue(205, "image has colorspace " + colorSpace + " but documents OutputIntents couldn't be found", colorSpace));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        } else {

                            // Only elements that are direct dictionaries with a direct
                            // DestOutputProfile dictionary are looked at; references are not
                            // resolved here. Each such profile goes to hasValidIccProfile, and a
                            // Throwable records 200 without failing. Either way, 503 follows only
                            // while hasOutputIntents is true.
                            for (int i0 = 0; i0 < outputIntentsAry.size(); i0++){

                                PdfObjectBase pobj = outputIntentsAry.get(i0);
                                if (pobj instanceof PdfDictionary){

                                    PdfObjectBase intentpobj = ((PdfDictionary)pobj).getEntry("DestOutputProfile");

                                    if (intentpobj instanceof PdfDictionary){

                                        PdfDictionary colorProfileDict = (PdfDictionary)intentpobj;


                                        try {
                                            ImageConverter.hasValidIccProfile(colorProfileDict.decodeStream());

                                            if (hasOutputIntents){
                                                issues.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                                valid = false;
                                                if (breakOnError){
                                                    return false;
                                                }
                                            }
                                        } catch (Throwable e){
                                            issues.add(new ComplianceIssue(200, "ICC profile is invalid", e.getMessage(), false));
                                            if (hasOutputIntents){
                                                issues.add(new ComplianceIssue(503, "ICC profile is used, but no OutputIntent entry exists in document catalog"));
                                                valid = false;
                                                if (breakOnError){
                                                    return false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }


                        }
                    }
                }

            }
        }


        return valid;
    }






    /**
     * Checks the dictionary of any object that carries stream data. The external-file keys F,
     * FFilter and FDecodeParams are rejected, and a direct numeric Length must match the stored
     * data length. Filter names are checked against an allowed list at PDF/A-2, with Crypt limited
     * to Identity, and only for LZWDecode at the first level. Dictionaries without stream data
     * pass untouched.
     */
    private static boolean checkStream(PdfDictionary superPDFDic,List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2){

        boolean valid = true;


        if (superPDFDic.hasStreamData()){

            if (superPDFDic.getEntry("F") != null){
                issues.add(new ComplianceIssue(307, "stream of object [" + superPDFDic.toReference().toString() + "] contains a F entry", superPDFDic.toReference().toString()));
                valid = false;
                if (breakOnError)
                    return false;
            }


            if (superPDFDic.getEntry("FFilter") != null){
                issues.add(new ComplianceIssue(308, "stream of object [" + superPDFDic.toReference().toString() + "] contains a FFilter entry", superPDFDic.toReference().toString()));
                valid = false;
                if (breakOnError)
                    return false;
            }


            if (superPDFDic.getEntry("FDecodeParams") != null){
                issues.add(new ComplianceIssue(309, "stream of object [" + superPDFDic.toReference().toString() + "] contains a FDecodeParams entry", superPDFDic.toReference().toString()));
                valid = false;
                if (breakOnError)
                    return false;
            }


            if (superPDFDic.getEntry("Length") != null){
                PdfObjectBase length = superPDFDic.getEntry("Length");

                if (length != null){

                    // An indirect or non-numeric Length leaves lengthVal at -1 and skips the
                    // comparison.
                    int lengthVal = -1;
                    if (length instanceof PdfNumber)
                        lengthVal = ((PdfNumber)length).intValue();

                    if (lengthVal != -1){

                        // Example: Length 100 passes with 100 or 99 bytes of data, while 101 or 98
                        // bytes record issue 102.
                        int datalen = superPDFDic.getStreamLength();

                        // one additional byte is tolerated
                        if (datalen != lengthVal && datalen+1 != lengthVal){
                            issues.add(new ComplianceIssue(102, "the value of Length key doesn't match the number of bytes in stream content of object", superPDFDic.toReference().toString()));
                            valid = false;
                            if (breakOnError)
                                return false;
                        }
                    }
                }
            }



            PdfObjectBase filter = superPDFDic.getEntry("Filter");
            if (filter != null){


                // A Filter that is neither a name nor an array records 204.
                if (!(filter instanceof PdfArray) && !(filter instanceof PdfName)){
                    issues.add(new ComplianceIssue(204, "unknown object type for filter", PdfObjectBase.toPdfString(filter)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (pdfA2){
                    String[] filters;
                    // These are the filters accepted at PDF/A-2 besides Crypt. LZWDecode has its
                    // own issue 500, and any other name outside the list records 505. Array
                    // elements are cast to names.
                    List<String> list = new ArrayList<String>();

                    list.add("ASCIIHexDecode");
                    list.add("ASCII85Decode");
                    list.add("FlateDecode");
                    list.add("RunLengthDecode");
                    list.add("CCITTFaxDecode");
                    list.add("JBIG2Decode");
                    list.add("DCTDecode");
                    list.add("JPXDecode");


                    if (filter instanceof PdfName){
                        filters = new String[1];
                        filters[0] = ((PdfName)filter).getName();
                    } else {
                        PdfArray arr = (PdfArray)filter;
                        filters = new String[arr.size()];

                        for (int i = 0; i < arr.size(); i++){
                            filters[i] = ((PdfName)arr.get(i)).getName();
                        }
                    }

                    for (final String fname : filters){

                        if (fname.equals("LZWDecode")){
                            issues.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }

                        } else if (fname.equals("Crypt")){

                            // Crypt needs DecodeParms whose Name is Identity. A dictionary is
                            // checked directly, and in an array each dictionary element is checked
                            // while other elements are skipped. Any other DecodeParms, including
                            // none, records 507. A missing Name, or any name other than Identity,
                            // records 506.
                            PdfObjectBase paramObj = superPDFDic.getEntry("DecodeParms");

                            if (paramObj instanceof PdfDictionary){

                                PdfDictionary dictParam = (PdfDictionary)paramObj;
                                PdfName mname = (PdfName)dictParam.getEntry("Name");
                                if (mname == null){
                                    issues.add(new ComplianceIssue(506, "stream encryptionmethod is not specified"));
                                    valid = false;
                                    if (breakOnError){
                                        return false;
                                    }
                                } else if (!mname.isType("Identity")){
                                    issues.add(new ComplianceIssue(506, "stream encryptionmethod is not Identity", mname.getName()));
                                    valid = false;
                                    if (breakOnError){
                                        return false;
                                    }
                                }

                            } else if (paramObj instanceof PdfArray){

                                PdfArray arr = (PdfArray)paramObj;

                                for (int i = 0; i < arr.size(); i++){
                                    PdfObjectBase curobj = arr.get(i);

                                    if (curobj instanceof PdfDictionary){

                                        PdfName mname = (PdfName)((PdfDictionary)curobj).getEntry("Name");
                                        if (mname == null){
                                            issues.add(new ComplianceIssue(506, "stream encryptionmethod is not specified"));
                                            valid = false;
                                            if (breakOnError){
                                                return false;
                                            }
                                        } else if (!mname.isType("Identity")){
                                            issues.add(new ComplianceIssue(506, "stream encryptionmethod is not Identity", mname.getName()));
                                            valid = false;
                                            if (breakOnError){
                                                return false;
                                            }
                                        }
                                    }
                                }

                            } else {
                                issues.add(new ComplianceIssue(507, "stream encryptionmethod is not specified"));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }

                        } else {
                            if (!list.contains(fname)){
                                issues.add(new ComplianceIssue(505, "stream is encoded using unknown filter", fname));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    }

                } else {
                    // At the first level only LZWDecode is rejected; every other filter name,
                    // Crypt included, passes.
                    if (filter instanceof PdfArray){
                        PdfArray arr = (PdfArray)filter;

                        for (int i = 0; i < arr.size(); i++){
                            PdfObjectBase curobj = arr.get(i);
                            String name = ((PdfName)curobj).getName();

                            if (name.equals("LZWDecode")){
                                issues.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
                                valid = false;
                                if (breakOnError){
                                    return false;
                                }
                            }
                        }
                    } else if (filter instanceof PdfName){
                        String name = ((PdfName)filter).getName();

                        if (name.equals("LZWDecode")){
                            issues.add(new ComplianceIssue(500, "stream is encoded using LZWDecode"));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }

                    }
                }
            }
        }

        return valid;
    }





    /**
     * Parses the XMP packet as UTF-8 and checks the direct child elements of the node returned by
     * XmpParser for required properties, chosen by the namespace each element declares. Each
     * missing name records 414, and all are collected because there is no breakOnError. Null
     * content passes. A parse error records 415 and returns false at once.
     */
    private static boolean checkXmpMetadata(byte[] content, List<ComplianceIssue> issues){

        XmlElement rdfNode = null;
        if (null != content){
            try {
                rdfNode = XmpParser.parseXmp(new String(content, StandardCharsets.UTF_8));
            } catch (ParseException pe) {
                Logger.logException(pe);
                issues.add(new ComplianceIssue(415, "error parsing XMP data", pe.getMessage()));
                return false;
            }
        }


        boolean valid = true;

        if (null != rdfNode){

            for (Iterator<XmlNode> iterator = rdfNode.getChildren(); iterator.hasNext();){
                XmlNode xmlNode = iterator.next();
                if (xmlNode instanceof XmlElement){
                    XmlElement element = (XmlElement)xmlNode;

                    String[] arr = null;
                    String namespace_xap = element.getAttribute("xmlns:xap");
                    String namespace_pdf = element.getAttribute("xmlns:pdf");
                    String namespace_dc = element.getAttribute("xmlns:dc");


                    // Only one namespace per element is checked, in the order xap, pdf, dc. An
                    // element declaring both xap and dc is checked for the four xap names only.
                    if (namespace_xap != null){
                        String[] xap = {"xap:CreateDate", "xap:ModifyDate", "xap:Author", "xap:MetadataDate"};
                        arr = xap;

                    } else if (namespace_pdf != null){
                        String[] pdf = {"pdf:CreationDate", "pdf:ModDate", "pdf:Producer", "pdf:Author", "pdf:Creator", "pdf:Title"};
                        arr = pdf;
                    } else if (namespace_dc != null){
                        String[] dc = {"dc:creator", "dc:title"};
                        arr = dc;
                    }


                    if (arr != null){

                        // required properties may be given as child elements or as attributes
                        List<String> attrList = new ArrayList<String>();


                        // Child elements contribute prefix:localName and attributes contribute
                        // their full names, so a property counts in either form. Example: an
                        // element declaring xmlns:dc with a dc:title child but no dc:creator
                        // records one 414, for dc:creator.
                        if (element.getChildCount() > 0){

                            for (Iterator<XmlNode> iter = element.getChildren(); iter.hasNext();){
                                xmlNode = iter.next();
                                if (xmlNode instanceof XmlElement){
                                    attrList.add(((XmlElement)xmlNode).getPrefix() + ":" + ((XmlElement)xmlNode).getLocalName());
                                }
                            }

                        }



                        for (Iterator<String> iter = element.getAttributeNames(); iter.hasNext();){
                            attrList.add(iter.next());
                        }


                        for (String nextRequiredName : arr){
                            if (!attrList.contains(nextRequiredName)){
                                issues.add(new ComplianceIssue(414, "attribute " + nextRequiredName + " is missing", nextRequiredName));
                                valid = false;
                            }
                        }
                    }
                }
            }
        }


        return valid;
    }




    /**
     * Checks one parsed font from a page. It covers the FontDescriptor at the first level,
     * symbolic TrueType encodings, the CIDToGIDMap and CMap rules for CIDTYPE2 and TYPE0, and the
     * ToUnicode, CharSet and CIDSet entries and embedding. Only 425, 331, 408, 111, 409 and 426
     * fail the document; 410, 412, 413, 417 and 418 are recorded without changing the result.
     * checkPageResources always passes a page index of zero or more.
     */
    private final boolean checkFont(PdfFont pdffont, int pageNumber_0Based, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2, boolean skipTagging){

        boolean valid = true;

        PdfDictionary pdffontDict = pdffont.getFontDictionary();
        PdfDictionary fbdict = pdffont.getFontDescriptor();

        if (!pdfA2){

            // Standard fonts and Type3 fonts need no descriptor. Any other font without one
            // records 425 at the first level, and PDF/A-2 skips this test.
            if (!pdffont.isStandardFont() && pdffont.getFontType() != FontType.TYPE3){

                if (fbdict == null){
                    issues.add(new ComplianceIssue(425, "font " + pdffont.getFontName() + " at page " + (pageNumber_0Based + 1) + " does not have an entry FontDescriptor"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }
        }

        if (pdffont.getFontType() == FontType.TRUETYPE){

            PdfDictionary encoding = pdffont.getEncodingDict();

            // A symbolic TrueType font whose encoding dictionary has a Name entry records 331.
            if (pdffont.isSymbolic() && encoding != null && encoding.getEntry("Name") != null){

                if (pageNumber_0Based > -1){
                    issues.add(new ComplianceIssue(331, "true type font " + pdffont.getFontName() + " at page " + (pageNumber_0Based + 1) + " is symbolic one but defines an encoding", pdffont + " at page " + (pageNumber_0Based + 1)));
                } else {
                    issues.add(new ComplianceIssue(331, "true type font " + pdffont.getFontName() + " is symbolic one but defines an encoding", String.valueOf(pdffont)));
                }
                valid = false;
                if (breakOnError){
                    return false;
                }
            }
        }


        // The map may sit in the font dictionary or in its descriptor; when neither has it,
        // DescendantFonts is searched, and finding none there, or having no DescendantFonts at
        // all, records 408. A map in the font dictionary that is a name must be Identity (111). A
        // non-name map, or one found only in the descriptor or a descendant, is accepted.
        if (pdffont.getFontType() == FontType.CIDTYPE2 || pdffont.getFontType() == FontType.TYPE0){

            PdfObjectBase ctgPobj2 = pdffontDict.getEntry("CIDToGIDMap");
            PdfObjectBase ctgPobj2FD = null == fbdict ? null : fbdict.getEntry("CIDToGIDMap");

            if (ctgPobj2 == null && ctgPobj2FD == null){

                // the map may be defined in one of the descendant fonts
                PdfObjectBase fObj = pdffontDict.getEntry("DescendantFonts");

                boolean hasCTGM = false;
                if (fObj != null){

                    // DescendantFonts is resolved if it is a reference, and so is each array
                    // element. A parse error leaves the reference in place, and a reference never
                    // counts as a dictionary. The search stops at the first descendant holding
                    // CIDToGIDMap.
                    if (fObj instanceof PdfReference){
                        try {
                            fObj = document.getObjectOrNull(fObj.getObjectNumber(), false);
                        } catch (ParseException pe){
                            //ignore
                        }
                    }


                    if (fObj instanceof PdfArray){
                        PdfArray ary = (PdfArray)fObj;

                        arraysearch:for (int i = 0; i < ary.size(); i++){
                            fObj = ary.get(i);

                            if (fObj instanceof PdfReference){
                                try {
                                    fObj = document.getObjectOrNull(fObj.getObjectNumber(), false);
                                } catch (ParseException pe){
                                    //ignore
                                }
                            }
                            if (fObj instanceof PdfDictionary && ((PdfDictionary)fObj).getEntry("CIDToGIDMap") != null){
                                hasCTGM = true;
                                break arraysearch;
                            }
                        }
                    } else if (fObj instanceof PdfDictionary){
                        if (((PdfDictionary)fObj).getEntry("CIDToGIDMap") != null){
                            hasCTGM = true;
                        }
                    }

                    if (!hasCTGM){
                        issues.add(new ComplianceIssue(408, "cid type 2 font " + pdffont.getFontName() + " has no CIDToGIDMap", String.valueOf(pdffont)));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                } else {
                    issues.add(new ComplianceIssue(408, "cid type 2 font " + pdffont.getFontName() + " has no CIDToGIDMap", String.valueOf(pdffont)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            } else if (ctgPobj2 instanceof PdfName){
                if (!((PdfName)ctgPobj2).getName().equals("Identity")){
                    issues.add(new ComplianceIssue(111, "cid type 2 font " + pdffont.getFontName() + " values for CIDToGIDMap is not 'Identity'", String.valueOf(pdffont)));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }
            }



            // An encoding Name that does not start with Identity- needs an embedded CMap, as
            // reported by hasCidMap. Example: Identity-H passes without one.
            PdfDictionary encoding = pdffont.getEncodingDict();

            if (encoding != null){

                PdfName name = (PdfName)encoding.getEntry("Name");
                if (name != null){
                    if (!name.startsWith("Identity-") && !pdffont.hasCidMap()){
                        issues.add(new ComplianceIssue(409, "cid type 2 font " + pdffont.getFontName() + " has no embedded CMap", pdffont.getFontName()));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }
            }
        }



        // Unless skipTagging is set, a non-Type3 font without ToUnicode is noted as 410 when its
        // encoding dictionary has no Name, or a Name outside Identity-*, MacRomanEncoding,
        // MacExpertEncoding and WinAnsiEncoding. With no encoding dictionary nothing is noted.
        if (!skipTagging && !pdffont.hasToUnicode() && pdffont.getFontType() != FontType.TYPE3){

            PdfDictionary encoding = pdffont.getEncodingDict();
            if (encoding != null){

                PdfName name = (PdfName)encoding.getEntry("Name");

                if (name == null
                        || !(name.startsWith("Identity-")
                        || (name.isType("MacRomanEncoding") || name.isType("MacExpertEncoding") || name.isType("WinAnsiEncoding")))){


                    if (pageNumber_0Based > -1){
                        issues.add(new ComplianceIssue(410, "font " + pdffont.getFontName() + " has no ToUnicode map", String.valueOf(pdffont), false));
                    } else {
                        issues.add(new ComplianceIssue(410, "font " + pdffont.getFontName() + " has no ToUnicode map", pdffont + " at page " + (pageNumber_0Based + 1), false));
                    }
                }
            }
        }


        // A Type1 font whose descriptor lacks CharSet is noted as 412; without a descriptor
        // nothing is checked here.
        if (pdffont.getFontType() == FontType.TYPE1){

            if (null != fbdict && null == fbdict.getEntry("CharSet")){

                if (pageNumber_0Based > -1){
                    issues.add(new ComplianceIssue(412, "font " + pdffont.getFontName() + " hasn't defined a CharSet", pdffont.toString(), false));
                } else {
                    issues.add(new ComplianceIssue(412, "font " + pdffont.getFontName() + " hasn't defined a CharSet", pdffont + " at page " + (pageNumber_0Based + 1), false));
                }
            }
        }


        // A CID font whose descriptor lacks CIDSet is noted as 413 unless its encoding Name is
        // Identity-H or Identity-V.
        if (pdffont.isCidFont()){

            if (null != fbdict && null == fbdict.getEntry("CIDSet")){


                PdfName name = null;
                if (pdffont.getEncodingDict() != null){
                    name = (PdfName)pdffont.getEncodingDict().getEntry("Name");
                }

                if (name == null || (!name.isType("Identity-H") && !name.isType("Identity-V"))){

                    if (pageNumber_0Based < -1){
                        issues.add(new ComplianceIssue(413, "font " + pdffont.getFontName() + " hasn't defined a CIDSet", pdffont.toString(), false));
                    } else {
                        issues.add(new ComplianceIssue(413, "font " + pdffont.getFontName() + " hasn't defined a CIDSet", pdffont + " at page " + (pageNumber_0Based + 1), false));
                    }
                }
            }
        }


        // Non-standard fonts only. A Type3 font needs CharProcs, and its absence (426) fails the
        // document. Any other kind must be embedded; a missing embedding is noted as 418 with the
        // page for indexes of zero and up, or as 417 otherwise.
        if (!pdffont.isStandardFont()){

            if (pdffont.getFontType() == FontType.TYPE3){

                if (!pdffont.hasCharProcs()){
                    issues.add(new ComplianceIssue(426, "font " + pdffont.getFontName() + " has no embedded CharProcs definition", pdffont.toString()));
                    valid = false;

                    if (breakOnError){
                        return false;
                    }
                }


            } else if (!pdffont.isEmbedded()){

                if (pageNumber_0Based > -1){
                    issues.add(new ComplianceIssue(418, "font " + pdffont.getFontName() + " at page " + (pageNumber_0Based + 1) + " has no embedded FontFile definition", pdffont + " at page " + (pageNumber_0Based + 1), false));
                } else {
                    issues.add(new ComplianceIssue(417, "font " + pdffont.getFontName() + " has no embedded FontFile definition", pdffont.toString(), false));
                }
            }
        }


        return valid;
    }






    /**
     * Checks one action dictionary by its S name; a null dictionary or a missing S passes. Launch,
     * Sound, Movie, ResetForm, ImportData, JavaScript and SetState are reported, set-state and
     * no-op are reported as obsolete, and a name outside the defined list records 207. Named
     * actions must name NextPage, PrevPage, FirstPage or LastPage.
     */
    private static boolean checkAction(PdfDictionary actionDict, List<ComplianceIssue> issues, boolean breakOnError, boolean pdfA2){

        if (null != actionDict){

            boolean valid = true;

            // S is cast to a name; when it is missing every check is skipped and the action
            // passes.
            PdfName actionSObj = (PdfName)actionDict.getEntry("S");

            if (null != actionSObj){
                String actionString = actionSObj.getName();


                if (actionString.equals("Launch")){
                    issues.add(new ComplianceIssue(317, "action Launch is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("Sound")){
                    issues.add(new ComplianceIssue(318, "action Sound is not permitted"));
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("Movie")){
                    issues.add(new ComplianceIssue(319, "action Movie is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("ResetForm")){
                    issues.add(new ComplianceIssue(320, "action ResetForm is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("ImportData")){
                    issues.add(new ComplianceIssue(321, "action ImportData is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("JavaScript")){
                    issues.add(new ComplianceIssue(322, "action JavaScript is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("SetState")){
                    issues.add(new ComplianceIssue(323, "action SetState is not permitted"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                if (actionString.equals("set-state")){
                    issues.add(new ComplianceIssue(341, "action set-state is obsolete"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                if (actionString.equals("no-op")){
                    issues.add(new ComplianceIssue(342, "action no-op is obsolete"));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }

                // defined counts matches against GoTo, GoToR, GoToE, Thread, URI, Named and
                // SubmitForm, and Hide is added only at the first level. Example: Hide passes at
                // the first level but records 207 with pdfA2. Launch records 317 and then 207 at
                // both levels, since it is not in the list.
                int defined = 0;
                String[] buildin = {"GoTo", "GoToR", "GoToE", "Thread", "URI", "Named", "SubmitForm"};
                for (String act : buildin){
                    if (actionString.equals(act)){
                        defined++;
                    }
                }

                if (pdfA2){
                    String[] ufa2 = {};
                    for (int n = 0; n < ufa2.length; n++){
                        if (actionString.equals(buildin[n])){
                            defined++;
                        }
                    }
                } else {
                    if (actionString.equals("Hide")){
                        defined++;
                    }
                }

                if (defined == 0){
                    issues.add(new ComplianceIssue(207, "annotation " + actionString + " is not defined in PDF reference v1.4", actionString));
                    valid = false;
                    if (breakOnError){
                        return false;
                    }
                }


                // N is cast to a name. Example: /N /NextPage passes, /N /Print records 113, and a
                // missing N records 422.
                if (actionString.equals("Named")){

                    PdfObjectBase namednameobj = actionDict.getEntry("N");
                    if (namednameobj != null){

                        PdfName actionName = (PdfName)namednameobj;

                        if (!(actionName.isType("NextPage")
                                || actionName.isType("PrevPage")
                                || actionName.isType("FirstPage")
                                || actionName.isType("LastPage"))){

                            issues.add(new ComplianceIssue(113, "named action 'N' has the wrong value: " + actionName, actionName.toString()));
                            valid = false;
                            if (breakOnError){
                                return false;
                            }
                        }
                    } else {
                        issues.add(new ComplianceIssue(422, "named action does not contain an entry 'N'"));
                        valid = false;
                        if (breakOnError){
                            return false;
                        }
                    }
                }

            }

            return valid;
        }

        // A null action, as checkAnnotation passes when an annotation has no A entry, is accepted.
        return true;
    }
}
