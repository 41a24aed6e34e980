package welroren.secsignersigg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * the TIFF decoder that decodes binary data in the Tagged Image format into a
 * TiffDocument.
 * 
 */
public class TiffDecoder implements TiffConstants, ImageStreamDecoder {

	protected int byteOrder = 0x4d4d002a;

	protected int nextIfdOffset = -1;

	protected int firstIfdOffset = -1;

	protected DataInputSource reader;

	protected TiffDocument image;

	public TiffDocument getImage() {
		return this.image;
	}

	@Override
	public void decode(byte[] data) throws FileNotFoundException, IOException,
			SecSignerException, IfdException, DecodeException,
			ImageConversionException {

		decodeStream(new ByteArrayBitInputStream(data));
	}

	@Override
	public void decode(ByteArrayBitInputStream in) throws FileNotFoundException,
			IOException, SecSignerException, IfdException, DecodeException,
			ImageConversionException {

		decodeStream(in);
	}

	/**
	 * Decode TIFF data
	 */
	private final void decodeStream(ByteArrayBitInputStream in)
			throws IfdException, ImageConversionException, IOException,
			SecSignerException, DecodeException {

		// Read the header from the image
		readHeader(in);

		image = new TiffDocument();
		image.setIfdOffset(byteOrder);
		image.setRawData(in.getBuffer());

		// When raw data is kept, strips are recorded only as start and end offsets and not copied.
		boolean min = image.hasRawData();

		List<Integer> visitedIfds = new ArrayList<Integer>();
		// The visited list stops cyclic IFD chains; the loop ends on a zero offset or on an offset
		// already seen.
		while (nextIfdOffset != 0 && !visitedIfds.contains(nextIfdOffset)) {
			visitedIfds.add(nextIfdOffset);
			try {
				Ifd tempIfd = readIfd();

				if (tempIfd != null) {
					TiffImage img = new TiffImage(image, tempIfd);
					readStrips(img, min);
					image.addPage(img);
				}
			} catch (IOException e) {
				// Stop the decoding on a read error
				Logger.logException(e);
				// Setting the offset to 0 ends the loop; pages decoded so far stay in the
				// document.
				nextIfdOffset = 0;
			}
		}
	}

	/**
	 * All TIFF files have 8-byte headers: two bytes for byte order, two for TIFF
	 * version number (always 42) and four for the offset in the file of the
	 * first IFD (image file directory). Put another way, TIFF headers look like
	 * this: 
	 *   bytes 0 and 1: byte order: `II' (hex 4949) => little-endian or Intel
	 *     order. `MM'(hex 4D4D) => big-endian or Motorola order.
	 *   bytes 2 and 3: TIFF version number, (decimal) 42. 
	 *   bytes 4 through 7: offset of first IFD.
	 * 
	 * @param in
	 * @throws SecSignerException
	 * @throws IOException
	 */
	private final void readHeader(ByteArrayBitInputStream in)
			throws SecSignerException, IOException {

		if (in == null)
			throw new SecSignerException("can't read header from null-file");

		long len = in.getLength();
		in.seek(0);

		// read byte order and version
		byteOrder = in.readInt();

		// The first four bytes are read as one int: 'II' 0x2a 0x00 or 'MM' 0x00 0x2a.
		if (!((byteOrder == 0x49492a00) || (byteOrder == 0x4d4d002a)))
			throw new SecSignerException(
					"not a TIFF file (does not begin with II or MM followed by 42).");

		// set DataInputSource
		if (byteOrder == 0x4d4d002a)
			this.reader = new DataInputWrapper(in);
		else if (byteOrder == 0x49492a00)
			this.reader = new StreamDataInput(in);
		else
			throw new SecSignerException(
					"not a TIFF file (could not find out the byte-order).");

		int offset = reader.readInt();

		if (offset > 0) {
			firstIfdOffset = offset;

			if (nextIfdOffset < 0)
				nextIfdOffset = firstIfdOffset;
		}
		// Each read step leaves the reader at the end of the data.
		reader.seek(len);
	}

