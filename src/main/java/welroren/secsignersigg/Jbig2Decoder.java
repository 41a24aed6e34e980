package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decoder for JBIG2 data (ITU T.88): the file format and the embedded format of PDF streams with
 * their global segments. Pages, generic and refinement regions, symbol dictionaries and text regions
 * (with refinement and aggregation), pattern dictionaries and halftone regions coded with the
 * arithmetic coder are decoded, MMR coded generic regions through the CCITT decoder; Huffman coded
 * segments and MMR coded halftones are logged and leave the page at its default pixel value.
 */
public class Jbig2Decoder implements ImageStreamDecoder {

	private static final byte[] FILE_HEADER = {(byte) 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A};

	private byte[] globals;
	private byte[] data;
	private Map<Integer, Jbig2Page> pages = new LinkedHashMap<Integer, Jbig2Page>();
	/** the exported symbols of the symbol dictionaries, by segment number */
	private Map<Integer, List<Jbig2Page>> symbols = new LinkedHashMap<Integer, List<Jbig2Page>>();
	/** the patterns of the pattern dictionaries, by segment number */
	private Map<Integer, List<Jbig2Page>> patterns = new LinkedHashMap<Integer, List<Jbig2Page>>();
	/** the intermediate regions, by segment number */
	private Map<Integer, Jbig2Page> regions = new LinkedHashMap<Integer, Jbig2Page>();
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
	public Jbig2Document decodeDocument() throws EOFException {
		pages.clear();
		symbols.clear();
		regions.clear();
		patterns.clear();
		if (null != globals) {
			decodeSegments(readSegments(globals));
		}
		if (null != data) {
			decodeSegments(readSegments(data));
		}
		List<Jbig2Page> decoded = new ArrayList<Jbig2Page>(pages.values());
		for (Jbig2Page page : decoded) {
			page.complete();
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
			if (hasFileHeader(data) && data.length > 12 && (data[8] & 2) == 0) {
				return (int) readInt(data, 9);
			}
			int count = 0;
			for (Segment segment : readSegments(data)) {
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
	private static final class Segment {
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
		return ((d[pos] & 0xFFL) << 24) | ((d[pos + 1] & 0xFF) << 16) | ((d[pos + 2] & 0xFF) << 8) | (d[pos + 3] & 0xFF);
	}

	private static int readByte(byte[] d, int pos) throws EOFException {
		if (pos >= d.length) {
			throw new EOFException("JBIG2 data ends within a segment header");
		}
		return d[pos] & 0xFF;
	}

	/** reads one segment header at pos; returns the position after it */
	private static int readHeader(byte[] d, int pos, Segment s) throws EOFException {
		s.source = d;
		s.number = (int) readInt(d, pos);
		pos += 4;
		int flags = readByte(d, pos++);
		s.type = flags & 0x3F;
		boolean longPageAssociation = (flags & 0x40) != 0;
		int r = readByte(d, pos);
		long referred = r >> 5;
		if (referred == 7) {
			referred = readInt(d, pos) & 0x1FFFFFFF;
			pos += 4 + (int) ((referred + 8) >> 3);
		} else {
			pos++;
		}
		int refSize = (s.number <= 256) ? 1 : (s.number <= 65536) ? 2 : 4;
		s.referred = new int[(int) Math.min(referred, 65536)];
		for (int i = 0; i < s.referred.length; i++) {
			int p = pos + i * refSize;
			s.referred[i] = refSize == 1 ? readByte(d, p) : refSize == 2 ? (readByte(d, p) << 8 | readByte(d, p + 1)) : (int) readInt(d, p);
		}
		pos += referred * refSize;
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
		for (int i = start + 18; i + 1 < d.length; i++) {
			if ((d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xAC) {
				return i + 2 + 4;
			}
		}
		throw new EOFException("JBIG2 generic region without end marker");
	}

	private static List<Segment> readSegments(byte[] d) throws EOFException {
		List<Segment> segments = new ArrayList<Segment>();
		int pos = 0;
		boolean sequential = true;
		if (hasFileHeader(d)) {
			int flags = readByte(d, 8);
			sequential = (flags & 1) != 0;
			pos = ((flags & 2) == 0) ? 13 : 9;
		}
		if (sequential) {
			while (pos < d.length) {
				Segment s = new Segment();
				pos = readHeader(d, pos, s);
				s.dataStart = pos;
				if (s.length == 0xFFFFFFFFL) {
					s.dataEnd = findUnknownLengthEnd(d, pos);
				} else {
					s.dataEnd = (int) Math.min(d.length, pos + s.length);
				}
				pos = s.dataEnd;
				segments.add(s);
				if (s.type == 51) {
					break;
				}
			}
		} else {
			// random-access organisation: all headers first, then the data in the same order
			while (pos < d.length) {
				Segment s = new Segment();
				pos = readHeader(d, pos, s);
				segments.add(s);
				if (s.type == 51) {
					break;
				}
			}
			for (Segment s : segments) {
				s.dataStart = pos;
				s.dataEnd = (int) Math.min(d.length, pos + s.length);
				pos = s.dataEnd;
			}
		}
		return segments;
	}

	private void decodeSegments(List<Segment> segments) throws EOFException {
		for (Segment s : segments) {
			switch (s.type) {
				case 48:
					decodePageInformation(s);
					break;
				case 50: {
					// end of stripe: a page of unknown height grows to the end row
					Jbig2Page page = pages.get(s.page);
					if (null != page) {
						page.ensureHeight((int) readInt(s.source, s.dataStart) + 1);
					}
					break;
				}
				case 36:
				case 38:
				case 39:
					decodeGenericRegion(s);
					break;
				case 40:
				case 42:
				case 43:
					decodeRefinementRegion(s);
					break;
				case 16:
					decodePatternDictionary(s);
					break;
				case 20:
				case 22:
				case 23:
					decodeHalftoneRegion(s);
					break;
				case 0:
					decodeSymbolDictionary(s);
					break;
				case 6:
				case 7:
					decodeTextRegion(s);
					break;
				case 49:
				case 51:
				case 52:
				case 53:
				case 62:
					break;
				default:
					Logger.logWarning("JBIG2 segment " + s.number + " of type " + s.type + " is not decoded.");
					break;
			}
		}
	}

	private void decodePageInformation(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		long width = readInt(d, p);
		long height = readInt(d, p + 4);
		int flags = readByte(d, p + 16);
		int defaultPixel = (flags >> 2) & 1;
		if (height == 0xFFFFFFFFL) {
			// striped page of unknown height; it grows with each end of stripe and region
			height = 0;
		}
		if (width > 65536 || height > 65536) {
			throw new EOFException("JBIG2 page too large: " + width + "x" + height);
		}
		pages.put(s.page, new Jbig2Page((int) width, (int) height, defaultPixel));
	}

	private void decodeGenericRegion(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int width = (int) readInt(d, p);
		int height = (int) readInt(d, p + 4);
		int x = (int) readInt(d, p + 8);
		int y = (int) readInt(d, p + 12);
		int operator = readByte(d, p + 16) & 7;
		int flags = readByte(d, p + 17);
		p += 18;
		boolean mmr = (flags & 1) != 0;
		int template = (flags >> 1) & 3;
		boolean tpgdon = ((flags >> 3) & 1) != 0;
		Jbig2Page page = pages.get(s.page);
		if (null == page) {
			Logger.logWarning("JBIG2 region segment " + s.number + " refers to the unknown page " + s.page + ".");
			return;
		}
		if (s.length == 0xFFFFFFFFL) {
			// the row count follows the end marker
			height = (int) readInt(d, s.dataEnd - 4);
		}
		if (mmr) {
			decodeMmrRegion(s, page, d, p, width, height, x, y, operator);
			return;
		}
		int atCount = (template == 0) ? 4 : 1;
		int[] atX = new int[atCount];
		int[] atY = new int[atCount];
		for (int i = 0; i < atCount; i++) {
			atX[i] = (byte) readByte(d, p++);
			atY[i] = (byte) readByte(d, p++);
		}
		if (width <= 0 || height <= 0 || (long) width * height > 256L * 1024 * 1024) {
			Logger.logWarning("JBIG2 segment " + s.number + ": generic region of size " + width + "x" + height + " skipped.");
			return;
		}
		Jbig2Page region = new Jbig2Page(width, height, 0);
		decodeGeneric(region, new ArithmeticDecoder(d, p, s.dataEnd), template, tpgdon, atX, atY);
		placeRegion(s, page, region, x, y, operator);
	}

	/** an intermediate region is kept for the refinement that refers to it, others go on the page */
	private void placeRegion(Segment s, Jbig2Page page, Jbig2Page region, int x, int y, int operator) {
		if (s.type == 36 || s.type == 40 || s.type == 20) {
			regions.put(s.number, region);
			return;
		}
		page.ensureHeight(y + region.height);
		page.compose(region, x, y, operator);
	}

	/** a generic refinement region (T.88 7.4.7) refining an intermediate region or the page area */
	private void decodeRefinementRegion(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int width = (int) readInt(d, p);
		int height = (int) readInt(d, p + 4);
		int x = (int) readInt(d, p + 8);
		int y = (int) readInt(d, p + 12);
		int operator = readByte(d, p + 16) & 7;
		int flags = readByte(d, p + 17);
		p += 18;
		int template = flags & 1;
		boolean tpgron = (flags & 2) != 0;
		int[] atX = {-1, -1};
		int[] atY = {-1, -1};
		if (template == 0) {
			atX[0] = (byte) readByte(d, p);
			atY[0] = (byte) readByte(d, p + 1);
			atX[1] = (byte) readByte(d, p + 2);
			atY[1] = (byte) readByte(d, p + 3);
			p += 4;
		}
		Jbig2Page page = pages.get(s.page);
		if (null == page || width <= 0 || height <= 0 || (long) width * height > 256L * 1024 * 1024) {
			Logger.logWarning("JBIG2 segment " + s.number + ": refinement region skipped.");
			return;
		}
		Jbig2Page reference = null;
		for (int number : s.referred) {
			if (regions.containsKey(number)) {
				reference = regions.remove(number);
			}
		}
		if (null == reference) {
			// without a referred region the page area under the region is refined
			reference = new Jbig2Page(width, height, 0);
			for (int ry = 0; ry < height; ry++) {
				for (int rx = 0; rx < width; rx++) {
					reference.setPixel(rx, ry, page.getPixel(x + rx, y + ry));
				}
			}
		}
		Jbig2Page region = new Jbig2Page(width, height, 0);
		decodeRefinement(region, new ArithmeticDecoder(d, p, s.dataEnd), template, reference, 0, 0, tpgron, atX, atY,
			new int[1 << 13]);
		placeRegion(s, page, region, x, y, operator);
	}

	/** a generic region coded with MMR (T.6), decoded by the CCITT decoder; set bits are black */
	private void decodeMmrRegion(Segment s, Jbig2Page page, byte[] d, int p, int width, int height, int x, int y,
			int operator) {
		if (width <= 0 || height <= 0 || (long) width * height > 256L * 1024 * 1024) {
			Logger.logWarning("JBIG2 segment " + s.number + ": generic region of size " + width + "x" + height + " skipped.");
			return;
		}
		Jbig2Page region = new Jbig2Page(width, height, 0);
		try {
			new CcittFaxDecoder(width, height, 1, 4).decode(java.util.Arrays.copyOfRange(d, p, Math.max(p, s.dataEnd)), region.bits);
		} catch (ImageConversionException | RuntimeException e) {
			Logger.logWarning("JBIG2 segment " + s.number + ": MMR data not decoded: " + e.getMessage());
		}
		placeRegion(s, page, region, x, y, operator);
	}

	/** a pattern dictionary (T.88 6.7) with arithmetic coding: the patterns cut from one collective bitmap */
	private void decodePatternDictionary(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int flags = readByte(d, p);
		int patternWidth = readByte(d, p + 1);
		int patternHeight = readByte(d, p + 2);
		long grayMax = readInt(d, p + 3);
		p += 7;
		boolean mmr = (flags & 1) != 0;
		int template = (flags >> 1) & 3;
		long collectiveWidth = (grayMax + 1) * patternWidth;
		if (mmr || patternWidth == 0 || patternHeight == 0 || collectiveWidth * patternHeight > 64L * 1024 * 1024) {
			Logger.logWarning("JBIG2 segment " + s.number + ": pattern dictionary not decoded.");
			return;
		}
		int[] atX = (template == 0) ? new int[] {-patternWidth, -3, 2, -2} : new int[] {-patternWidth};
		int[] atY = (template == 0) ? new int[] {0, -1, -2, -2} : new int[] {0};
		Jbig2Page collective = new Jbig2Page((int) collectiveWidth, patternHeight, 0);
		decodeGeneric(collective, new ArithmeticDecoder(d, p, s.dataEnd), template, false, atX, atY);
		List<Jbig2Page> list = new ArrayList<Jbig2Page>();
		for (int i = 0; i <= grayMax; i++) {
			Jbig2Page pattern = new Jbig2Page(patternWidth, patternHeight, 0);
			pattern.compose(collective, -i * patternWidth, 0, Jbig2Page.OP_REPLACE);
			list.add(pattern);
		}
		patterns.put(s.number, list);
	}

	/** a halftone region (T.88 6.6) with arithmetic coding: patterns placed on a grid by gray values */
	private void decodeHalftoneRegion(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int width = (int) readInt(d, p);
		int height = (int) readInt(d, p + 4);
		int x = (int) readInt(d, p + 8);
		int y = (int) readInt(d, p + 12);
		int operator = readByte(d, p + 16) & 7;
		int flags = readByte(d, p + 17);
		p += 18;
		boolean mmr = (flags & 1) != 0;
		int template = (flags >> 1) & 3;
		boolean enableSkip = (flags & 8) != 0;
		int patternOperator = (flags >> 4) & 7;
		int defaultPixel = (flags >> 7) & 1;
		long gridWidth = readInt(d, p);
		long gridHeight = readInt(d, p + 4);
		int gridX = (int) readInt(d, p + 8);
		int gridY = (int) readInt(d, p + 12);
		int stepX = readByte(d, p + 16) << 8 | readByte(d, p + 17);
		int stepY = readByte(d, p + 18) << 8 | readByte(d, p + 19);
		p += 20;
		List<Jbig2Page> list = null;
		for (int number : s.referred) {
			if (patterns.containsKey(number)) {
				list = patterns.get(number);
			}
		}
		Jbig2Page page = pages.get(s.page);
		if (mmr || null == list || list.isEmpty() || null == page || width <= 0 || height <= 0
				|| (long) width * height > 256L * 1024 * 1024 || gridWidth * gridHeight > 16L * 1024 * 1024) {
			Logger.logWarning("JBIG2 segment " + s.number + ": halftone region not decoded.");
			return;
		}
		int patternWidth = list.get(0).width;
		int patternHeight = list.get(0).height;
		Jbig2Page region = new Jbig2Page(width, height, defaultPixel);
		Jbig2Page skip = null;
		if (enableSkip) {
			skip = new Jbig2Page((int) gridWidth, (int) gridHeight, 0);
			for (int mg = 0; mg < gridHeight; mg++) {
				for (int ng = 0; ng < gridWidth; ng++) {
					int px = (gridX + mg * stepY + ng * stepX) >> 8;
					int py = (gridY + mg * stepX - ng * stepY) >> 8;
					if (px + patternWidth <= 0 || px >= width || py + patternHeight <= 0 || py >= height) {
						skip.setPixel(ng, mg, 1);
					}
				}
			}
		}
		// the gray values are decoded as Gray coded bit planes, the most significant first (C.5)
		int bitsPerPixel = 0;
		while ((1 << bitsPerPixel) < list.size()) {
			bitsPerPixel++;
		}
		int[] atX = (template == 0) ? new int[] {3, -3, 2, -2} : new int[] {template <= 1 ? 3 : 2};
		int[] atY = (template == 0) ? new int[] {-1, -1, -2, -2} : new int[] {-1};
		ArithmeticDecoder decoder = new ArithmeticDecoder(d, p, s.dataEnd);
		int[] contexts = new int[1 << 16];
		int[][] gray = new int[(int) gridHeight][(int) gridWidth];
		Jbig2Page previous = null;
		for (int j = bitsPerPixel - 1; j >= 0; j--) {
			Jbig2Page plane = new Jbig2Page((int) gridWidth, (int) gridHeight, 0);
			decodeGeneric(plane, decoder, template, false, atX, atY, contexts, skip);
			for (int mg = 0; mg < gridHeight; mg++) {
				for (int ng = 0; ng < gridWidth; ng++) {
					int bit = plane.getPixel(ng, mg) ^ (null == previous ? 0 : previous.getPixel(ng, mg));
					plane.setPixel(ng, mg, bit);
					gray[mg][ng] |= bit << j;
				}
			}
			previous = plane;
		}
		for (int mg = 0; mg < gridHeight; mg++) {
			for (int ng = 0; ng < gridWidth; ng++) {
				int px = (gridX + mg * stepY + ng * stepX) >> 8;
				int py = (gridY + mg * stepX - ng * stepY) >> 8;
				int value = Math.min(gray[mg][ng], list.size() - 1);
				region.compose(list.get(value), px, py, patternOperator);
			}
		}
		placeRegion(s, page, region, x, y, operator);
	}

	/** the symbols exported by the symbol dictionaries that a segment refers to, in their order */
	private List<Jbig2Page> referredSymbols(Segment s) {
		List<Jbig2Page> result = new ArrayList<Jbig2Page>();
		for (int number : s.referred) {
			List<Jbig2Page> exported = symbols.get(number);
			if (null != exported) {
				result.addAll(exported);
			}
		}
		return result;
	}

	/** a symbol dictionary with arithmetic coding and without refinement (T.88 6.5) */
	private void decodeSymbolDictionary(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int flags = readByte(d, p) << 8 | readByte(d, p + 1);
		p += 2;
		boolean huffman = (flags & 1) != 0;
		boolean refinementAggregate = (flags & 2) != 0;
		int template = (flags >> 10) & 3;
		int refinementTemplate = (flags >> 12) & 1;
		if (huffman) {
			Logger.logWarning("JBIG2 segment " + s.number + ": Huffman coded symbol dictionaries are not decoded.");
			return;
		}
		int atCount = (template == 0) ? 4 : 1;
		int[] atX = new int[atCount];
		int[] atY = new int[atCount];
		for (int i = 0; i < atCount; i++) {
			atX[i] = (byte) readByte(d, p++);
			atY[i] = (byte) readByte(d, p++);
		}
		int[] refinementAtX = {-1, -1};
		int[] refinementAtY = {-1, -1};
		if (refinementAggregate && refinementTemplate == 0) {
			refinementAtX[0] = (byte) readByte(d, p);
			refinementAtY[0] = (byte) readByte(d, p + 1);
			refinementAtX[1] = (byte) readByte(d, p + 2);
			refinementAtY[1] = (byte) readByte(d, p + 3);
			p += 4;
		}
		long exportedCount = readInt(d, p);
		long newCount = readInt(d, p + 4);
		p += 8;
		List<Jbig2Page> input = referredSymbols(s);
		if (newCount > 1000000 || exportedCount > input.size() + newCount) {
			throw new EOFException("JBIG2 symbol dictionary " + s.number + " with bad symbol counts");
		}
		ArithmeticDecoder decoder = new ArithmeticDecoder(d, p, s.dataEnd);
		int[] genericContexts = new int[1 << 16];
		int[] dh = new int[512];
		int[] dw = new int[512];
		int[] ex = new int[512];
		int[] iaai = new int[512];
		int codeLength = 0;
		while ((1L << codeLength) < input.size() + newCount) {
			codeLength++;
		}
		TextContexts textContexts = new TextContexts(codeLength);
		List<Jbig2Page> newSymbols = new ArrayList<Jbig2Page>();
		int height = 0;
		while (newSymbols.size() < newCount) {
			Integer deltaHeight = decoder.decodeInteger(dh);
			if (null == deltaHeight) {
				throw new EOFException("JBIG2 symbol dictionary " + s.number + ": no height class");
			}
			height += deltaHeight;
			int width = 0;
			for (;;) {
				Integer deltaWidth = decoder.decodeInteger(dw);
				if (null == deltaWidth) {
					break;
				}
				width += deltaWidth;
				if (width < 0 || height < 0 || newSymbols.size() >= newCount) {
					throw new EOFException("JBIG2 symbol dictionary " + s.number + ": bad symbol size");
				}
				Jbig2Page symbol;
				if (!refinementAggregate) {
					symbol = new Jbig2Page(width, height, 0);
					decodeGeneric(symbol, decoder, template, false, atX, atY, genericContexts);
				} else {
					// refinement/aggregate coding (T.88 6.5.8.2) from the symbols known so far
					List<Jbig2Page> known = new ArrayList<Jbig2Page>(input);
					known.addAll(newSymbols);
					long aggregated = decodeValue(decoder, iaai);
					if (aggregated > 1) {
						symbol = decodeText(decoder, textContexts, s.number, width, height, aggregated, known, codeLength, 1, 1,
							false, 0, 0, 0, true, refinementTemplate, refinementAtX, refinementAtY);
					} else {
						int id = decoder.decodeIaid(textContexts.iaid, codeLength);
						long rdx = decodeValue(decoder, textContexts.iardx);
						long rdy = decodeValue(decoder, textContexts.iardy);
						if (id < 0 || id >= known.size()) {
							throw new EOFException("JBIG2 symbol dictionary " + s.number + ": unknown symbol " + id);
						}
						symbol = new Jbig2Page(width, height, 0);
						decodeRefinement(symbol, decoder, refinementTemplate, known.get(id), (int) rdx, (int) rdy, false,
							refinementAtX, refinementAtY, textContexts.gr);
					}
				}
				newSymbols.add(symbol);
			}
		}
		// the export flags come as run lengths, starting with symbols not exported
		List<Jbig2Page> exported = new ArrayList<Jbig2Page>();
		int total = input.size() + newSymbols.size();
		int index = 0;
		boolean export = false;
		while (index < total) {
			Integer run = decoder.decodeInteger(ex);
			if (null == run || run < 0 || index + run > total) {
				throw new EOFException("JBIG2 symbol dictionary " + s.number + ": bad export flags");
			}
			for (int i = 0; i < run; i++, index++) {
				if (export) {
					exported.add(index < input.size() ? input.get(index) : newSymbols.get(index - input.size()));
				}
			}
			export = !export;
		}
		symbols.put(s.number, exported);
	}

	/** an immediate text region with arithmetic coding and without refinement (T.88 6.4) */
	private void decodeTextRegion(Segment s) throws EOFException {
		byte[] d = s.source;
		int p = s.dataStart;
		int width = (int) readInt(d, p);
		int height = (int) readInt(d, p + 4);
		int x = (int) readInt(d, p + 8);
		int y = (int) readInt(d, p + 12);
		int operator = readByte(d, p + 16) & 7;
		p += 17;
		int flags = readByte(d, p) << 8 | readByte(d, p + 1);
		p += 2;
		boolean huffman = (flags & 1) != 0;
		boolean refine = (flags & 2) != 0;
		int stripSize = 1 << ((flags >> 2) & 3);
		int referenceCorner = (flags >> 4) & 3;
		boolean transposed = ((flags >> 6) & 1) != 0;
		int symbolOperator = (flags >> 7) & 3;
		int defaultPixel = (flags >> 9) & 1;
		int dsOffset = (flags >> 10) & 0x1F;
		if (dsOffset > 15) {
			dsOffset -= 32;
		}
		Jbig2Page page = pages.get(s.page);
		int refinementTemplate = (flags >> 15) & 1;
		if (huffman || null == page) {
			Logger.logWarning("JBIG2 segment " + s.number + ": Huffman coded text regions are not decoded.");
			return;
		}
		int[] refinementAtX = {-1, -1};
		int[] refinementAtY = {-1, -1};
		if (refine && refinementTemplate == 0) {
			refinementAtX[0] = (byte) readByte(d, p);
			refinementAtY[0] = (byte) readByte(d, p + 1);
			refinementAtX[1] = (byte) readByte(d, p + 2);
			refinementAtY[1] = (byte) readByte(d, p + 3);
			p += 4;
		}
		long instances = readInt(d, p);
		p += 4;
		List<Jbig2Page> input = referredSymbols(s);
		if (width <= 0 || height <= 0 || (long) width * height > 256L * 1024 * 1024 || input.isEmpty()) {
			Logger.logWarning("JBIG2 segment " + s.number + ": text region skipped.");
			return;
		}
		int codeLength = 0;
		while ((1 << codeLength) < input.size()) {
			codeLength++;
		}
		ArithmeticDecoder decoder = new ArithmeticDecoder(d, p, s.dataEnd);
		TextContexts contexts = new TextContexts(codeLength);
		Jbig2Page region = decodeText(decoder, contexts, s.number, width, height, instances, input, codeLength, stripSize,
			referenceCorner, transposed, symbolOperator, defaultPixel, dsOffset, refine, refinementTemplate, refinementAtX,
			refinementAtY);
		page.ensureHeight(y + height);
		page.compose(region, x, y, operator);
	}

	/** the arithmetic decoding contexts of a text region or of a refinement/aggregate symbol dictionary */
	private static final class TextContexts {
		final int[] iadt = new int[512];
		final int[] iafs = new int[512];
		final int[] iads = new int[512];
		final int[] iait = new int[512];
		final int[] iari = new int[512];
		final int[] iardw = new int[512];
		final int[] iardh = new int[512];
		final int[] iardx = new int[512];
		final int[] iardy = new int[512];
		final int[] gr = new int[1 << 13];
		final int[] iaid;

		TextContexts(int codeLength) {
			iaid = new int[1 << (codeLength + 1)];
		}
	}

	/** the text region decoding procedure (T.88 6.4.5) with the arithmetic decoder */
	private static Jbig2Page decodeText(ArithmeticDecoder decoder, TextContexts c, int number, int width, int height,
			long instances, List<Jbig2Page> input, int codeLength, int stripSize, int referenceCorner, boolean transposed,
			int symbolOperator, int defaultPixel, int dsOffset, boolean refine, int refinementTemplate, int[] refinementAtX,
			int[] refinementAtY) throws EOFException {
		Jbig2Page region = new Jbig2Page(width, height, defaultPixel);
		long stripT = -decodeValue(decoder, c.iadt) * (long) stripSize;
		long firstS = 0;
		long count = 0;
		while (count < instances) {
			stripT += decodeValue(decoder, c.iadt) * (long) stripSize;
			firstS += decodeValue(decoder, c.iafs);
			long currentS = firstS;
			for (;;) {
				long currentT = (stripSize == 1) ? 0 : decodeValue(decoder, c.iait);
				long t = stripT + currentT;
				int id = decoder.decodeIaid(c.iaid, codeLength);
				if (id < 0 || id >= input.size()) {
					throw new EOFException("JBIG2 text region " + number + ": unknown symbol " + id);
				}
				Jbig2Page symbol = input.get(id);
				if (refine && decodeValue(decoder, c.iari) != 0) {
					// the symbol refined by its size and offset differences (T.88 6.4.11.3)
					long rdw = decodeValue(decoder, c.iardw);
					long rdh = decodeValue(decoder, c.iardh);
					long rdx = decodeValue(decoder, c.iardx);
					long rdy = decodeValue(decoder, c.iardy);
					int refinedWidth = (int) (symbol.width + rdw);
					int refinedHeight = (int) (symbol.height + rdh);
					if (refinedWidth < 0 || refinedHeight < 0 || (long) refinedWidth * refinedHeight > 64L * 1024 * 1024) {
						throw new EOFException("JBIG2 text region " + number + ": bad refined symbol size");
					}
					Jbig2Page refined = new Jbig2Page(refinedWidth, refinedHeight, 0);
					decodeRefinement(refined, decoder, refinementTemplate, symbol, (int) (Math.floorDiv(rdw, 2) + rdx),
						(int) (Math.floorDiv(rdh, 2) + rdy), false, refinementAtX, refinementAtY, c.gr);
					symbol = refined;
				}
				int symbolWidth = symbol.width;
				int symbolHeight = symbol.height;
				long increment = 0;
				if (!transposed) {
					if (referenceCorner > 1) {
						currentS += symbolWidth - 1;
					} else {
						increment = symbolWidth - 1;
					}
				} else if ((referenceCorner & 1) == 0) {
					currentS += symbolHeight - 1;
				} else {
					increment = symbolHeight - 1;
				}
				// the reference corner of the symbol: bit 0 set is a top, bit 1 set a right corner
				long cornerX = ((referenceCorner & 2) != 0) ? symbolWidth - 1 : 0;
				long cornerY = ((referenceCorner & 1) != 0) ? 0 : symbolHeight - 1;
				if (transposed) {
					region.compose(symbol, (int) (t - cornerX), (int) (currentS - cornerY), symbolOperator);
				} else {
					region.compose(symbol, (int) (currentS - cornerX), (int) (t - cornerY), symbolOperator);
				}
				count++;
				Integer deltaS = decoder.decodeInteger(c.iads);
				if (null == deltaS || count >= instances) {
					break;
				}
				currentS += increment + deltaS + dsOffset;
			}
		}
		return region;
	}

	private static long decodeValue(ArithmeticDecoder decoder, int[] contexts) throws EOFException {
		Integer value = decoder.decodeInteger(contexts);
		if (null == value) {
			throw new EOFException("JBIG2 text region: unexpected out-of-band value");
		}
		return value;
	}

	/**
	 * The generic refinement region decoding procedure (T.88 6.3.5.6): each pixel is decoded in a
	 * context of its decoded neighbours and of the reference pixels around (x - dx, y - dy).
	 */
	private static void decodeRefinement(Jbig2Page b, ArithmeticDecoder decoder, int template, Jbig2Page r, int dx, int dy,
			boolean tpgron, int[] atX, int[] atY, int[] contexts) {
		// the typical prediction contexts of T.88 for the two templates
		int pseudo = (template == 0) ? 0x0100 : 0x0040;
		int ltp = 0;
		for (int y = 0; y < b.height; y++) {
			if (tpgron) {
				ltp ^= decoder.decodeBit(contexts, pseudo);
			}
			for (int x = 0; x < b.width; x++) {
				int rx = x - dx;
				int ry = y - dy;
				if (ltp == 1) {
					// typical prediction: a uniform reference neighbourhood gives its value
					int v = r.getPixel(rx, ry);
					boolean uniform = true;
					for (int j = -1; j <= 1 && uniform; j++) {
						for (int i = -1; i <= 1; i++) {
							if (r.getPixel(rx + i, ry + j) != v) {
								uniform = false;
								break;
							}
						}
					}
					if (uniform) {
						b.setPixel(x, y, v);
						continue;
					}
				}
				int cx;
				if (template == 0) {
					cx = b.getPixel(x - 1, y) | b.getPixel(x + 1, y - 1) << 1 | b.getPixel(x, y - 1) << 2
						| b.getPixel(x + atX[0], y + atY[0]) << 3
						| r.getPixel(rx + 1, ry + 1) << 4 | r.getPixel(rx, ry + 1) << 5 | r.getPixel(rx - 1, ry + 1) << 6
						| r.getPixel(rx + 1, ry) << 7 | r.getPixel(rx, ry) << 8 | r.getPixel(rx - 1, ry) << 9
						| r.getPixel(rx + 1, ry - 1) << 10 | r.getPixel(rx, ry - 1) << 11
						| r.getPixel(rx + atX[1], ry + atY[1]) << 12;
				} else {
					cx = b.getPixel(x - 1, y) | b.getPixel(x + 1, y - 1) << 1 | b.getPixel(x, y - 1) << 2
						| b.getPixel(x - 1, y - 1) << 3
						| r.getPixel(rx + 1, ry + 1) << 4 | r.getPixel(rx, ry + 1) << 5 | r.getPixel(rx + 1, ry) << 6
						| r.getPixel(rx, ry) << 7 | r.getPixel(rx - 1, ry) << 8 | r.getPixel(rx, ry - 1) << 9;
				}
				if (decoder.decodeBit(contexts, cx) != 0) {
					b.setPixel(x, y, 1);
				}
			}
		}
	}

	/** the generic region decoding procedure (T.88 6.2.5.7) with the arithmetic decoder */
	private static void decodeGeneric(Jbig2Page b, ArithmeticDecoder decoder, int template, boolean tpgdon,
			int[] atX, int[] atY) {
		decodeGeneric(b, decoder, template, tpgdon, atX, atY, new int[1 << 16]);
	}

	private static void decodeGeneric(Jbig2Page b, ArithmeticDecoder decoder, int template, boolean tpgdon,
			int[] atX, int[] atY, int[] contexts) {
		decodeGeneric(b, decoder, template, tpgdon, atX, atY, contexts, null);
	}

	/** the procedure with the pixels set in skip left 0 and not decoded */
	private static void decodeGeneric(Jbig2Page b, ArithmeticDecoder decoder, int template, boolean tpgdon,
			int[] atX, int[] atY, int[] contexts, Jbig2Page skip) {
		int[] pseudo = {0x9B25, 0x0795, 0x00E5, 0x0195};
		int ltp = 0;
		for (int y = 0; y < b.height; y++) {
			if (tpgdon) {
				ltp ^= decoder.decodeBit(contexts, pseudo[template]);
				if (ltp == 1) {
					if (y > 0) {
						b.copyRow(y - 1, y);
					}
					continue;
				}
			}
			for (int x = 0; x < b.width; x++) {
				if (null != skip && skip.getPixel(x, y) != 0) {
					continue;
				}
				int cx;
				switch (template) {
					case 0:
						cx = b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
							| b.getPixel(x - 4, y) << 3 | b.getPixel(x + atX[0], y + atY[0]) << 4
							| b.getPixel(x + 2, y - 1) << 5 | b.getPixel(x + 1, y - 1) << 6 | b.getPixel(x, y - 1) << 7
							| b.getPixel(x - 1, y - 1) << 8 | b.getPixel(x - 2, y - 1) << 9
							| b.getPixel(x + atX[1], y + atY[1]) << 10 | b.getPixel(x + atX[2], y + atY[2]) << 11
							| b.getPixel(x + 1, y - 2) << 12 | b.getPixel(x, y - 2) << 13 | b.getPixel(x - 1, y - 2) << 14
							| b.getPixel(x + atX[3], y + atY[3]) << 15;
						break;
					case 1:
						cx = b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
							| b.getPixel(x + atX[0], y + atY[0]) << 3
							| b.getPixel(x + 2, y - 1) << 4 | b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6
							| b.getPixel(x - 1, y - 1) << 7 | b.getPixel(x - 2, y - 1) << 8
							| b.getPixel(x + 2, y - 2) << 9 | b.getPixel(x + 1, y - 2) << 10 | b.getPixel(x, y - 2) << 11
							| b.getPixel(x - 1, y - 2) << 12;
						break;
					case 2:
						cx = b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x + atX[0], y + atY[0]) << 2
							| b.getPixel(x + 1, y - 1) << 3 | b.getPixel(x, y - 1) << 4 | b.getPixel(x - 1, y - 1) << 5
							| b.getPixel(x - 2, y - 1) << 6
							| b.getPixel(x + 1, y - 2) << 7 | b.getPixel(x, y - 2) << 8 | b.getPixel(x - 1, y - 2) << 9;
						break;
					default:
						cx = b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
							| b.getPixel(x - 4, y) << 3 | b.getPixel(x + atX[0], y + atY[0]) << 4
							| b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6 | b.getPixel(x - 1, y - 1) << 7
							| b.getPixel(x - 2, y - 1) << 8 | b.getPixel(x - 3, y - 1) << 9;
						break;
				}
				if (decoder.decodeBit(contexts, cx) != 0) {
					b.setPixel(x, y, 1);
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// the MQ arithmetic decoder (T.88 Annex E)

	private static final class ArithmeticDecoder {
		/** Qe, NMPS, NLPS and SWITCH of the 47 probability states */
		private static final int[][] QE = {
			{0x5601, 1, 1, 1}, {0x3401, 2, 6, 0}, {0x1801, 3, 9, 0}, {0x0AC1, 4, 12, 0},
			{0x0521, 5, 29, 0}, {0x0221, 38, 33, 0}, {0x5601, 7, 6, 1}, {0x5401, 8, 14, 0},
			{0x4801, 9, 14, 0}, {0x3801, 10, 14, 0}, {0x3001, 11, 17, 0}, {0x2401, 12, 18, 0},
			{0x1C01, 13, 20, 0}, {0x1601, 29, 21, 0}, {0x5601, 15, 14, 1}, {0x5401, 16, 14, 0},
			{0x5101, 17, 15, 0}, {0x4801, 18, 16, 0}, {0x3801, 19, 17, 0}, {0x3401, 20, 18, 0},
			{0x3001, 21, 19, 0}, {0x2801, 22, 19, 0}, {0x2401, 23, 20, 0}, {0x2201, 24, 21, 0},
			{0x1C01, 25, 22, 0}, {0x1801, 26, 23, 0}, {0x1601, 27, 24, 0}, {0x1401, 28, 25, 0},
			{0x1201, 29, 26, 0}, {0x1101, 30, 27, 0}, {0x0AC1, 31, 28, 0}, {0x09C1, 32, 29, 0},
			{0x08A1, 33, 30, 0}, {0x0521, 34, 31, 0}, {0x0441, 35, 32, 0}, {0x02A1, 36, 33, 0},
			{0x0221, 37, 34, 0}, {0x0141, 38, 35, 0}, {0x0111, 39, 36, 0}, {0x0085, 40, 37, 0},
			{0x0049, 41, 38, 0}, {0x0025, 42, 39, 0}, {0x0015, 43, 40, 0}, {0x0009, 44, 41, 0},
			{0x0005, 45, 42, 0}, {0x0001, 45, 43, 0}, {0x5601, 46, 46, 0}
		};

		private final byte[] data;
		private final int end;
		private int bp;
		private int chigh;
		private int clow;
		private int ct;
		private int a;

		ArithmeticDecoder(byte[] data, int start, int end) {
			this.data = data;
			this.end = end;
			this.bp = start;
			this.chigh = start < end ? data[start] & 0xFF : 0xFF;
			this.clow = 0;
			byteIn();
			chigh = ((chigh << 7) & 0xFFFF) | ((clow >> 9) & 0x7F);
			clow = (clow << 7) & 0xFFFF;
			ct -= 7;
			a = 0x8000;
		}

		private int at(int pos) {
			return pos < end ? data[pos] & 0xFF : 0xFF;
		}

		private void byteIn() {
			if (at(bp) == 0xFF) {
				if (at(bp + 1) > 0x8F) {
					clow += 0xFF00;
					ct = 8;
				} else {
					bp++;
					clow += at(bp) << 9;
					ct = 7;
				}
			} else {
				bp++;
				clow += (bp < end) ? at(bp) << 8 : 0xFF00;
				ct = 8;
			}
			if (clow > 0xFFFF) {
				chigh += clow >> 16;
				clow &= 0xFFFF;
			}
		}

		/** the integer arithmetic decoding procedure (T.88 A.2); null for the out-of-band value */
		Integer decodeInteger(int[] contexts) {
			prev = 1;
			int sign = bits(contexts, 1);
			long value;
			if (bits(contexts, 1) == 0) {
				value = bits(contexts, 2);
			} else if (bits(contexts, 1) == 0) {
				value = bits(contexts, 4) + 4L;
			} else if (bits(contexts, 1) == 0) {
				value = bits(contexts, 6) + 20L;
			} else if (bits(contexts, 1) == 0) {
				value = bits(contexts, 8) + 84L;
			} else if (bits(contexts, 1) == 0) {
				value = bits(contexts, 12) + 340L;
			} else {
				value = (bits(contexts, 32) & 0xFFFFFFFFL) + 4436L;
			}
			if (sign == 0) {
				return (int) value;
			}
			return value > 0 ? Integer.valueOf((int) -value) : null;
		}

		private int prev;

		private int bits(int[] contexts, int count) {
			int v = 0;
			for (int i = 0; i < count; i++) {
				int bit = decodeBit(contexts, prev);
				prev = prev < 256 ? (prev << 1) | bit : (((prev << 1) | bit) & 511) | 256;
				v = (v << 1) | bit;
			}
			return v;
		}

		/** the symbol ID decoding procedure (T.88 A.3) */
		int decodeIaid(int[] contexts, int codeLength) {
			int p = 1;
			for (int i = 0; i < codeLength; i++) {
				p = (p << 1) | decodeBit(contexts, p);
			}
			return p - (1 << codeLength);
		}

		/** decodes one bit in the context cx; each context holds its state index and MPS */
		int decodeBit(int[] contexts, int cx) {
			int index = contexts[cx] >> 1;
			int mps = contexts[cx] & 1;
			int[] state = QE[index];
			int qe = state[0];
			int d;
			int na = a - qe;
			if (chigh < qe) {
				if (na < qe) {
					na = qe;
					d = mps;
					index = state[1];
				} else {
					na = qe;
					d = 1 ^ mps;
					if (state[3] == 1) {
						mps = d;
					}
					index = state[2];
				}
			} else {
				chigh -= qe;
				if ((na & 0x8000) != 0) {
					a = na;
					return mps;
				}
				if (na < qe) {
					d = 1 ^ mps;
					if (state[3] == 1) {
						mps = d;
					}
					index = state[2];
				} else {
					d = mps;
					index = state[1];
				}
			}
			do {
				if (ct == 0) {
					byteIn();
				}
				na <<= 1;
				chigh = ((chigh << 1) & 0xFFFF) | ((clow >> 15) & 1);
				clow = (clow << 1) & 0xFFFF;
				ct--;
			} while ((na & 0x8000) == 0);
			a = na;
			contexts[cx] = (index << 1) | mps;
			return d;
		}
	}
}
