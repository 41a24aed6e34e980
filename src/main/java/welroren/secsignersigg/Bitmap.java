package welroren.secsignersigg;

import java.io.EOFException;
import java.util.Arrays;

/**
 * A JBIG2 page or region bitmap with the region decoding procedures of T.88: generic regions
 * (arithmetic or MMR), generic refinement regions and text regions, read with the decoders of the
 * segment that it belongs to.
 */
public class Bitmap extends Jbig2Page {

	private final HuffmanDecoder arithmeticDecoder;
	private final IntegerDecoder huffmanDecoder;
	private final MmrDecoder mmrDecoder;
	private int number;

	public Bitmap(int width, int height, HuffmanDecoder arithmeticDecoder, IntegerDecoder huffmanDecoder,
			MmrDecoder mmrDecoder) {
		super(width, height, 0);
		this.arithmeticDecoder = arithmeticDecoder;
		this.huffmanDecoder = huffmanDecoder;
		this.mmrDecoder = mmrDecoder;
	}

	/** fills the bitmap with the pixel value */
	public void setDefaultPixel(int pixel) {
		// Any nonzero pixel counts as 1. Each byte is filled with 0xFF so that all eight packed
		// pixels in it become 1.
		defaultPixel = pixel != 0 ? 1 : 0;
		Arrays.fill(bits, (byte) (pixel != 0 ? 0xFF : 0));
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/** the number of the segment of an intermediate region */
	public void setNumber(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	/** a copy of the given area */
	public Bitmap getSubBitmap(int x, int y, int w, int h) {
		// The copy shares this bitmap's decoders, so it can go on to decode regions from the same
		// segment.
		Bitmap sub = new Bitmap(w, h, arithmeticDecoder, huffmanDecoder, mmrDecoder);
		for (int ry = 0; ry < h; ry++) {
			for (int rx = 0; rx < w; rx++) {
				sub.setPixel(rx, ry, getPixel(x + rx, y + ry));
			}
		}
		return sub;
	}

	/**
	 * The generic region decoding procedure (T.88 6.2): MMR coded data of the given length (the
	 * rest of the segment if it is not above 0), or arithmetic coded data with the adaptive pixels
	 * at (at[0], at[1]), (at[2], at[3]) ... Pixels set in skip are left 0.
	 */
	public void readGenericRegion(boolean mmr, int template, boolean tpgdon, boolean useSkip, Bitmap skip, byte[] at,
			int mmrDataLength) throws EOFException {
		if (mmr) {
			ByteArrayBitInputStream input = huffmanDecoder.input;
			// Without a positive length, the MMR data runs from the current read position to the
			// end of the input buffer.
			byte[] data = new byte[mmrDataLength > 0 ? mmrDataLength : (int) (input.getBuffer().length - input.getLength())];
			input.readFully(data);
			try {
				new CcittFaxDecoder(width, height, 1, 4).decode(data, bits);
			} catch (ImageConversionException e) {
				// Conversion failures are rethrown as EOFException, so callers handle a single
				// exception type for bad region data.
				throw new EOFException("JBIG2 MMR data not decoded: " + e.getMessage());
			}
			// The MMR path never reads template, tpgdon, skip or at.
			return;
		}
		// Template 0 has four adaptive pixels and the others have one, so at must hold at least 8
		// or 2 bytes. The bytes are signed, so 0xFD gives an offset of -3.
		int atCount = (template == 0) ? 4 : 1;
		int[] atX = new int[atCount];
		int[] atY = new int[atCount];
		for (int i = 0; i < atCount; i++) {
			atX[i] = at[2 * i];
			atY[i] = at[2 * i + 1];
		}
		if (!useSkip) {
			skip = null;
		}
		HuffmanDecoder decoder = arithmeticDecoder;
		HuffmanDecoder.HuffmanTable contexts = decoder.genericRegionStats;
		// When tpgdon is set this table is indexed by template, so template must then be 0 to 3.
		int[] pseudo = {0x9B25, 0x0795, 0x00E5, 0x0195};
		int ltp = 0;
		for (int y = 0; y < height; y++) {
			if (tpgdon) {
				// The decoded bit toggles ltp rather than setting it, so rows stay typical until
				// another 1 is decoded.
				ltp ^= decoder.decodeBit(contexts, pseudo[template]);
				if (ltp == 1) {
					// A typical first row has no row above it and is left as it is.
					if (y > 0) {
						copyRow(y - 1, y);
					}
					continue;
				}
			}
			for (int x = 0; x < width; x++) {
				// Skipped pixels are not decoded and keep their value.
				if (null != skip && skip.getPixel(x, y) != 0) {
					continue;
				}
				int cx;
				// Contexts are 16 bits for template 0, 13 for template 1 and 10 for the others.
				// Any template above 2 uses the last layout.
				switch (template) {
					case 0:
						cx = getPixel(x - 1, y) | getPixel(x - 2, y) << 1 | getPixel(x - 3, y) << 2
							| getPixel(x - 4, y) << 3 | getPixel(x + atX[0], y + atY[0]) << 4
							| getPixel(x + 2, y - 1) << 5 | getPixel(x + 1, y - 1) << 6 | getPixel(x, y - 1) << 7
							| getPixel(x - 1, y - 1) << 8 | getPixel(x - 2, y - 1) << 9
							| getPixel(x + atX[1], y + atY[1]) << 10 | getPixel(x + atX[2], y + atY[2]) << 11
							| getPixel(x + 1, y - 2) << 12 | getPixel(x, y - 2) << 13 | getPixel(x - 1, y - 2) << 14
							| getPixel(x + atX[3], y + atY[3]) << 15;
						break;
					case 1:
						cx = getPixel(x - 1, y) | getPixel(x - 2, y) << 1 | getPixel(x - 3, y) << 2
							| getPixel(x + atX[0], y + atY[0]) << 3
							| getPixel(x + 2, y - 1) << 4 | getPixel(x + 1, y - 1) << 5 | getPixel(x, y - 1) << 6
							| getPixel(x - 1, y - 1) << 7 | getPixel(x - 2, y - 1) << 8
							| getPixel(x + 2, y - 2) << 9 | getPixel(x + 1, y - 2) << 10 | getPixel(x, y - 2) << 11
							| getPixel(x - 1, y - 2) << 12;
						break;
					case 2:
						cx = getPixel(x - 1, y) | getPixel(x - 2, y) << 1 | getPixel(x + atX[0], y + atY[0]) << 2
							| getPixel(x + 1, y - 1) << 3 | getPixel(x, y - 1) << 4 | getPixel(x - 1, y - 1) << 5
							| getPixel(x - 2, y - 1) << 6
							| getPixel(x + 1, y - 2) << 7 | getPixel(x, y - 2) << 8 | getPixel(x - 1, y - 2) << 9;
						break;
					default:
						cx = getPixel(x - 1, y) | getPixel(x - 2, y) << 1 | getPixel(x - 3, y) << 2
							| getPixel(x - 4, y) << 3 | getPixel(x + atX[0], y + atY[0]) << 4
							| getPixel(x + 1, y - 1) << 5 | getPixel(x, y - 1) << 6 | getPixel(x - 1, y - 1) << 7
							| getPixel(x - 2, y - 1) << 8 | getPixel(x - 3, y - 1) << 9;
						break;
				}
				// A decoded 0 leaves the pixel unchanged, so the bitmap must start with all pixels
				// 0. The context reads only pixels to the left and above, so the row-major scan
				// order must stay.
				if (decoder.decodeBit(contexts, cx) != 0) {
					setPixel(x, y, 1);
				}
			}
		}
	}

	/**
	 * The generic refinement region decoding procedure (T.88 6.3): each pixel is decoded in a
	 * context of its decoded neighbours and of the reference pixels around (x - dx, y - dy).
	 */
	public void readRefinementRegion(int template, boolean tpgron, Bitmap r, int dx, int dy, byte[] at) {
		HuffmanDecoder decoder = arithmeticDecoder;
		HuffmanDecoder.HuffmanTable contexts = decoder.refinementRegionStats;
		// the typical prediction contexts of T.88 for the two templates
		int pseudo = (template == 0) ? 0x0100 : 0x0080;
		// As in generic regions, each decoded bit toggles ltp for the following rows.
		int ltp = 0;
		for (int y = 0; y < height; y++) {
			if (tpgron) {
				ltp ^= decoder.decodeBit(contexts, pseudo);
			}
			for (int x = 0; x < width; x++) {
				// The reference pixel aligned with (x, y) lies at (x - dx, y - dy).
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
						setPixel(x, y, v);
						continue;
					}
				}
				int cx;
				// Template 0 uses 13 context bits and the adaptive pixels in at[0..3], one in this
				// bitmap and one in the reference. Any other template uses 10 bits and ignores at.
				if (template == 0) {
					cx = getPixel(x - 1, y) | getPixel(x + 1, y - 1) << 1 | getPixel(x, y - 1) << 2
						| getPixel(x + at[0], y + at[1]) << 3
						| r.getPixel(rx + 1, ry + 1) << 4 | r.getPixel(rx, ry + 1) << 5 | r.getPixel(rx - 1, ry + 1) << 6
						| r.getPixel(rx + 1, ry) << 7 | r.getPixel(rx, ry) << 8 | r.getPixel(rx - 1, ry) << 9
						| r.getPixel(rx + 1, ry - 1) << 10 | r.getPixel(rx, ry - 1) << 11
						| r.getPixel(rx + at[2], ry + at[3]) << 12;
				} else {
					cx = getPixel(x - 1, y) | getPixel(x + 1, y - 1) << 1 | getPixel(x, y - 1) << 2
						| getPixel(x - 1, y - 1) << 3
						| r.getPixel(rx + 1, ry + 1) << 4 | r.getPixel(rx, ry + 1) << 5 | r.getPixel(rx + 1, ry) << 6
						| r.getPixel(rx, ry) << 7 | r.getPixel(rx - 1, ry) << 8 | r.getPixel(rx, ry - 1) << 9;
				}
				// Only 1s are written, so this bitmap must start all 0.
				if (decoder.decodeBit(contexts, cx) != 0) {
					setPixel(x, y, 1);
				}
			}
		}
	}