	/**
	 * reads all stripes from the original image file, if (!readLocation) then
	 * byte-array are added, else starting- and ending-offsets of the strips are
	 * read and added To get the right byte-arrays the file-reader has to be
	 * open!
	 * 
	 * @param TiffImage
	 *            timg -> TiffImage where to add strips
	 * @param boolean readLocation
	 */

	private final void readStrips(TiffImage timg, boolean readLocation)
			throws IOException {

		Ifd ifd = timg.getDirectory();
		int[] offset = ifd.getStripOffsets();
		int[] bCounts = ifd.getStripByteCounts();

		int stripLen = ifd.getStripLength();
		int comp = ifd.getCompression();

		int width = ifd.getWidth();
		int height = ifd.getHeight();
		int rows = height;

		int bpp = ifd.getBitsPerPixel();
		int tmpOffest;

		long len = reader.getLength();

		for (int i = 0; i < offset.length; i++) {

			tmpOffest = offset[i];

			int byteCount = bCounts[i];
			if (comp == 1 && byteCount < stripLen) {
				// stripLen / rows is integer division, so a strip shorter than the image gives 0;
				// for width 10, height 20, bpp 1 and stripLen 20 the estimate is 200.
				int estCount = width * height * bpp * (stripLen / rows);
				Logger.logInfo("noncompressed strip has bytecount of "
						+ byteCount + " instead of " + estCount);
				byteCount = estCount;
			}

			if (readLocation) {

				reader.seek(tmpOffest + byteCount);

				timg.addStripLocation(tmpOffest,
						tmpOffest + byteCount);
			} else {

				// The sum is taken as a long so that a large offset plus byte count cannot
				// overflow int and slip past the length check.
				if (tmpOffest < 0 || byteCount < 0
						|| (long) tmpOffest + byteCount > len)
					throw new IOException("strip " + i
							+ " lies outside of the data");

				byte[] stripData = new byte[byteCount];

				reader.seek(tmpOffest);

				reader.readFully(stripData);

				timg.addStripData(stripData);
			}
		}
		reader.seek(len);
	}

	/**
	 * Reads an Image File Directory from the tiff file
	 * 
	 * @return the directory, or null if it has no entries
	 * @exception IfdException
	 *                if reading of the needed data did not work
	 */
	private final Ifd readIfd() throws IOException, IfdException,
			DecodeException, ImageConversionException {
		if (reader == null)
			throw new IfdException("can't decode ifd from null-stream");

		Ifd directory = new Ifd();

		reader.seek(nextIfdOffset);

		directory.setOffset(nextIfdOffset);

		// Number of directory entries in this IFD
		short tagc = reader.readShort();
		// The count is a signed short, so counts above 32767 read as negative and are rejected.
		if (tagc < 0)
			throw new IfdException(
					"number of tags in IFD smaller than 1 @"
							+ nextIfdOffset
							+ ": "
							+ tagc);

		// Iterate through the directory

		for (int n = 0; n < tagc; n++) {
			// read an entry
			TiffField tf = readEntry();

			if (tf != null) {
				// 514: JPEGInterchangeFormatLength, 513: JPEGInterchangeFormat
				if (tf.getTag() == 514) {
					TiffField jpegifof = directory.getField(513);
					if (jpegifof != null) {
						long tmpLen = reader.getLength();
						long tmpOffset = jpegifof.getOffset();
						long tmpBC = tf.getOffset();
						long position = tmpOffset + tmpBC - 2;

						if (tmpOffset < 0 || tmpBC < 0
								|| tmpOffset + tmpBC > reader.getPosition())
							throw new IOException(
									"JPEG stream lies outside of the data");

						// we need to look if JPEG already contains the TAG
						// 0xFFD9 as terminator
						reader.seek(position);

						byte[] tstArr = new byte[2];
						reader.readFully(tstArr);
						byte[] jpegStream;
						if (tstArr[0] != (byte) 0x00 || tstArr[1] != 0xd9) {
							jpegStream = new byte[(int) tmpBC];
						} else {
							jpegStream = new byte[(int) (tmpBC - 2)];
						}

						// read stream
						reader.seek(tmpOffset);
						reader.readFully(jpegStream);
						reader.seek(tmpLen);
						// extra field holding the embedded JPEG stream
						directory.addField(new TiffField(36010, 1, jpegStream.length,
								jpegStream));
					}
				}

				directory.addField(tf);
			}
		}
		// Last four bytes is offset of next IFD
		if (tagc == 0) {
			nextIfdOffset = 0;
			return null;
		}

		nextIfdOffset = reader.readInt();

		directory.complete();
		directory.setNextIfdOffset((long) nextIfdOffset);

		return directory;
	}

