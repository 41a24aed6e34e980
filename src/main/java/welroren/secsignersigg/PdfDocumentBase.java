package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;

import welroren.pdf.PDFAnnotationDataItem;

class PdfDocumentBase implements PdfTokens, Iterable<PdfRevision> {
   private static final char[] whitespace = new char[]{' ', '\n', '\r', '\u0000'};
   private byte[] fileIdFirst;
   private byte[] fileIdSecond;
   protected byte[] documentData;
   private String fileName;
   protected boolean linearized;
   protected boolean usesXrefStream;
   private ArrayList<PdfDictionary> signatureDicts;
   private ArrayList<PdfDictionary> signatureAnnotationDicts;
   protected ArrayList<PdfSignature> signatures;
   protected List<PdfDictionary> formFieldDicts;
   protected List<ParsedFormField> formFields;
   private X509Cert[] certificates;
   private OcspResponse[] ocspResponses;
   private SignedRevocationList[] crls;
   protected HashMap<Integer, ObjectRef> xrefTable;
   protected HashMap<Integer, ObjectEntry> objectCache;
   private String pdfVersion;
   protected LinkedList<Integer> trailerOffsets;
   private HashSet<Integer> xrefStreamNumbers;
   private PdfDictionary catalog;
   protected RevisionList trailers;
   private PdfDictionary resources;
   private PdfDictionary encryptDict;
   private PdfEncryption decryptor;
   private PdfDictionary firstPageTrailer;
   private int nextObjectNumber;
   private int signatureContentsStart;
   private int secondRangeStart;
   private int secondRangeLength;
   protected HashMap<String, PdfDictionary> fontDicts;
   protected ArrayList<PdfObjectBase> pages;
   private boolean assumeStrippedSignatures;

   public PdfDocumentBase() {
      this.initialize();
   }

   public PdfDocumentBase(byte[] documentData) throws ParseException, PdfException {
      this(documentData, false);
   }

   public PdfDocumentBase(byte[] documentData, boolean interpretStripped) throws ParseException, PdfException {
      this();
      if (documentData == null) {
         throw new ParseException("Cannot parse PDF document. PDF data is null.", 0);
      } else {
         this.assumeStrippedSignatures = interpretStripped;
         this.documentData = documentData;

         try {
            this.parseDocument();
         } catch (PdfException e) {
            throw e;
         } catch (ParseException e) {
            throw e;
         } catch (Exception e) {
            Logger.logException(e);
            throw new ParseException("Exception during parse process: " + e, 0);
         }
      }
   }

   private void initialize() {
      this.pdfVersion = "1.4";
      this.trailers = new RevisionList();
      this.trailerOffsets = new LinkedList<>();
      this.xrefTable = new HashMap<>();
      this.xrefStreamNumbers = new HashSet<>();
      this.objectCache = new HashMap<>();
      this.fontDicts = new HashMap<>();
      this.pages = new ArrayList<>();
   }

   private void loadAllObjects() throws ParseException {
      List<Integer> objectNumbers = new ArrayList<>(this.xrefTable.keySet());
      Collections.sort(objectNumbers);

      for (Integer objNumber : objectNumbers) {
         this.loadObject(objNumber, true);
      }
   }

   protected void readHeaderAndTrailer() throws ParseException, PdfException {
      String ident = new String(this.documentData, 0, 8, StandardCharsets.ISO_8859_1);
      if (!ident.startsWith("%PDF-")) {
         Logger.logError("No PDF header line found: " + ident);
         throw new ParseException("No PDF header line found.", 0);
      } else {
         this.pdfVersion = ident.substring(5, 8);
         this.linearized = ArrayUtils.indexOfInRange(linearizedKey, this.documentData, 0, 200) >= 0;
         if (this.linearized) {
            Logger.logTrace("PDF document is linearized");
         }

         int startxrefOffset = readStartXrefOffset(this.documentData, false);
         if (0 > startxrefOffset) {
            throw new ParseException("newest startxref not found", 0);
         } else {
            if (startxrefOffset == 0) {
               if (!this.linearized) {
                  Logger.logWarning("PDF startxref offset cannot be 0");
               }

               startxrefOffset = readStartXrefOffset(this.documentData, !this.linearized);
            }

            this.readXrefSection(startxrefOffset, -1);
            PdfObjectBase objIDs = this.trailers.getFirstDocument().getEntry("ID");
            if (objIDs instanceof PdfArray) {
               PdfArray objIDsArray = (PdfArray)objIDs;
               if (objIDsArray.size() >= 1) {
                  PdfObjectBase firstID = objIDsArray.get(0);
                  if (firstID instanceof PdfTextObject) {
                     this.fileIdFirst = ((PdfTextObject)firstID).getBytes();
                  }

                  if (objIDsArray.size() > 1) {
                     PdfObjectBase secondID = objIDsArray.get(1);
                     if (secondID instanceof PdfTextObject) {
                        this.fileIdSecond = ((PdfTextObject)secondID).getBytes();
                     }
                  } else {
                     this.fileIdSecond = this.fileIdFirst;
                  }
               }
            }

            PdfObject encrypt = this.trailers.getFirstDocument().resolveEntry("Encrypt");
            if (encrypt != null) {
               if (encrypt instanceof PdfNull) {
                  Logger.logVerbose("Found null as Encrypt object. Treat PDF document as not encrypted");
               } else {
                  if (!(encrypt instanceof PdfDictionary)) {
                     throw new ParseException("Unknown object for Encrypt: " + PdfObjectBase.toPdfString(encrypt), 0);
                  }

                  this.encryptDict = (PdfDictionary)encrypt;
                  this.decryptor = new PdfEncryption(this, this.encryptDict, null);
               }
            }

            this.trailers.sortRevisions();
         }
      }
   }

   private void parseDocument() throws ParseException, PdfException {
      this.readHeaderAndTrailer();
      if (this.linearized) {
         int cpt = this.documentData.length;
         int objectNumber = 0;

         // the object with the lowest offset in a linearized file
         for (Map.Entry<Integer, ObjectRef> entry : this.xrefTable.entrySet()) {
            ObjectRef xRef = entry.getValue();
            if (!xRef.isCompressed() && !xRef.isFree()) {
               int offset = xRef.getObjectNumber();
               if (offset > 0 && offset < cpt) {
                  cpt = offset;
                  objectNumber = entry.getKey();
               }
            }
         }

         if (objectNumber > 0) {
            this.firstPageTrailer = (PdfDictionary)this.getObject(objectNumber);
         }
      }

      this.loadPageTree();
   }

   private void readXrefSection(int lastOffset, int prevXrefOffset) throws ParseException {
      if (lastOffset < 0) {
         throw new ParseException("xref offset " + lastOffset + " is negative", 0);
      }

      int offset;

      for (offset = lastOffset;
         offset < this.documentData.length
            && (this.documentData[offset] == 10 || this.documentData[offset] == 13 || this.documentData[offset] == 32);
         offset++
      ) {
      }

      if (offset != lastOffset) {
         Logger.logWarning(
            "Skipped offending whitespace in front of \"xref\" in the PDF document. The real xref start seems to be at " + offset + "."
         );
      }

      boolean hasXrefKeyword = ArrayUtils.matchesAt(this.documentData, offset, xrefKeyword);
      int forcedXrefTable = 0;
      if (this.assumeStrippedSignatures && (!hasXrefKeyword || offset > this.documentData.length)) {
         Logger.logInfo(
            "Did not find xref section at assummed byte offset and the byte offset is longer than the complete document. Assume a document with stripped of signatures."
         );
         int correction = 0;

         // re-insert an empty /Contents value into every signature dictionary whose value was stripped
         for (int sigObjectKeyIndex = ArrayUtils.indexOf(byteRangeKey, this.documentData);
            sigObjectKeyIndex > 0;
            sigObjectKeyIndex = ArrayUtils.indexOf(byteRangeKey, this.documentData, sigObjectKeyIndex + 1 + correction)
         ) {
            correction = 0;
            int sigObjectIndex = sigObjectKeyIndex;

            while (this.documentData[sigObjectIndex] != 111 || this.documentData[sigObjectIndex + 1] != 98 || this.documentData[sigObjectIndex + 2] != 106
               )
             {
               sigObjectIndex--;
            }

            while (this.documentData[sigObjectIndex] != 10 && this.documentData[sigObjectIndex] != 13) {
               sigObjectIndex--;
            }

            try {
               ObjectEntry.parseIndirectObject(new ByteArrayBitInputStream(this.documentData, sigObjectIndex, this.documentData.length - sigObjectIndex), this, false);
               Logger.logInfo("Found correct signature object at byte offset " + sigObjectIndex);
            } catch (ParseException e) {
               if (e.getErrorOffset() != 23000) {
                  throw e;
               }

               int sigByteRangeIndex = sigObjectKeyIndex;

               while (this.documentData[sigByteRangeIndex] != 91) {
                  sigByteRangeIndex++;
               }

               ByteArrayBitInputStream tempStream = new ByteArrayBitInputStream(this.documentData, sigByteRangeIndex, this.documentData.length - sigByteRangeIndex);
               Tokenizer tokens = new Tokenizer(tempStream);
               PdfObject sigByteRangeObject = PdfObject.parse(tokens, tempStream, new PdfDocument(), false, false, false, false);
               tokens.close();
               PdfArray sigByteRange = (PdfArray)sigByteRangeObject;
               Logger.logInfo(
                  "Found signature object at byte offset "
                     + sigObjectIndex
                     + " with missing /Contents value in signature dictionary and with byte range of "
                     + sigByteRange
               );
               int[] ranges = sigByteRange.toIntArray();
               if (ranges.length < 3 || ranges[1] < 0 || ranges[1] > this.documentData.length || ranges[2] < ranges[1] + 2) {
                  throw new ParseException("Invalid byte range " + sigByteRange + " in signature object at byte offset " + sigObjectIndex, 0);
               }

               byte[] contentsData = new byte[(ranges[2] - ranges[1] - 2) / 2];
               byte[] insertDataBytes = ("<" + HexUtil.toHex(contentsData) + ">").getBytes(StandardCharsets.UTF_8);
               byte[] insertData = new byte[this.documentData.length + insertDataBytes.length];
               System.arraycopy(this.documentData, 0, insertData, 0, ranges[1]);
               System.arraycopy(insertDataBytes, 0, insertData, ranges[1], insertDataBytes.length);
               System.arraycopy(
                  this.documentData,
                  ranges[1],
                  insertData,
                  ranges[1] + insertDataBytes.length,
                  this.documentData.length - ranges[1]
               );
               correction = insertDataBytes.length;
               this.documentData = insertData;
            }
         }

         hasXrefKeyword = ArrayUtils.matchesAt(this.documentData, offset, xrefKeyword);
      }

      if (!hasXrefKeyword && forcedXrefTable == 0) {
         Logger.logTrace("PDF xref key word not found -> Reading xref stream dict at " + offset);
         if (offset >= this.documentData.length) {
            throw new ParseException("xref stream index > PDF's length", 0);
         }

         this.usesXrefStream = true;
         this.readXrefStream(new ByteArrayBitInputStream(this.documentData, offset, this.documentData.length - offset), offset);
      } else {
         if (offset > this.documentData.length) {
            throw new ParseException("xref index > PDF's length", 0);
         }

         int trailerOff = ArrayUtils.indexOf(trailerKeyword, this.documentData, offset);
         if (trailerOff < 0) {
            throw new ParseException("PDF key word 'trailer' not found", 0);
         }

         Logger.logTrace("Reading PDF trailer at byte offset " + trailerOff);
         ByteArrayBitInputStream trailerBuf = new ByteArrayBitInputStream(
            this.documentData, trailerOff + trailerKeyword.length, this.documentData.length - (trailerOff + trailerKeyword.length)
         );
         Tokenizer tokens = new Tokenizer(trailerBuf);
         PdfDictionary trailerDict = (PdfDictionary)PdfObject.parse(tokens, trailerBuf, this, false, false, false, this.hasEncryptDict());
         tokens.close();
         PdfInteger trailerPrev = (PdfInteger)trailerDict.getEntry("Prev");
         if (null != trailerPrev && prevXrefOffset != trailerOff && trailerPrev.intValue() > 0) {
            this.readXrefSection(trailerPrev.intValue(), trailerOff);
         }

         PdfRevision revision = this.registerTrailer(trailerDict, lastOffset);
         PdfInteger trailerSize = (PdfInteger)trailerDict.getEntry("Size");
         if (null == trailerSize) {
            Logger.logError("No entry /Size found in documents PDF trailer (" + trailerDict + "). Will take 0 as assumed trailer size.");
            trailerSize = PdfInteger.ZERO;
         }

         this.updateNextObjectNumber(trailerSize.intValue() + 1);
         int xrefNumObjects = this.parseXrefTable(this.documentData, offset, revision);
         if (trailerSize.intValue() < xrefNumObjects) {
            Logger.logWarning("Size in trailer (" + trailerSize.intValue() + ") is smaller than number of objects found in xref section (" + xrefNumObjects + ").");
            this.updateNextObjectNumber(xrefNumObjects + 1);
         }

         if (trailerDict.getEntry("XRefStm") != null) {
            this.readHybridXrefStream(trailerDict);
         }
      }

      if (this.xrefTable.isEmpty()) {
         throw new ParseException("Did not find any entries in cross-reference table", -1000);
      }
   }

   private int parseXrefTable(byte[] data, int startOffset, PdfRevision trailer) {
      byte previousChar = 0;
      int dataLength = data.length;
      int index;

      // skip behind the "xref" key word
      for (index = startOffset; index < dataLength; index++) {
         if (data[index] == xrefKeyword[0] & data[index + 1] == xrefKeyword[1] & data[index + 2] == xrefKeyword[2]
            & data[index + 3] == xrefKeyword[3]) {
            index += xrefKeyword.length;
            break;
         }
      }

      for (; index < dataLength; index++) {
         byte c = data[index];
         if (c != 10 & c != 13 & c != 32 & c != 9) {
            break;
         }
      }

      int startObjectNumber = 0;
      int lineElementCount = 0;
      int entryCount = 0;
      boolean firstOscInSection = true;
      int[] lineElementEnds = new int[5];
      int[] lineElementStarts = new int[5];

      while (index < dataLength) {
         int lineStart = index;
         int lineEnd = index;
         int trailingSpaceCount = 0;

         for (; lineEnd < dataLength; lineEnd++) {
            byte c = data[lineEnd];
            if (c == 10 | c == 13) {
               break;
            }
         }

         while (data[lineStart] == 32) {
            lineStart++;
         }

         while (data[lineEnd - 1] == 32) {
            lineEnd--;
            trailingSpaceCount++;
         }

         // 't' of the key word "trailer"
         if (data[lineStart] == 116) {
            break;
         }

         int currentPart = 0;
         int lineLength = lineEnd - lineStart;

         for (int position = 1; position < lineLength; position++) {
            byte c = data[lineStart + position];
            if (c == 32 && previousChar != 32) {
               lineElementEnds[currentPart] = position;
               currentPart++;
            } else if (c != 32 && previousChar == 32) {
               lineElementStarts[currentPart] = position;
            }

            previousChar = c;
         }

         lineElementEnds[currentPart] = lineLength;
         if (++currentPart == 2) {
            startObjectNumber = PdfInteger.parseDigits(data, lineStart, lineElementEnds[0]);
            entryCount = PdfInteger.parseDigits(data, lineStart + lineElementEnds[0] + 1, lineElementEnds[1] - lineElementEnds[0] - 1);
         } else {
            int fileOffset = PdfInteger.parseDigits(data, lineStart, lineElementEnds[0]);
            // 'f' marks a free entry
            if (data[lineEnd - 1] == 102) {
               if (!firstOscInSection || startObjectNumber <= 0) {
                  this.addXrefEntry(startObjectNumber, new ObjectRef(fileOffset, true), trailer);
                  startObjectNumber++;
               }
            } else {
               this.addXrefEntry(startObjectNumber, new ObjectRef(fileOffset), trailer);
               startObjectNumber++;
            }

            lineElementCount++;
            firstOscInSection = false;
         }

         for (index = lineEnd + trailingSpaceCount; index < dataLength; index++) {
            byte c = data[index];
            if (c != 10 & c != 13) {
               break;
            }
         }
      }

      return Math.max(lineElementCount, entryCount);
   }

   private void readHybridXrefStream(PdfDictionary trailerDict) {
      try {
         PdfInteger xrefStreamOffset = (PdfInteger)trailerDict.resolveEntry("XRefStm");
         if (xrefStreamOffset != null) {
            int xrefStreamOff = xrefStreamOffset.intValue();
            this.readXrefStream(new ByteArrayBitInputStream(this.documentData, xrefStreamOff, this.documentData.length - xrefStreamOff), -2);
         }
      } catch (Exception e) {
         Logger.logExceptionWithMessage(e, "error reading XRefStm entry");
      }
   }

