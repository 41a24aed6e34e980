package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder for JBIG2 data (ITU T.88): the file format and the embedded format of PDF streams with
 * their global segments. Each segment is parsed by its segment class (page information, generic,
 * refinement, text and halftone regions, symbol and pattern dictionaries), which reads its data with
 * the decoders that this decoder hands out for it and puts its region on its page.
 */
public class Jbig2Decoder implements ImageStreamDecoder {

	/**
	 * The eight byte ID string at the start of a JBIG2 file; embedded data in PDF has none.
	 */
	private static final byte[] FILE_HEADER = {(byte) 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A};

	private byte[] globals;
	private byte[] data;
	private Map<Integer, PageInformation> pages = new LinkedHashMap<Integer, PageInformation>();
	/** the parsed segments, by segment number */
	private Map<Integer, Segment> segments = new LinkedHashMap<Integer, Segment>();
	/** the intermediate regions, by segment number */
	private Map<Integer, Bitmap> regions = new LinkedHashMap<Integer, Bitmap>();
	/** the decoders of the segment being parsed */
	private HuffmanDecoder huffmanDecoder;
	private IntegerDecoder integerDecoder;
	private MmrDecoder mmrDecoder;
	private Jbig2Document document;

	public void setGlobals(byte[] globals) {
		this.globals = globals;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setInput(byte[] data) {
		setData(data);
	}

	@Override
	public void decode(byte[] data) throws IOException {
		setData(data);
		decodeDocument();
	}

	@Override
	public void decode(ByteArrayBitInputStream in) throws IOException {
		decode(in.toByteArray());
	}

	/** the decoded pages, after decode */
	public ImageBase getImage() {
		return document;
	}

	public void close() {
		pages.clear();
		document = null;
		data = null;
		globals = null;
	}

	/** decodes the global segments, then the data, into a document of the decoded pages */
	public Jbig2Document decodeDocument() throws IOException {
		// Cleared so that a second decode starts without the segments or pages of the first.
		pages.clear();
		segments.clear();
		regions.clear();
		// Globals are decoded first, so data segments can refer to global segments by number.
		if (null != globals) {
			decodeSegments(readSegments(globals));
		}
		if (null != data) {
			decodeSegments(readSegments(data));
		}
		List<Jbig2Page> decoded = new ArrayList<Jbig2Page>();
		for (PageInformation page : pages.values()) {
			page.getBitmap().complete();
			decoded.add(page.getBitmap());
		}
		document = new Jbig2Document(decoded.toArray(new Jbig2Page[0]));
		return document;
	}

	/**
	 * The number of pages of JBIG2 data: the count of the file header if it gives one, else the
	 * number of page information segments.
	 */
	public static int countPages(byte[] data) {
		if (null == data) {
			return 0;
		}
		try {
			// Bit 1 of the flags byte clear means a four byte page count follows at offset 9.
			if (hasFileHeader(data) && data.length > 12 && (data[8] & 2) == 0) {
				return (int) readInt(data, 9);
			}
			int count = 0;
			for (SegmentData segment : readSegments(data)) {
				if (segment.type == 48) {
					count++;
				}
			}
			return count;
		} catch (EOFException e) {
			Logger.logException(e);
			return 0;
		}
	}

	// -------------------------------------------------------------------------
	// segments

	/** a segment header and the position of its data */
	private static final class SegmentData {
		int number;
		int type;
		int page;
		int[] referred;
		long length;
		byte[] source;
		int dataStart;
		int dataEnd;
	}

	private static boolean hasFileHeader(byte[] data) {
		if (data.length < FILE_HEADER.length) {
			return false;
		}
		for (int i = 0; i < FILE_HEADER.length; i++) {
			if (data[i] != FILE_HEADER[i]) {
				return false;
			}
		}
		return true;
	}

	private static long readInt(byte[] d, int pos) throws EOFException {
		if (pos + 4 > d.length) {
			throw new EOFException("JBIG2 data ends within a number");
		}
		// Read unsigned into a long, so the unknown length 0xFFFFFFFF stays distinct.
		return ((d[pos] & 0xFFL) << 24) | ((d[pos + 1] & 0xFF) << 16) | ((d[pos + 2] & 0xFF) << 8) | (d[pos + 3] & 0xFF);
	}

	private static int readByte(byte[] d, int pos) throws EOFException {
		if (pos >= d.length) {
			throw new EOFException("JBIG2 data ends within a segment header");
		}
		return d[pos] & 0xFF;
	}

	/** reads one segment header at pos; returns the position after it */
	private static int readHeader(byte[] d, int pos, SegmentData s) throws EOFException {
		s.source = d;
		s.number = (int) readInt(d, pos);
		pos += 4;
		int flags = readByte(d, pos++);
		s.type = flags & 0x3F;
		boolean longPageAssociation = (flags & 0x40) != 0;
		int r = readByte(d, pos);
		// The top three bits give the number of referred segments. 7 means the long form: a 29 bit
		// count in four bytes, then one retention bit per segment plus one, rounded up to bytes,
		// so a count of 10 takes 4 + 2 bytes.
		long referred = r >> 5;
		if (referred == 7) {
			referred = readInt(d, pos) & 0x1FFFFFFF;
			pos += 4 + (int) ((referred + 8) >> 3);
		} else {
			pos++;
		}
		// Referred numbers take one byte up to segment 256, two up to 65536, else four.
		int refSize = (s.number <= 256) ? 1 : (s.number <= 65536) ? 2 : 4;
		// At most 65536 numbers are kept, but pos still skips all of them.
		s.referred = new int[(int) Math.min(referred, 65536)];
		for (int i = 0; i < s.referred.length; i++) {
			int p = pos + i * refSize;
			s.referred[i] = refSize == 1 ? readByte(d, p) : refSize == 2 ? (readByte(d, p) << 8 | readByte(d, p + 1)) : (int) readInt(d, p);
		}
		pos += referred * refSize;
		// Bit 6 of the flags selects a four byte page number instead of one byte.
		if (longPageAssociation) {
			s.page = (int) readInt(d, pos);
			pos += 4;
		} else {
			s.page = readByte(d, pos++);
		}
		s.length = readInt(d, pos);
		return pos + 4;
	}

	/** the position where an immediate generic region of unknown length ends, after its row count */
	private static int findUnknownLengthEnd(byte[] d, int start) throws EOFException {
		// The end marker 0xFF 0xAC is followed by a four byte row count, which stays part of the
		// segment data.
		for (int i = start + 18; i + 1 < d.length; i++) {
			if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xAC) {
				return i + 2 + 4;
			}
		}
		throw new EOFException("JBIG2 generic region without end marker");
	}