	/**
	 * Reads one entry in the TIFF directory.
	 * 
	 * An IFD has <code>n</code> fields. Two bytes are for the <code>n</code>
	 * and then each field takes up 12 bytes, which are organized as follows:
	 * bytes 0 and 1 hold the tag, bytes 2 and 3 the type, bytes 4 to 7 the
	 * count and bytes 8 to 11 the value or the offset of the values.
	 * 
	 * @return the entry, or null if it has no values
	 */
	private final TiffField readEntry() throws IOException {
		// Tag and type are masked to their unsigned 16-bit range.
		int tag = (reader.readShort()) & 0xffff;
		int type = (reader.readShort()) & 0xffff;
		int count = reader.readInt();
		int offset = reader.readInt();

		// A count of 2^31 or more reads as negative and is dropped along with zero.
		if (count < 1)
			return null;

		List<Object> list = new ArrayList<Object>();

		if (count == 1
				&& (type == 1 || type == 6 || type == 7 || type == 2
						|| type == 3 || type == 8 || type == 4 || type == 9 || type == 11)) {
			// In big-endian files a value shorter than four bytes sits left-justified in the value
			// field, so it is shifted down: a BYTE read as 0x41000000 becomes 0x41, and a SHORT
			// read as 0x00050000 becomes 5.
			if (byteOrder == 0x4d4d002a) {
				if (type == 1 || type == 6 || type == 7 || type == 2)
					offset >>>= 24;
				else if (type == 3 || type == 8)
					offset = (offset >>> 16) & 0x00ff | ((offset >>> 24)
							& 0x00ff) << 8;
			}
		}

		// up to four bytes stored in the value field
		if (count <= 4 && (type == 1 || type == 6 || type == 7 || type == 2)) {
			list = new ArrayList<Object>(count);
			byte[] to = new byte[count];
			for (int i = 0; i < count; i++)
				to[i] = (byte) ((offset >> (i << 3)) & 0xff);
			list.add(to);
		}
		// two shorts stored in the value field
		else if (count == 2 && (type == 3 || type == 8)) {
			list = new ArrayList<Object>(2);
			short[] ts = new short[2];
			for (int i = 0; i < count; i++)
				ts[i] = (short) ((offset >> (i << 4)) & 0x0000ffff);
			list.add(ts);
		} else if (count >= 1) {
			list = new ArrayList<Object>();

			long tmpLen = reader.getLength();

			// values outside the data (malformed files) are skipped
			if (offset >= 0 && offset < reader.getPosition()
					&& count <= reader.getPosition() - offset) {

				reader.seek(offset);

				switch (type) {
					// BYTE, UNDEFINED
					case 1:
					case 7: {
						byte[] bval = new byte[count];

						reader.readFully(bval);
						list.add(bval);
						break;
					}
					// ASCII
					case 2: {
						byte[] bval = new byte[count];
						reader.readFully(bval);

						list.add(new String(bval, StandardCharsets.UTF_8));
						break;
					}
					// SHORT
					case 3: {
						for (int x = 0; x < count; x++) {
							list.add(Short.valueOf((short) (reader
									.readShort() & 0x0000ffff)));

						}
						break;
					}
					// LONG
					case 4: {
						for (int x = 0; x < count; x++) {
							list.add(Integer.valueOf(reader.readInt()));
						}
						break;
					}
					// RATIONAL
					case 5: {

						for (int i = 0; i < count; i++) {
							int numerator = reader.readInt();
							int denominator = reader.readInt();
							list.add(new Rational(numerator, denominator));
						}
						break;
					}
				}

				reader.seek(tmpLen);
			}
		}

		// JPEGQTables: 64 bytes per table
		if (tag == 519) {

			long tmpLen = reader.getLength();

			for (int i = 0; i < list.size(); i++) {

				// The cast assumes the field was stored as LONG offsets; any other type throws
				// ClassCastException here.
				int pOff = ((Integer) list.get(i)).intValue();

				reader.seek(pOff);

				byte[] iptcData = new byte[0x40];
				reader.readFully(iptcData);
				list.set(i, iptcData);
			}
			reader.seek(tmpLen);
		}

		// JPEGDCTables, JPEGACTables: 16 code counts followed by the values
		if (tag == 520 || tag == 521) {

			long tmpLen = reader.getLength();

			List<Object> tmpList = new ArrayList<Object>();
			// Each offset yields two list entries, the 16 code counts and then their values, so
			// the list doubles in length; counts summing to 12 mean 12 value bytes follow.
			for (Integer pOff : (List<Integer>) (List<?>) list) {

				reader.seek(pOff);

				byte[] lin = new byte[16];
				reader.readFully(lin);
				tmpList.add(lin);

				int xmpLen = 0;
				for (int i = 0; i < 16; i++)
					xmpLen += (lin[i] & 0x000000ff);

				byte[] xmpData = new byte[xmpLen];
				reader.readFully(xmpData);
				tmpList.add(xmpData);

			}
			list = tmpList;
			reader.seek(tmpLen);
		}

		TiffField tde = new TiffField(tag, type, count, offset);
		tde.setValues(list);
		return tde;
	}