   private void readXrefStream(ByteArrayBitInputStream stream, int xrefOff) throws ParseException {
      ObjectEntry xrefStreamEntry = ObjectEntry.parseIndirectObject(stream, this, false);
      this.xrefStreamNumbers.add(xrefStreamEntry.getObjectNumber());
      PdfObject dict = xrefStreamEntry.getValue();
      if (!(dict instanceof PdfDictionary)) {
         throw new ParseException("PDF cross reference stream is not a dictionary.", 0);
      } else {
         PdfDictionary xrefStream = (PdfDictionary)dict;
         Logger.logTrace(
            "Found compressed xref-section-stream "
               + xrefStream.getEntry("Type")
               + " "
               + xrefStream.getObjectNumber()
               + " 0 obj"
         );
         PdfObjectBase xrefType = xrefStream.getEntry("Type");
         if (xrefType == null) {
            throw new ParseException("Type in PDF cross reference stream dict is null.", 0);
         } else {
            String xrefTypeString = xrefType.toString();
            if (!xrefTypeString.equals("XRef")) {
               throw new ParseException("Type in PDF cross reference stream is \"" + xrefTypeString + "\" instead of \"XRef\"", 0);
            } else {
               PdfDictionary xrefTrailer = new PdfDictionary(this);
               String[] keysToCopy = new String[]{"ID", "Root", "Info", "Size", "Encrypt"};

               for (String key : keysToCopy) {
                  if (xrefStream.hasEntry(key)) {
                     xrefTrailer.putEntry(key, xrefStream.getEntry(key));
                  }
               }

               PdfObjectBase prev = xrefStream.getEntry("Prev");
               if (prev != null) {
                  if (!(prev instanceof PdfInteger)) {
                     throw new ParseException("Prev in PDF cross reference stream is not an integer.", 0);
                  }

                  xrefTrailer.putEntry("Prev", prev);
                  this.readXrefSection(((PdfNumber)prev).intValue(), -1);
               }

               PdfRevision tr = this.registerTrailer(xrefTrailer, xrefOff);
               PdfObjectBase dictSize = xrefStream.getEntry("Size");
               if (dictSize == null) {
                  throw new ParseException("Size in PDF cross reference stream is null.", 0);
               } else if (!(dictSize instanceof PdfInteger)) {
                  throw new ParseException("Size in PDF cross reference stream is not an integer.", 0);
               } else {
                  this.updateNextObjectNumber(((PdfNumber)dictSize).intValue());
                  PdfObjectBase dictIndex = xrefStream.getEntry("Index");
                  int[][] indexes;
                  if (dictIndex == null) {
                     indexes = new int[1][];
                     indexes[0] = new int[]{0, this.nextObjectNumber};
                  } else {
                     if (!(dictIndex instanceof PdfArray)) {
                        throw new ParseException("Index in PDF cross reference stream is not an array.", 0);
                     }

                     int[] dictIndexArray = ((PdfArray)dictIndex).toIntArray();
                     if (dictIndexArray.length % 2 != 0) {
                        throw new ParseException("Index in PDF cross reference stream has an odd length.", 0);
                     }

                     if (dictIndexArray.length == 0) {
                        throw new ParseException("Index in PDF cross reference stream is empty.", 0);
                     }

                     indexes = new int[dictIndexArray.length / 2][];

                     for (int cpt = 0; cpt < dictIndexArray.length / 2; cpt++) {
                        indexes[cpt] = new int[2];
                        indexes[cpt][0] = dictIndexArray[2 * cpt];
                        indexes[cpt][1] = dictIndexArray[2 * cpt + 1];
                     }
                  }

                  PdfObjectBase w = xrefStream.getEntry("W");
                  if (w == null) {
                     throw new ParseException("W in PDF cross reference stream is null.", 0);
                  } else if (!(w instanceof PdfArray)) {
                     throw new ParseException("W in PDF cross reference stream is not an array.", 0);
                  } else {
                     PdfArray wArray = (PdfArray)w;
                     if (wArray.size() != 3) {
                        throw new ParseException("W in PDF cross reference stream has " + wArray.size() + " entries instead of 3.", 0);
                     } else {
                        int[] wIntArray = wArray.toIntArray();
                        int w0 = wIntArray[0];
                        int w1 = wIntArray[1];
                        int w2 = wIntArray[2];
                        if (w0 < 0 || w1 < 0 || w2 < 0 || w0 + w1 + w2 <= 0) {
                           throw new ParseException("W in PDF cross reference stream contains invalid field widths.", 0);
                        }

                        byte[] data = xrefStream.getStreamBytes();
                        int rIndex = 0;
                        int indexIndex = 0;
                        int[] currentIndex = indexes[0];
                        int runningItemNumber = currentIndex[0];
                        int itemsInCurrentIndex = 0;

                        while (rIndex < data.length && rIndex + w0 + w1 + w2 <= data.length) {
                           if (itemsInCurrentIndex >= currentIndex[1]) {
                              indexIndex++;
                              if (indexIndex >= indexes.length) {
                                 return;
                              }

                              currentIndex = indexes[indexIndex];
                              runningItemNumber = currentIndex[0];
                              itemsInCurrentIndex = 0;
                           }

                           int f1 = w0 > 0 ? ArrayUtils.readUnsigned(data, rIndex, w0) : 1;
                           rIndex += w0;
                           int f2 = w1 > 0 ? ArrayUtils.readUnsigned(data, rIndex, w1) : 0;
                           rIndex += w1;
                           int f3 = w2 > 0 ? ArrayUtils.readUnsigned(data, rIndex, w2) : 0;
                           rIndex += w2;
                           switch (f1) {
                              case 0:
                                 this.addXrefEntry(runningItemNumber, new ObjectRef(0, true), tr);
                                 break;
                              case 1:
                                 this.addXrefEntry(runningItemNumber, new ObjectRef(f2), tr);
                                 break;
                              case 2:
                                 this.addXrefEntry(runningItemNumber, new ObjectRef(f2, f3), tr);
                                 break;
                              default:
                                 throw new ParseException("Cross reference stream contains unknown entry type " + f1, 0);
                           }

                           runningItemNumber++;
                           itemsInCurrentIndex++;
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private void addXrefEntry(int objectNumber, ObjectRef xRef, PdfRevision trailer) {
      Integer key = objectNumber;
      trailer.putObject(objectNumber, xRef);
      this.xrefTable.put(key, xRef);
   }

   private ObjectEntry readObjectStreamEntry(PdfDictionary entry, int index) throws ParseException {
      byte[] content = entry.getStreamBytes();
      int numberOfObjects = ((PdfNumber)entry.getEntry("N")).intValue();
      int offset = ((PdfNumber)entry.getEntry("First")).intValue();
      if (content == null || offset < 0 || offset > content.length) {
         throw new ParseException("Offset of first object (" + offset + ") in PDF object stream is out of range.", 0);
      }

      byte[] objectNumbersAndOffsets = new byte[offset];
      System.arraycopy(content, 0, objectNumbersAndOffsets, 0, offset);
      String[] nums = StringUtil.splitOnAnyChar(new String(objectNumbersAndOffsets, StandardCharsets.ISO_8859_1).trim(), whitespace);
      if (nums.length != numberOfObjects << 1) {
         throw new ParseException(
            "number of parsed objectnumbers (nums=" + nums.length + ") and offsets does not fit with value of N (" + numberOfObjects + ")",
            numberOfObjects
         );
      } else {
         if (index < 0 || index >= numberOfObjects) {
            throw new ParseException("Index " + index + " is out of range for PDF object stream with " + numberOfObjects + " objects.", 0);
         }

         int targetObjectNumber = Integer.parseInt(nums[index << 1]);
         int relativeObjectOffset = Integer.parseInt(nums[(index << 1) + 1]);
         if (relativeObjectOffset < 0 || relativeObjectOffset > content.length - offset) {
            throw new ParseException("Offset of object " + targetObjectNumber + " in PDF object stream is out of range.", 0);
         }

         int targetObjectOffset = offset + relativeObjectOffset;
         ByteArrayBitInputStream objBuf = new ByteArrayBitInputStream(content, targetObjectOffset, content.length - targetObjectOffset);
         Tokenizer tokens = new Tokenizer(objBuf);
         PdfObject obj = PdfObject.parse(tokens, objBuf, this, false, true, false, false);
         tokens.close();
         return new ObjectEntry(obj, targetObjectNumber, 0);
      }
   }

   private void updateNextObjectNumber(int newNextObjectNumber) {
      if (newNextObjectNumber > this.nextObjectNumber) {
         this.nextObjectNumber = newNextObjectNumber;
      }
   }

   final void assignObjectNumber(PdfObject obj) {
      if (obj != null) {
         obj.setObjectId(this.nextObjectNumber++, 0);
      }
   }

   public byte[] getFileIdFirst() {
      return this.fileIdFirst;
   }

   public byte[] getFileIdSecond() {
      return this.fileIdSecond;
   }

   public final void addTrailer(PdfDictionary trailer) {
      this.registerTrailer(trailer, -1);
   }

   private PdfRevision registerTrailer(PdfDictionary trailer, int xrefOffset) {
      Objects.requireNonNull(trailer, "Cannot add null as trailer.");
      this.trailerOffsets.addFirst(xrefOffset);
      trailer.putEntry("Prop_XRefByteOffset", new PdfInteger(xrefOffset));
      return this.trailers.addRevision(trailer);
   }

   private static int readStartXrefOffset(byte[] data, boolean findFirst) throws ParseException {
      int index;

      for (index = findStartXref(data, findFirst) + "startxref".length(); TokenType.isWhitespace(data[index]); index++) {
      }

      StringBuilder sb = new StringBuilder();

      while (index < data.length && !TokenType.isWhitespace(data[index])) {
         sb.append((char)data[index++]);
      }

      try {
         return Integer.parseInt(sb.toString(), 10);
      } catch (NumberFormatException e) {
         throw new ParseException("startxref value " + sb + " is no integer", 0);
      }
   }

   private static int findStartXref(byte[] data, boolean findFirst) throws ParseException {
      int index;
      if (findFirst) {
         index = ArrayUtils.indexOf(startxrefKeyword, data);
      } else {
         index = ArrayUtils.lastIndexOf(startxrefKeyword, data);
      }

      if (0 > index) {
         throw new ParseException("keyword 'startxref' not found in document", 0);
      } else {
         return index;
      }
   }

   public static int countPages(byte[] documentBytes) throws ParseException, PdfException {
      if (documentBytes != null && documentBytes.length >= 1) {
         PdfDocument doc = new PdfDocument();
         doc.documentData = documentBytes;
         doc.trailers = new RevisionList();
         doc.xrefTable = new HashMap<>();
         doc.objectCache = new HashMap<>();
         doc.fontDicts = new HashMap<>();
         doc.pages = new ArrayList<>();
         doc.readHeaderAndTrailer();
         PdfObjectBase countObject = doc.getPagesRoot().getEntry("Count");
         if (countObject == null) {
            throw new ParseException("Node 'Count' is missing in the PDF page tree root.", 0);
         } else {
            int numberOfPages = ((PdfNumber)countObject).intValue();
            doc.reset();
            return numberOfPages;
         }
      } else {
         throw new ParseException("No PDF data given to extract the number of pages from.", 0);
      }
   }

   private void loadPageTree() throws ParseException {
      PdfDictionary pagesCatalog = this.getPagesRoot();
      PdfObject resourcesEntry = pagesCatalog.resolveEntry("Resources");
      if (resourcesEntry != null) {
         if (!(resourcesEntry instanceof PdfDictionary)) {
            throw new ParseException("Unknown object for Resources: " + PdfObjectBase.toPdfString(resourcesEntry), 0);
         }

         this.resources = (PdfDictionary)resourcesEntry;
         PdfObject fontEntry = this.resources.resolveEntry("Font");
         if (fontEntry != null) {
            if (!(fontEntry instanceof PdfDictionary)) {
               throw new ParseException("Unknown object for Font in Resources: " + PdfObjectBase.toPdfString(fontEntry), 0);
            }

            PdfDictionary fontDictionary = (PdfDictionary)fontEntry;

            for (String fontEntryKey : fontDictionary.getEntries().keySet()) {
               PdfObject fontDictEntry = fontDictionary.resolveEntry(fontEntryKey);
               if (null == fontDictEntry) {
                  throw new ParseException("Font " + fontEntryKey + " not found in PDF Font", 0);
               }

               this.fontDicts.put(fontEntryKey, (PdfDictionary)fontDictEntry);
            }
         }
      }

      PdfObject kidsEntryObject = pagesCatalog.resolveEntry("Kids");
      PdfArray kidsArray = (PdfArray)kidsEntryObject;
      this.collectPages(kidsArray);
      if (this.pages.isEmpty()) {
         throw new ParseException("No pages in PDF tree found.", 0);
      }
   }

   private void collectPages(PdfArray kids) throws ParseException {
      if (kids != null) {
         for (PdfObjectBase nextKidEntryObject : kids) {
            if (nextKidEntryObject instanceof PdfReference) {
               PdfDictionary nextKid = null;

               try {
                  nextKid = (PdfDictionary)this.getObject(nextKidEntryObject.getObjectNumber());
               } catch (Exception e) {
                  Logger.logException(e);
               }

               if (nextKid == null) {
                  this.pages.add(null);
                  continue;
               }

               PdfObjectBase typeValue = nextKid.resolveEntry("Type");
               if (typeValue instanceof PdfName) {
                  if (typeValue.isType("Pages")) {
                     this.collectPages((PdfArray)nextKid.resolveEntry("Kids"));
                  } else {
                     this.pages.add(nextKidEntryObject);
                  }
               } else {
                  this.pages.add(nextKidEntryObject);
               }
            } else {
               this.pages.add(nextKidEntryObject);
            }
         }
      }
   }

   public int getSignatureCount() {
      if (this.signatureDicts == null) {
         try {
            this.loadSignatureDictionaries();
         } catch (ParseException e) {
            Logger.logExceptionWithMessage(e, "error parsing all signature dictionaries");
         }
      }

      return CollectionUtils.size(this.signatureDicts);
   }

   public int getSignatureAnnotationCount() {
      if (this.signatureAnnotationDicts == null) {
         try {
            this.loadSignatureDictionaries();
         } catch (ParseException e) {
            Logger.logExceptionWithMessage(e, "error parsing all signature dictionaries");
         }
      }

      return CollectionUtils.size(this.signatureAnnotationDicts);
   }

   public int getRevisionCount() {
      return this.trailers.getRevisionCount();
   }

   public RevisionList getTrailers() {
      return this.trailers;
   }

   public int getPageCount() {
      return this.pages == null ? -1 : this.pages.size();
   }

   protected List<Integer> getPageObjectNumbers() {
      return this.pages == null ? Collections.emptyList() : this.pages.stream().map(p -> p.getObjectNumber()).collect(Collectors.toList());
   }

   protected int indexOfPage(PdfObjectBase pageObject) {
      if (this.pages == null) {
         return -1;
      } else if (pageObject == null) {
         return -1;
      } else {
         int objectNumber = pageObject.getObjectNumber();

         for (int i = 0; i < this.pages.size(); i++) {
            if (this.pages.get(i).getObjectNumber() == objectNumber) {
               return i;
            }
         }

         return -1;
      }
   }

   public PdfPageObject getPage(int index) {
      return this.loadPage(index);
   }

   public List<FloatSize> getPageSizes() {
      if (this.pages == null) {
         return Collections.emptyList();
      } else {
         List<FloatSize> sizes = new ArrayList<>(this.getPageCount());

         for (int i = 0; i < this.pages.size(); i++) {
            PdfObjectBase page = this.pages.get(i);
            if (page instanceof PdfPageObject) {
               sizes.add(((PdfPageObject)page).getPageSize());
            } else {
               PdfPageObject p = this.peekPage(i);
               if (p != null) {
                  sizes.add(p.getPageSize());
               } else {
                  sizes.add(null);
               }
            }
         }

         return sizes;
      }
   }

   public float getFirstPageWidth() {
      PdfPageObject firstPage = this.getPage(0);
      return null == firstPage ? 0.0F : firstPage.getWidth();
   }

   public float getFirstPageHeight() {
      PdfPageObject firstPage = this.getPage(0);
      return null == firstPage ? 0.0F : firstPage.getHeight();
   }

   protected PdfPageObject loadPage(int index) {
      if (this.pages != null && index >= 0 && index < this.getPageCount()) {
         try {
            PdfObjectBase page = this.pages.get(index);
            if (page instanceof PdfReference) {
               PdfReference ref = (PdfReference)page;
               PdfDictionary pageContent = (PdfDictionary)this.getObject(ref.getObjectNumber());
               if (((PdfName)pageContent.getEntry("Type")).getName().equals("Pages")) {
                  PdfArray kids = (PdfArray)pageContent.getEntry("Kids");
                  this.pages.set(index, kids.get(0));

                  for (int i = 1; i < kids.size(); i++) {
                     this.pages.add(index + i, kids.get(i));
                  }

                  PdfPageObject newPage = this.loadPage(index);
                  this.pages.set(index, newPage);
               } else {
                  PdfPageObject newPage = new PdfPageObject(this, ref.getObjectNumber(), ref.getGeneration(), pageContent);
                  this.pages.set(index, newPage);
               }
            }
         } catch (ParseException e) {
            Logger.logException(e);
            return null;
         }

         return (PdfPageObject)this.pages.get(index);
      } else {
         return null;
      }
   }

   private PdfPageObject peekPage(int index) {
      if (this.pages != null && index >= 0 && index < this.getPageCount()) {
         try {
            PdfObjectBase page = this.pages.get(index);
            if (page instanceof PdfPageObject) {
               return (PdfPageObject)page;
            } else if (!(page instanceof PdfReference)) {
               return null;
            } else {
               PdfDictionary pageContent = (PdfDictionary)this.getObject(((PdfReference)page).getObjectNumber());
               return ((PdfName)pageContent.getEntry("Type")).getName().equals("Pages") ? null : new PdfPageObject(this, pageContent);
            }
         } catch (ParseException e) {
            Logger.logException(e);
            return null;
         }
      } else {
         return null;
      }
   }

   public PdfDictionary getResources() {
      return this.resources;
   }

   public PdfDictionary getFont(String fontID) {
      return this.fontDicts.get(fontID);
   }

   public final PdfReference addIndirectObject(PdfObject obj) {
      if (this.nextObjectNumber < 1) {
         this.updateNextObjectNumber(1);
      }

      ObjectEntry entry = new ObjectEntry(obj, this.nextObjectNumber++, 0);
      this.objectCache.put(entry.getObjectNumber(), entry);
      return new PdfReference(entry.getObjectNumber());
   }

   public synchronized void appendDocumentBytes(byte[] documentBytes) throws ParseException, IOException, PdfException {
      this.appendDocument(new PdfDocument(documentBytes));
   }

   public synchronized void appendDocument(PdfDocumentBase document) throws ParseException, IOException, PdfException {
      this.insertDocument(document, -1);
   }

   public synchronized void insertDocumentBytes(byte[] attachmentDocumentBytes, int pageIndex) throws ParseException, IOException, PdfException {
      this.insertDocument(new PdfDocument(attachmentDocumentBytes), pageIndex);
   }

   public synchronized void insertDocument(PdfDocumentBase attachmentDocument, int pageIndex) throws ParseException, IOException, PdfException {
      PdfDocumentWriter writer = new PdfDocumentWriter(this);
      PdfDictionary catalog = this.getCatalog();
      writer.createEntry((PdfDictionary)catalog.resolveEntry("Pages"));
      PdfDictionary acroForm = (PdfDictionary)catalog.resolveEntry("AcroForm");
      if (acroForm == null) {
         acroForm = new PdfDictionary(this);
      }

      writer.createEntry(acroForm);
      if (catalog.resolveEntry("AcroForm") == null) {
         writer.getCatalog().putEntry("AcroForm", acroForm.toReference());
         writer.addCatalog();
      }

      int insertAfterIndex;
      if (pageIndex >= 0 && pageIndex < this.getPageCount()) {
         insertAfterIndex = pageIndex;
      } else {
         insertAfterIndex = this.getPageCount() - 1;
      }

      PdfPageObject lastPage = this.getPage(insertAfterIndex);
      if (lastPage == null) {
         throw new PdfException("The page with index '" + insertAfterIndex + " was not found.", pageIndex);
      } else {
         PdfDictionary lastPageDictionary = lastPage.getDictionary();
         PdfDictionary lastPagesDictionary = (PdfDictionary)lastPageDictionary.resolveEntry("Parent");
         if (!lastPagesDictionary.hasType("Pages")) {
            throw new PdfException(
               "The parent of the page '"
                  + lastPageDictionary.getObjectNumber()
                  + " 0 obj' to be inserted after does not have the type 'Pages'.",
               lastPageDictionary.getObjectNumber()
            );
         } else {
            Map<Integer, ObjectRef> attachmentXrefTable = attachmentDocument.xrefTable;
            List<Integer> keysToKeep = new ArrayList<>(attachmentXrefTable.keySet());
            Collections.sort(keysToKeep);
            List<Integer> pageNumbers = new ArrayList<>();

            for (Integer newObjectNo : attachmentDocument.getPageObjectNumbers()) {
               pageNumbers.add(newObjectNo + this.nextObjectNumber);
            }

            List<Integer> fieldsNumbers = new ArrayList<>();
            PdfDictionary attachedAcroForm = attachmentDocument.getAcroForm();
            if (attachedAcroForm != null) {
               PdfObject fields = attachedAcroForm.resolveEntry("Fields");
               if (fields instanceof PdfArray) {
                  for (PdfObjectBase field : (PdfArray)fields) {
                     fieldsNumbers.add(field.getObjectNumber() + this.nextObjectNumber);
                  }
               } else {
                  for (PdfDictionary field : attachmentDocument.getFormFieldDicts()) {
                     fieldsNumbers.add(field.getObjectNumber() + this.nextObjectNumber);
                  }
               }
            }

            int frontOfNextObjectKey = 0;

            for (Integer key : keysToKeep) {
               PdfObject obj = attachmentDocument.loadObject(key, false).getValue();
               if (obj != null) {
                  PdfDictionary dictEntry = null;
                  if (obj instanceof PdfDictionary) {
                     PdfDictionary dict = (PdfDictionary)obj;
                     if (dict.hasAnyType("Pages", "Catalog", "StructTreeRoot", "Metadata", "OutputIntent")) {
                        continue;
                     }

                     if (dict.hasType("Page")) {
                        dictEntry = dict;
                     }

                     Logger.logTrace("Adding PDFDictionary with number " + key + " with " + dict.getKeys().toString() + ".");
                  } else {
                     Logger.logTrace("Adding PDFObject with number " + key + " of type " + PdfObjectBase.toPdfString(obj));
                  }

                  int objNo = writer.registerObject(obj, this.nextObjectNumber);
                  if (frontOfNextObjectKey < objNo) {
                     frontOfNextObjectKey = objNo;
                  }

                  if (dictEntry != null) {
                     dictEntry.putEntry("Parent", lastPagesDictionary.toReference());
                  }
               }
            }

            this.updateNextObjectNumber(frontOfNextObjectKey + 1);
            if (!acroForm.hasEntry("Fields")) {
               acroForm.putEntry("Fields", new PdfArray());
            }

            PdfArray fieldsArray = (PdfArray)acroForm.resolveEntry("Fields");
            if (acroForm.getEntry("Fields") instanceof PdfReference) {
               writer.createEntry(fieldsArray);
            }

            for (Integer fieldNumber : fieldsNumbers) {
               fieldsArray.append(new PdfReference(fieldNumber));
            }

            boolean first = true;
            PdfDictionary pagesDictOrLastPage = lastPagesDictionary;

            // update the Kids and Count entries of the page tree up to the root
            while (pagesDictOrLastPage != null && pagesDictOrLastPage.hasType("Pages")) {
               PdfDictionary pagesCopy = pagesDictOrLastPage.copy();

               try {
                  boolean kidsIsReference = pagesCopy.getEntry("Kids") instanceof PdfReference;
                  PdfArray kids = (PdfArray)pagesCopy.resolveEntry("Kids");
                  if (kids != null) {
                     PdfInteger count = (PdfInteger)pagesCopy.getEntry("Count");
                     if (kids.size() > count.intValue()) {
                        Logger.logWarning("The number of elements in Kids array is bigger than the value of Count in Pages object " + pagesCopy.getObjectNumber() + " 0 obj.");
                     }

                     if (first) {
                        if (pageIndex >= 0) {
                           int offset = 0;

                           for (Integer pageNumber : pageNumbers) {
                              kids.insert(pageIndex + offset, new PdfReference(pageNumber));
                              offset++;
                           }
                        } else {
                           for (Integer pageNumber : pageNumbers) {
                              kids.append(new PdfReference(pageNumber));
                           }
                        }

                        if (kidsIsReference) {
                           writer.createEntry(kids);
                        }

                        pagesCopy.putEntry("Count", new PdfInteger(kids.size()));
                     } else {
                        pagesCopy.putEntry("Count", new PdfInteger(count.intValue() + pageNumbers.size()));
                     }
                  }

                  writer.createEntry(pagesCopy);
                  first = false;
                  pagesDictOrLastPage = (PdfDictionary)pagesCopy.resolveEntry("Parent");
               } catch (ParseException e) {
                  throw new ParseException("cannot add document while this instance has no pages object: " + e.getMessage(), -1);
               }
            }

            this.documentData = writer.buildUpdatedBytes();
            this.trailers.clearRevisions();
            this.xrefTable.clear();
            this.objectCache.clear();
            this.pages.clear();
            this.catalog = null;
            this.formFieldDicts = null;
            this.formFields = null;
            this.parseDocument();
         }
      }
   }

   protected PdfDictionary getCatalog() throws ParseException {
      if (this.catalog == null) {
         PdfDictionary documentCatalog = this.trailers.getFirstDocument();
         PdfReference rootObject = (PdfReference)documentCatalog.getEntry("Root");
         if (null == rootObject) {
            for (PdfDictionary trailer : this.trailers.getDocuments()) {
               if (trailer.hasEntry("Root")) {
                  PdfObjectBase root = trailer.getEntry("Root");
                  documentCatalog.putEntry("Root", root);
                  this.catalog = (PdfDictionary)this.getObject(root.getObjectNumber());
                  break;
               }
            }

            if (this.catalog == null) {
               throw new ParseException("No Root found in PDF trailer.", 0);
            }
         } else {
            this.catalog = (PdfDictionary)this.getObject(rootObject.getObjectNumber());
            if (this.catalog.getObjectNumber() != rootObject.getObjectNumber()) {
               throw new ParseException("Error when XREF section was read. The object number of the root reference does not match the pages catalaog object number.", 0);
            }
         }
      }

      return this.catalog;
   }

   public PdfDictionary getAcroForm() throws ParseException {
      PdfObject acroFormEntry = this.getCatalog().resolveEntry("AcroForm");
      if (acroFormEntry == null) {
         return null;
      } else if (!(acroFormEntry instanceof PdfDictionary)) {
         Logger.logWarning("Ignored the PDF's AcroForm since it is not a Dictionary.");
         return null;
      } else {
         return (PdfDictionary)acroFormEntry;
      }
   }

   protected PdfDictionary getPagesRoot() throws ParseException {
      PdfReference pagesRoot = (PdfReference)this.getCatalog().getEntry("Pages");
      if (null == pagesRoot) {
         throw new ParseException("No Pages found in PDF document.", 0);
      } else {
         return (PdfDictionary)this.getObject(pagesRoot.getObjectNumber());
      }
   }

   protected void loadSignatures() throws ParseException {
      if (this.signatureDicts == null) {
         this.loadSignatureDictionaries();
      }

      this.signatures = new ArrayList<>();

      for (PdfDictionary sigDict : this.signatureDicts) {
         int number = sigDict.getObjectNumber();
         int signatureNumber = this.signatures.size();
         PdfName subFilter = (PdfName)sigDict.getEntry("SubFilter");
         PdfArray range = (PdfArray)sigDict.getEntry("ByteRange");
         if (null == range) {
            throw new ParseException("ByteRange of signature #" + signatureNumber + " missing in signature dictionary with number " + number, 0);
         }

         if (range.size() != 4) {
            throw new ParseException(
               "ByteRange of signature #"
                  + signatureNumber
                  + " in signature dictionary with number "
                  + number
                  + " has "
                  + range.size()
                  + " entries instead of 4.",
               0
            );
         }

         Logger.logTrace("Signature ByteRange is " + range);
         int startIndex1 = ((PdfNumber)range.get(0)).intValue();
         int length1 = ((PdfNumber)range.get(1)).intValue();
         int startIndex2 = ((PdfNumber)range.get(2)).intValue();
         int length2 = ((PdfNumber)range.get(3)).intValue();
         if (startIndex1 < 0
            || length1 < 0
            || startIndex2 < 0
            || length2 < 0
            || startIndex1 > this.documentData.length - length1
            || startIndex2 > this.documentData.length - length2) {
            throw new ParseException(
               "ByteRange of signature #"
                  + signatureNumber
                  + " in signature dictionary with number "
                  + number
                  + " is out of the range of the document. The signature is invalid.",
               0
            );
         }

         PdfHexString contents = (PdfHexString)sigDict.getEntry("Contents");
         if (null == contents) {
            throw new ParseException("Contents (signature) missing in signature dictionary with number " + number, 0);
         }

         byte[] signature = contents.getBytes();
         PdfObjectBase certificateBytes = sigDict.getEntry("Cert");
         byte[] signerCertficate = null;
         if (certificateBytes != null) {
            if (certificateBytes instanceof PdfArray) {
               certificateBytes = ((PdfArray)certificateBytes).get(0);
            }

            if (certificateBytes instanceof PdfHexString) {
               signerCertficate = ((PdfTextObject)certificateBytes).getBytes();
            } else if (certificateBytes instanceof PdfString) {
               signerCertficate = ((PdfTextObject)certificateBytes).getBytes();
            }
         }

         int eofIndex = startIndex2 + length2 - 1;
         if (eofIndex > this.documentData.length) {
            throw new ParseException(
               "ByteRange of signature #"
                  + signatureNumber
                  + " in signature dictionary with number "
                  + number
                  + " points behind the end of document. The signature is invalid.",
               0
            );
         }

         while (eofIndex > 0 && (this.documentData[eofIndex] == 10 || this.documentData[eofIndex] == 13)) {
            eofIndex--;
         }

         byte[] eof = new byte[5];
         if (eofIndex >= eof.length - 1) {
            System.arraycopy(this.documentData, eofIndex - eof.length + 1, eof, 0, eof.length);
         }
         if (!"%%EOF".equals(new String(eof, StandardCharsets.UTF_8))) {
            Logger.logError(
               "Signature #"
                  + signatureNumber
                  + " in signature dictionary with number "
                  + number
                  + " does not refer to the complete PDF."
            );
         }

         Date signatureDate = null;
         SignedData signedData;
         if (subFilter.getName().equals("adbe.x509.rsa_sha1")) {
            try {
               byte[] data = new byte[length1 + length2];
               System.arraycopy(this.documentData, startIndex1, data, 0, length1);
               System.arraycopy(this.documentData, startIndex2, data, length1, length2);
               signedData = new SignedData(data, null);
            } catch (Exception e) {
               Logger.logException(e);
               throw new ParseException(
                  "Signature #"
                     + signatureNumber
                     + " in signature dictionary with number "
                     + number
                     + " cannot be parsed: "
                     + e,
                  0
               );
            }
         } else if (subFilter.getName().equals("ETSI.RFC3161")) {
            TimeStampToken timestampToken;

            try {
               timestampToken = new TimeStampToken(new ByteArrayInputStream(signature));
               signedData = new SignedData(signature);
            } catch (Exception e) {
               Logger.logException(e);
               throw new ParseException(
                  "Document time-stamp #"
                     + signatureNumber
                     + " in signature dictionary with number "
                     + number
                     + " cannot be parsed: "
                     + e,
                  0
               );
            }

            signatureDate = timestampToken.getSigningTime();
         } else {
            try {
               signedData = new SignedData(signature);
            } catch (Exception e) {
               Logger.logException(e);
               throw new ParseException(
                  "Signature #"
                     + signatureNumber
                     + " in signature dictionary with number "
                     + number
                     + " cannot be parsed: "
                     + e,
                  0
               );
            }

            int numberOfSI = signedData.getSignatureCount();
            if (numberOfSI > 1) {
               Logger.logWarning(
                  "Signature #"
                     + signatureNumber
                     + " in signature dictionary with number "
                     + number
                     + " has "
                     + numberOfSI
                     + " SignerInfos."
               );
            } else if (numberOfSI == 0) {
               throw new ParseException(
                  "Signature #"
                     + signatureNumber
                     + " in signature dictionary with number "
                     + number
                     + " does not contain any SignerInfo",
                  0
               );
            }
         }

         if (null == signatureDate) {
            PdfObjectBase signTimeObject = sigDict.getEntry("M");
            if (null != signTimeObject) {
               String timeString;
               if (signTimeObject instanceof PdfHexString) {
                  PdfHexString signTimeHexString = (PdfHexString)signTimeObject;
                  timeString = new String(signTimeHexString.getBytes(), StandardCharsets.UTF_8);
               } else {
                  timeString = ((PdfString)signTimeObject).getText();
               }

               signatureDate = PdfDateParser.parseDate(timeString);
               if (signatureDate == null) {
                  try {
                     signatureDate = signedData.getSigningTime(0);
                  } catch (Exception e) {
                     Logger.logExceptionWithMessage(e, "Could not get signing time from signature: " + e.getMessage());
                  }
               }
            } else {
               Logger.logWarning(
                  "Did not find a signing time entry M in signature dictionary. Using the signing time from CMS signature. However, ETSI 319142-1 v1.1.0 states SPO: \"signing-time attribute in CMS\" \"shall not be present\"."
               );
               signatureDate = signedData.getSigningTime(0);
            }
         }

         int revisionIndex = this.trailers.getRevisionNumber(number);
         boolean isLastRevision = revisionIndex == this.trailers.getRevisionCount() - 1;
         PdfSignature signature1 = new PdfSignature(
            this.documentData,
            startIndex1,
            length1,
            startIndex2,
            length2,
            signedData,
            signature,
            signerCertficate,
            this.certificates,
            this.ocspResponses,
            this.crls,
            number,
            signatureDate,
            subFilter.getName(),
            sigDict,
            revisionIndex,
            isLastRevision
         );
         this.signatures.add(signature1);
      }

      if (this.signatures.isEmpty()) {
         throw new ParseException("No signature found in this PDF document.", 0);
      } else {
         if (this.signatures.size() > 1) {
            this.signatures.sort(Comparator.comparing(PdfSignature::getSignDate, Comparator.nullsLast(Date::compareTo)));
         }
      }
   }

   public final PdfSignature[] getSignatures() throws ParseException {
      if (this.signatures == null) {
         this.loadSignatures();
      }

      return this.signatures.toArray(new PdfSignature[0]);
   }

   private void loadSignatureDictionaries() throws ParseException {
      if (this.signatureDicts == null) {
         this.signatureDicts = new ArrayList<>();
         this.signatureAnnotationDicts = new ArrayList<>();
         ArrayList<String> signatureObjects = new ArrayList<>();
         PdfDictionary catalog = this.getCatalog();

         try {
            this.loadDocumentSecurityStore(catalog);
         } catch (Exception e) {
            Logger.logException(e);
         }

         boolean includeNullFields = false;
         List<PdfDictionary> formFieldSignatures = this.findSignatureDictionaries(signatureObjects, includeNullFields);
         this.signatureDicts.addAll(formFieldSignatures);
         int pages = this.getPageCount();

         for (int pg = 0; pg < pages; pg++) {
            PdfPageObject currentPage = this.getPage(pg);
            if (currentPage.hasAnnotations()) {
               for (PdfDictionary annot : currentPage.getAnnotations()) {
                  PdfObject annotRect = annot.resolveEntry("Rect");
                  PdfDictionary sigDic = findSignatureDictionary(annot, includeNullFields);
                  if (sigDic != null) {
                     int ndx = signatureObjects.indexOf(sigDic.objectNumber + " " + sigDic.generation);
                     if (ndx < 0) {
                        sigDic.putEntry("Prop_Rect", annotRect);
                        sigDic.putEntry("Prop_NumberOfPage", new PdfInteger(pg));
                        this.signatureDicts.add(sigDic);
                     } else {
                        this.signatureDicts.get(ndx).putEntry("Prop_NumberOfPage", new PdfInteger(pg));
                     }
                  } else if (annot.hasEntry("NM")) {
                     PdfObjectBase entry = annot.getEntry("NM");
                     if (entry instanceof PdfTextObject && ((PdfTextObject)entry).startsWith("sigannotation_")) {
                        this.signatureAnnotationDicts.add(annot);
                     }
                  }
               }
            }
         }
      }
   }

   private void loadDocumentSecurityStore(PdfDictionary catalog) throws ParseException {
      HashSet<Integer> objectNumbers = new HashSet<>();
      PdfObject dss = catalog.resolveEntry("DSS");
      if (dss != null) {
         if (!(dss instanceof PdfDictionary)) {
            Logger.logWarning("Ignored the PDF's Document Security Store since it is not a Dictionary.");
         } else {
            PdfDictionary dssDictionary = (PdfDictionary)dss;
            objectNumbers.add(dssDictionary.getObjectNumber());
            LinkedList<X509Cert> certificatesList = new LinkedList<>();
            LinkedList<OcspResponse> ocspResponsesList = new LinkedList<>();
            LinkedList<SignedRevocationList> crlsList = new LinkedList<>();
            PdfObject vriObject = dssDictionary.resolveEntry("VRI");
            if (null != vriObject) {
               if (!(vriObject instanceof PdfDictionary)) {
                  Logger.logWarning(
                     "Ignored the PDF's Validation Related Information (VRI) in the Document Security Store (DSS) since it is not a Dictionary."
                  );
               } else {
                  PdfDictionary vri = (PdfDictionary)vriObject;
                  objectNumbers.add(vri.getObjectNumber());
                  Logger.logTrace(
                     "Ignored the PDF's Validation Related Information (VRI) in the Document Security Store (DSS) since the VRI is superfluous"
                  );

                  for (String key : vri.getKeys()) {
                     PdfObjectBase vriEntry = vri.getEntry(key);
                     if (!(vriEntry instanceof PdfReference)) {
                        Logger.logWarning(
                           "Ignored an entry in the PDF's Validation Related Information (VRI) in the Document Security Store (DSS) since it is not a reference to a dictionary."
                        );
                     } else {
                        PdfObjectBase resolved = ((PdfReference)vriEntry).resolve(this);
                        if (!(resolved instanceof PdfDictionary)) {
                           Logger.logWarning(
                              "Ignored an entry in the PDF's Validation Related Information (VRI) in the Document Security Store (DSS) since it is not a dictionary."
                           );
                        } else {
                           PdfDictionary vriDictionary = (PdfDictionary)resolved;
                           objectNumbers.add(vriDictionary.getObjectNumber());
                           this.collectOcspObjects(vriDictionary, "Cert", objectNumbers);
                           this.collectOcspObjects(vriDictionary, "CRL", objectNumbers);
                           this.collectOcspObjects(vriDictionary, "OCSP", objectNumbers);
                        }
                     }
                  }
               }
            }

            PdfObject certsObject = dssDictionary.resolveEntry("Certs");
            if (null != certsObject) {
               if (!(certsObject instanceof PdfArray)) {
                  Logger.logWarning("Ignored the PDF's Certs in the Document Security Store (DSS) since it is not an Array.");
               } else {
                  PdfArray certsArray = (PdfArray)certsObject;
                  objectNumbers.add(certsArray.getObjectNumber());

                  for (PdfObjectBase certsEntryObject : certsArray) {
                     if (!(certsEntryObject instanceof PdfReference)) {
                        Logger.logWarning(
                           "Ignored an entry in the PDF's Certs in the Document Security Store (DSS) since it is not a reference to a stream."
                        );
                     } else {
                        PdfObjectBase resolved = ((PdfReference)certsEntryObject).resolve(this);
                        if (!(resolved instanceof PdfDictionary)) {
                           Logger.logWarning(
                              "Ignored an entry referenced by the PDF's Certs in the Document Security Store (DSS) since it is not a stream."
                           );
                        } else {
                           PdfDictionary certsStream = (PdfDictionary)resolved;
                           objectNumbers.add(certsStream.getObjectNumber());
                           byte[] certsStreamData = certsStream.getStreamBytes();
                           if (null == certsStreamData) {
                              Logger.logWarning(
                                 "Ignored an entry referenced by the PDF's Certs in the Document Security Store (DSS) since its stream content is null."
                              );
                           } else {
                              try {
                                 certificatesList.add(new X509Cert(certsStreamData));
                              } catch (Exception e) {
                                 Logger.logWarning(
                                    "Ignored an entry referenced by the PDF's Certs in the Document Security Store (DSS) since its stream content is not a DER encoded certificate: "
                                       + e.getMessage()
                                 );
                                 Logger.logException(e);
                              }
                           }
                        }
                     }
                  }
               }
            }

            PdfObject ocspsObject = dssDictionary.resolveEntry("OCSPs");
            if (null != ocspsObject) {
               if (!(ocspsObject instanceof PdfArray)) {
                  Logger.logWarning("Ignored the PDF's OCSPs in the Document Security Store (DSS) since it is not an Array.");
               } else {
                  PdfArray ocspsArray = (PdfArray)ocspsObject;
                  objectNumbers.add(ocspsArray.getObjectNumber());

                  for (PdfObjectBase ocspsEntryObject : ocspsArray) {
                     if (!(ocspsEntryObject instanceof PdfReference)) {
                        Logger.logWarning(
                           "Ignored an entry in the PDF's OCSPs in the Document Security Store (DSS) since it is not a reference to a stream."
                        );
                     } else {
                        PdfObjectBase resolved = ((PdfReference)ocspsEntryObject).resolve(this);
                        if (!(resolved instanceof PdfDictionary)) {
                           Logger.logWarning(
                              "Ignored an entry referenced by the PDF's OCSPs in the Document Security Store (DSS) since it is not a stream."
                           );
                        } else {
                           PdfDictionary ocspStream = (PdfDictionary)resolved;
                           objectNumbers.add(ocspStream.getObjectNumber());
                           byte[] ocspStreamData = ocspStream.getStreamBytes();
                           if (null == ocspStreamData) {
                              Logger.logWarning(
                                 "Ignored an entry referenced by the PDF's OCSPs in the Document Security Store (DSS) since its stream content is null."
                              );
                           } else {
                              try {
                                 ocspResponsesList.add(new OcspResponse(ocspStreamData));
                              } catch (Exception e) {
                                 Logger.logWarning(
                                    "Ignored an entry referenced by the PDF's OCSPs in the Document Security Store (DSS) since its stream content is not a DER encoded OCSP response: "
                                       + e.getMessage()
                                 );
                                 Logger.logException(e);
                              }
                           }
                        }
                     }
                  }
               }
            }

            PdfObject crlsObject = dssDictionary.resolveEntry("CRLs");
            if (null != crlsObject) {
               if (!(crlsObject instanceof PdfArray)) {
                  Logger.logWarning(
                     "Ignored the PDF's CRLs in the Document Security Store (DSS) since it is not an Array."
                  );
               } else {
                  PdfArray crlsArray = (PdfArray)crlsObject;
                  objectNumbers.add(crlsArray.getObjectNumber());

                  for (PdfObjectBase crlsEntryObject : crlsArray) {
                     if (!(crlsEntryObject instanceof PdfReference)) {
                        Logger.logWarning(
                           "Ignored an entry in the PDF's CRLs in the Document Security Store (DSS) since it is not a reference to a stream."
                        );
                     } else {
                        PdfObjectBase resolved = ((PdfReference)crlsEntryObject).resolve(this);
                        if (!(resolved instanceof PdfDictionary)) {
                           Logger.logWarning(
                              "Ignored an entry referenced by the PDF's CRLs in the Document Security Store (DSS) since it is not a stream."
                           );
                        } else {
                           PdfDictionary crlStream = (PdfDictionary)resolved;
                           objectNumbers.add(crlStream.getObjectNumber());
                           byte[] crlStreamData = crlStream.getStreamBytes();
                           if (null == crlStreamData) {
                              Logger.logWarning(
                                 "Ignored an entry referenced by the PDF's CRLs in the Document Security Store (DSS) since its stream content is null."
                              );
                           } else {
                              try {
                                 Asn1Object asn1Data = DerParser.parseDer(crlStreamData);
                                 crlsList.add(new SignedRevocationList((Sequence)asn1Data));
                              } catch (Exception e) {
                                 Logger.logWarning(
                                    "Ignored an entry referenced by the PDF's CRLs in the Document Security Store (DSS) since its stream content is not a DER encoded CRL: "
                                       + e.getMessage()
                                 );
                                 Logger.logException(e);
                              }
                           }
                        }
                     }
                  }
               }
            }

            this.certificates = certificatesList.toArray(new X509Cert[0]);
            this.ocspResponses = ocspResponsesList.toArray(new OcspResponse[0]);
            this.crls = crlsList.toArray(new SignedRevocationList[0]);
         }
      }
   }

   protected OcspResponse[] getOcspResponses() {
      return this.ocspResponses;
   }

   private void collectOcspObjects(PdfDictionary vriDictionary, String revokeOCSPKey, Set<Integer> streams) throws ParseException {
      PdfObject revokeOCSPObject = vriDictionary.resolveEntry(revokeOCSPKey);
      if (null != revokeOCSPObject) {
         if (!(revokeOCSPObject instanceof PdfArray)) {
            Logger.logWarning("Ignored the OCSP entry in the PDF's VRI since it is not a Dictionary.");
         } else {
            PdfArray ocspsArray = (PdfArray)revokeOCSPObject;
            streams.add(ocspsArray.getObjectNumber());
            int size = ocspsArray.size();

            for (int i = 0; i < size; i++) {
               PdfObjectBase ocspsEntryObject = ocspsArray.get(i);
               if (!(ocspsEntryObject instanceof PdfReference)) {
                  Logger.logWarning(
                     "Ignored an entry in the PDF's OCSPs in the VRI since it is not a reference to a stream."
                  );
               } else {
                  PdfObjectBase resolved = ((PdfReference)ocspsEntryObject).resolve(this);
                  if (!(resolved instanceof PdfDictionary)) {
                     Logger.logWarning(
                        "Ignored an entry referenced by the PDF's OCSPs in the VRI since it is not a stream."
                     );
                  } else {
                     streams.add(((PdfDictionary)resolved).getObjectNumber());
                  }
               }
            }
         }
      }
   }

   private static PdfDictionary findSignatureDictionary(PdfDictionary property, boolean includeNullFields) throws ParseException {
      if (!PdfSignature.isSignatureField(property)) {
         return null;
      } else if (includeNullFields) {
         return property;
      } else {
         PdfDictionary sigDict = property.getTyped("V", PdfDictionary.class);
         if (null == sigDict) {
            if (property.getEntry("SubFilter") == null) {
               return null;
            }

            sigDict = property;
         }

         sigDict.putEntry("Prop_Formfield", property);
         sigDict.putEntry("Prop_Page", property.getEntry("P"));
         PdfName subFilter = (PdfName)sigDict.getEntry("SubFilter");
         if (null != subFilter) {
            String subFilterValue = subFilter.getName();
            if (!subFilterValue.equals("adbe.pkcs7.detached")
               && !subFilterValue.equals("ETSI.CAdES.detached")
               && !subFilterValue.equals("ETSI.RFC3161")
               && !subFilterValue.equals("adbe.pkcs7.sha1")
               && !subFilterValue.equals("adbe.x509.rsa_sha1")) {
               Logger.logWarning(
                  "PDF object "
                     + sigDict.getObjectNumber()
                     + " could be a signature dictionary but uses an unknown filter "
                     + subFilterValue
               );
            } else {
               PdfName filter = (PdfName)sigDict.getEntry("Filter");
               String filterValue = null == filter ? "<null>" : filter.getName();
               Logger.logTrace("PDF object " + sigDict.getObjectNumber() + " is a signature dictionary using filter " + subFilterValue + " and filter " + filterValue);
               return sigDict;
            }
         }

         return null;
      }
   }

   public final List<ParsedFormField> getFormFields() throws ParseException {
      if (this.formFields != null) {
         return this.formFields;
      } else {
         List<PdfDictionary> ffields = this.getFormFieldDicts();
         this.formFields = new ArrayList<>();

         for (PdfDictionary field : ffields) {
            this.formFields.add(ParsedFormField.create(field));
         }

         return this.formFields;
      }
   }

   public final boolean hasFormFields() throws ParseException {
      return CollectionUtils.isNotEmpty(this.getFormFields());
   }

   protected List<PdfDictionary> getFormFieldDicts() throws ParseException {
      if (this.formFieldDicts != null) {
         return this.formFieldDicts;
      } else {
         this.formFieldDicts = new ArrayList<>();
         PdfDictionary acroForm = this.getAcroForm();
         if (null != acroForm) {
            PdfObject fieldsObject = acroForm.resolveEntry("Fields");
            if (fieldsObject instanceof PdfArray) {
               PdfArray fieldsArray = (PdfArray)fieldsObject;
               List<PdfDictionary> still = new ArrayList<>();

               for (PdfObjectBase fieldsEntryObject : fieldsArray) {
                  if (fieldsEntryObject instanceof PdfReference) {
                     PdfObjectBase resolved = ((PdfReference)fieldsEntryObject).resolve(this);
                     if (resolved instanceof PdfDictionary) {
                        still.add((PdfDictionary)resolved);
                     } else {
                        Logger.logWarning("Unknown type of object referenced in fields array: " + PdfObjectBase.toPdfString(resolved));
                     }
                  } else if (fieldsEntryObject instanceof PdfDictionary) {
                     still.add((PdfDictionary)fieldsEntryObject);
                  } else {
                     Logger.logWarning("Unknown type of object in fields array: " + PdfObjectBase.toPdfString(fieldsEntryObject));
                  }
               }

               int position = 0;

               // the list grows while the kids of fields are appended
               while (position < still.size()) {
                  PdfDictionary field = still.get(position++);
                  if (field.hasEntry("Kids")) {
                     PdfArray kids = (PdfArray)field.resolveEntry("Kids");
                     int size = kids.size();

                     for (int i = 0; i < size; i++) {
                        PdfObjectBase kidsEntryObject = kids.get(i);
                        if (kidsEntryObject instanceof PdfReference) {
                           still.add((PdfDictionary)((PdfReference)kidsEntryObject).resolve(this));
                        }
                     }
                  } else {
                     field.putEntry("Prop_Rect", field.resolveEntry("Rect"));
                     if (!field.hasEntry("Prop_NumberOfPage")) {
                        int number = field.getPageNumber();
                        if (number < 0) {
                           int pages = this.getPageCount();

                           for (int pageIndex = 0; pageIndex < pages && number < 0; pageIndex++) {
                              for (PdfDictionary annotation : this.getPage(pageIndex).getAnnotations()) {
                                 if (field.getObjectNumber() == annotation.getObjectNumber()) {
                                    number = pageIndex;
                                    break;
                                 }
                              }
                           }
                        }

                        field.putEntry("Prop_NumberOfPage", new PdfInteger(number));
                     }

                     this.formFieldDicts.add(field);
                  }
               }
            }
         }

         return this.formFieldDicts;
      }
   }

   public List<SignatureField> getEmptySignatureFields() throws ParseException, PdfException {
      List<PdfDictionary> sigDictionaries = this.findSignatureDictionaries(null, true);
      List<SignatureField> sigFormFields = new ArrayList<>();

      for (PdfDictionary dict : sigDictionaries) {
         if (dict.resolveEntry("V") == null) {
            sigFormFields.add(toSignatureField(dict));
         }
      }

      return sigFormFields;
   }

   private List<PdfDictionary> findSignatureDictionaries(List<String> signatureObjects, boolean includeNullFields) throws ParseException {
      List<PdfDictionary> properties = this.getFormFieldDicts();
      List<PdfDictionary> sigDictionaries = new ArrayList<>();

      for (PdfDictionary property : properties) {
         PdfDictionary sigDict = findSignatureDictionary(property, includeNullFields);
         if (sigDict != null) {
            if (signatureObjects != null) {
               signatureObjects.add(sigDict.objectNumber + " " + sigDict.generation);
            }

            sigDictionaries.add(sigDict);
         }
      }

      return sigDictionaries;
   }

   private List<ObjectEntry> createFont(String placement, boolean useRealFont, boolean forceCompression) throws ParseException {
      byte[] timesNewRomanProgram = CharWidths.loadFontProgram("TimesNewRoman");
      if (timesNewRomanProgram != null && !useRealFont) {
         List<ObjectEntry> entries = new ArrayList<>();
         PdfDictionary fontObject = new PdfDictionary(this);
         entries.add(new ObjectEntry(fontObject, this.nextObjectNumber++, 0));
         fontObject.putEntry("Type", PdfName.FONT);
         fontObject.putEntry("Subtype", PdfName.TYPE1);
         fontObject.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
         fontObject.putEntry("BaseFont", PdfName.TIMES_NEW_ROMAN_SUBSET);
         fontObject.putEntry("FirstChar", new PdfInteger(32));
         fontObject.putEntry("LastChar", new PdfInteger(252));
         fontObject.putEntry("Widths", new PdfArray(CharWidths.TIMES_WIDTHS));
         PdfDictionary fontDescriptor = new PdfDictionary(this);
         ObjectEntry fontDescriptorEntry = new ObjectEntry(fontDescriptor, this.nextObjectNumber++, 0);
         entries.add(fontDescriptorEntry);
         fontObject.putEntry("FontDescriptor", new PdfReference(fontDescriptorEntry));
         fontDescriptor.putEntry("Type", PdfName.FONT_DESCRIPTOR);
         fontDescriptor.putEntry("FontName", PdfName.TIMES_NEW_ROMAN_SUBSET);
         fontDescriptor.putEntry("Flags", PdfInteger.FOUR);
         fontDescriptor.putEntry("Ascent", new PdfInteger(834));
         fontDescriptor.putEntry("CapHeight", new PdfInteger(834));
         fontDescriptor.putEntry("Descent", new PdfInteger(-218));
         fontDescriptor.putEntry("ItalicAngle", PdfInteger.ZERO);
         fontDescriptor.putEntry("StemV", new PdfInteger(139));
         fontDescriptor.putEntry("FontBBox", new PdfArray(new int[]{-70, -218, 932, 834}));
         fontDescriptor.putEntry("MissingWidth", new PdfInteger(250));
         fontDescriptor.putEntry(
            "CharSet",
            new PdfString(
               "/A/Adieresis/B/C/D/E/Euro/F/G/H/I/J/K/L/M/N/O/Odieresis/P/Q/R/S/T/U/Udieresis/V/W/X/Y/Z/a/aacute/acircumflex/adieresis/agrave/ampersand/asciicircum/asciitilde/asterisk/at/b/backslash/braceleft/braceright/bracketleft/bracketright/c/colon/comma/d/degree/dollar/e/eacute/ecircumflex/egrave/eight/equal/exclam/f/five/four/g/germandbls/greater/h/hyphen/i/j/k/l/less/m/n/nine/numbersign/o/oacute/odieresis/ograve/one/p/parenleft/parenright/percent/period/plus/q/question/quotedblleft/quotesingle/r/s/section/semicolon/seven/six/slash/space/t/three/two/u/ucircumflex/udieresis/underscore/v/w/x/y/z/zero"
            )
         );
         PdfDictionary fontFile = new PdfDictionary(this);
         ObjectEntry fontFileEntry = new ObjectEntry(fontFile, this.nextObjectNumber++, 0);
         entries.add(fontFileEntry);
         fontDescriptor.putEntry("FontFile3", new PdfReference(fontFileEntry));
         fontFile.putEntry("Filter", PdfName.FLATE_DECODE);
         fontFile.putEntry("Subtype", PdfName.OPEN_TYPE);
         fontFile.putEntry("Length", new PdfInteger(timesNewRomanProgram.length));
         fontFile.setStreamContent(timesNewRomanProgram, false, forceCompression);
         return entries;
      } else {
         return this.buildStandardFonts(placement);
      }
   }

   private List<ObjectEntry> createSignPainterFont(String placement, boolean useRealFont, boolean forceCompression) throws ParseException {
      byte[] signPainterProgram = CharWidths.loadFontProgram("SignPainter-HouseScript");
      if (signPainterProgram == null) {
         return this.createFont(placement, useRealFont, forceCompression);
      } else {
         List<ObjectEntry> entries = new ArrayList<>();
         PdfDictionary fontObject = new PdfDictionary(this);
         entries.add(new ObjectEntry(fontObject, this.nextObjectNumber++, 0));
         fontObject.putEntry("Type", PdfName.FONT);
         fontObject.putEntry("Subtype", PdfName.TYPE1);
         fontObject.putEntry("BaseFont", new PdfName("/BAAAAA+SignPainter-HouseScript"));
         fontObject.putEntry("FirstChar", PdfInteger.ZERO);
         fontObject.putEntry("LastChar", new PdfInteger(102));
         fontObject.putEntry("Widths", new PdfArray(CharWidths.SIGN_PAINTER_WIDTHS));
         PdfDictionary fontDescriptor = new PdfDictionary(this);
         ObjectEntry fontDescriptorEntry = new ObjectEntry(fontDescriptor, this.nextObjectNumber++, 0);
         entries.add(fontDescriptorEntry);
         fontObject.putEntry("FontDescriptor", new PdfReference(fontDescriptorEntry));
         fontDescriptor.putEntry("Type", PdfName.FONT_DESCRIPTOR);
         fontDescriptor.putEntry("FontName", new PdfName("/BAAAAA+SignPainter-HouseScript"));
         fontDescriptor.putEntry("Flags", new PdfInteger(68));
         fontDescriptor.putEntry("Ascent", new PdfInteger(911));
         fontDescriptor.putEntry("Descent", new PdfInteger(-489));
         fontDescriptor.putEntry("CapHeight", new PdfInteger(911));
         fontDescriptor.putEntry("ItalicAngle", new PdfInteger(-30));
         fontDescriptor.putEntry("StemV", new PdfInteger(80));
         fontDescriptor.putEntry("FontBBox", new PdfArray(new int[]{-307, -489, 1082, 912}));
         PdfDictionary fontToUnicode = new PdfDictionary(this);
         ObjectEntry fontToUnicodeEntry = new ObjectEntry(fontToUnicode, this.nextObjectNumber++, 0);
         entries.add(fontToUnicodeEntry);
         fontObject.putEntry("ToUnicode", new PdfReference(fontToUnicodeEntry));
         fontToUnicode.setStreamContent(CharWidths.loadToUnicodeCMap("SignPainter-HouseScript"), true, forceCompression);
         PdfDictionary fontFile = new PdfDictionary(this);
         ObjectEntry fontFileEntry = new ObjectEntry(fontFile, this.nextObjectNumber++, 0);
         entries.add(fontFileEntry);
         fontDescriptor.putEntry("FontFile", new PdfReference(fontFileEntry));
         fontFile.putEntry("Length1", new PdfInteger(2214));
         fontFile.putEntry("Length2", new PdfInteger(21677));
         fontFile.putEntry("Length3", new PdfInteger(532));
         fontFile.setStreamContent(signPainterProgram, true, forceCompression);
         return entries;
      }
   }

   private List<ObjectEntry> buildStandardFonts(String objectEntryKey) throws ParseException {
      if (!this.hasPdfAOutputIntent()) {
         PdfDictionary baseFont = PdfFontFactory.createHelveticaFont(objectEntryKey, this);
         ObjectEntry fontEntry = new ObjectEntry(baseFont, this.nextObjectNumber++, 0);
         List<ObjectEntry> l = new ArrayList<>();
         l.add(fontEntry);
         return l;
      } else {
         // PDF/A requires an embedded font
         PdfDictionary fontObject = new PdfDictionary(this);
         fontObject.putEntry("Type", PdfName.FONT);
         fontObject.putEntry("Subtype", PdfName.TRUE_TYPE);
         fontObject.putEntry("BaseFont", PdfName.INTER_18PT_REGULAR);
         fontObject.putEntry("FirstChar", new PdfInteger(32));
         fontObject.putEntry("LastChar", new PdfInteger(255));
         fontObject.putEntry("Widths", new PdfArray(CharWidths.INTER_WIDTHS));
         fontObject.putEntry("Encoding", PdfName.WIN_ANSI_ENCODING);
         List<ObjectEntry> entries = new ArrayList<>();
         entries.add(new ObjectEntry(fontObject, this.nextObjectNumber++, 0));
         PdfDictionary fontDescriptor = new PdfDictionary(this);
         ObjectEntry fontDescriptorEntry = new ObjectEntry(fontDescriptor, this.nextObjectNumber++, 0);
         entries.add(fontDescriptorEntry);
         fontObject.putEntry("FontDescriptor", new PdfReference(fontDescriptorEntry));
         fontDescriptor.putEntry("Type", PdfName.FONT_DESCRIPTOR);
         fontDescriptor.putEntry("FontName", PdfName.INTER_18PT_REGULAR);
         fontDescriptor.putEntry("Flags", new PdfInteger(32));
         fontDescriptor.putEntry("FontBBox", new PdfArray(new int[]{-742, -324, 2580, 1110}));
         fontDescriptor.putEntry("ItalicAngle", PdfInteger.ZERO);
         fontDescriptor.putEntry("Ascent", new PdfInteger(728));
         fontDescriptor.putEntry("Descent", new PdfInteger(-204));
         fontDescriptor.putEntry("CapHeight", new PdfInteger(728));
         PdfDictionary fontFile2 = new PdfDictionary(this);
         ObjectEntry fontFileEntry = new ObjectEntry(fontFile2, this.nextObjectNumber++, 0);
         entries.add(fontFileEntry);
         fontDescriptor.putEntry("FontFile2", new PdfReference(fontFileEntry));
         byte[] interData = CharWidths.loadFontProgram("Inter");
         fontFile2.putEntry("Length1", new PdfInteger(interData.length));
         fontFile2.setStreamData(interData);
         return entries;
      }
   }

   protected final AnnotationRect calculateAnnotationPosition(PDFAnnotationDataItem item) throws ParseException {
      PdfDictionary catalog = this.getCatalog();
      String positionInFormField = item.getPdfSigPositionInFormField();
      String positionInOutlineName = item.getPdfSigPositionInOutlineName();
      if (StringUtil.isNotEmpty(positionInOutlineName)) {
         if (catalog.hasEntry("Outlines")) {
            Logger.logInfo("Using PDF outline '" + positionInOutlineName + "' to get coordinates for signature annotation.");
            PdfDictionary outlines = (PdfDictionary)catalog.resolveEntry("Outlines");
            if (outlines != null) {
               boolean found = false;
               PdfDictionary outline;

               for (outline = (PdfDictionary)outlines.resolveEntry("First"); outline != null; outline = (PdfDictionary)outline.resolveEntry("Next")) {
                  PdfString name = (PdfString)outline.resolveEntry("Title");
                  if (name != null && name.isType(positionInOutlineName)) {
                     found = true;
                     break;
                  }
               }

               if (found) {
                  PdfObject dest = outline.resolveEntry("Dest");
                  if (dest instanceof PdfArray) {
                     PdfArray location = (PdfArray)dest;
                     float x = Float.parseFloat(location.get(2).toString());
                     float y = Float.parseFloat(location.get(3).toString());
                     int pageNumber = this.indexOfPage(location.get(0));
                     int padding = item.getPdfSigPadding();
                     int paddingLeft = item.getPaddingLeft() + padding;
                     int paddingTop = item.getPaddingTop() + padding;
                     int paddingRight = item.getPaddingRight() + padding;
                     int paddingBottom = item.getPaddingBottom() + padding;
                     int paddingWidth = item.getPdfSigWidth();
                     if (paddingWidth < 1) {
                        paddingWidth = 220;
                     }

                     int signatureWidth = paddingWidth + (paddingLeft + paddingRight);
                     int paddingHeight = item.getPdfSigHeight();
                     if (paddingHeight < 1) {
                        paddingHeight = 70;
                     }

                     int signatureHeight = paddingHeight + (paddingTop + paddingBottom);
                     Logger.logInfo("Found PDF outline '" + positionInOutlineName + "' with coordinates (" + x + "x" + y + ").");
                     return new AnnotationRect(this.getPage(pageNumber), x, y, x + signatureWidth, y - signatureHeight, pageNumber);
                  }
               }
            }
         } else {
            Logger.logError("Outline '" + positionInOutlineName + "' defined but document does not contain an Outlines entry in document catalog.");
         }
      }

      if (StringUtil.isNotEmpty(positionInFormField)) {
         if (catalog.hasEntry("AcroForm")) {
            try {
               PdfDictionary formField = this.findFormField(positionInFormField);
               if (formField == null) {
                  Logger.logError("Did not find a PDF form field with name or path '" + positionInFormField + "'.");
               } else {
                  Logger.logInfo("Using PDF form field name '" + positionInFormField + "' to get coordinates for signature annotation.");
                  if (formField.hasEntry("Rect")) {
                     PdfArray coordinates = (PdfArray)formField.resolveEntry("Rect");
                     PdfDictionary pageObject = (PdfDictionary)formField.resolveEntry("P");
                     int pageNumber = -1;
                     if (pageObject != null) {
                        pageNumber = this.indexOfPage(pageObject);
                     } else if (formField.hasEntry("Prop_NumberOfPage")) {
                        pageNumber = ((PdfNumber)formField.getEntry("Prop_NumberOfPage")).intValue();
                     } else {
                        Logger.logWarning("Could not get the page index from formfield: " + formField);
                     }

                     if (pageNumber < 0 && pageObject != null) {
                        PdfDictionary pages = (PdfDictionary)pageObject.resolveEntry("Parent");
                        if (pages.hasType("Pages")) {
                           pageNumber = ((PdfArray)pages.resolveEntry("Kids")).indexOf(pageObject.toReference());
                        } else {
                           Logger.logWarning(
                              "PDF Pages catalog is organized using tree structure. Cannot find page where form field is embedded."
                           );
                        }
                     }

                     float[] coords = coordinates.toFloatArray();
                     return new AnnotationRect(this.getPage(pageNumber), coords[0], coords[1], coords[2], coords[3], pageNumber);
                  }

                  Logger.logError("PDF form field name or path '" + positionInFormField + "' does not contain an entry Rect.");
               }
            } catch (Exception e) {
               Logger.logExceptionWithMessage(e, "Did not find a form field with name or path '" + positionInFormField + "'.");
            }
         } else {
            Logger.logError("Formfield '" + positionInFormField + "' defined but document does not contain an Acroform entry in document catalog.");
         }
      }

      if (item.getPdfDisplayAnnotation() && (item.getPdfSigWidth() >= 1 || item.getPdfSigHeight() >= 1)) {
         int[] positionArray = item.getPdfSigPositionArray();
         int pos = item.getPdfSigPosition();
         Logger.logTrace("Using default PDF signature annotation coordinate calculation using position " + pos + " or " + Arrays.toString(positionArray));
         int paddingWidth = item.getPdfSigWidth();
         if (paddingWidth < 1) {
            paddingWidth = 220;
         }

         int paddingHeight = item.getPdfSigHeight();
         if (paddingHeight < 1) {
            paddingHeight = 70;
         }

         PdfRectangle annotationRect = new PdfRectangle(0.0F, 0.0F, paddingWidth, paddingHeight);
         int pageIndex;
         PdfPageObject page;
         if (positionArray != null) {
            pageIndex = Math.min(this.pages.size() - 1, positionArray[0]);
            page = this.getPage(pageIndex);
         } else if (pos < 0) {
            pageIndex = this.pages.size() - 1;
            page = this.getPage(pageIndex);
         } else if (pos >= 1 && pos <= 6) {
            pageIndex = 0;
            page = this.getPage(pageIndex);
         } else if (pos >= 7 && pos <= 12) {
            pageIndex = this.pages.size() - 1;
            page = this.getPage(pageIndex);
         } else if (pos >= 13 && pos <= 18) {
            pageIndex = this.pages.size() - 1;
            page = this.getPage(pageIndex);
         } else if (pos >= 19 && pos <= 24) {
            pageIndex = item.getPdfSignaturePositionOnPage();
            page = this.getPage(pageIndex);
         } else if (pos >= 10000) {
            pageIndex = Math.min(this.pages.size(), pos / 10000) - 1;
            page = this.getPage(pageIndex);
         } else {
            pageIndex = 0;
            page = this.getPage(0);
         }

         float pageWidth = page.getWidth();
         float pageHeight = page.getHeight();
         if (positionArray != null) {
            float posX = positionArray[1];
            float posY = positionArray[2];
            if (item.isPdfSignaturePositionUsesPercent()) {
               int percentX = positionArray[1];
               int percentY = positionArray[2];
               posX = pageWidth * percentX / 100.0F;
               posY = pageHeight * percentY / 100.0F;
            }

            float offsetX = page.getOffsetX();
            float offsetY = page.getOffsetY();
            float annotStartX = posX + offsetX;
            float annotStartY = pageHeight - posY - annotationRect.height + offsetY;
            float annotEndX = posX + annotationRect.width + offsetX;
            return new AnnotationRect(page, annotStartX, annotStartY, annotEndX, pageHeight - posY + offsetY, pageIndex);
         } else {
            switch (pos) {
               case 1:
               case 7:
               case 13:
               case 19:
                  return new AnnotationRect(page, 20.0F, pageHeight - 20.0F - annotationRect.height, 20.0F + annotationRect.width, pageHeight - 20.0F, pageIndex);
               case 2:
               case 8:
               case 14:
               case 20:
                  return new AnnotationRect(
                     page,
                     pageWidth / 2.0F - annotationRect.width / 2.0F,
                     pageHeight - 20.0F - annotationRect.height,
                     pageWidth / 2.0F - annotationRect.width / 2.0F + annotationRect.width,
                     pageHeight - 20.0F,
                     pageIndex
                  );
               case 3:
               case 9:
               case 15:
               case 21:
                  return new AnnotationRect(page, pageWidth - 20.0F - annotationRect.width, pageHeight - 20.0F - annotationRect.height, pageWidth - 20.0F, pageHeight - 20.0F, pageIndex);
               case 4:
               case 10:
               case 16:
               case 22:
                  return new AnnotationRect(page, 20.0F, 20.0F + annotationRect.height, 20.0F + annotationRect.width, 20.0F, pageIndex);
               case 5:
               case 11:
               case 17:
               case 23:
                  return new AnnotationRect(
                     page,
                     pageWidth / 2.0F - annotationRect.width / 2.0F,
                     20.0F + annotationRect.height,
                     pageWidth / 2.0F - annotationRect.width / 2.0F + annotationRect.width,
                     20.0F,
                     pageIndex
                  );
               default:
                  if (pos < 10000 && pos >= 0) {
                     return new AnnotationRect(page, pageWidth - 40.0F - annotationRect.width, 20.0F + annotationRect.height, pageWidth - 40.0F, 20.0F, pageIndex);
                  }

                  int[] calcPositionArray = item.calcPdfSigPositionArrayFromSigPosition();
                  int posLeft = calcPositionArray[1];
                  int posTop = calcPositionArray[2];
                  float annotStartX = pageWidth * posLeft / 100.0F;
                  float annotTop = pageHeight * posTop / 100.0F;
                  return new AnnotationRect(page, annotStartX, pageHeight - annotTop - annotationRect.height, annotStartX + annotationRect.width, pageHeight - annotTop, pageIndex);
            }
         }
      } else {
         Logger.logTrace("Using zero sized PDF signature annotation coordinate on first page due to it shall not be displayed.");
         int pageIndex = 0;
         PdfPageObject page = this.getPage(pageIndex);
         return new AnnotationRect(page, 0.0F, 0.0F, 0.0F, 0.0F, pageIndex);
      }
   }

   private static SignatureField toSignatureField(PdfDictionary property) throws ParseException, PdfException {
      ParsedFormField formField = ParsedFormField.create(property);
      if (!(formField instanceof SignatureField)) {
         throw new PdfException("The signature dictionary is not of type /Sig: " + property);
      } else {
         return (SignatureField)formField;
      }
   }

   final PdfDictionary findFormField(String positionInFormField) throws ParseException {
      if (StringUtil.isNullOrEmpty(positionInFormField)) {
         return null;
      } else {
         Logger.logTrace("Try to find PDF form field '" + positionInFormField + "'.");

         for (ParsedFormField property : this.getFormFields()) {
            if (property.getFullName() != null && property.getFullName().equals(positionInFormField)) {
               return property.getDictionary();
            }
         }

         Logger.logTrace("Couldn't find PDF form field '" + positionInFormField + "'!");
         return null;
      }
   }

   private static FloatSize getImageSize(byte[] imageData) {
      return imageData == null ? null : ImageCodec.getImageSize(imageData);
   }

   @NotNull
   private List<PdfDictionary> createImageObjects(
      PdfRectangle imageDimension, byte[] image, float[] color, boolean forStamp, boolean toJpg, boolean toPng, PdfDocumentWriter writer
   ) throws ParseException {
      if (forStamp) {
         Pair<byte[], Boolean> normResult = ImageCodec.processImageWithMask(image, null);
         if (normResult.getValue()) {
            FloatSize converted = getImageSize(normResult.getKey());
            imageDimension = new PdfRectangle(0.0F, 0.0F, converted.width, converted.height);
            image = normResult.getKey();
         }
      }

      List<PdfDictionary> objects = new ArrayList<>();
      if (toPng && ImageFormatDetector.detectFormat(image) == 3) {
         BufferedImage bimg;
         try {
            bimg = ImageIO.read(new ByteArrayInputStream(image));
         } catch (IOException e) {
            Logger.logException(e);
            throw new ParseException("Cannot parse image to be inserted into the PDF document: " + e.getMessage(), 0);
         }

         PdfDictionary imagePdfObject = new PdfDictionary(this);
         imagePdfObject.putEntry("Type", PdfName.XOBJECT);
         imagePdfObject.putEntry("Subtype", PdfName.IMAGE);
         imagePdfObject.putEntry("Width", new PdfInteger((int)imageDimension.width));
         imagePdfObject.putEntry("Height", new PdfInteger((int)imageDimension.height));
         imagePdfObject.putEntry("BitsPerComponent", PdfInteger.EIGHT);
         imagePdfObject.putEntry("ColorSpace", PdfName.DEVICE_RGB);
         ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(1000), ImageConstants.RGB_BITS_ALT, false, false, 1, 0);
         WritableRaster raster = Raster.createInterleavedRaster(0, (int)imageDimension.width, (int)imageDimension.height, 3, null);
         BufferedImage rgbImage = new BufferedImage(cm, raster, false, null);
         rgbImage.createGraphics().drawImage(bimg, 0, 0, null, null);
         imagePdfObject.setStreamData(((DataBufferByte)rgbImage.getRaster().getDataBuffer()).getData());
         writer.createEntry(imagePdfObject, true);
         objects.add(imagePdfObject);
         PdfDictionary alphaSMask = new PdfDictionary(this);
         alphaSMask.putEntry("Type", PdfName.XOBJECT);
         alphaSMask.putEntry("Subtype", PdfName.IMAGE);
         alphaSMask.putEntry("Width", new PdfInteger((int)imageDimension.width));
         alphaSMask.putEntry("Height", new PdfInteger((int)imageDimension.height));
         alphaSMask.putEntry("BitsPerComponent", PdfInteger.EIGHT);
         alphaSMask.putEntry("ColorSpace", PdfName.DEVICE_GRAY);

         try {
            WritableRaster alphaRaster = bimg.getAlphaRaster();
            if (alphaRaster == null || alphaRaster.getTransferType() != 0) {
               BufferedImage img = new BufferedImage((int)imageDimension.width, (int)imageDimension.height, 6);
               img.createGraphics().drawImage(bimg, 0, 0, null, null);
               alphaRaster = img.getAlphaRaster();
            }

            byte[] pixels;
            if (alphaRaster != null) {
               BufferedImage alphaImage = new BufferedImage((int)imageDimension.width, (int)imageDimension.height, 10);
               alphaImage.createGraphics().drawImage(bimg, 0, 0, null, null);
               pixels = ((DataBufferByte)alphaImage.getRaster().getDataBuffer()).getData();
               if (alphaRaster.getDataBuffer() instanceof DataBufferByte) {
                  byte[] alphaSourcePixels = ((DataBufferByte)alphaRaster.getDataBuffer()).getData();
                  if (alphaSourcePixels != null) {
                     int n = pixels.length;
                     int p = 0;
                     int a = 0;

                     // copy the alpha byte of every 4-byte pixel
                     while (p < n) {
                        pixels[p] = alphaSourcePixels[a];
                        p++;
                        a += 4;
                     }
                  }
               }
            } else {
               BufferedImage img = new BufferedImage((int)imageDimension.width, (int)imageDimension.height, 10);
               img.createGraphics().drawImage(bimg, 0, 0, null, null);
               pixels = ((DataBufferByte)img.getRaster().getDataBuffer()).getData();
            }

            if (pixels != null) {
               alphaSMask.setStreamData(pixels);
               writer.createEntry(alphaSMask, true);
               imagePdfObject.putEntry("SMask", alphaSMask.toReference());
            }
         } catch (Exception e) {
            Logger.logException(e);
         }
      } else {
         PdfDictionary imagePdfObject = new PdfDictionary(this);
         imagePdfObject.putEntry("Type", PdfName.XOBJECT);
         imagePdfObject.putEntry("Subtype", PdfName.IMAGE);
         imagePdfObject.putEntry("Width", new PdfInteger((int)imageDimension.width));
         imagePdfObject.putEntry("Height", new PdfInteger((int)imageDimension.height));
         imagePdfObject.putEntry("BitsPerComponent", PdfInteger.EIGHT);
         imagePdfObject.putEntry("Filter", PdfName.DCT_DECODE);
         byte[] compressedBytes = ImageCodec.processImage(image, color, toJpg);
         imagePdfObject.putEntry("ColorSpace", new PdfName(ImageCodec.getColorSpaceName(compressedBytes)));
         imagePdfObject.setStreamData(compressedBytes, false);
         writer.createEntry(imagePdfObject, true);
         objects.add(imagePdfObject);
      }

      return objects;
   }

   public static PdfDocument createEmptyDocument(PdfRectangle dim) throws ParseException, IOException {
      PdfDocument doc = new PdfDocument();
      PdfArray mediabox = new PdfArray();
      mediabox.append(PdfInteger.ZERO);
      mediabox.append(PdfInteger.ZERO);
      mediabox.append(new PdfInteger((int)dim.width));
      mediabox.append(new PdfInteger((int)dim.height));
      PdfArray kids = new PdfArray();
      PdfDictionary catalogPages = new PdfDictionary(doc);
      catalogPages.putEntry("Type", PdfName.PAGES);
      catalogPages.putEntry("MediaBox", mediabox);
      catalogPages.putEntry("Kids", kids);
      catalogPages.putEntry("Count", PdfInteger.ONE);
      PdfDictionary catalog = new PdfDictionary(doc);
      catalog.putEntry("Type", PdfName.CATALOG);
      catalog.putEntry("Pages", doc.addIndirectObject(catalogPages));
      PdfDictionary content = createContentStream(doc, dim);
      PdfDictionary resources = new PdfDictionary(doc);
      resources.putEntry("Font", new PdfDictionary(doc));
      PdfArray procSet = new PdfArray();
      procSet.append(PdfName.PDF);
      procSet.append(PdfName.TEXT);
      resources.putEntry("ProcSet", procSet);
      PdfDictionary page = new PdfDictionary(doc);
      page.putEntry("Type", PdfName.PAGE);
      page.putEntry("MediaBox", mediabox);
      page.putEntry("Contents", doc.addIndirectObject(content));
      page.putEntry("Resources", doc.addIndirectObject(resources));
      page.putEntry("Parent", catalog.getEntry("Pages"));
      kids.append(doc.addIndirectObject(page));
      PdfDictionary info = new PdfDictionary(doc);
      info.putEntry("Creator", new PdfString("WelroRen PDFConverter"));
      info.putEntry("Producer", new PdfString("WelroRen PDFConverter"));
      Date creationDate = new Date();
      info.putEntry("CreationDate", PdfDateParser.toPdfDate(creationDate));
      info.putEntry("ModDate", PdfDateParser.toPdfDate(creationDate));
      PdfDictionary trailer = new PdfDictionary(doc);
      trailer.putEntry("Root", doc.addIndirectObject(catalog));
      trailer.putEntry("Info", doc.addIndirectObject(info));
      doc.addTrailer(trailer);
      byte[] documentBytes = doc.saveToBytes();

      try {
         return new PdfDocument(documentBytes);
      } catch (PdfException e) {
         throw new ParseException(e.getMessage(), e.getErrorCode());
      }
   }

   private static PdfDictionary createContentStream(PdfDocument doc, PdfRectangle dimension) throws ParseException {
      PdfDictionary content = new PdfDictionary(doc);
      StringBuilder str = new StringBuilder();
      str.append("0.1 w\n");
      str.append("q 0 0 ").append(dimension.width).append(" ").append(dimension.height).append(" re W* n\n");
      str.append("Q\n");
      str.append("0.1 w\n");
      str.append("q 0 0 ").append(dimension.width).append(" ").append(dimension.height).append(" re W* n\n");
      str.append("Q\n");
      content.setStreamData(str.toString().getBytes(StandardCharsets.UTF_8));
      return content;
   }

   final void addSignatureAnnotation(
      PdfDocumentWriter writer,
      PdfDictionary pageProperty,
      PdfArray annots,
      PdfArray fields,
      int signatureObjectNumber,
      int numberOfSignature,
      PdfDictionary signatureFormField,
      PDFAnnotationDataItem annotationData,
      Date signingTime
   ) throws ParseException {
      long dateLocal = signingTime.getTime();
      String dateString = Long.toString(dateLocal, 36).toUpperCase();
      String sigIconName = "SignerIcon-" + dateString;
      String userSigImgName = "UserSigImg-" + dateString;
      String sigBgImgName = "SigBgImg-" + dateString;
      int estimatedSize = 200000;
      boolean isSimpleSignature = annotationData.getIsEndorsement() || annotationData.getIsInitials() || annotationData.getIsAnnotationOnly();
      boolean showAnnotation = annotationData.getPdfDisplayAnnotation() || annotationData.hasPositionInFormFieldOrOutline();
      if (annotationData.getPdfSigWidth() < 1 && annotationData.getPdfSigHeight() < 1 && !annotationData.hasPositionInFormFieldOrOutline()) {
         showAnnotation = false;
      }

      boolean isPdfEmptyAnnotationContent = annotationData.getPdfEmptyAnnotationContent();
      boolean drawContent = showAnnotation && !isPdfEmptyAnnotationContent;
      boolean useRealFont = true;
      boolean useObjectStreamCompression = this.hasEncryptDict();
      Map<String, PdfDictionary> objects = new HashMap<>();
      float[] signatureBackgroundColor;
      if (annotationData.getPdfTransparentBackground()) {
         signatureBackgroundColor = new float[]{1.0F, 1.0F, 1.0F};
      } else {
         signatureBackgroundColor = annotationData.getPdfSigBackgroundColor();
         if (signatureBackgroundColor == null) {
            signatureBackgroundColor = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR;
         }
      }

      FloatSize sigBackgroundImgSize = null;
      if (drawContent) {
         byte[] sigBackground = annotationData.getPdfSigBackgroundImage();
         if (annotationData.getPdfSigUserSignatureImage() != null && annotationData.isPdfSigUserSignatureImageAsBackgroundImage()) {
            sigBackground = annotationData.getPdfSigUserSignatureImage();
         }

         sigBackgroundImgSize = getImageSize(sigBackground);
         if (sigBackgroundImgSize != null && sigBackground != null) {
            for (PdfDictionary entryTemp : this.createImageObjects(
               new PdfRectangle(0.0F, 0.0F, sigBackgroundImgSize.width, sigBackgroundImgSize.height),
               sigBackground,
               signatureBackgroundColor,
               false,
               annotationData.isJpgConversion(),
               annotationData.isPngTransparency(),
               writer
            )) {
               estimatedSize += entryTemp.getStreamLength();
               objects.put(sigBgImgName, entryTemp);
            }
         }
      }

      boolean hasSignerIcon = false;
      if (drawContent && annotationData.getPdfSignatureSignerIcon() != null && annotationData.isPdfShowSignerIcon()) {
         byte[] signerIcon = annotationData.getPdfSignatureSignerIcon();
         FloatSize signerIconSize = getImageSize(signerIcon);
         List<PdfDictionary> images = this.createImageObjects(
            new PdfRectangle(0.0F, 0.0F, signerIconSize.width, signerIconSize.height),
            signerIcon,
            signatureBackgroundColor,
            true,
            annotationData.isJpgConversion(),
            annotationData.isPngTransparency(),
            writer
         );
         hasSignerIcon = CollectionUtils.isNotEmpty(images);

         for (PdfDictionary entryTemp : images) {
            estimatedSize += entryTemp.getStreamLength();
            objects.put(sigIconName, entryTemp);
         }
      }

      boolean hasSignatureImg = false;
      FloatSize userSigImgSize = null;
      if (annotationData.getPdfSigUserSignatureImage() != null && !annotationData.isPdfSigUserSignatureImageAsBackgroundImage()) {
         byte[] userSignatureImage = annotationData.getPdfSigUserSignatureImage();
         userSigImgSize = getImageSize(userSignatureImage);
         if (drawContent && userSigImgSize != null) {
            List<PdfDictionary> images = this.createImageObjects(
               new PdfRectangle(0.0F, 0.0F, userSigImgSize.width, userSigImgSize.height),
               userSignatureImage,
               signatureBackgroundColor,
               false,
               annotationData.isJpgConversion(),
               annotationData.isPngTransparency(),
               writer
            );
            hasSignatureImg = CollectionUtils.isNotEmpty(images);

            for (PdfDictionary entryTemp : images) {
               estimatedSize += entryTemp.getStreamLength();
               objects.put(userSigImgName, entryTemp);
            }
         }
      }

      String name = "Signature_" + dateLocal + "_" + numberOfSignature;
      String positionInFormField = annotationData.getPdfSigPositionInFormField();
      if (signatureFormField != null && !StringUtil.isNullOrEmpty(positionInFormField)) {
         String[] splitted = positionInFormField.split("\\.");
         if (splitted != null && splitted.length > 0 && splitted[splitted.length - 1] != null) {
            name = splitted[splitted.length - 1] + "_SIG";
         }
      }

      AnnotationRect annotationRectRaw = this.calculateAnnotationPosition(annotationData);
      PdfPageObject page = annotationRectRaw.getAnchor();
      int pageAngle = page.getRotation();
      int signatureAngle = Math.abs(pageAngle) % 360;
      FloatSize annotationRectSize;
      if (signatureAngle != 90 && signatureAngle != 270) {
         annotationRectSize = new FloatSize(annotationRectRaw.getWidth(), annotationRectRaw.getHeight());
      } else {
         annotationRectSize = new FloatSize(annotationRectRaw.getHeight(), annotationRectRaw.getWidth());
      }

      if (annotationData.isAdjustWidth() && !annotationData.isPdfSigScaleAnnotElements()) {
         float lowestLineXStart = 0.0F;
         if (hasSignerIcon) {
            float iconEnd;
            if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
               iconEnd = lowestLineXStart + annotationRectSize.height;
            } else {
               iconEnd = (float)(lowestLineXStart + annotationRectSize.height / 2.0);
            }

            lowestLineXStart = iconEnd + 5.0F;
         }

         if (hasSignatureImg && annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
            lowestLineXStart = lowestLineXStart + Math.min(annotationRectSize.height / userSigImgSize.height, 1.0F) * userSigImgSize.width + 5.0F;
         }

         float lltTemp = TextUtils.measureWidth(
            this.buildSignatureText(annotationData, signingTime).getValue(),
            annotationData.getPdfSigFontSize() > 0 ? annotationData.getPdfSigFontSize() : 10.0F,
            false,
            useRealFont
         );
         float requiredWidth;
         if (hasSignatureImg && !annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
            requiredWidth = lowestLineXStart + Math.max(Math.min(annotationRectSize.height / 2.0F / userSigImgSize.height, 1.0F) * userSigImgSize.width, lltTemp);
         } else {
            requiredWidth = lowestLineXStart + lltTemp;
         }

         if (requiredWidth > annotationRectSize.width) {
            annotationRectSize = new FloatSize((int)requiredWidth, annotationRectSize.height);
            annotationRectRaw.expand(requiredWidth, annotationRectRaw.getHeight());
         }
      }

      PdfArray arrMatrix = new PdfArray();
      PdfArray arrBbox = new PdfArray();
      if (pageAngle != 0) {
         applyPageRotation(page, annotationRectRaw, arrMatrix, arrBbox);
      } else {
         arrMatrix.append(PdfInteger.ONE);
         arrMatrix.append(PdfInteger.ZERO);
         arrMatrix.append(PdfInteger.ZERO);
         arrMatrix.append(PdfInteger.ONE);
         arrMatrix.append(PdfInteger.ZERO);
         arrMatrix.append(PdfInteger.ZERO);
         arrBbox.append(PdfInteger.ZERO);
         arrBbox.append(PdfInteger.ZERO);
         arrBbox.append(new PdfInteger(annotationRectRaw.getWidth()));
         arrBbox.append(new PdfInteger(annotationRectRaw.getHeight()));
      }

      if (annotationRectRaw.isDirty()) {
         if (signatureAngle != 90 && signatureAngle != 270) {
            annotationRectSize = new FloatSize(annotationRectRaw.getWidth(), annotationRectRaw.getHeight());
         } else {
            annotationRectSize = new FloatSize(annotationRectRaw.getHeight(), annotationRectRaw.getWidth());
         }
      }

      if (showAnnotation && annotationRectSize.width <= 0.0F) {
         Logger.logWarning("PDF annotation boundary box has width of " + annotationRectSize.width);
      }

      if (showAnnotation && annotationRectSize.height <= 0.0F) {
         Logger.logWarning("PDF annotation boundary box has height of " + annotationRectSize.height);
      }

      boolean hasVisibleAnnotation = showAnnotation && annotationRectSize.width > 0.0F && annotationRectSize.height > 0.0F;
      PdfDictionary annotation = new PdfDictionary(this);
      annotation.putEntry("Type", PdfName.ANNOT);
      if (isSimpleSignature) {
         annotation.putEntry("Subtype", PdfName.STAMP);
      } else {
         annotation.putEntry("Subtype", PdfName.WIDGET);
         annotation.putEntry("FT", PdfName.SIG);
         annotation.putEntry("V", new PdfReference(signatureObjectNumber));
      }

      annotation.putEntry("T", new PdfString(name));
      annotation.putEntry("P", pageProperty.toReference());
      annotation.putEntry("Rect", new PdfArray(new float[]{annotationRectRaw.getMinX(), annotationRectRaw.getMinY(), annotationRectRaw.getMaxX(), annotationRectRaw.getMaxY()}));
      if (hasVisibleAnnotation) {
         annotation.putEntry("NM", new PdfString("sigannotation_" + dateLocal + "_" + numberOfSignature));
      }

      PdfDictionary apN = new PdfDictionary(this);
      apN.putEntry("Type", PdfName.XOBJECT);
      apN.putEntry("Subtype", PdfName.FORM);
      apN.putEntry("FormType", PdfInteger.ONE);
      apN.putEntry("BBox", arrBbox);
      apN.putEntry("Matrix", arrMatrix);
      ObjectEntry se = writer.createEntry(apN, true);
      int flags = PdfPermission.PRINT.getFlag() | PdfPermission.LOCK.getFlag() | PdfPermission.LOCKED_CONTENTS.getFlag() | PdfPermission.READ_ONLY.getFlag();
      if (!hasVisibleAnnotation) {
         annotation.putEntry("F", new PdfInteger(flags));
         apN.setStreamData("q q Q Q".getBytes(StandardCharsets.UTF_8), true);
         PdfDictionary ap = new PdfDictionary(this);
         ap.putEntry("N", new PdfReference(se.getObjectNumber()));
         if (signatureFormField == null) {
            annotation.putEntry("AP", ap);
            ObjectEntry o = writer.createEntry(annotation, true);
            fields.append(new PdfReference(o.getObjectNumber()));
            annots.append(new PdfReference(o.getObjectNumber()));
            this.addStructElement(writer, annotation, annotationRectRaw, isSimpleSignature, pageProperty.toReference());
         } else {
            signatureFormField.putEntry("AP", ap);
            writer.createEntry(signatureFormField);
         }
      } else {
         if (signatureFormField == null) {
            annotation.putEntry("F", new PdfInteger(flags));
            annotation.putEntry("CA", PdfDouble.ONE);
         }

         PdfDictionary fontResources = new PdfDictionary(this);
         String fontResourceName = "SF";
         List<ObjectEntry> font = this.createFont(fontResourceName, useRealFont, useObjectStreamCompression);

         for (ObjectEntry e : font) {
            estimatedSize += e.getValue().length();
            writer.addEntry(e);
         }

         ObjectEntry o = font.get(0);
         fontResources.putEntry(fontResourceName, new PdfReference(o.getObjectNumber()));
         Encoding enc = null;
         String fontResourceNameForUserInitials = "SF";
         if (annotationData.isPdfSigInitialHandwritingFontFace() && StringUtil.isNotEmpty(annotationData.getPdfSigUserInitial())) {
            fontResourceNameForUserInitials = "SFHW";
            List<ObjectEntry> handwritingFont = this.createSignPainterFont(fontResourceNameForUserInitials, useRealFont, useObjectStreamCompression);

            for (ObjectEntry e : handwritingFont) {
               writer.addEntry(e);
            }

            ObjectEntry e = handwritingFont.get(0);
            fontResources.putEntry(fontResourceNameForUserInitials, new PdfReference(e.getObjectNumber()));
            byte[] toUnicodeCMap = CharWidths.loadToUnicodeCMap("SignPainter-HouseScript");
            if (toUnicodeCMap != null) {
               enc = new Encoding(toUnicodeCMap);
            }
         }

         PdfDictionary xObjects = new PdfDictionary(this);

         for (Map.Entry<String, PdfDictionary> entry : objects.entrySet()) {
            PdfDictionary entryTemp = entry.getValue();
            xObjects.putEntry(entry.getKey(), entryTemp.toReference());
         }

         PdfDictionary resources = new PdfDictionary(this);
         if (!xObjects.isEmpty()) {
            resources.putEntry("XObject", xObjects);
         }

         if (!fontResources.isEmpty()) {
            resources.putEntry("Font", fontResources);
         }

         PdfArray baseProcSet = new PdfArray();
         baseProcSet.append(PdfName.PDF);
         baseProcSet.append(PdfName.TEXT);
         baseProcSet.append(new PdfName("/ImageB"));
         baseProcSet.append(new PdfName("/ImageC"));
         baseProcSet.append(new PdfName("/ImageI"));
         resources.putEntry("ProcSet", baseProcSet);
         apN.putEntry("Resources", resources);
         StringBuilder str = new StringBuilder();
         float margin = 5.0F;
         float baseYOffset = 0.0F;
         float userImageYOffset = 5.0F;
         float userImageWidth = 0.0F;
         float userImageHeight = 0.0F;
         float padding = annotationData.getPdfSigPadding();
         float paddingLeft = annotationData.getPaddingLeft() + padding;
         float paddingTop = annotationData.getPaddingTop() + padding;
         float paddingRight = annotationData.getPaddingRight() + padding;
         float paddingBottom = annotationData.getPaddingBottom() + padding;
         float textTopOffset;
         if (hasSignatureImg) {
            if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
               userImageHeight = annotationRectSize.height;
               userImageWidth = userImageHeight / userSigImgSize.height * userSigImgSize.width;
               textTopOffset = 5.0F;
            } else {
               float availableWidth = annotationRectSize.width - 2.0F * (paddingLeft + margin);
               float availableHeight = annotationRectSize.height / 2.0F;
               float factorWidth = availableWidth / userSigImgSize.width;
               float factor = Math.min(availableHeight / userSigImgSize.height, factorWidth);
               userImageWidth = (int)(factor * userSigImgSize.width);
               userImageHeight = (int)(factor * userSigImgSize.height);
               userImageYOffset += Math.abs(annotationRectSize.height / 2.0F - userImageHeight) / 2.0F;
               if (annotationData.getPdfSigUserSignatureImageLayout() == annotationData.getPdfShowSignerIconLayout()
                  && !annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()
                  && !annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
                  textTopOffset = baseYOffset + (annotationRectSize.height / 2.0F + 5.0F);
               } else if (annotationData.getPdfSigUserSignatureImageLayout() != 1
                  && annotationData.getPdfSigUserSignatureImageLayout() != 3) {
                  textTopOffset = 5.0F;
               } else {
                  textTopOffset = baseYOffset + (annotationRectSize.height / 2.0F + 5.0F);
               }
            }
         } else {
            textTopOffset = 5.0F;
         }

         float fontSize = 10.0F;
         float fontSizeHandwriting = 20.0F;
         if (annotationData.getPdfSigFontSize() > 0) {
            fontSize = annotationData.getPdfSigFontSize();
         }

         if (annotationData.getPdfSigInitialFontSize() > 0) {
            fontSizeHandwriting = annotationData.getPdfSigInitialFontSize();
         }

         String userInitial = annotationData.getPdfSigUserInitial();
         if (StringUtil.isNotEmpty(userInitial) && !hasSignatureImg) {
            textTopOffset = annotationRectSize.height / 2.0F + 5.0F;
         }

         float lineXStart = margin + paddingLeft;
         float lineYPos = annotationRectSize.height - textTopOffset - paddingTop;
         float textWidth = Math.abs(annotationRectSize.width - (2.0F * margin + paddingLeft + paddingRight));
         float textHeight = Math.abs(annotationRectSize.height - (textTopOffset + paddingTop + paddingBottom));
         if (hasSignerIcon) {
            if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
               textWidth -= annotationRectSize.height;
            } else {
               textWidth = (float)(textWidth - annotationRectSize.height / 2.0);
            }

            if (annotationData.getPdfShowSignerIconLayout() == 1 && annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
               lineXStart += annotationRectSize.height;
            }
         }

         if (hasSignatureImg) {
            float wSigImage;
            if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
               wSigImage = Math.min(annotationRectSize.height / userSigImgSize.height, 1.0F) * userSigImgSize.width;
               textWidth -= wSigImage;
            } else {
               wSigImage = Math.min(annotationRectSize.height / 2.0F / userSigImgSize.height, 1.0F) * userSigImgSize.width;
            }

            if (annotationData.getPdfSigUserSignatureImageLayout() == 1) {
               if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
                  lineXStart += wSigImage;
               } else if (annotationData.getPdfShowSignerIconLayout() == 1
                  && !annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()
                  && !annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
                  lineXStart += wSigImage;
                  textWidth -= wSigImage;
               }
            } else if (annotationData.getPdfSigUserSignatureImageLayout() == 3 && annotationData.getPdfShowSignerIconLayout() == 1) {
               float xStartTemp;
               if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
                  xStartTemp = lineXStart + annotationRectSize.height;
               } else {
                  xStartTemp = (float)(lineXStart + annotationRectSize.height / 2.0);
               }

               lineXStart = xStartTemp + 5.0F;
            }
         }

         if (annotationData.isPdfSigScaleAnnotElements()) {
            if (!StringUtil.isNullOrEmpty(userInitial)) {
               fontSizeHandwriting = TextUtils.fitFontSize(userInitial, (int)textWidth, useRealFont, fontSizeHandwriting);
            }

            Pair<Integer, String> textPair = this.buildSignatureText(annotationData, signingTime);
            int numberOfSignatureTextLines = textPair.getKey();
            String signatureText = textPair.getValue();
            float newFontSize = TextUtils.fitFontSize(signatureText, (int)textWidth, useRealFont, fontSize);

            // shrink the font until all lines fit into the available height
            for (float lineHeight = TextUtils.measureWidth(newFontSize, signatureText, useRealFont);
               lineHeight * numberOfSignatureTextLines > textHeight;
               lineHeight = TextUtils.measureWidth(newFontSize, signatureText, useRealFont)
            ) {
               newFontSize = (float)(newFontSize - 0.33);
            }

            fontSize = Math.min(newFontSize, textHeight / (numberOfSignatureTextLines + 1));
         }

         String pdfSigContactInfo = annotationData.getPdfSigContactInfo();
         String pdfSigDescription = annotationData.getPdfSigDescription();
         String pdfSigLocation = annotationData.getPdfSigLocation();
         String pdfSigReason = annotationData.getPdfSigReason();
         if (pdfSigReason != null && this.getFileName() != null) {
            pdfSigReason = StringUtil.replaceAllOf(pdfSigReason, "%FILENAME%", this.getFileName());
         }

         LinkedList<TextLine> signatureHandwritingTextLines = new LinkedList<>();
         List<TextLine> signatureTextLines = new LinkedList<>();
         if (!StringUtil.isNullOrEmpty(userInitial)) {
            TextUtils.addWrappedLines(
               userInitial,
               (int)textWidth,
               fontSizeHandwriting,
               fontResourceNameForUserInitials,
               useRealFont,
               enc,
               hasSignatureImg ? signatureTextLines : signatureHandwritingTextLines
            );
         }

         if (annotationData.isPdfSigAnnotLabels() && annotationData.isPdfShowSignedPhrase()) {
            TextUtils.addWrappedLines(
               CertificateMessages.getMessageForLanguage(annotationData.getLanguageCode(), 10120037),
               (int)textWidth,
               fontSize,
               fontResourceName,
               useRealFont,
               signatureTextLines
            );
         }

         if (annotationData.getPdfSigShowContactInfo() && StringUtil.isNotEmpty(pdfSigContactInfo)
            || !StringUtil.isNullOrEmpty(annotationData.getProcurationSignerNameAddition())) {
            TextUtils.addWrappedLines(formatContactInfo(annotationData, pdfSigContactInfo), (int)textWidth, fontSize, fontResourceName, useRealFont, signatureTextLines);
         }

         if (annotationData.getPdfSigShowDate() || annotationData.getPdfSigShowTime() || StringUtil.isNotEmpty(annotationData.getPdfSigDateFormat())) {
            TextUtils.addWrappedLines(formatSignatureDate(annotationData, signingTime), (int)textWidth, fontSize, fontResourceName, useRealFont, signatureTextLines);
         }

         if (annotationData.isPdfShowLocation() && StringUtil.isNotEmpty(pdfSigLocation)) {
            TextUtils.addWrappedLines(prefixLabel(annotationData, pdfSigLocation), (int)textWidth, fontSize, fontResourceName, useRealFont, signatureTextLines);
         }

         if (annotationData.isPdfShowReason() && StringUtil.isNotEmpty(pdfSigReason)) {
            TextUtils.addWrappedLines(pdfSigReason, (int)textWidth, fontSize, fontResourceName, useRealFont, signatureTextLines);
         }

         if (annotationData.isPdfShowDescription() && StringUtil.isNotEmpty(pdfSigDescription)) {
            TextUtils.addWrappedLines(pdfSigDescription, (int)textWidth, fontSize, fontResourceName, useRealFont, signatureTextLines);
         }

         float[] fontColor = annotationData.getPdfSigFontColor();
         if (fontColor == null) {
            fontColor = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_FONTCOLOR;
         }

         StringBuilder textStream = new StringBuilder();
         StringBuilder plainDisplayText = new StringBuilder();
         if (!signatureHandwritingTextLines.isEmpty()) {
            float firstLineHeight = signatureHandwritingTextLines.getFirst().getFontSize();
            float handwritingYPos = annotationRectSize.height - paddingTop - annotationRectSize.height / 4.0F + firstLineHeight / 2.0F;

            for (TextLine textLine : signatureHandwritingTextLines) {
               plainDisplayText.append(textLine.getText()).append("; ");
               handwritingYPos -= textLine.getFontSize();
               textStream.append(textLine.toContentStream(lineXStart, handwritingYPos, fontColor));
            }
         }

         for (TextLine textLine : signatureTextLines) {
            plainDisplayText.append(textLine.getText()).append("; ");
            lineYPos -= textLine.getFontSize();
            textStream.append(textLine.toContentStream(lineXStart, lineYPos, fontColor));
         }

         float annotHeight = annotationRectSize.height;
         float annotWidth = annotationRectSize.width;
         StringBuilder imageStream = new StringBuilder();
         if (hasSignerIcon) {
            float sigIconX = 0.0F;
            float sigIconY = 0.0F;
            float sigIconWidth;
            float sigIconHeight;
            if (annotationRectSize.width > annotationRectSize.height) {
               if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
                  sigIconWidth = annotHeight;
                  sigIconHeight = annotHeight;
               } else {
                  sigIconWidth = annotationRectSize.height / 2.0F;
                  sigIconHeight = annotationRectSize.height / 2.0F;
               }
            } else if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
               sigIconWidth = annotationRectSize.width;
               sigIconHeight = annotationRectSize.width;
            } else {
               sigIconWidth = annotationRectSize.width / 2.0F;
               sigIconHeight = annotationRectSize.width / 2.0F;
            }

            if (annotationData.getPdfShowSignerIconLayout() == 2) {
               if (annotationData.getPdfSigUserSignatureImageLayout() == 2
                  && annotationData.getPdfShowSignerIconIndex() <= annotationData.getPdfSigUserSignatureImageIndex()
                  && (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation() || annotationData.isPdfShowSignerIconAsHighAsAnnotation())) {
                  if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
                     sigIconX = annotWidth - sigIconWidth - Math.min(annotationRectSize.height / userSigImgSize.height, 1.0F) * userSigImgSize.width;
                  } else {
                     sigIconX = annotWidth - sigIconWidth - Math.min(annotationRectSize.height / 2.0F / userSigImgSize.height, 1.0F) * userSigImgSize.width;
                  }
               } else {
                  sigIconX = annotWidth - sigIconWidth;
               }

               sigIconY = 0.0F;
               if (annotationData.getFrameThickness() > 0) {
                  sigIconX -= (float)annotationData.getFrameThickness();
                  sigIconY += (float)annotationData.getFrameThickness();
                  if (annotationData.isPdfShowSignerIconAsHighAsAnnotation()) {
                     sigIconWidth -= (float)(annotationData.getFrameThickness() << 1);
                     sigIconHeight -= (float)(annotationData.getFrameThickness() << 1);
                     sigIconX += (float)(annotationData.getFrameThickness() << 1);
                  }
               }
            } else if (annotationData.getPdfShowSignerIconLayout() == 1
               && annotationData.getPdfSigUserSignatureImageLayout() == 1
               && annotationData.getPdfSigUserSignatureImageIndex() <= annotationData.getPdfShowSignerIconIndex()
               && (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation() || annotationData.isPdfShowSignerIconAsHighAsAnnotation())) {
               if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
                  sigIconX += Math.min(annotationRectSize.height / userSigImgSize.height, 1.0F) * userSigImgSize.width;
               } else {
                  sigIconX += Math.min(annotationRectSize.height / 2.0F / userSigImgSize.height, 1.0F) * userSigImgSize.width;
               }
            }