	/**
	 * The text region decoding procedure (T.88 6.4): the symbols placed by their coded positions,
	 * with the Huffman tables or the arithmetic integer decoder, refined where a symbol is so coded.
	 */
	public void readTextRegion(boolean huffman, boolean refine, int instances, int logStripSize, int symbolCount,
			int[][] symbolCodeTable, int symbolCodeLength, Bitmap[] symbols, int defaultPixel, int operator,
			boolean transposed, int referenceCorner, int dsOffset, int[][] fsTable, int[][] dsTable, int[][] dtTable,
			int[][] rdwTable, int[][] rdhTable, int[][] rdxTable, int[][] rdyTable, int[][] sizeTable,
			int refinementTemplate, byte[] refinementAt, ByteArrayBitInputStream input) throws EOFException {
		// The default pixel is set first so that the composed symbols land on top of it.
		setDefaultPixel(defaultPixel);
		HuffmanDecoder a = arithmeticDecoder;
		int stripSize = 1 << logStripSize;
		// With a strip size of 4 and delta T values of 3 and then 5, stripT is -12 and then 8 for
		// the first strip.
		long stripT = -value(huffman, dtTable, a.deltaTStats) * (long) stripSize;
		long firstS = 0;
		long count = 0;
		while (count < instances) {
			stripT += value(huffman, dtTable, a.deltaTStats) * (long) stripSize;
			// firstS accumulates, so each strip's first S is relative to the first S of the
			// previous strip.
			firstS += value(huffman, fsTable, a.firstSStats);
			long currentS = firstS;
			for (;;) {
				// With a strip size of 1 no T bits are coded. Huffman mode reads logStripSize raw
				// bits.
				long currentT = (stripSize == 1) ? 0
					: huffman ? input.readBits(logStripSize) : value(false, null, a.currentTStats);
				long t = stripT + currentT;
				long id = !huffman ? a.decodeSymbolId(symbolCodeLength, a.symbolIdStats)
					: null == symbolCodeTable ? input.readBits(symbolCodeLength) : huffmanDecoder.decode(symbolCodeTable);
				// An out-of-range id or an empty symbol slot ends decoding with an EOFException
				// rather than an index error.
				if (id < 0 || id >= symbolCount || null == symbols[(int) id]) {
					throw new EOFException("JBIG2 text region: unknown symbol " + id);
				}
				Bitmap symbol = symbols[(int) id];
				if (refine && (huffman ? input.readBit() : value(false, null, a.refinementStats)) != 0) {
					// the symbol refined by its size and offset differences (T.88 6.4.11.3)
					long rdw = value(huffman, rdwTable, a.refDwStats);
					long rdh = value(huffman, rdhTable, a.refDhStats);
					long rdx = value(huffman, rdxTable, a.refDxStats);
					long rdy = value(huffman, rdyTable, a.refDyStats);
					long size = 0;
					long start = 0;
					if (huffman) {
						size = value(true, sizeTable, null);
						input.alignToByte();
						start = input.getLength();
						// In Huffman mode the refinement data is a byte-aligned block of size
						// bytes decoded arithmetically, so the arithmetic decoder restarts at its
						// first byte.
						a.start();
					}
					long refinedWidth = symbol.width + rdw;
					long refinedHeight = symbol.height + rdh;
					// The area is computed in long, so it cannot overflow. The cap is 64 Mi pixels
					// (67,108,864).
					if (refinedWidth < 0 || refinedHeight < 0 || refinedWidth * refinedHeight > 64L * 1024 * 1024) {
						throw new EOFException("JBIG2 text region: bad refined symbol size");
					}
					Bitmap refined = new Bitmap((int) refinedWidth, (int) refinedHeight, a, huffmanDecoder, mmrDecoder);
					// floorDiv rounds down, so rdw -3 gives -2 where -3 / 2 would give -1. Any
					// nonzero refinement template maps to 1.
					refined.readRefinementRegion(refinementTemplate != 0 ? 1 : 0, false, symbol,
						(int) (Math.floorDiv(rdw, 2) + rdx), (int) (Math.floorDiv(rdh, 2) + rdy), refinementAt);
					symbol = refined;
					if (huffman) {
						// Seeking to start + size resumes Huffman reading after the block, however
						// many bytes the arithmetic decoder consumed.
						input.seek(start + size);
					}
				}
				int symbolWidth = symbol.width;
				int symbolHeight = symbol.height;
				long increment = 0;
				// For right corners, or bottom corners when transposed, S moves to the far edge
				// before placement. Otherwise the extent is added after placement.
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
				// Transposed placement swaps the axes, so t gives x and S gives y.
				if (transposed) {
					compose(symbol, (int) (t - cornerX), (int) (currentS - cornerY), operator);
				} else {
					compose(symbol, (int) (currentS - cornerX), (int) (t - cornerY), operator);
				}
				count++;
				// This read bypasses value() because an out-of-band delta S is what ends a strip.
				int deltaS = huffman ? huffmanDecoder.decode(dsTable) : a.decodeInt(a.deltaSStats);
				// The delta S is read before the count check, so the last one is consumed even
				// when it ends the region.
				if (!(huffman ? huffmanDecoder.isLastValueValid() : a.isLastValueValid()) || count >= instances) {
					break;
				}
				currentS += increment + deltaS + dsOffset;
			}
		}
	}

	/** one value of a text region, which may not be out of band */
	private long value(boolean huffman, int[][] table, HuffmanDecoder.HuffmanTable stats) throws EOFException {
		// Out-of-band values are allowed only for delta S, which is read directly.
		int value = huffman ? huffmanDecoder.decode(table) : arithmeticDecoder.decodeInt(stats);
		if (!(huffman ? huffmanDecoder.isLastValueValid() : arithmeticDecoder.isLastValueValid())) {
			throw new EOFException("JBIG2 text region: unexpected out-of-band value");
		}
		return value;
	}
}