	/**
	 * Counts the number of chained IFDs in a byte array.
	 */
	public static int countIfds(byte[] data) {
		// A TIFF header alone takes eight bytes.
		if (data.length < 8) {
			return 0;
		}
		// All bytes of both signatures are below 0x80, so the signed byte values add up to the
		// same int.
		int byteOrder = (data[0] << 24) + (data[1] << 16) + (data[2] << 8)
				+ data[3];
		if (byteOrder != 0x49492a00 && byteOrder != 0x4D4D002a) {
			return 0;
		}
		boolean bigEndian = (byteOrder == 0x4D4D002a);
		int b0 = data[4] & 0xff;
		int b1 = data[5] & 0xff;
		int b2 = data[6] & 0xff;
		int b3 = data[7] & 0xff;
		int offset;
		if (bigEndian) {
			offset = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
		} else {
			offset = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
		}

		int count = 0;
		// Each IFD needs at least six bytes (two for the count, four for the next offset), so
		// capping the loop at length / 6 ends cyclic chains; a 600-byte array allows at most 101
		// passes.
		while (offset > 0 && offset + 2 <= data.length
				&& count <= data.length / 6) {
			count++;
			short tagCount = 0;
			b0 = data[offset] & 0xff;
			b1 = data[offset + 1] & 0xff;
			if (bigEndian) {
				tagCount = (short) ((b0 << 8) + b1);
			} else {
				tagCount = (short) ((b1 << 8) + b0);
			}
			// A negative tag count or an overflow makes fpos negative, which ends the count.
			int fpos = offset + 2 + tagCount * 12;
			if (fpos < 0 || fpos + 4 > data.length) {
				break;
			}
			b0 = data[fpos] & 0xff;
			b1 = data[fpos + 1] & 0xff;
			b2 = data[fpos + 2] & 0xff;
			b3 = data[fpos + 3] & 0xff;
			if (bigEndian) {
				offset = (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
			} else {
				offset = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
			}
		}
		return count;
	}
}
