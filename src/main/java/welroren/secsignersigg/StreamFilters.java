package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

// Decoders for PDF stream filters
public class StreamFilters {
	public static final byte[] decode(byte[] buf, String filter, PdfDictionary params) throws ParseException {
		switch (filter) {
			case "FlateDecode":
			case "Fl":
			case "/Fl":
				return decodeFlate(buf, params);
			case "CCITTFaxDecode":
			case "CCF":
			case "/CCF":
				return decodeCcittFax(buf, params);
			case "RunLengthDecode":
			case "RL":
			case "/RL":
				return decodeRunLength(buf);
			case "LZWDecode":
			case "LZW":
			case "/LZW":
				return decodeLzw(buf, params);
			case "ASCII85Decode":
			case "A85":
			case "/A85":
				return decodeAscii85(buf);
			case "ASCIIHexDecode":
			case "AHx":
			case "/AHx":
				return decodeAsciiHex(buf);
			default:
				throw new ParseException("Filter " + filter + " is not supported", -1);
		}
	}

	// a length byte of 128 marks the end of data
	public static final byte[] decodeRunLength(byte[] buf) {
		if(buf == null)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int runLength;
		int count;
		int lengthBuf = buf.length;

		for(int i = 0; i < lengthBuf; i++) {
			runLength = buf[i];
			if(runLength < 0)
				runLength += 256;

			if(runLength == 128)
				i = lengthBuf;
			else {
				if(runLength > 128) {
					count = 257 - runLength;
					i++;

					for(int k = 0; k < count; k++)
						out.write(buf[i]);
				}
				else {
					count = runLength + 1;
					i++;

					for(int k = 0; k < count; k++) {
						out.write(buf[i + k]);
					}

					i += count - 1;
				}
			}
		}

		try { out.close(); } catch(IOException e) { }
		return out.toByteArray();
	}

	public static final byte[] decodeLzw(byte[] buf, PdfDictionary parms) {
		if(parms == null)
			return decodeLzwRaw(buf);

		int predictor = 1;
		PdfObjectBase obj = parms.getEntry("Predictor");
		if(obj instanceof PdfInteger)
			predictor = ((PdfNumber)obj).intValue();

		int width = 0;
		obj = parms.getEntry("Width");
		if(obj instanceof PdfInteger)
			width = ((PdfNumber)obj).intValue();

		int height = 0;
		obj = parms.getEntry("Height");
		if(obj instanceof PdfInteger)
			height = ((PdfNumber)obj).intValue();

		if(width == 0 || height == 0)
			return decodeLzwRaw(buf);

		return applyPredictor(buf, predictor, width, height);
	}

	public static final byte[] decodeLzwRaw(byte[] buf) {
		if(buf[0] == 0 && buf[1] == 1)
			Logger.logError("LZW flavour (00 01 ...) is not supported");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		LzwDecoder lzw = new LzwDecoder(0, 0, 0, 0);

		try {
			lzw.decode(buf, baos);
		}
		catch(IOException e) {
		}

		return baos.toByteArray();
	}

	public static final byte[] applyPredictor(byte[] buf, int predictor, int width, int height) {
		// const
		int bitsPerComponent = 8;

		byte[] out = new byte[height * ((width * bitsPerComponent + 7) >> 3)];
		LzwDecoder lzwDec = new LzwDecoder(width, height, predictor, bitsPerComponent / 8);
		lzwDec.decompress(buf, out);

		return out;
	}

