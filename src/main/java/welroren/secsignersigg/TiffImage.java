/*
 * Exposes one TIFF directory as a tiled image: size, tile grid and compression come from the Ifd,
 * and each tile's encoded bytes come either from byte arrays added in memory or from offset and
 * length locations read lazily through the owning TiffDocument. On first use, initModels builds
 * the color model, sample model and raster from the photometric value, samples per pixel and bit
 * depth. getTile picks the bytes for one tile index and runs the decoder chosen by the compression
 * value into a fresh raster placed at that tile's pixel origin. decodeRegion stitches such tiles
 * into any requested rectangle. An image built from an existing Raster treats the whole image as
 * one tile and converts that raster back to bytes for decoding.
 */
package welroren.secsignersigg;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TiffImage extends ImageBase implements TiffConstants {

	/**
	 * Supplies the raw bytes for strips known only by location; clear(true) sets it to null.
	 */
	private TiffDocument document;
	/**
	 * Source of every geometry, compression and color setting, also published in properties under
	 * tiff_directory.
	 */
	private Ifd directory;
	/**
	 * In-memory strip or tile bytes, indexed like stripLocations and consulted before them.
	 */
	private List<byte[]> stripData;
	/**
	 * File offsets and lengths, used for an index that has no in-memory bytes.
	 */
	private List<StripLocation> stripLocations;
	/**
	 * Palette values that initModels reads from tag 320; null until then.
	 */
	private int[] colorMap;
	/**
	 * True when the pixels come from a supplied Raster: the image is then one full-size tile,
	 * clear keeps its models, and the strip lists are ignored.
	 */
	private boolean fromRaster;

	public TiffImage(TiffDocument document, Ifd dir) {
		this(document, dir, null);
	}

	/**
	 * Can seed the first strip; a null array adds nothing, so the image stays empty until strips
	 * or locations are added.
	 */
	TiffImage(TiffDocument document, Ifd dir, byte[] b) {

		if (dir == null) {
			throw new IllegalArgumentException("the image file directory shall be not null");
		}

		if (document == null) {
			throw new IllegalArgumentException("the embracing document shall be not null");
		}

		this.document = document;
		this.stripData = new ArrayList<byte[]>();
		this.stripLocations = new ArrayList<StripLocation>();
		this.fromRaster = false;

		setDirectory(dir);
		addStripData(b);
	}

	/**
	 * Wraps already decoded pixels: the supplied models are stored directly, so the getters do not
	 * need initModels for this image.
	 */
	TiffImage(TiffDocument document, Ifd dir, Raster raster, ColorModel model, SampleModel samp) {

		if (dir == null) {
			throw new IllegalArgumentException("the image file directory shall be not null");
		}

		if (document == null) {
			throw new IllegalArgumentException("the embracing document shall be not null");
		}

		this.document = document;
		this.stripData = new ArrayList<byte[]>();
		this.stripLocations = new ArrayList<StripLocation>();
		this.fromRaster = true;

		this.colorModel = model;
		this.sampleModel = samp;
		// The new raster reuses the given raster's data buffer under the supplied sample model; a
		// null location puts it at 0,0, matching getMinX and getMinY.
		this.raster = Raster.createWritableRaster(sampleModel, raster.getDataBuffer(), null);

		setDirectory(dir);
	}

	/**
	 * Keeps the field and its properties entry in step.
	 */
	private final void setDirectory(Ifd dir) {
		this.directory = dir;
		this.properties.put("tiff_directory", this.directory);
	}

	public Ifd getDirectory() {
		return directory;
	}

	public void addStripLocation(long offset, long length) {
		stripLocations.add(new StripLocation(offset, length));
	}

	public void addStripData(byte[] data) {
		if (data != null) {
			stripData.add(data);
		}
	}

	/**
	 * Adds to the same Ifd that drives all decoding, so a field added here changes what later
	 * calls read.
	 */
	public void readEntry(TiffField field) throws DecodeException, IfdException {
		directory.addField(field);
	}

	@Override
	public String getFormatName() {
		return "welroren.image.tiff.TIFFImage";
	}

	@Override
	public int getImageType() {
		return 0;
	}

	@Override
	public String getDescription() {
		return "image/tiff";
	}

	@Override
	public String toString() {
		return directory.toString();
	}

	@Override
	public int getMinTileX() {
		return 0;
	}

	@Override
	public int getMinX() {
		return 0;
	}

	@Override
	public int getMinY() {
		return 0;
	}

	@Override
	public int getNumXTiles() {
		return directory.getTileCountX();
	}

	@Override
	public int getNumYTiles() {
		return directory.getTileCountY();
	}

	@Override
	public int getTileGridXOffset() {
		return 0;
	}

	@Override
	public int getTileGridYOffset() {
		return 0;
	}

	@Override
	public int getTileHeight() {
		// For a raster-backed image one tile covers the whole image; otherwise the directory's
		// tile size is used, and tileXIndex and tileYIndex divide by it.
		return fromRaster ? directory.getHeight() : directory.getTileHeight();
	}

	@Override
	public int getTileWidth() {
		return fromRaster ? directory.getWidth() : directory.getTileWidth();
	}

	@Override
	public int getHeight() {
		return directory.getHeight();
	}

	@Override
	public int getWidth() {
		return directory.getWidth();
	}

	public Rectangle getBounds() {
		return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
	}

	@Override
	public ColorModel getColorModel() {
		// initModels sets all three models in one call, so whichever getter runs first builds them
		// all; an unknown photometric value leaves them null.
		if (colorModel == null) {
			initModels();
		}
		return colorModel;
	}

	@Override
	public SampleModel getSampleModel() {
		if (sampleModel == null) {
			initModels();
		}
		return sampleModel;
	}

	@Override
	public WritableRaster getRaster() {
		if (raster == null) {
			initModels();
		}
		return raster;
	}

	public boolean hasEmbeddedMetadata() {
		// Either tag counts as embedded metadata; the contents of the fields are not inspected.
		TiffField photoshop = directory.getField(34377);
		TiffField imageSource = directory.getField(37724);
		return (photoshop != null) || (imageSource != null);
	}

	@Override
	public boolean isEmpty() {
		// A raster-backed image is never empty; any other image needs at least one in-memory strip
		// or one location.
		return !fromRaster && !hasStripData();
	}

	@Override
	public boolean isMultiPage() {
		return (colorMap != null || directory.getColorPalette() != null);
	}

	@Override
	public boolean isEncoded() {
		return getDirectory().hasEncodedImage();
	}

	public int getStripCount() {
		// The two lists may differ in length, so the longer one gives the count; for example, two
		// arrays and three locations give 3.
		return fromRaster ? 1 : Math.max(stripData.size(), stripLocations.size());
	}

	public byte[] getStripData(int stripNumber) {
		byte[] b = null;
		// In-memory bytes win over the location with the same index; when neither list reaches the
		// index, for example index 5 with three of each, null is returned.
		if (stripNumber < stripData.size()) {
			b = stripData.get(stripNumber);
		}
		if (b == null && stripNumber < stripLocations.size()) {
			StripLocation l = stripLocations.get(stripNumber);
			return document.getRawChunk(l.getOffset(), l.getLength());
		}
		return b;
	}

	public boolean hasStripData() {
		return !stripData.isEmpty() || !stripLocations.isEmpty();
	}

	@Override
	public Raster getData() {
		// Decoding failures are logged and turned into a null result rather than thrown.
		try {
			return decodeAll();
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Makes sure the models exist, then decodes the full image bounds starting at 0,0.
	 */
	private final Raster decodeAll() {
		if (raster == null) {
			initModels();
		}
		int minX = getMinX();
		int minY = getMinY();
		int w = getWidth();
		int h = getHeight();

		if (w <= 0) {
			w = getWidth();
		}

		if (h <= 0) {
			h = getHeight();
		}

		return decodeRegion(new Rectangle(minX, minY, w, h));
	}

	@Override
	public Raster getData(Rectangle r) {
		try {
			return decodeRegion(r);
		} catch (Exception e) {
			Logger.logException(e);
			return null;
		}
	}

	/**
	 * Maps the region's first and last pixel to tile indices; a region that falls inside one tile
	 * is returned as a child view of that tile in the region's own coordinates.
	 */
	private final Raster decodeRegion(Rectangle region) {

		if (sampleModel == null || raster == null) {
			initModels();
		}
		int minTX = tileXIndex(region.x);
		int minTY = tileYIndex(region.y);
		// The last pixel is x + width - 1, so a region 256 wide at x 0 with 256-pixel tiles stays
		// within tile 0.
		int maxTX = tileXIndex(region.x + region.width - 1);
		int maxTY = tileYIndex(region.y + region.height - 1);

		if ((minTX == maxTX) && (minTY == maxTY)) {
			Raster dec = getTile(minTX, minTY);
			return dec.createChild(region.x, region.y, region.width, region.height, region.x, region.y, null);
		}

		Rectangle bounds = getBounds();

		// only the tile range is limited to the image bounds
		if (!bounds.contains(region)) {
			Rectangle clipped = region.intersection(bounds);
			minTX = tileXIndex(clipped.x);
			minTY = tileYIndex(clipped.y);
			maxTX = tileXIndex(clipped.x + clipped.width - 1);
			maxTY = tileYIndex(clipped.y + clipped.height - 1);
		}

		// The output keeps the full requested size and location; parts outside the image bounds
		// are never written and keep the new buffer's zero values.
		WritableRaster dec = Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(region.width, region.height),
				region.getLocation());
		for (int ny = minTY; ny <= maxTY; ny++) {
			for (int nx = minTX; nx <= maxTX; nx++) {
				Raster decTile = getTile(nx, ny);
				Rectangle decTileRect = decTile.getBounds();
				// Only the overlap of the region and this tile is copied; because the child keeps
				// absolute coordinates, setRect puts it in the right place.
				Rectangle intersect = region.intersection(decTileRect);
				Raster pixels = decTile.createChild(intersect.x, intersect.y, intersect.width, intersect.height, intersect.x,
						intersect.y, null);
				dec.setRect(pixels);
			}
		}
		return dec;
	}

	// conversion between pixel coordinates and tile indices
	private final int tileXIndex(int x) {
		// Rounds toward negative infinity: with width 256, x -1 becomes -256 and gives tile -1
		// rather than the 0 that truncating division would give.
		int tileWidth = getTileWidth();
		int tX = x - getTileGridXOffset();
		if (tX < 0) {
			tX += 1 - tileWidth;
		}
		return tX / tileWidth;
	}

	private final int tileYIndex(int y) {
		int tileHeight = getTileHeight();
		int tY = y - getTileGridYOffset();
		if (tY < 0) {
			tY += 1 - tileHeight;
		}
		return tY / tileHeight;
	}

	/**
	 * Inverse of tileXIndex; for example, tile 2 with width 256 starts at pixel 512.
	 */
	private final int tileToPixelX(int tileIndexX) {
		return (tileIndexX * getTileWidth() + getTileGridXOffset());
	}

	private final int tileToPixelY(int tileIndexY) {
		return (tileIndexY * getTileHeight() + getTileGridYOffset());
	}

	@Override
	public Raster getTile(int tileX, int tileY) {

		// Out-of-range indices throw, and the message carries both indices and both tile counts.
		if (tileX < 0 || tileX >= getNumXTiles() || tileY < 0 || tileY >= getNumYTiles()) {
			throw new IllegalArgumentException(tileX + "  " + tileY + " : " + getNumXTiles() + "  " + getNumYTiles());
		}

		if (sampleModel == null) {
			initModels();
		}

		// Tiles are numbered row by row; for example, tile (1,2) in a grid 4 tiles wide is index
		// 9, the strip or tile whose bytes are decoded.
		int tileIndex = (tileY * getNumXTiles()) + tileX;
		Rectangle bounds = new Rectangle(tileToPixelX(tileX), tileToPixelY(tileY), directory.getTileWidth(), directory.getTileHeight());

		// For stripped data the last strip is cut at the image bottom, so decoders that take
		// bounds.height get only the real rows; tiled data keeps the full tile height.
		bounds = directory.isTiled() ? bounds : bounds.intersection(getBounds());

		byte[] buffer = null;

		// A raster-backed image converts its stored raster to bytes on every call; a conversion
		// error is logged and leaves the buffer null.
		if (!fromRaster) {

			buffer = getStripData(tileIndex);

		} else {

			try {
				buffer = ImageConverter.sampleModelToBytes(raster, sampleModel);
			} catch (ImageReadException e) {
				Logger.logException(e);
			}
		}

		// Only byte data buffers are filled; any other data type is logged and the caller receives
		// null.
		int datatype = sampleModel.getDataType();
		DataBuffer db = sampleModel.createDataBuffer();
		byte[] bu = null;
		switch (datatype) {
			case DataBuffer.TYPE_BYTE:
				bu = ((DataBufferByte) db).getData();
				break;
			default:
				Logger.logInfo("unsupported type of data buffer: " + datatype);
				return null;
		}
		// The tile raster is anchored at the tile's pixel origin so that decodeRegion can
		// intersect it in image coordinates.
		WritableRaster wr = Raster.createWritableRaster(sampleModel, db, new Point(tileToPixelX(tileX), tileToPixelY(tileY)));

		int compression = directory.getCompression();
		int group3Options = 0;
		boolean tables = directory.hasJpegTables();

		switch (compression) {

			// uncompressed
			case 1: {
				// Copies the smaller of the two lengths, so a short strip leaves the trailing
				// pixels zero and a long one is cut off.
				System.arraycopy(buffer, 0, bu, 0, Math.min((buffer == null ? 0 : buffer.length), bu.length));
				return wr;
			}

			// ccitt modified huffman and t4
			case 2:
			// Both group 3 variants only collect their options here and leave the switch to reach
			// the shared fax decoder below.
			case 3: {
				group3Options = directory.getGroup3Options();
				break;
			}

			// ccitt t6
			case 4:
				// Group 4 takes no options, so group3Options stays 0.
				break;

			// lzw
			case 5: {

				// Decodes only as many rows as the clipped bounds hold, passing the predictor and
				// the samples per pixel from the directory.
				new LzwDecoder(directory.getTileWidth(), bounds.height, directory.getPredictor(), directory.getSamplesPerPixel())
						.decompress(buffer, bu);

				return wr;
			}

			// jpeg
			case 6:
				// Compression 6 forces tables on, then falls through to the same decoding as 7.
				tables = true;
			case 7: {

				JpegWrapper jpg = new JpegWrapper();

				TiffField sampling = directory.getField(530);
				if (sampling != null) {
					jpg.setSampling((int) sampling.getOffset(), (int) sampling.getOffset());
				}

				Raster raster = null;

				// With tag 512 present, the decoder depends on which other tags exist: a start
				// offset, its length and the bytes of tag 36010 come first, then the three table
				// tags, and otherwise the directory's JPEG tables.
				if (directory.getField(512) != null) {

					TiffField quantizationTable = directory.getField(519);
					TiffField huffmanTableDC = directory.getField(520);
					TiffField huffmanTableAC = directory.getField(521);
					TiffField jpegStartOfImage = directory.getField(513);
					TiffField jpegStartOfImageLength = directory.getField(514);
					TiffField appData = directory.getField(36010);
					TiffField restartIntervals = directory.getField(515);

					if (restartIntervals != null) {
						jpg.setRestartInterval((int) restartIntervals.getOffset());
					}

					if (jpegStartOfImage != null && jpegStartOfImageLength != null && appData != null) {
						raster = jpg.decodeRaster(
								buffer, 
								directory.getTileWidth(), 
								directory.getTileHeight(), 
								directory.getSamplesPerPixel(),
								(int) jpegStartOfImage.getOffset(), 
								(int) jpegStartOfImageLength.getOffset(), 
								appData.getBytes(), 
								true);
					} else if (quantizationTable != null && huffmanTableDC != null && huffmanTableAC != null) {

						raster = jpg.decodeWithTables(
								buffer, 
								directory.getTileWidth(), 
								directory.getTileHeight(), 
								directory.getSamplesPerPixel(), 
								quantizationTable.getByteArrays(),
								huffmanTableDC.getByteArrays(), 
								huffmanTableAC.getByteArrays(), 
								tables);

					} else {

						raster = JpegDecoder.readRaster(buffer, directory.getJpegTables(), tables);

					}

				} else {
					// Without tag 512 the strip is decoded with the directory's JPEG tables alone.
					raster = JpegDecoder.readRaster(buffer, directory.getJpegTables(), tables);
				}

				if (raster != null) {
					// The decoded raster starts at 0,0, so it is shifted to the tile origin before
					// copying; a null result leaves the tile zero.
					wr.setRect(raster.createTranslatedChild(wr.getMinX(), wr.getMinY()));
				}

				return wr;
			}

			// deflate
			case 8:
			case 32946: {

				DeflateDecoder dec = new DeflateDecoder();

				// The predictor-aware decoder is used only when tag 317 exists; otherwise plain
				// inflation fills the tile buffer.
				if (directory.getField(317) != null) {
					dec = new DeflateDecoder(directory.getTileWidth(), bounds.height, directory.getPredictor(),
							directory.getSamplesPerPixel());
				}

				dec.inflate(buffer, bu);

				return wr;
			}

			// packbits
			case 32773: {
				new PackBitsDecoder().decode(buffer, bu);
				return wr;
			}

			// jbig2
			case 34715: {
				// Only the first page of the JBIG2 stream is used; byte-backed pages are copied up
				// to the tile buffer size, other transfer types leave the tile zero, and any
				// exception is logged while the tile is still returned.
				try {
					Jbig2Decoder dec = new Jbig2Decoder();
					dec.setInput(buffer);
					
					Jbig2Document doc = dec.decodeDocument();
					
					Jbig2Image img = (Jbig2Image) doc.getPage(0);
					Raster jbig2data = img.getImage().getRaster();
					byte[] jbig2dataBuffer = null;


					switch (jbig2data.getTransferType()) {

						case (DataBuffer.TYPE_BYTE): {
							jbig2dataBuffer = ((DataBufferByte) jbig2data.getDataBuffer()).getData();
							break;
						}
						default: {
							Logger.logWarning("unsupported datatype of jbig2 compressed tiff data. datatype=" + jbig2data.getTransferType());
						}
					}
					
					// Releases the decoded document and the decoder once the page buffer reference
					// has been taken.
					doc.reset();
					
					dec.close();
					

					if (jbig2dataBuffer != null) {
						System.arraycopy(jbig2dataBuffer, 0, bu, 0,
								Math.min(jbig2dataBuffer.length, bu.length));
					}

				} catch (Exception e) {
					Logger.logExceptionWithMessage(e, "error decoding jbig2 data");
				}

				return wr;
			}
	
			default:
				// Unknown compressions log their name and return a zero-filled tile instead of
				// failing.
				Logger.logInfo("couldnt find a decoder for that type of datacompression: " + compressionName(compression));
				return wr;
		}

		// ccitt fax data (compression 2, 3 and 4)
		int fillOrder = directory.getFillOrder();
		// The fill order and the compression value go to the fax decoder together with the clipped
		// row count; errors are logged and the tile is still returned.
		try {
			new CcittFaxDecoder(directory.getTileWidth(), bounds.height, fillOrder, compression,
					group3Options, 0).decode(buffer, bu);
		} catch (Exception e) {
			Logger.logException(e);
		}

		return wr;

	}

	@Override
	public WritableRaster copyData(WritableRaster arg0) {
		return arg0;
	}

	@Override
	public void reset() {
		// Drops only the cached models; the strip sources stay, so the image can be decoded again.
		clear(false);
	}

	public void clear(boolean wholePageStructure) {
		// Raster-backed images keep their models, since their pixels exist nowhere else; with
		// wholePageStructure the strip sources and the document link are dropped too, after which
		// strips held only as locations can no longer be read.
		if (!fromRaster) {
			this.sampleModel = null;
			this.colorModel = null;
			this.raster = null;
		}
		if (wholePageStructure) {
			this.stripData.clear();
			this.stripLocations.clear();
			this.document = null;
		}
	}

	/**
	 * Chooses the color model, sample model and raster from the photometric value, each sized to
	 * one tile of the directory.
	 */
	protected void initModels() {

		int photometricInterpret = directory.getPhotometric();
		int bands = directory.getSamplesPerPixel();

		// never set, the separated branch below is not taken
		boolean isSeparated = false;
		boolean isIndirectIndex = false;

		switch (photometricInterpret) {

			// one bit per pixel with a two entry palette
			case 0:
				// Marks the index as indirect, which forces the packed layout below, then shares
				// the code for value 8.
				isIndirectIndex = true;
			case 8: {

				// Without a palette, a gray two-entry map is used, its order set by white-is-zero.
				boolean rev = directory.isWhiteIsZero();

				PaletteTable table = directory.getColorPalette();
				if (table != null) {
					table.setOffset(true);

					byte[] r = table.getHighBytes();
					byte[] g = table.getMidBytes();
					byte[] b = table.getLowBytes();

					// Only the first two palette entries are used, as a 1-bit index model.
					IndexColorModel idx = new IndexColorModel(1, 2, r, g, b);
					this.colorModel = idx;

				} else {
					byte[] s = rev ? ImageConstants.BIT_PAIR_ONE_ZERO : ImageConstants.BIT_PAIR_ZERO_ONE;
					this.colorModel = new IndexColorModel(1, 2, s, s, s);
				}
				
				
				// A single strip with exactly one byte per tile pixel selects the interleaved byte
				// layout; anything else, or value 0, is read as packed bits at the directory's
				// bits per pixel. For example, a 100×10 tile with a 1000-byte strip is
				// interleaved, while a 125-byte strip is packed.
				int pixelCount = directory.getTileWidth()*directory.getTileHeight();
				int pixelData = 0;
				
				if (hasStripData()) {
					if (getStripCount()==1)
						pixelData = getStripData(0).length;
				}
				
				if ((pixelData==pixelCount) && !isIndirectIndex) {
					this.raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, directory.getTileWidth(),
						directory.getTileHeight(), 1, null);

					this.sampleModel = new PixelInterleavedSampleModel(directory.getDataType(), directory.getTileWidth(), directory.getTileHeight(), bands,
						bands * directory.getTileWidth(), ImageConstants.SINGLE_ZERO);
					
				} else {
					this.raster = Raster.createPackedRaster(DataBuffer.TYPE_BYTE, directory.getTileWidth(), directory.getTileHeight(), 1, 1,
						null);
					this.sampleModel = new MultiPixelPackedSampleModel(directory.getDataType(), directory.getTileWidth(), directory.getTileHeight(), directory.getBitsPerPixel());
				}

				break;
			}
			case 2:
			case 3:
			case 6: {

				int dataType = directory.getDataType();

				int[] bandsarray = new int[directory.getSamplesPerPixel()];
				
				// Compression 7 lists the band offsets in reverse, for example 2,1,0 for three
				// samples; other compressions keep 0,1,2.
				if (directory.getCompression()==7) {
					Arrays.setAll(bandsarray, i -> directory.getSamplesPerPixel() - 1 - i);
				} else {
					Arrays.setAll(bandsarray, i -> i);
				}

				switch (dataType) {
					case DataBuffer.TYPE_BYTE:
					case DataBuffer.TYPE_USHORT:
						this.sampleModel = new PixelInterleavedSampleModel(dataType, directory.getTileWidth(), directory.getTileHeight(),
								bands, bands * directory.getTileWidth(), bandsarray);

						// The band count picks gray, gray with alpha, RGB or RGBA.
						switch (bands) {
							case 1:
								this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), ImageConstants.BITS_8, false, false, 1, 0);
							break;

							case 2:
								this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), ImageConstants.RGB_BITS, true, false, ComponentColorModel.TRANSLUCENT,
										0);
							break;

							case 3:
								this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), ImageConstants.RGB_BITS_ALT, false, false, 1,
										0);
							break;

							case 4:
								this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), ImageConstants.RGBA_BITS, true, false, ComponentColorModel.TRANSLUCENT,
										0);
							break;
						}

						this.raster = colorModel.createCompatibleWritableRaster(directory.getTileWidth(), directory.getTileHeight());
					break;
					// Other data types fall back to a 24-bit packed RGB model, and its raster
					// supplies the sample model.
					default:
						colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF, 0x0000000);
						raster = colorModel.createCompatibleWritableRaster(
								directory.getTileWidth(), directory.getTileHeight());
						sampleModel = raster.getSampleModel();
					break;
					

				}

			break;
			}

			case 4:
			case 5: {

				// Starts as bytes and switches to unsigned shorts only for 16-bit samples.
				int datatype = DataBuffer.TYPE_BYTE;
				int[] bandsarray1 = new int[directory.getSamplesPerPixel()];
				
				if (directory.getCompression()==7) {
					Arrays.setAll(bandsarray1, i -> directory.getSamplesPerPixel() - 1 - i);
				} else {
					Arrays.setAll(bandsarray1, i -> i);
				}

				if (isSeparated) {
					int separatedBands = 3;
					int separatedType = DataBuffer.TYPE_USHORT;
					this.raster = Raster.createInterleavedRaster(separatedType, directory.getTileWidth(),
							directory.getTileHeight(), separatedBands, null);
					this.sampleModel = new PixelInterleavedSampleModel(separatedType, directory.getTileWidth(),
							directory.getTileHeight(), separatedBands, separatedBands * directory.getTileWidth(), bandsarray1);
					break;
				}

				// One sample per pixel in the interleaved layouts; 4-bit samples are packed two to
				// a byte instead.
				int bitsPerPixel = 1;
				int bitsPerSample = directory.getBitsPerSample();

				switch (bitsPerSample) {
					case 4: {
						this.sampleModel = new MultiPixelPackedSampleModel(datatype, directory.getTileWidth(),
								directory.getTileHeight(), bitsPerSample);
						break;
					}
					case 8: {

						this.sampleModel = new PixelInterleavedSampleModel(datatype, directory.getTileWidth(), directory.getTileHeight(),
								bitsPerPixel, bitsPerPixel * directory.getTileWidth(), bandsarray1);
						break;
					}
					case 16: {
						datatype = DataBuffer.TYPE_USHORT;

						this.sampleModel = new PixelInterleavedSampleModel(datatype, directory.getTileWidth(), directory.getTileHeight(),
								bitsPerPixel, bitsPerPixel * directory.getTileWidth(), bandsarray1);
						break;
					}
				}

				DataBuffer buffer = this.sampleModel.createDataBuffer();
				this.raster = Raster.createWritableRaster(this.sampleModel, buffer, null);

				// A color map from tag 320 becomes an index model and is read as three equal runs
				// of red, green and blue.
				TiffField mapField = directory.getField(320);
				if (mapField != null) {
					colorMap = mapField.getIntArray();
				}

				if (colorMap != null) {

					// For example, 768 entries give 256 colors; step2 and step3 are the starts of
					// the green and blue runs.
					int numColors = colorMap.length / 3;
					byte[] rByte = new byte[numColors];
					byte[] gByte = new byte[numColors];
					byte[] bByte = new byte[numColors];

					int step2 = numColors;
					int step3 = numColors << 1;

					if (datatype == DataBuffer.TYPE_SHORT) {

						for (int x = 0; x < numColors; x++) {

							rByte[x] = (byte) ((short) colorMap[x] - 32768 >> 8);
							gByte[x] = (byte) ((short) colorMap[step2 + x] - 32768 >> 8);
							bByte[x] = (byte) ((short) colorMap[step3 + x] - 32768 >> 8);
						}

					} else {
						// Keeps only the top 8 bits of each 16-bit entry; for example, 0xABCD
						// becomes 0xAB.
						for (int x = 0, c1, c2, c3; x < numColors; x++) {

							c1 = colorMap[x] & 0xFFFF;
							c2 = colorMap[step2 + x] & 0xFFFF;
							c3 = colorMap[step3 + x] & 0xFFFF;

							rByte[x] = (byte) (((c1 >> 8) & 0xFFFF));
							gByte[x] = (byte) (((c2 >> 8) & 0xFFFF));
							bByte[x] = (byte) (((c3 >> 8) & 0xFFFF));
						}
					}

					colorModel = new IndexColorModel(bitsPerSample, numColors, rByte, gByte, bByte);

				} else {
					// Without a map the pixels are read with a fixed sRGB component model.
					this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), ImageConstants.RGB_BITS_ALT, false, false, 1, 0);
				}

			break;
			}

			case 9:
			case 10: {

				int dataType = directory.getDataType();

				int[] bandsarray2 = new int[directory.getSamplesPerPixel()];
				
				Arrays.setAll(bandsarray2, i -> i);

				this.sampleModel = new PixelInterleavedSampleModel(dataType, directory.getTileWidth(), directory.getTileHeight(),
						bands, bands * directory.getTileWidth(), bandsarray2);

				// The directory supplies one bit size per component, and the model also expects an
				// alpha component.
				int[] bits = directory.getBitsPerComponent();

				this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), bits, true, false, ComponentColorModel.TRANSLUCENT,
						0);

				this.raster = colorModel.createCompatibleWritableRaster(directory.getTileWidth(), directory.getTileHeight());

			break;
			}
			case 13:
			case 14: {

				// Band offsets run from 0 to bands - 1 in file order.
				int[] bandsarray3 = new int[bands];
				for (int x = 0; x < bands; x++) {
					bandsarray3[x] = x;
				}

				int dataType = directory.getDataType();
				this.sampleModel = new PixelInterleavedSampleModel(dataType, directory.getTileWidth(), directory.getTileHeight(),
						bands, bands * directory.getTileWidth(), bandsarray3);

				DataBuffer buffer = this.sampleModel.createDataBuffer();

				this.raster = Raster.createWritableRaster(this.sampleModel, buffer, null);
				this.colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), ImageConstants.RGB_BITS_ALT, false, false, 1, 0);

			break;
			}
			default: {
				// The models stay null, so each getter calls initModels again and still returns
				// null.
				Logger.logInfo("unknown type of tiff-image: " + photometricInterpret);
			break;
			}

		}

	}

	/**
	 * Used for log messages; it names more codes than getTile decodes, so a named code is not
	 * necessarily supported.
	 */
	public static String compressionName(int compression) {
		switch (compression) {
			case 1:
				return "COMPRESSION_NONE";
			case 2:
				return "COMPRESSION_CCITT_GROUP3_1D_MODIFIED_HUFFMAN";
			case 3:
				return "COMPRESSION_CCITT T4";
			case 4:
				return "COMPRESSION_CCITT T6";
			case 5:
				return "COMPRESSION_LZW";
			case 6:
				return "COMPRESSION_JPEG 6.0";
			case 7:
				return "COMPRESSION_JPEG_POST_6_0 6.0";
			case 8:
				return "COMPRESSION_DEFLATE";
			case 32766:
				return "COMPRESSION_NEXT";
			case 32771:
				return "COMPRESSION_NONE_WORD_ALIGNED";
			case 32773:
				return "COMPRESSION_PACKBITS";
			case 32809:
				return "COMPRESSION_THUNDERSCAN";
			case 32946:
				return "COMPRESSION_DEFLATED_INOFFICIAL";
			case 34661:
				return "COMPRESSION_JBIG";
			case 34676:
				return "COMPRESSION_SGI_LOG_RLE";
			case 34677:
				return "COMPRESSION_SGI_LOG_24_PACKED";
			case 34715:
				return "COMPRESSION_JBIG2";
			default:
				return "not supported compression (" + compression + ")";
		}
	}

}