            imageStream.append("q q ")
               .append(sigIconWidth)
               .append(" 0 0 ")
               .append(sigIconHeight)
               .append(" ")
               .append(sigIconX)
               .append(" ")
               .append(sigIconY)
               .append(" cm /")
               .append(sigIconName)
               .append(" Do Q Q \n");
         }

         StringBuilder sigUserImageStream = new StringBuilder();
         if (hasSignatureImg) {
            float sigUserImageX = paddingLeft + margin;
            switch (annotationData.getPdfSigUserSignatureImageLayout()) {
               case 1:
                  if (annotationData.getPdfShowSignerIconLayout() == 1
                     && annotationData.getPdfShowSignerIconIndex() <= annotationData.getPdfSigUserSignatureImageIndex()) {
                     sigUserImageX = annotationData.isPdfShowSignerIconAsHighAsAnnotation() ? annotationRectSize.height : annotationRectSize.height / 2.0F;
                     break;
                  }

                  sigUserImageX = paddingLeft + margin;
                  break;
               case 2:
                  if (annotationData.getPdfShowSignerIconLayout() == 2
                     && annotationData.getPdfSigUserSignatureImageIndex() <= annotationData.getPdfShowSignerIconIndex()) {
                     sigUserImageX = annotationRectSize.width
                        - userImageWidth
                        - (annotationData.isPdfShowSignerIconAsHighAsAnnotation() ? annotationRectSize.height : annotationRectSize.height / 2.0F);
                     break;
                  }

                  sigUserImageX = annotationRectSize.width - userImageWidth;
                  break;
               case 3:
                  sigUserImageX = (annotationRectSize.width - userImageWidth) / 2.0F;
                  break;
               default:
                  break;
            }

            float sigUserImageY;
            if (annotationData.isPdfSigUserSignatureImageAsHighAsAnnotation()) {
               if (annotationData.getPdfSigUserSignatureImageLayout() == 3) {
                  sigUserImageY = (annotationRectSize.height - userImageHeight) / 2.0F;
               } else {
                  sigUserImageY = 0.0F;
               }
            } else {
               sigUserImageY = annotationRectSize.height - userImageHeight - paddingTop - userImageYOffset;
            }

            sigUserImageStream.append("q q ")
               .append(userImageWidth)
               .append(" 0 0 ")
               .append(userImageHeight)
               .append(" ")
               .append(sigUserImageX)
               .append(" ")
               .append(sigUserImageY)
               .append(" cm /")
               .append(userSigImgName)
               .append(" Do Q Q \n");
         }

         if (sigBackgroundImgSize != null) {
            float backgroundWidth = sigBackgroundImgSize.width;
            float backgroundHeight = sigBackgroundImgSize.height;
            if (sigBackgroundImgSize.width > annotationRectSize.width || sigBackgroundImgSize.height > annotationRectSize.height) {
               double factor = Math.min(annotationRectSize.width / sigBackgroundImgSize.width, annotationRectSize.height / sigBackgroundImgSize.height);
               backgroundWidth = (int)(sigBackgroundImgSize.width * factor);
               backgroundHeight = (int)(sigBackgroundImgSize.height * factor);
            }

            if (!annotationData.getPdfTransparentBackground()) {
               float[] bgColor = annotationData.getPdfSigBackgroundColor();
               if (bgColor == null) {
                  bgColor = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR;
               }

               str.append(" q q ")
                  .append(bgColor[0])
                  .append(" ")
                  .append(bgColor[1])
                  .append(" ")
                  .append(bgColor[2])
                  .append(" rg 0 0 m 0 ")
                  .append(annotationRectSize.height)
                  .append(" l ")
                  .append(annotationRectSize.width)
                  .append(" ")
                  .append(annotationRectSize.height)
                  .append(" l ")
                  .append(annotationRectSize.width)
                  .append(" 0 l 0 0 l h f* Q Q ");
            }

            float backgroundX = 0.0F;
            float backgroundY = 0.0F;
            if (annotationData.getPdfSigBackgroundImageLayout() == 3) {
               if (backgroundWidth < annotationRectSize.width) {
                  backgroundX = (annotationRectSize.width - backgroundWidth) / 2.0F;
               }

               if (backgroundHeight < annotationRectSize.height) {
                  backgroundY = (annotationRectSize.height - backgroundHeight) / 2.0F;
               }
            } else if (annotationData.getPdfSigBackgroundImageLayout() == 2 && backgroundWidth < annotationRectSize.width) {
               backgroundX = annotationRectSize.width - backgroundWidth;
            }

            str.append(" q q ")
               .append(backgroundWidth)
               .append(" 0 0 ")
               .append(backgroundHeight)
               .append(" ")
               .append(backgroundX)
               .append(" ")
               .append(backgroundY)
               .append(" cm /")
               .append(sigBgImgName)
               .append(" Do Q Q ")
               .append("\n");
            if (annotationData.getFrameThickness() > 0) {
               float[] color = annotationData.getFrameColor();
               int frameThickness = annotationData.getFrameThickness();
               if (frameThickness >= 1 && color != null) {
                  str.append(color[0]).append(" ").append(color[1]).append(" ").append(color[2]).append(" RG\n");
                  str.append(frameThickness).append(" w\n");
                  str.append("0 0 m ")
                     .append("0 ")
                     .append(annotHeight)
                     .append(" l ")
                     .append(annotWidth)
                     .append(" ")
                     .append(annotHeight)
                     .append(" l ")
                     .append(annotWidth)
                     .append(" 0 l 0 0 l h S \n");
               }
            }

            str.append(imageStream);
            str.append(sigUserImageStream);
            if (annotationData.isPdfSigBackgroundImageTextOverlay()) {
               str.append(textStream);
            } else if (!StringUtil.isNullOrEmpty(annotationData.getProcurationSignerNameAddition())) {
               List<TextLine> procurationLine = new LinkedList<>();
               TextUtils.addWrappedLines(
                  annotationData.getProcurationSignerNameAddition(),
                  (int)textWidth,
                  fontSizeHandwriting,
                  fontResourceNameForUserInitials,
                  useRealFont,
                  enc,
                  procurationLine
               );
               StringBuilder procurationLineStream = new StringBuilder();

               for (TextLine t : procurationLine) {
                  lineYPos -= t.getFontSize();
                  procurationLineStream.append(t.toContentStream(lineXStart, lineYPos, fontColor));
               }

               str.append(procurationLineStream);
            }
         } else {
            str.append("1 w q q W*\n");
            if (!annotationData.getPdfTransparentBackground()) {
               float[] backgroundColor = annotationData.getPdfSigBackgroundColor();
               if (backgroundColor == null) {
                  backgroundColor = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR;
               }

               str.append(backgroundColor[0]).append(" ").append(backgroundColor[1]).append(" ").append(backgroundColor[2]).append(" rg\n");
               str.append("0 0 m ")
                  .append("0 ")
                  .append(annotHeight)
                  .append(" l ")
                  .append(annotWidth)
                  .append(" ")
                  .append(annotHeight)
                  .append(" l ")
                  .append(annotWidth)
                  .append(" 0 l 0 0 l h f* \n");
            }

            float[] color = annotationData.getFrameColor();
            int frameThickness = annotationData.getFrameThickness();
            if (frameThickness < 1) {
               color = null;
            }

            if (color != null) {
               str.append(color[0]).append(" ").append(color[1]).append(" ").append(color[2]).append(" RG\n");
               str.append(frameThickness).append(" w\n");
               str.append("0 0 m ")
                  .append("0 ")
                  .append(annotHeight)
                  .append(" l ")
                  .append(annotWidth)
                  .append(" ")
                  .append(annotHeight)
                  .append(" l ")
                  .append(annotWidth)
                  .append(" 0 l 0 0 l h S \n");
            }

            str.append("Q Q\n");
            str.append(imageStream);
            str.append(sigUserImageStream);
            str.append(textStream);
         }

         if (isPdfEmptyAnnotationContent) {
            str = new StringBuilder("q q Q Q\n");
         }

         apN.setStreamData(str.toString().getBytes(StandardCharsets.UTF_8), true);
         PdfDictionary n0 = new PdfDictionary(this);
         PdfArray bg = new PdfArray();
         bg.append(PdfInteger.ONE);
         bg.append(PdfInteger.ONE);
         bg.append(PdfInteger.ONE);
         n0.putEntry("BG", bg);
         n0.putEntry("I", new PdfReference(se.getObjectNumber()));
         PdfDictionary ap = new PdfDictionary(this);
         ap.putEntry("N", new PdfReference(se.getObjectNumber()));
         annotation.putEntry("TU", new PdfString(plainDisplayText.toString()));
         if (signatureFormField == null) {
            annotation.putEntry("AP", ap);
            ObjectEntry annotationEntry = writer.createEntry(annotation, true);
            fields.append(new PdfReference(annotationEntry.getObjectNumber()));
            annots.append(new PdfReference(annotationEntry.getObjectNumber()));
            this.addStructElement(writer, annotation, annotationRectRaw, isSimpleSignature, pageProperty.toReference());
         } else {
            signatureFormField.putEntry("AP", ap);
            writer.createEntry(signatureFormField);
         }
      }

      annotationData.setEstimatedAnnotSize(estimatedSize);
   }

   private Pair<Integer, String> buildSignatureText(PDFAnnotationDataItem annotationData, Date timestamp) {
      String pdfSigContactInfo = annotationData.getPdfSigContactInfo();
      String pdfSigDescription = annotationData.getPdfSigDescription();
      String pdfSigLocation = annotationData.getPdfSigLocation();
      String pdfSigReason = annotationData.getPdfSigReason();
      if (pdfSigReason != null && this.getFileName() != null) {
         pdfSigReason = StringUtil.replaceAllOf(pdfSigReason, "%FILENAME%", this.getFileName());
      }

      int lines = 0;
      String longestLine = "";
      if (annotationData.isPdfSigAnnotLabels() && annotationData.isPdfShowSignedPhrase()) {
         longestLine = CertificateMessages.getMessageForLanguage(annotationData.getLanguageCode(), 10120037);
         lines++;
      }

      if (annotationData.getPdfSigShowContactInfo() && StringUtil.isNotEmpty(pdfSigContactInfo)
         || !StringUtil.isNullOrEmpty(annotationData.getProcurationSignerNameAddition())) {
         String textLine = formatContactInfo(annotationData, pdfSigContactInfo);
         if (textLine.length() > longestLine.length()) {
            longestLine = textLine;
         }

         lines++;
      }

      if (annotationData.getPdfSigShowDate() || annotationData.getPdfSigShowTime() || StringUtil.isNotEmpty(annotationData.getPdfSigDateFormat())) {
         String textLine = formatSignatureDate(annotationData, timestamp);
         if (textLine != null && textLine.length() > longestLine.length()) {
            longestLine = textLine;
         }

         lines++;
      }

      if (annotationData.isPdfShowLocation() && StringUtil.isNotEmpty(pdfSigLocation)) {
         String textLine = prefixLabel(annotationData, pdfSigLocation);
         if (textLine != null && textLine.length() > longestLine.length()) {
            longestLine = textLine;
         }

         lines++;
      }

      if (annotationData.isPdfShowReason() && StringUtil.isNotEmpty(pdfSigReason)) {
         if (pdfSigReason.length() > longestLine.length()) {
            longestLine = pdfSigReason;
         }

         lines++;
      }

      if (annotationData.isPdfShowDescription() && StringUtil.isNotEmpty(pdfSigDescription)) {
         if (pdfSigDescription.length() > longestLine.length()) {
            longestLine = pdfSigDescription;
         }

         lines++;
      }

      return Pair.of(Integer.valueOf(lines), longestLine);
   }

   private void addStructElement(PdfDocumentWriter writer, PdfDictionary annotation, AnnotationRect signatureAnnotationRect, boolean isSimpleSignature, PdfReference page) throws ParseException {
      PdfDictionary structTreeRoot = this.getCatalog().getTyped("StructTreeRoot", PdfDictionary.class);
      if (structTreeRoot == null) {
         Logger.logTrace("The document does not have a StructTreeRoot dictionary. Cannot add signature annotation dictionary.");
         return;
      }

      PdfObject kEntry = structTreeRoot.resolveEntry("K");
      if (kEntry == null) {
         return;
      }

      PdfDictionary structK;
      if (kEntry instanceof PdfDictionary) {
         structK = this.findStructParent(writer, (PdfDictionary)kEntry, page);
         if (structK == null) {
            return;
         }
      } else {
         PdfObjectBase child = ((PdfArray)kEntry).getFirst();
         if (child instanceof PdfReference) {
            child = this.resolveReference((PdfReference)child);
         }

         if (!(child instanceof PdfDictionary)) {
            return;
         }

         structK = (PdfDictionary)child;
      }

      PdfArray structKArray = structK.getTyped("K", PdfArray.class);
      if (structKArray == null) {
         return;
      }

      PdfInteger parentTreeNextKey = structTreeRoot.getTyped("ParentTreeNextKey", PdfInteger.class);
      if (parentTreeNextKey == null) {
         return;
      }

      PdfDictionary parentTree = structTreeRoot.getTyped("ParentTree", PdfDictionary.class);
      if (parentTree == null) {
         return;
      }

      PdfArray parentTreeNumsArray = parentTree.getTyped("Nums", PdfArray.class);
      if (parentTreeNumsArray == null) {
         return;
      }

      PdfDictionary attribsDict = new PdfDictionary(this);
      attribsDict.putEntry("O", new PdfName("/Layout"));
      attribsDict.putEntry("Placement", new PdfName("/Block"));
      attribsDict.putEntry("Width", new PdfInteger(signatureAnnotationRect.getWidth()));
      attribsDict.putEntry("Height", new PdfInteger(signatureAnnotationRect.getHeight()));
      PdfDictionary objRefDict = new PdfDictionary(this);
      objRefDict.putEntry("Type", new PdfName("/OBJR"));
      objRefDict.putEntry("Pg", page);
      objRefDict.putEntry("Obj", annotation.toReference());
      PdfDictionary structElem = new PdfDictionary(this);
      structElem.putEntry("P", structK.toReference());
      structElem.putEntry("S", new PdfName(isSimpleSignature ? "/Annot" : "/Form"));
      structElem.putEntry("A", attribsDict);
      structElem.putEntry("K", objRefDict);
      writer.createEntry(structElem);
      structKArray.append(structElem.toReference());
      structK.putEntry("K", structKArray);
      int MCID = parentTreeNextKey.intValue();
      parentTreeNumsArray.append(new PdfInteger(MCID));
      parentTreeNumsArray.append(structElem.toReference());
      parentTree.putEntry("Nums", parentTreeNumsArray);
      structTreeRoot.putEntry("ParentTreeNextKey", new PdfInteger(MCID + 1));
      annotation.putEntry("StructParent", new PdfInteger(MCID));
      writer.createEntry(parentTree);
      writer.createEntry(structTreeRoot);
      writer.createEntry(structK);
   }

   private PdfDictionary findStructParent(PdfDocumentWriter writer, PdfDictionary structK, PdfReference page) throws ParseException {
      PdfObjectBase pgObj = structK.getEntry("Pg");
      if (pgObj == null) {
         PdfObject kEntry = structK.resolveEntry("K");
         if (kEntry instanceof PdfArray) {
            for (PdfObjectBase kid : (PdfArray)kEntry) {
               if (kid instanceof PdfReference) {
                  PdfObjectBase writtenObject = writer.getObject(kid.getObjectNumber());
                  if (writtenObject != null) {
                     kid = writtenObject;
                  } else {
                     try {
                        kid = this.getObject(kid.getObjectNumber());
                     } catch (ParseException e) {
                        return null;
                     }
                  }
               }

               if (kid instanceof PdfDictionary) {
                  PdfDictionary sp = this.findStructParent(writer, (PdfDictionary)kid, page);
                  if (sp != null) {
                     return sp;
                  }
               }
            }
         } else if (kEntry instanceof PdfDictionary) {
            return this.findStructParent(writer, (PdfDictionary)kEntry, page);
         }
      }

      PdfObject parent = structK.resolveEntry("P");
      if (!(parent instanceof PdfDictionary)) {
         return null;
      } else if (pgObj == null) {
         return null;
      } else {
         return pgObj.getObjectNumber() == page.getObjectNumber() ? (PdfDictionary)parent : null;
      }
   }

   private static void addSimpleSignatureAnnotations(SignatureFormUpdater updater, List<PDFAnnotationDataItem> items, Date timeOfSigning) throws PdfException, ParseException {
      if (CollectionUtils.isEmpty(items)) {
         Logger.logTrace("No simple signature annotation data items given.");
      } else {
         int cpt = 1;

         for (PDFAnnotationDataItem item : items) {
            if (StringUtil.isNotEmpty(item.getPdfSigPositionInFormField()) && !item.getIsVirtualFormField()) {
               throw new PdfException("Cannot create simple signature on document because it uses a formfield for position which is not allowed.");
            }

            updater.setSignatureInfo(item, true);
            updater.createPageDict(item);
            updater.prepareAnnotations(item);
            updater.setSignDate(timeOfSigning);
            updater.setSignatureMetadata(item);
            updater.addSignatureAnnotation(item, timeOfSigning, cpt++, false);
         }
      }
   }

   private static String prefixLabel(PDFAnnotationDataItem annotationData, String text) {
      if (StringUtil.isNullOrEmpty(text)) {
         return text;
      } else if (annotationData.isPdfSigAnnotLabels()) {
         String languageCode = annotationData.getLanguageCode();
         return CertificateMessages.getMessageForLanguage(languageCode, 10120002) + " " + text;
      } else {
         return text;
      }
   }

   private static String formatSignatureDate(PDFAnnotationDataItem annotationData, Date timeOfSigning) {
      String languageCode = annotationData.getLanguageCode();
      if (StringUtil.isNotEmpty(annotationData.getPdfSigDateFormat())) {
         try {
            Locale locale = new Locale(languageCode, "");
            String date = new SimpleDateFormat(annotationData.getPdfSigDateFormat(), locale).format(timeOfSigning);
            if (!annotationData.isPdfSigAnnotLabels()) {
               return date;
            }

            return CertificateMessages.getMessageForLanguage(languageCode, 10120039) + ": " + date;
         } catch (Exception e) {
            Logger.logException(e);
         }
      }

      int dateFormatMessageId;
      if (annotationData.getPdfSigShowDate() && !annotationData.getPdfSigShowTime()) {
         dateFormatMessageId = 10120045;
      } else if (!annotationData.getPdfSigShowDate() && annotationData.getPdfSigShowTime()) {
         dateFormatMessageId = 10120046;
      } else {
         dateFormatMessageId = 10120044;
      }

      String date = new SimpleDateFormat(CertificateMessages.getMessageForLanguage(languageCode, dateFormatMessageId)).format(timeOfSigning);
      if (annotationData.isPdfSigAnnotLabels()) {
         return CertificateMessages.getMessageForLanguage(languageCode, 10120039) + ": " + date;
      }

      return date;
   }

   private static String formatContactInfo(PDFAnnotationDataItem annotationData, String contactInfo) {
      StringBuilder str = new StringBuilder();
      if (annotationData.getPdfSigShowContactInfo() && !StringUtil.isNullOrEmpty(contactInfo)) {
         if (annotationData.isPdfSigAnnotLabels()) {
            str.append(CertificateMessages.getMessageForLanguage(annotationData.getLanguageCode(), 10120038)).append(": ");
         }

         if (StringUtil.isNotEmpty(annotationData.getProcurationSignerNameAddition())) {
            str.append(annotationData.getProcurationSignerNameAddition()).append(" ");
         }

         str.append(contactInfo);
      } else if (StringUtil.isNotEmpty(annotationData.getProcurationSignerNameAddition())) {
         str.append(annotationData.getProcurationSignerNameAddition());
      }

      return str.toString();
   }

   private static void applyPageRotation(PdfPageObject page, AnnotationRect signatureAnnotationRect, PdfArray arrMatrix, PdfArray arrBbox) {
      int rotation = page.getRotation();
      if (rotation != 0) {
         int rotationAngle = Math.abs(rotation) % 360;
         double rotationAngleInRadians = -Math.toRadians(rotation);
         double dx = 0.0;
         double dy = 0.0;
         switch (rotationAngle) {
            case 90:
               dx = 0.0;
               dy = page.getBaseWidth();
               break;
            case 180:
               dx = page.getBaseWidth();
               dy = page.getBaseHeight();
               break;
            case 270:
               dx = page.getBaseHeight();
               dy = 0.0;
               break;
            default:
               break;
         }

         DecimalFormat df = new DecimalFormat("#.########");
         double sinAngle = Double.parseDouble(df.format(Math.sin(rotationAngleInRadians)));
         double cosAngle = Double.parseDouble(df.format(Math.cos(rotationAngleInRadians)));
         double x0 = signatureAnnotationRect.getMinX() - dx;
         double y0 = signatureAnnotationRect.getMinY() - dy;
         double x1 = signatureAnnotationRect.getMaxX() - dx;
         double y1 = signatureAnnotationRect.getMaxY() - dy;
         double x0n = cosAngle * x0 + sinAngle * y0;
         double y0n = cosAngle * y0 - sinAngle * x0;
         double x1n = cosAngle * x1 + sinAngle * y1;
         double y1n = cosAngle * y1 - sinAngle * x1;
         arrMatrix.setDoubles(new double[]{cosAngle, -sinAngle, sinAngle, cosAngle});
         arrMatrix.append(PdfInteger.ZERO);
         arrMatrix.append(PdfInteger.ZERO);
         signatureAnnotationRect.setBounds((float)x0n, (float)y0n, (float)x1n, (float)y1n);
         if (rotationAngle != 90 && rotationAngle != 270) {
            arrBbox.setIntegers(new int[]{0, 0, signatureAnnotationRect.getWidth(), signatureAnnotationRect.getHeight()});
         } else {
            arrBbox.setIntegers(new int[]{0, 0, signatureAnnotationRect.getHeight(), signatureAnnotationRect.getWidth()});
         }
      }
   }

   final byte[] writeXrefAndTrailer(HashMap<Integer, ObjectEntry> entries, PdfDictionary currentTrailerDictionary, PdfReference documentCatalogRef, int startOffset, int previousXrefOffset, boolean removeXrefStream) throws IOException, ParseException {
      List<Integer> keys = new ArrayList<>(entries.keySet());
      Collections.sort(keys);
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      Map<Integer, Integer> positions = new LinkedHashMap<>();
      int p = startOffset;

      for (Integer objectNo : keys) {
         ObjectEntry e = entries.get(objectNo);
         ByteArrayOutputStream subStream = new ByteArrayOutputStream();
         e.writeTo(subStream, this.getDecryptor());
         byte[] ba = subStream.toByteArray();
         o.write(ba);
         positions.put(e.getObjectNumber(), p);
         p += ba.length;
      }

      ObjectEntry oxref = null;
      List<Integer> numbers = new ArrayList<>(positions.keySet());
      Collections.sort(numbers);
      int numberOfObjects = 0;
      PdfDictionary trailerDictionary;
      if (this.usesXrefStream) {
         PdfDictionary xref = new PdfDictionary(this);
         xref.putEntry("Type", PdfName.XREF);
         PdfArray w = new PdfArray();
         w.append(PdfInteger.ONE);
         w.append(PdfInteger.FOUR);
         w.append(PdfInteger.ONE);
         xref.putEntry("W", w);
         ByteArrayOutputStream xrefStream = new ByteArrayOutputStream();
         PdfArray indexArray = new PdfArray();

         for (Integer objectNo : numbers) {
            Integer objectOffset = positions.get(objectNo);
            ObjectEntry e = entries.get(objectNo);
            indexArray.append(new PdfInteger(e.getObjectNumber()));
            indexArray.append(PdfInteger.ONE);
            xrefStream.write(1);
            xrefStream.write(ArrayUtils.toBytes(objectOffset.intValue()));
            int generationNumber = e.getGeneration();
            if (generationNumber > 255) {
               throw new ParseException("generation number too big: " + generationNumber, 0);
            }

            xrefStream.write(generationNumber);
         }

         this.addIndirectObject(xref);
         oxref = new ObjectEntry(xref, xref.getObjectNumber(), xref.getGeneration());
         // entry for the xref stream itself
         xrefStream.write(1);
         xrefStream.write(ArrayUtils.fitToLength(ArrayUtils.toBytes(p), 4));
         xrefStream.write(0);
         xref.setStreamContent(xrefStream.toByteArray(), true, false);
         indexArray.append(new PdfInteger(oxref.getObjectNumber()));
         indexArray.append(PdfInteger.ONE);
         xref.putEntry("Index", indexArray);
         trailerDictionary = xref;
      } else {
         o.write("xref\n".getBytes(StandardCharsets.ISO_8859_1));
         DecimalFormat offsetFormat = new DecimalFormat("0000000000");
         DecimalFormat generationFormat = new DecimalFormat("00000");
         StringBuilder xrefSection = new StringBuilder();
         StringBuilder xrefEntries = new StringBuilder();
         xrefSection.append("0 1 \r\n");
         xrefSection.append("0000000000 65535 f\r\n");
         int n = numbers.size();
         int i = 0;

         while (i < n) {
            Integer objectNo = numbers.get(i++);
            Integer objectOffset = positions.get(objectNo);
            ObjectEntry e = entries.get(objectNo);
            int numberOfXrefItems = 1;
            int objectNumber = e.getObjectNumber();
            xrefEntries.append(offsetFormat.format(objectOffset));
            xrefEntries.append(" ");
            xrefEntries.append(generationFormat.format(e.getGeneration()));
            xrefEntries.append(" n\r\n");

            // collect consecutive object numbers into one subsection
            for (boolean last = i == n; !last && numbers.get(i).intValue() == objectNo.intValue() + 1; last = i == n) {
               objectNo = numbers.get(i++);
               Integer nextOffset = positions.get(objectNo);
               e = entries.get(objectNo);
               numberOfXrefItems++;
               xrefEntries.append(offsetFormat.format(nextOffset));
               xrefEntries.append(" ");
               xrefEntries.append(generationFormat.format(e.getGeneration()));
               xrefEntries.append(" n\r\n");
            }

            xrefSection.append(objectNumber).append(" ").append(numberOfXrefItems).append("\r\n");
            xrefSection.append(xrefEntries);
            xrefEntries.setLength(0);
            if (e.getObjectNumber() > numberOfObjects) {
               numberOfObjects = e.getObjectNumber();
            }
         }

         o.write(xrefSection.toString().getBytes(StandardCharsets.ISO_8859_1));
         o.write("trailer\n".getBytes(StandardCharsets.ISO_8859_1));
         trailerDictionary = new PdfDictionary(this);
      }

      trailerDictionary.putEntry("Root", documentCatalogRef);
      if (currentTrailerDictionary.getEntry("Info") != null) {
         trailerDictionary.putEntry("Info", currentTrailerDictionary.getEntry("Info"));
      }

      if (currentTrailerDictionary.getEntry("ID") != null) {
         trailerDictionary.putEntry("ID", currentTrailerDictionary.getEntry("ID"));
      }

      if (this.hasEncryptDict() && currentTrailerDictionary.getEntry("Encrypt") != null) {
         trailerDictionary.putEntry("Encrypt", currentTrailerDictionary.getEntry("Encrypt"));
      }

      if (previousXrefOffset > 0) {
         trailerDictionary.putEntry("Prev", new PdfInteger(previousXrefOffset));
      }

      if (this.usesXrefStream && oxref != null) {
         trailerDictionary.putEntry("Size", new PdfInteger(this.nextObjectNumber));
         oxref.writeTo(o, null);
      } else {
         trailerDictionary.putEntry("Size", new PdfInteger(numberOfObjects + 1));
         trailerDictionary.writeTo(o);
      }

      o.write("\nstartxref\n".getBytes(StandardCharsets.ISO_8859_1));
      o.write(Integer.toString(p).getBytes(StandardCharsets.ISO_8859_1));
      o.write("\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
      return o.toByteArray();
   }

   public byte[] addAnnotations(Date timeOfSigning, PDFAnnotationDataItem[] annotationDataItems, FormFieldDataItem[] values, boolean flatten) throws ParseException, IOException, PdfException {
      boolean isDocumentTimestamp = false;
      if (annotationDataItems != null) {
         for (PDFAnnotationDataItem item : annotationDataItems) {
            item.setIsAnnotationOnly(true);
         }
      }

      return this.addSignatureInternal(-1, timeOfSigning, annotationDataItems, values, flatten, null, null, isDocumentTimestamp);
   }

   private final byte[] addSignatureInternal(
      int numberOfSignatureBytes,
      Date timeOfSigning,
      PDFAnnotationDataItem[] annotationDataItems,
      FormFieldDataItem[] values,
      boolean flatten,
      CertificateBase[] certificates,
      OcspResponse[] ocspResponses,
      boolean isDocumentTimestamp
   ) throws ParseException, IOException, PdfException {
      if (ArrayUtils.length(annotationDataItems) < 1) {
         annotationDataItems = new PDFAnnotationDataItem[]{new PDFAnnotationDataItem()};
      }

      PDFAnnotationDataItem.logPDFAnnotationDataItem(annotationDataItems);
      int numberOfInitials = 0;
      int numberOfEndorsements = 0;
      PDFAnnotationDataItem cryptographicalSignatureItem = null;
      List<PDFAnnotationDataItem> simpleSignatureAnnotationItems = new ArrayList<>(annotationDataItems.length);

      for (PDFAnnotationDataItem item : annotationDataItems) {
         if (item.getIsEndorsement() || item.getIsInitials() || item.getIsAnnotationOnly()) {
            simpleSignatureAnnotationItems.add(item);
            if (item.getIsInitials()) {
               numberOfInitials++;
            }

            if (item.getIsEndorsement()) {
               numberOfEndorsements++;
            }
         } else if (cryptographicalSignatureItem != null) {
            Logger.logWarning(
               "More than one PDF annotation data item for a signature is specified. Will add the found annotation data item to list of endorsement signatures."
            );
            if (item.getPdfDisplayAnnotation()) {
               simpleSignatureAnnotationItems.add(item);
            }
         } else {
            cryptographicalSignatureItem = item;
         }
      }

      if (cryptographicalSignatureItem == null && numberOfSignatureBytes > 0) {
         Logger.logWarning(
            "Only endorsement signatures where specified but a cryptographically shall be added to the PDF document. Use the first endorsement signature as cryptographically signature."
         );
         cryptographicalSignatureItem = simpleSignatureAnnotationItems.remove(0);
         cryptographicalSignatureItem.setIsInitials(false);
         cryptographicalSignatureItem.setIsEndorsement(false);
         cryptographicalSignatureItem.setIsAnnotationOnly(false);
      }

      Logger.logInfo(
         "Prepare PDF document for "
            + annotationDataItems.length
            + " PDF data annotations items. "
            + simpleSignatureAnnotationItems.size()
            + " initials or endorsement or simple signatures."
      );
      PdfDocumentWriter writer = new PdfDocumentWriter(this);
      SignatureFormUpdater updater = new SignatureFormUpdater(this, writer);
      updater.applyFieldValues(values, flatten);
      updater.setModificationDate(timeOfSigning, true);
      if (!simpleSignatureAnnotationItems.isEmpty()) {
         addSimpleSignatureAnnotations(updater, simpleSignatureAnnotationItems, timeOfSigning);
      }

      if (cryptographicalSignatureItem == null) {
         byte[] newSrcDocBytes = PdfDocumentWriter.ensureTrailingNewline(this.documentData);
         byte[] newPdfPart = writer.encodeNewObjects(newSrcDocBytes.length);
         byte[] newDocument = new byte[newSrcDocBytes.length + newPdfPart.length];
         System.arraycopy(newSrcDocBytes, 0, newDocument, 0, newSrcDocBytes.length);
         System.arraycopy(newPdfPart, 0, newDocument, newSrcDocBytes.length, newPdfPart.length);
         this.documentData = newDocument;
         return newDocument;
      } else {
         updater.registerItem(cryptographicalSignatureItem);
         updater.setSignatureInfo(cryptographicalSignatureItem, true);
         updater.createPageDict(cryptographicalSignatureItem);
         if (!isDocumentTimestamp) {
            updater.setSignDate(timeOfSigning);
         }

         updater.prepareFormField(cryptographicalSignatureItem);
         updater.prepareAnnotations(cryptographicalSignatureItem);
         updater.addSignatureAnnotation(cryptographicalSignatureItem, timeOfSigning, 0, true);
         updater.mergePendingFields(cryptographicalSignatureItem);
         if (isDocumentTimestamp) {
            this.writeValidationInfo(certificates, ocspResponses, writer);
         } else {
            updater.setSignatureMetadata(cryptographicalSignatureItem);
         }

         int estimatedSize = 0;

         for (PDFAnnotationDataItem item : annotationDataItems) {
            estimatedSize += item.getEstimatedAnnotSize();
         }

         PdfDictionary signatureDictionary = updater.getSignatureDict();
         byte[] documentBytes = PdfDocumentWriter.ensureTrailingNewline(this.documentData);
         Logger.logTrace(
            "Will insert a gap of "
               + numberOfSignatureBytes
               + " bytes length in the PDF document to insert the created signature eventually."
         );
         byte[] gap = new byte[numberOfSignatureBytes];
         Arrays.fill(gap, (byte)1);
         signatureDictionary.putEntry("Contents", new PdfHexString(gap));
         // placeholder values, patched once the final positions are known
         int estimatedLength = documentBytes.length + numberOfSignatureBytes + estimatedSize;
         PdfArray byteRangeArray = new PdfArray(new int[]{0, estimatedLength, estimatedLength, estimatedLength});
         byteRangeArray.setTrailingSpaces(10);
         signatureDictionary.putEntry("ByteRange", byteRangeArray);
         byte[] placeholderByteRange = byteRangeArray.toBytes();
         signatureDictionary.putEntry("SubFilter", new PdfName("/" + (isDocumentTimestamp ? "ETSI.RFC3161" : "ETSI.CAdES.detached")));
         signatureDictionary.putEntry("Filter", new PdfName("/Adobe.PPKLite"));
         signatureDictionary.putEntry("Type", isDocumentTimestamp ? new PdfName("/DocTimeStamp") : PdfName.SIG);
         PdfDictionary build = new PdfDictionary(this);
         signatureDictionary.putEntry("Prop_Build", build);
         PdfDictionary app = new PdfDictionary(this);
         build.putEntry("App", app);
         app.putEntry("Name", new PdfName("/WelroRen"));
         app.putEntry("REx", new PdfString(SecSignerVersion.describe().getBytes(StandardCharsets.ISO_8859_1)));
         if (this.signatureDicts == null) {
            this.signatureDicts = new ArrayList<>();
         }

         this.signatureDicts.add(signatureDictionary);
         byte[] newPdfPart = writer.encodeNewObjects(documentBytes.length);
         long startTime = System.currentTimeMillis();
         int positionOfHexString = ArrayUtils.indexOf(HexUtil.toHex(gap).getBytes(StandardCharsets.UTF_8), newPdfPart);
         if (0 > positionOfHexString) {
            throw new ParseException("Signature field disappeared from PDF.", 0);
         } else {
            this.signatureContentsStart = positionOfHexString - 1 + documentBytes.length;
            this.secondRangeStart = positionOfHexString + 2 * numberOfSignatureBytes + 1 + documentBytes.length;
            this.secondRangeLength = newPdfPart.length - positionOfHexString - 2 * numberOfSignatureBytes - 1;
            byte[] byteRangeKeyBytes = ArrayUtils.concat(byteRangeKey, placeholderByteRange);
            int keyLength = byteRangeKey.length + 1;
            int byteRangeKeyInNewPdfPart = ArrayUtils.indexOf(byteRangeKeyBytes, newPdfPart);
            if (0 > byteRangeKeyInNewPdfPart) {
               throw new ParseException("ByteRange field disappeared from PDF.", 0);
            } else {
               int endOfByteRangeArrayInNewPdfPart = ArrayUtils.indexOf(arrayEnd, newPdfPart, byteRangeKeyInNewPdfPart);
               if (0 > endOfByteRangeArrayInNewPdfPart) {
                  throw new ParseException("ByteRange end disappeared from PDF.", 0);
               } else {
                  String byteRangeString = "0 " + this.signatureContentsStart + " " + this.secondRangeStart + " " + this.secondRangeLength;
                  int missingSpaces = endOfByteRangeArrayInNewPdfPart - byteRangeKeyInNewPdfPart - keyLength - byteRangeString.length();
                  if (missingSpaces > 0) {
                     byteRangeString = byteRangeString + StringUtil.repeatChar(' ', missingSpaces);
                  }

                  byte[] byteRangeStringData = byteRangeString.getBytes(StandardCharsets.UTF_8);
                  System.arraycopy(byteRangeStringData, 0, newPdfPart, byteRangeKeyInNewPdfPart + keyLength, byteRangeStringData.length);
                  byte[] newDocument = new byte[documentBytes.length + newPdfPart.length];
                  System.arraycopy(documentBytes, 0, newDocument, 0, documentBytes.length);
                  System.arraycopy(newPdfPart, 0, newDocument, documentBytes.length, newPdfPart.length);
                  this.documentData = newDocument;
                  Logger.logTrace(
                     "Adding new objects to PDF document took "
                        + (System.currentTimeMillis() - startTime)
                        + "ms. PDF document now has size "
                        + this.documentData.length
                        + " bytes."
                  );
                  byte[] toBeSigned = new byte[this.signatureContentsStart + this.secondRangeLength];
                  System.arraycopy(newDocument, 0, toBeSigned, 0, this.signatureContentsStart);
                  System.arraycopy(newDocument, this.secondRangeStart, toBeSigned, this.signatureContentsStart, this.secondRangeLength);
                  return toBeSigned;
               }
            }
         }
      }
   }

   public byte[] signDocument(int sizeOfCmsSignedObject, Date timeOfSigning, PDFAnnotationDataItem[] annotationDataItems, FormFieldDataItem[] values, boolean flatten) throws ParseException, IOException, PdfException {
      return this.addSignatureInternal(sizeOfCmsSignedObject, timeOfSigning, annotationDataItems, values, flatten, null, null, false);
   }

   public byte[] addDocumentTimestamp(int tsaResponseSizeWithFiller, CertificateBase[] certificates, OcspResponse[] ocspResponses, FormFieldDataItem[] values, boolean flatten) throws ParseException, IOException, PdfException {
      Date timeOfSigning = new Date();
      boolean isDocumentTimeStamp = true;
      PDFAnnotationDataItem[] annotationDataItems = new PDFAnnotationDataItem[]{new PDFAnnotationDataItem()};
      annotationDataItems[0].setPdfDisplayAnnotation(false);
      return this.addSignatureInternal(tsaResponseSizeWithFiller, timeOfSigning, annotationDataItems, values, flatten, certificates, ocspResponses, isDocumentTimeStamp);
   }

   public void insertSignature(byte[] rawSignatureBytes) throws ParseException {
      insertSignatureBytes(this.documentData, rawSignatureBytes, this.signatureContentsStart, this.secondRangeStart, this.secondRangeLength);
   }

   public static void insertSignatureBytes(byte[] documentBytes, byte[] rawSignatureBytes, int signatureStart, int signatureEnd, int secondRangeLength) throws ParseException {
      Objects.requireNonNull(rawSignatureBytes, "The signature to insert into the PDF is null.");
      long startTime = System.currentTimeMillis();
      int gap = signatureEnd - signatureStart;
      String signatureHexString = HexUtil.toHex(rawSignatureBytes);
      if (signatureHexString.length() > gap - 2) {
         throw new ParseException(
            "Gap too short to insert signature: " + gap + " < " + signatureHexString.length() + " "
               + Arrays.toString(new int[]{0, signatureStart, signatureEnd, secondRangeLength}),
            0
         );
      } else {
         StringBuilder signatureStringBuilder = new StringBuilder("<");
         signatureStringBuilder.append(signatureHexString);
         signatureStringBuilder.append(StringUtil.filledCharArray(gap - 2 - signatureHexString.length(), '0'));
         signatureStringBuilder.append(">");
         byte[] signatureBytes = signatureStringBuilder.toString().getBytes(StandardCharsets.UTF_8);
         System.arraycopy(signatureBytes, 0, documentBytes, signatureStart, signatureBytes.length);
         Logger.logTrace(
            "Inserting the signature took "
               + (System.currentTimeMillis() - startTime)
               + "ms. PDF document now has size "
               + documentBytes.length
               + " bytes."
         );
      }
   }

   public void addValidationInfo(CertificateBase[] certificates, OcspResponse[] ocspResponses) throws ParseException, IOException, PdfException {
      PdfDocumentWriter writer = new PdfDocumentWriter(this);
      writer.setDocumentId((PDFAnnotationDataItem)null);
      this.writeValidationInfo(certificates, ocspResponses, writer);
      writer.addCatalog();
      this.documentData = writer.buildUpdatedBytes();
      this.trailers.clearRevisions();
      this.xrefTable.clear();
      this.objectCache.clear();
      this.pages.clear();
      this.catalog = null;
      this.signatureDicts = null;
      this.signatureAnnotationDicts = null;
      this.signatures = null;
      this.formFieldDicts = null;
      this.formFields = null;
      this.parseDocument();
   }

   private final void writeValidationInfo(CertificateBase[] certificates, OcspResponse[] ocspResponses, PdfDocumentWriter writer) throws ParseException {
      PdfDictionary dss = new PdfDictionary(this);
      dss.putEntry("Type", new PdfName("/DSS"));
      ObjectEntry dssEntry = writer.createEntry(dss, true);
      writer.getCatalog().putEntry("DSS", new PdfReference(dssEntry));
      if (null != certificates && certificates.length > 0) {
         PdfArray certs = new PdfArray();
         dss.putEntry("Certs", certs);

         for (CertificateBase cert : certificates) {
            PdfDictionary certDict = new PdfDictionary(this);
            ObjectEntry certEntry = writer.createEntry(certDict, true);
            byte[] certData = cert.getEncoded();
            certDict.putEntry("Length", new PdfInteger(certData.length));
            certDict.setStreamData(certData, false);
            PdfReference reference = new PdfReference(certEntry);
            certs.append(reference);
         }
      }

      if (null != ocspResponses && ocspResponses.length > 0) {
         PdfArray ocspArray = new PdfArray();
         dss.putEntry("OCSPs", ocspArray);

         for (OcspResponse ocsp : ocspResponses) {
            PdfDictionary ocspDict = new PdfDictionary(this);
            ObjectEntry ocspEntry = writer.createEntry(ocspDict, true);
            byte[] ocspData = ocsp.getEncoded();
            ocspDict.putEntry("Length", new PdfInteger(ocspData.length));
            ocspDict.setStreamData(ocspData, false);
            PdfReference reference = new PdfReference(ocspEntry);
            ocspArray.append(reference);
         }
      }
   }

   public PdfObject resolveReference(PdfReference xref) throws ParseException {
      if (xref == null) {
         return null;
      } else {
         return this.getObjectOrNull(xref.getObjectNumber(), true);
      }
   }

   public PdfObject getObject(int objectNumber) throws ParseException {
      return this.getObjectOrNull(objectNumber, true);
   }

   public PdfObject getObjectOrNull(int objectNumber, boolean cache) throws ParseException {
      ObjectEntry entry = this.loadObject(objectNumber, cache);
      return entry != null ? entry.getValue() : null;
   }

   protected final ObjectEntry loadObject(int objectNumber, boolean cache) throws ParseException {
      ObjectEntry entry = this.objectCache.get(objectNumber);
      if (null == entry) {
         entry = this.readObject(objectNumber, this.xrefTable.get(Integer.valueOf(objectNumber)), cache);
      }

      if (null == entry) {
         throw new ParseException("Referenced object " + objectNumber + " not found in PDF body.", 0);
      } else {
         return entry;
      }
   }

   final ObjectEntry readObject(int objectNumber, ObjectRef ref, boolean cache) throws ParseException {
      if (ref == null) {
         throw new ParseException("Offset of referenced PDF object " + objectNumber + " is unknown.", 0);
      } else if (ref.isFree()) {
         return new ObjectEntry(null);
      } else if (ref.isCompressed()) {
         ObjectEntry entry = this.readObjectStreamEntry((PdfDictionary)this.getObject(ref.getStreamNumber()), ref.getStreamIndex());
         if (cache) {
            this.objectCache.put(entry.getObjectNumber(), entry);
         }

         return entry;
      } else {
         int pos = ref.getObjectNumber();
         if (pos > 0) {
            if (pos >= this.documentData.length) {
               throw new ParseException("Offset of referenced PDF object " + objectNumber + " is behind the end of the document.", 0);
            }

            ObjectEntry entry = ObjectEntry.parseIndirectObject(new ByteArrayBitInputStream(this.documentData, pos, this.documentData.length - pos), this, this.hasEncryptDict());
            if (cache) {
               this.objectCache.put(objectNumber, entry);
            }

            return entry;
         } else {
            Logger.logWarning("Referenced PDF object " + objectNumber + " has invalid xref-offset 0000000000.");
            return null;
         }
      }
   }

   public void removeObject(int number) {
      this.objectCache.remove(Integer.valueOf(number));
   }

   private static void writeXrefSection(OutputStream o, int xrefOffset, int numberOfObjects, StringBuilder xrefSection) throws IOException {
      o.write((xrefOffset + " " + numberOfObjects + "\n").getBytes(StandardCharsets.ISO_8859_1));
      o.write(xrefSection.toString().getBytes(StandardCharsets.ISO_8859_1));
   }

   public byte[] getDocumentData() {
      return this.documentData;
   }

   public byte[] getDocumentBytes() {
      return this.documentData;
   }

   public byte[] saveToBytes() throws ParseException, IOException {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      this.writeTo(output);
      return output.toByteArray();
   }

   public void writeTo(OutputStream output) throws IOException, ParseException {
      if (this.documentData != null) {
         output.write(this.documentData);
      } else {
         if (this.xrefTable.size() != this.objectCache.size()) {
            this.loadAllObjects();
         }

         writeDocument(output, this.pdfVersion, this.objectCache, this.trailers.getFirstDocument());
      }
   }

   private static void writeDocument(OutputStream docOut, String version, HashMap<Integer, ObjectEntry> objects, PdfDictionary trailer) throws IOException, ParseException {
      docOut.write(("%PDF-" + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
      byte[] comment = new byte[]{37, -30, -29, -85, -34, -54, 10};
      docOut.write(comment);
      List<Integer> keys = new ArrayList<>(objects.keySet());
      Collections.sort(keys);
      HashMap<Integer, Integer> xref = new HashMap<>();
      int p = 6 + version.length() + comment.length;

      for (Integer objectNo : keys) {
         ObjectEntry e = objects.get(objectNo);
         ByteArrayOutputStream subStream = new ByteArrayOutputStream();
         e.writeTo(subStream, null);
         byte[] ba = subStream.toByteArray();
         docOut.write(ba);
         xref.put(e.getObjectNumber(), p);
         p += ba.length;
      }

      DecimalFormat offsetFormat = new DecimalFormat("0000000000");
      DecimalFormat generationFormat = new DecimalFormat("00000");
      StringBuilder xrefSection = new StringBuilder();
      xrefSection.append("0000000000 65535 f\r\n");
      int numberOfObjects = 1;
      int nextObjectNumber = 1;
      int xrefOffset = 0;
      int maxObjectNumber = 0;
      int startxref = p;
      docOut.write("xref\n".getBytes(StandardCharsets.ISO_8859_1));
      List<Integer> objectNumbers = new ArrayList<>(xref.keySet());
      Collections.sort(objectNumbers);

      for (Integer objectNo : objectNumbers) {
         Integer objectOffset = xref.get(objectNo);
         ObjectEntry e = objects.get(objectNo);
         if (null == e) {
            throw new ParseException("No PDF object found in list with number " + objectNo, 0);
         }

         // fill gaps with free entries
         while (objectNo != nextObjectNumber) {
            xrefSection.append("0000000000 65535 f\r\n");
            nextObjectNumber++;
            numberOfObjects++;
         }

         xrefSection.append(offsetFormat.format(objectOffset));
         xrefSection.append(" ");
         xrefSection.append(generationFormat.format(e.getGeneration()));
         xrefSection.append(" n\r\n");
         if (e.getObjectNumber() > maxObjectNumber) {
            maxObjectNumber = e.getObjectNumber();
         }

         nextObjectNumber++;
         numberOfObjects++;
      }

      writeXrefSection(docOut, xrefOffset, numberOfObjects, xrefSection);
      docOut.write("trailer\n".getBytes(StandardCharsets.ISO_8859_1));
      trailer.putEntry("Size", new PdfInteger(maxObjectNumber + 1));
      trailer.removeEntry("Prev");
      trailer.writeTo(docOut);
      docOut.write("\nstartxref\n".getBytes(StandardCharsets.ISO_8859_1));
      docOut.write(Integer.toString(startxref).getBytes(StandardCharsets.ISO_8859_1));
      docOut.write("\n%%EOF\n".getBytes(StandardCharsets.ISO_8859_1));
   }

   public boolean isEncrypted() {
      return this.decryptor == null ? false : this.decryptor.isEncryptMetadata();
   }

   public PdfEncryption getDecryptor() {
      return this.decryptor;
   }

   public byte[] decrypt(byte[] in, int ln, int gn) throws ParseException {
      if (this.decryptor == null) {
         Logger.logWarning("Cannot decrypt stream or string data. No instance of PDFStream found.");
         return in;
      } else {
         return this.decryptor.decrypt(in, ln, gn);
      }
   }

   public byte[] encrypt(byte[] in, int ln, int gn, boolean string) throws ParseException {
      if (this.decryptor == null) {
         Logger.logWarning("Cannot encrypt stream or string data. No instance of PDFStream found.");
         return in;
      } else {
         return this.decryptor.encryptString(in, ln, gn, string);
      }
   }

   public boolean hasSignatures() {
      return this.getSignatureCount() > 0;
   }

   public PdfDictionary getInfoDict() throws ParseException {
      PdfDictionary info = (PdfDictionary)this.getCatalog().resolveEntry("Info");
      if (info != null) {
         return info;
      } else {
         PdfDictionary trailerInfo = (PdfDictionary)this.trailers.getFirstDocument().resolveEntry("Info");
         return trailerInfo == null ? (PdfDictionary)this.trailers.getLastDocument().resolveEntry("Info") : trailerInfo;
      }
   }

   public boolean hasEncryptDict() {
      return this.encryptDict != null;
   }

   public boolean isLinearized() {
      return this.linearized;
   }

   public void reset() {
      this.releaseResources(true);
   }

   public void releaseResources(boolean removeObjectReferences) {
      long startTime = System.currentTimeMillis();
      this.catalog = null;
      this.resources = null;
      this.encryptDict = null;
      this.firstPageTrailer = null;

      for (ObjectEntry entry : this.objectCache.values()) {
         PdfObject obj = entry.getValue();
         if (obj instanceof PdfDictionary) {
            ((PdfDictionary)obj).releaseResources(removeObjectReferences);
         } else if (obj instanceof PdfArray) {
            ((PdfArray)obj).clear();
         }
      }

      this.objectCache.clear();
      this.xrefTable.clear();
      if (this.signatureAnnotationDicts != null) {
         this.signatureAnnotationDicts.clear();
      }

      if (this.signatureDicts != null) {
         this.signatureDicts.clear();
      }

      if (this.signatures != null) {
         this.signatures.clear();
      }

      for (PdfObjectBase pageObject : this.pages) {
         if (pageObject instanceof PdfPageObject) {
            ((PdfPageObject)pageObject).release();
         }
      }

      this.pages.clear();
      this.trailers.clearRevisions();
      this.trailerOffsets.clear();
      this.xrefStreamNumbers.clear();

      for (PdfDictionary fontDict : this.fontDicts.values()) {
         fontDict.releaseResources(true);
      }

      this.fontDicts.clear();
      this.documentData = null;
      long endTime = System.currentTimeMillis();
      Logger.logTrace("Clearing of all resources used in the PDF document took " + (endTime - startTime) + "ms.");
   }

   @Override
   public Iterator<PdfRevision> iterator() {
      return this.trailers.iterator();
   }

   public String getFileName() {
      return this.fileName;
   }

   public void setFileName(String fileName) {
      this.fileName = fileName;
   }

   public boolean hasPdfAOutputIntent() throws ParseException {
      PdfArray outputIntentsArray = this.getCatalog().getTyped("OutputIntents", PdfArray.class);
      if (outputIntentsArray == null) {
         return false;
      } else {
         for (PdfObject obj : outputIntentsArray) {
            if (obj instanceof PdfReference) {
               obj = this.getObject(obj.getObjectNumber());
            }

            if (obj instanceof PdfDictionary) {
               PdfName subtype = (PdfName)((PdfDictionary)obj).getEntry("S");
               if (subtype != null && "GTS_PDFA1".equals(subtype.getName())) {
                  return true;
               }
            }
         }

         return false;
      }
   }
}