	public static final byte[] decodeAsciiHex(byte[] buf) throws ParseException {
		StringBuilder sb = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));
			String line;

			while((line = br.readLine()) != null)
				sb.append(line);

			br.close();
		}
		catch(Exception e) {
			throw new ParseException("error reading stream data in asci-mode:" + e.getMessage(), -2);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);

		// decode
		char[] hex = new char[2];
		char c;
		int chars = 0;
		int sbLength = sb.length();
		for(int i = 0; i < sbLength; ) {
			c = sb.charAt(i++);

			if(((c >= '0') & (c <= '9')) | ((c >= 'a') & (c <= 'f')) | ((c >= 'A') & (c <= 'F'))) {
				hex[chars++] = c;

				if(chars == 2) {
					out.write(Integer.parseInt(new String(hex), 16));
					chars = 0;
				}
			}

			if (c == '>')
				break;
		}

		// remedy odd number of chars
		if(chars == 1) {
			hex[1] = '0';
			out.write(Integer.parseInt(new String(hex), 16));
		}

		try { out.close(); } catch(IOException e) { }
		return out.toByteArray();
	}

	public static final byte[] decodeAscii85(byte[] buf) throws ParseException {
		ByteArrayInputStream in = new ByteArrayInputStream(buf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Pair<byte[], Boolean> next;

		do {
			next = readAscii85Group(in);

			try {
				out.write(next.getKey());
			} catch (Exception e) {
				throw new ParseException("IOException in decodeASCII85Decode on BAOS: " + e.getMessage(), 0);
			}
		} while (!next.getValue());

		return out.toByteArray();
	}

	private static Pair<byte[], Boolean> readAscii85Group(InputStream in) throws ParseException {
		long groupValue;
		int nextChar;
		int numOfBytes;
		byte[] nextBytes;

		int c0 = readAscii85Char(in);

		if (c0 == 'z') {
			nextBytes = new byte[4];
			return Pair.of(nextBytes, false);
		}
		int c1 = readAscii85Char(in);

		if (c1 == 'z')
			throw new ParseException("ASCII85 group contains z at pos 1.", 0);

		if (c0 == '~') {
			if (c1 != '>')
				throw new ParseException("ASCII85 group contains ~ at pos 0 but '" + (char) c1 + "' at pos 2.", 0);

			nextBytes = new byte[0];
			return Pair.of(nextBytes, true);
		}

		int c0Modified = c0 - 33;
		if (c1 == '~')
			throw new ParseException("ASCII85 group contains ~ at pos 1.", 0);

		int c1Modified = c1 - 33;
		int c2 = readAscii85Char(in);

		if (c2 == 'z')
			throw new ParseException("ASCII85 group contains z at pos 2.", 0);

		int c3 = readAscii85Char(in);

		if (c3 == 'z')
			throw new ParseException("ASCII85 group contains z at pos 3.", 0);

		int c2Modified;
		int c3Modified;
		int c4Modified;
		if (c2 == '~') {
			if (c3 != '>')
				throw new ParseException("ASCII85 group contains ~ at pos 3 but '" + (char) c3 + "' at pos 4.", 0);

			numOfBytes = 1;
			c2Modified = 84;
			c3Modified = 84;
			c4Modified = 84;
		} else {
			c2Modified = c2 - 33;
			int c4 = readAscii85Char(in);

			if (c4 == 'z')
				throw new ParseException("ASCII85 group contains z at pos 4.", 0);

			if (c3 == '~') {
				if (c4 != '>')
					throw new ParseException("ASCII85 group contains ~ at pos 4 but '~' at pos 5.", 0);

				numOfBytes = 2;
				c3Modified = 84;
				c4Modified = 84;
			} else {
				c3Modified = c3 - 33;
				if (c4 == '~') {
					if (readAscii85Char(in) != '>')
						throw new ParseException("ASCII85 group contains ~ at pos 5 but '" + (char) c3 + "' at pos 6.", 0);

					numOfBytes = 3;
					c4Modified = 84;
				} else {
					c4Modified = c4 - 33;
					numOfBytes = 4;
				}
			}
		}
		groupValue = c0Modified * 52200625 + c1Modified * 614125 + c2Modified * 7225 + c3Modified * 85 + c4Modified;

		if (groupValue > 4294967295L)
			throw new ParseException("Value of ASCII85 group is too large: " + groupValue, 0);

		nextBytes = new byte[numOfBytes];

		for (int i = 0; i < numOfBytes; ++i) {
			nextChar = (int) (groupValue >> 8 * (3 - i) & 0xFFL);
			nextBytes[i] = (byte) nextChar;
		}
		return Pair.of(nextBytes, numOfBytes < 4);
	}

	private static int readAscii85Char(InputStream in) throws ParseException {
		int next;

		do {
			try {
				next = in.read();
			} catch (Exception e) {
				throw new ParseException("IOException in getNextAscii85NonWhitespaceChar:" + e.getMessage(), 0);
			}

			if (0 > next)
				throw new ParseException("Premature ASCII85 input end", 0);

		} while ((next == '\u0000') || (next == '\t') || (next == '\n') || (next == '\f') || (next == '\r') || (next == ' '));

		if ((next < '!') || ((next > 'u') && (next != 'z') && (next != '~')))
			throw new ParseException("Illegal ASCII 85 character: " + (char) next, 0);

		return next;
	}

	public static final byte[] decodeCcittFax(byte[] buf, PdfDictionary param) {
		int width = 0;
		PdfObjectBase obj = param.getEntry("Width");
		if(obj instanceof PdfInteger)
			width = ((PdfNumber)obj).intValue();

		int height = 0;
		obj = param.getEntry("Height");
		if(obj instanceof PdfInteger)
			height = ((PdfNumber)obj).intValue();

		return decodeCcittFaxImage(buf, width, height, param);
	}

	public static final byte[] decodeCcittFaxImage(byte[] buf, int width, int height, PdfDictionary param) {
		PdfObjectBase obj = null;
		if(param != null)
			obj = param.getEntry("K");
		int t4_option = 0;
		if(obj != null)
			t4_option = ((PdfNumber)obj).intValue();

		// decoder compression type chosen by the sign of K
		int compression;

		if(t4_option > 0) {
			compression = 2;
		}
		else if(t4_option < 0) {
			compression = 4;
		}
		else {
			compression = 3;
		}

		int imageWidth = width;
		int imageHeight = height;

		if(param != null)
			obj = param.getEntry("Rows");

		if(obj != null)
			imageHeight = ((PdfNumber)obj).intValue();

		int columns = 1728;
		if(param != null)
			obj = param.getEntry("Columns");

		if(obj != null)
			columns = ((PdfNumber)obj).intValue();

		boolean blackIs1 = false;
		if(param != null)
			obj = param.getEntry("BlackIs1");

		if(obj != null)
			blackIs1 = ((PdfBoolean)obj).value;

		int size = (columns + 7) >> 3;
		byte[] out = new byte[imageHeight * size];

		CcittFaxDecoder dec = new CcittFaxDecoder(imageWidth, imageHeight, 1, compression);
		try {
			dec.decode(buf, out);
		}
		catch(ArrayIndexOutOfBoundsException e) {
			Logger.logWarning("ArrayIndexOutOfBoundsException: " + e.getMessage());
		}
		catch(NullPointerException npex) {
			Logger.logWarning("NullPointerException: " + npex.getMessage());
		}
		catch(Exception e) {
			Logger.logException(e);
		}

		if(!blackIs1) {
			int length = out.length;

			for(int i = 0; i < length; i++)
				out[i] = (byte)(255 - out[i]);
		}

		return out;
	}

	public static final byte[] decodeFlate(byte[] buf, PdfDictionary param) throws ParseException {
		return inflate(buf, param, true,false);
	}

	private static byte[] inflate(byte[] buf, PdfDictionary param, boolean isFirstTry, boolean tryCutOfLastByte) throws ParseException {
		if(buf == null || buf.length == 0)
			return null;

		if(buf[0] == 13) {
			// cut off leading extra byte
			byte[] newBuf = new byte[buf.length - 1];
			System.arraycopy(buf, 1, newBuf, 0, newBuf.length);
			buf = newBuf;
		}
		if(tryCutOfLastByte) {
			// cut off trailing extra byte
			byte[] newBuf = new byte[buf.length - 1];
			System.arraycopy(buf, 0, newBuf, 0, buf.length - 1);
			buf = newBuf;
		}

		Inflater inflater = new Inflater();
		inflater.setInput(buf);

		int bufLength = buf.length;
		int valueInitialByteBuffer = bufLength;
		// the destination buffer is capped at 512000 bytes
		if(valueInitialByteBuffer > 512000)
			valueInitialByteBuffer = 512000;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(bufLength);


		try {
			byte[] decodeBuffer = new byte[valueInitialByteBuffer];
			int nCount;

			while(true) {
				if(inflater.finished())
					break;

				nCount = inflater.inflate(decodeBuffer);
				byteArrayOutputStream.write(decodeBuffer, 0, nCount);

				if(inflater.getRemaining() == 0)
					break;

			}
		}
		catch(DataFormatException dataFormatEx) {
			Logger.logError("Could not deflate stream content due to: " + dataFormatEx.getMessage() +  ". Will try a second run using GZIPInputStream.");
			try {
				GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(buf));
				StreamUtils.copyStream(gzipInputStream, byteArrayOutputStream);
			}
			catch(IOException e) {
				Logger.logException(e);
				if(isFirstTry) {
					Logger.logError("Could not deflate stream content using GZIPInputStream due to: " + e.getMessage() + ". Will try a second run without last byte.");
					try {
						return inflate(buf, param, false,true);
					} catch (Exception e1) {
						Logger.logError("Second try to deflate stream content failed too: " + e1.getMessage());
					}
				}
				Logger.logException(dataFormatEx);
				throw new ParseException( "Decompress error in " + (isFirstTry ? "first" : "second") + " run: " + dataFormatEx, 0);
			}
		}
		catch(Exception e) {
			inflater.end();
			if(isFirstTry) {
				Logger.logError("Could not deflate stream content due to: " + e.getMessage() + ". Will try a second run without last byte.");
				try {
					return inflate(buf, param, false,true);
				} catch (Exception e1) {
					Logger.logError("Second try to deflate stream content failed too: " + e1.getMessage());
				}
			}
			Logger.logException(e);
			throw new ParseException("Decompress error in " + (isFirstTry ? "first" : "second") + " run: " + e, 0);
		}
		finally {
			inflater.end();
		}

		byte[] out = byteArrayOutputStream.toByteArray();

		// Predictor
		int predictor = 1;
		if(param != null) {
			PdfInteger intPredictor = (PdfInteger)(param.getEntry("Predictor"));
			if(intPredictor != null)
				predictor = intPredictor.intValue();
		}

		if(predictor != 1) {
			try {
				PngPredictorStream predictorStream = new PngPredictorStream(out, predictor,
						param != null ? param.toStringMap() : null);

				int offset = 0;
				int nextByte;

				while((nextByte = predictorStream.read()) != -1) {
					out[offset] = (byte)nextByte;
					offset++;
				}

				predictorStream.close();

				if(offset == out.length)
					return out;

				else {
					byte[] adjustedOut = new byte[offset];
					System.arraycopy(out, 0, adjustedOut, 0, offset);
					return adjustedOut;
				}
			}
			catch(Exception e) {
				Logger.logExceptionWithMessage(e, "error while applying predictor");
				return out; //return raw buffer
			}
		}
		else {
			return out;
		}
	}
}