	private static List<SegmentData> readSegments(byte[] d) throws EOFException {
		List<SegmentData> segments = new ArrayList<SegmentData>();
		int pos = 0;
		boolean sequential = true;
		if (hasFileHeader(d)) {
			int flags = readByte(d, 8);
			sequential = (flags & 1) != 0;
			// Without a page count the segments start right after the flags byte, at 9.
			pos = ((flags & 2) == 0) ? 13 : 9;
		}
		if (sequential) {
			while (pos < d.length) {
				SegmentData s = new SegmentData();
				pos = readHeader(d, pos, s);
				s.dataStart = pos;
				if (s.length == 0xFFFFFFFFL) {
					s.dataEnd = findUnknownLengthEnd(d, pos);
				} else {
					// Truncated data ends the segment at the end of the array instead of failing.
					s.dataEnd = (int) Math.min(d.length, pos + s.length);
				}
				pos = s.dataEnd;
				segments.add(s);
				// Type 51 ends the data; bytes after it are not read.
				if (s.type == 51) {
					break;
				}
			}
		} else {
			// random-access organisation: all headers first, then the data in the same order
			while (pos < d.length) {
				SegmentData s = new SegmentData();
				pos = readHeader(d, pos, s);
				segments.add(s);
				if (s.type == 51) {
					break;
				}
			}
			// Data positions follow from the lengths alone, so each length must be exact.
			for (SegmentData s : segments) {
				s.dataStart = pos;
				s.dataEnd = (int) Math.min(d.length, pos + s.length);
				pos = s.dataEnd;
			}
		}
		return segments;
	}

	private void decodeSegments(List<SegmentData> list) throws IOException {
		for (SegmentData s : list) {
			Segment segment = createSegment(s.type);
			SegmentHeader header = new SegmentHeader();
			header.setSegmentNumber(s.number);
			header.setHeaderFlags((byte) s.type);
			header.setReferredCount(s.referred.length);
			header.setReferredSegments(s.referred);
			header.setPageAssociation(s.page);
			header.setDataLength(s.dataEnd - s.dataStart);
			segment.setHeader(header);
			// A copy, so the row count patch below leaves the source array untouched.
			byte[] segmentData = Arrays.copyOfRange(s.source, s.dataStart, s.dataEnd);
			if (s.length == 0xFFFFFFFFL && segmentData.length >= 8) {
				// a generic region of unknown length: its height is the row count after the end marker
				System.arraycopy(segmentData, segmentData.length - 4, segmentData, 4, 4);
			}
			ByteArrayBitInputStream stream = new ByteArrayBitInputStream(segmentData);
			// All three decoders read the one stream, so reading with one moves the others; they
			// are made anew for each segment.
			huffmanDecoder = new HuffmanDecoder(stream);
			integerDecoder = new IntegerDecoder(stream);
			mmrDecoder = new MmrDecoder(stream);
			// Stored before parse, so the segment can be found by its own number while it parses.
			segments.put(s.number, segment);
			segment.parse(stream, this);
			if (segment instanceof PageInformation) {
				pages.put(s.page, (PageInformation) segment);
			}
			if (s.type == 50 && null != getPageInformation(s.page)) {
				// end of stripe: a page of unknown height grows to the end row
				getPageInformation(s.page).getBitmap().ensureHeight((int) readInt(s.source, s.dataStart) + 1);
			}
		}
	}

	/** the segment class of a segment type; the region classes are told whether they are immediate */
	private static Segment createSegment(int type) {
		// Types not listed here are read as SkipField.
		switch (type) {
			case 0:
				return new SymbolDictionarySegment();
			case 4:
			case 6:
			case 7:
				return new TextRegionSegment(type != 4);
			case 16:
				return new SymbolDictionary();
			case 20:
			case 22:
			case 23:
				return new HalftoneRegion(type != 20);
			case 36:
			case 38:
			case 39:
				return new GenericRegion(type != 36);
			case 40:
			case 42:
			case 43:
				return new GenericRefinementRegion(type != 40);
			case 48:
				return new PageInformation();
			case 62:
				return new EncodedString();
			default:
				return new SkipField();
		}
	}

	/** the arithmetic decoder of the segment being parsed */
	public HuffmanDecoder getHuffmanDecoder() {
		return huffmanDecoder;
	}

	/** the Huffman table decoder of the segment being parsed */
	public IntegerDecoder getIntegerDecoder() {
		return integerDecoder;
	}

	public MmrDecoder getMmrDecoder() {
		return mmrDecoder;
	}

	/** the page information segment of a page */
	public PageInformation getPageInformation(int page) {
		return pages.get(page);
	}

	/** a segment parsed before, or null */
	public Segment findSegment(int number) {
		return segments.get(number);
	}

	/** keeps an intermediate region for the refinement that refers to it */
	public void addBitmap(Bitmap bitmap) {
		// Keyed by the number of the bitmap; a later region with the same number replaces it.
		regions.put(bitmap.getNumber(), bitmap);
	}

	/** the intermediate region of a segment */
	public Bitmap getRegionBitmap(int number) {
		return regions.get(number);
	}
}
