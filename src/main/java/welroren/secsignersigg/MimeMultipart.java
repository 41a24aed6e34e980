/*
 * Splits a multipart body at its boundary lines and turns each part into a child, and writes the
 * children back out framed by a boundary. While parsing, each part's bytes go through a pipe to a
 * decoder thread, which parses them and adds the result as a child. The reading thread copies up
 * to the next delimiter, closes the pipe and joins the thread before the next part starts, so
 * children keep their stream order. A boundary must be set before parsing; serializing generates
 * one if none is set.
 */
package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MimeMultipart extends MimePart {
	private boolean quoteBoundary = true;
	private static final char[] BOUNDARY_CHARS = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ()+_,-./?".toCharArray();

	private String subtype;
	private String boundary;
	/**
	 * Appended directly after the subtype and before "; boundary=", so it must carry its own
	 * leading separator.
	 */
	protected String extraContentType;
	private static Random random;

	public MimeMultipart(MailPart parent, String subtype, String boundary,
			boolean quoteBoundary) {
		super(parent);
		this.boundary = boundary;
		this.quoteBoundary = quoteBoundary;
		this.subtype = subtype;
		super.setMimeType(8);

	}

	/**
	 * Leaves the boundary null, so parsing needs setBoundary first, while getMimeBytes generates
	 * one.
	 */
	public MimeMultipart(MailPart parent, String subtype) {
		super(parent);
		this.subtype = subtype;
		super.setMimeType(8);
	}

	@Override
	public void parseContent(BufferedInputStream input, HttpRequest context)
			throws IOException {
		if (null == boundary)
			throw new IOException("No boundary in multipart");
		if (getEncodingType() != 0x00)
			throw new IOException("MIME multipart stream processing does not support encodings.");

		// Discards the preamble up to the first delimiter; a null target only consumes input.
		StreamUtils.copyUntilBoundary(input, null, ("--" + boundary)
				.getBytes(StandardCharsets.ISO_8859_1));

		// Later delimiters include the preceding CRLF, so that line break belongs to the delimiter
		// and not to the part's body.
		byte[] boundaryBytes = ("\r\n--" + boundary)
				.getBytes(StandardCharsets.ISO_8859_1);

		while (true) {
			// The pipe holds at most this many bytes; the copy blocks once it is full until the
			// decoder thread reads, which is why decoding runs on its own thread.
			final int size = 10024;

			Logger.logTrace("Creating a PipedOutputStream for a MIME part within a multipart with pipe size "
					+ size);
			final PipedOutputStream subBodyPartOutputStream = new PipedOutputStream();
			final PipedInputStream subBodyPartInputStream = new PipedInputStream(
					size);

			subBodyPartInputStream.connect(subBodyPartOutputStream);

			final MimeSubPartDecoder subBodyPartDecoder = new MimeSubPartDecoder(
					subBodyPartInputStream, this, context);
			subBodyPartDecoder.start();

			StreamUtils.copyUntilBoundary(input, subBodyPartOutputStream,
					boundaryBytes);
			// Closing the writer gives the decoder end of stream, so its parse can finish and the
			// join below can return.
			subBodyPartOutputStream.close();

			try {
				subBodyPartDecoder.join();
			} catch (final InterruptedException ex) {
				Logger.logError("subBodyPartDecoder interrupted: "
						+ ex.getMessage());
				Logger.logException(ex);
			}
			// Rethrows on this thread any failure the decoder recorded; an interrupted join is
			// only logged.
			subBodyPartDecoder.throwIfFailed();

			// Ende?
			int firstByte = input.read();
			int secondByte = input.read();
			if (firstByte == 0x2D && secondByte == 0x2D)
				break;

		}
	}

	public static String generateBoundary() {
		if (null == random)
			random = new Random();
		// Fixed prefix plus 12 random letters A–Z; the Random is created on first use.
		StringBuilder ret = new StringBuilder("WelroRen-SecPKI-");
		for (int i = 0; i < 12; i++) {
			ret.append((char) ('A' + random.nextInt(26)));
		}
		return ret.toString();
	}

	@Override
	public String getSubType() {
		return this.subtype;
	}

	@Override
	@SuppressWarnings("unchecked")
	public byte[] getMimeBytes() throws IOException {
		// A generated boundary is written unquoted.
		if (null == boundary) {
			boundary = generateBoundary();
			quoteBoundary = false;
		}

		List list = new ArrayList();

		String header = ("Content-Type: multipart/" + getSubType());
		if (null != extraContentType)
			header += extraContentType;
		header += ("; boundary=");
		list.add(header.getBytes(StandardCharsets.UTF_8));
		if (quoteBoundary) {
			list.add(("\"").getBytes(StandardCharsets.UTF_8));
		}
		list.add(boundary.getBytes(StandardCharsets.UTF_8));
		if (quoteBoundary) {
			list.add(("\"").getBytes(StandardCharsets.UTF_8));
		}

		list.add(("\r\n\r\n").getBytes(StandardCharsets.UTF_8));

		// Each child is written as "--boundary", CRLF, its bytes, CRLF, and the body ends with
		// "--boundary--" CRLF.
		for (int index = 0; index < getChildCount(); index++) {
			list.add(("--").getBytes(StandardCharsets.UTF_8));
			list.add(boundary.getBytes(StandardCharsets.UTF_8));
			list.add(("\r\n").getBytes(StandardCharsets.UTF_8));
			list.add(((MailPart) getChildAt(index)).getMimeBytes());
			list.add(("\r\n").getBytes(StandardCharsets.UTF_8));
		}
		list.add(("--").getBytes(StandardCharsets.UTF_8));
		list.add(boundary.getBytes(StandardCharsets.UTF_8));
		list.add(("--\r\n").getBytes(StandardCharsets.UTF_8));
		// First sums the piece lengths, then copies each piece into one array of exactly that
		// size.
		int size = 0;

		for (Object part : list) {
			byte[] bytes = (byte[]) part;
			size += bytes.length;
		}

		byte[] result = new byte[size];
		int offset = 0;

		for (Object part : list) {
			byte[] bytes = (byte[]) part;
			int length = bytes.length;
			System.arraycopy(bytes, 0, result, offset, length);
			offset += length;
		}

		return result;
	}

	public static String generateDashBoundary() {
		StringBuilder ret = new StringBuilder();
		Random random = new Random();
		// nextInt(10) gives 0–9, so 40–49 characters follow ten dashes, 50–59 in all.
		int count = random.nextInt(10);
		// 40 to 49 random characters
		count += 40;
		ret.append("----------");
		for (int i = 0; i < count; i++) {
			ret.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);

		}
		return ret.toString();
	}

	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	class MimeSubPartDecoder extends Thread {
		private InputStream input;

		private MimeMultipart owner;

		private HttpRequest handler;
		/**
		 * Set only by the thread and read after join, which makes the write visible to the reader.
		 */
		private IOException error;

		MimeSubPartDecoder(InputStream newInput, MimeMultipart partOwner1,
				HttpRequest handler) {
			setName("MimeSubPartDecoder-" + ThreadNameUtil.getThreadName(this)
					+ ">" + ThreadNameUtil.getCurrentThreadName());
			input = newInput;
			owner = partOwner1;
			this.handler = handler;
		}

		public void throwIfFailed() throws IOException {
			if (null != error)
				throw error;
		}

		@Override
		public void run() {
			BufferedInputStream bufferedInput = new BufferedInputStream(input);
			try {
				MimePart subBodyPart = MimePart.parseStream(owner,
						bufferedInput, null, handler);
				owner.addChild(subBodyPart);
				bufferedInput.close();
			} catch (final IOException ex) {
				final String message = "Could not decode the MIME sub body part: "
						+ ex.getMessage();
				Logger.logError(message);
				Logger.logException(ex);

				// Only the message is kept in the new exception; the original stack trace is
				// logged just above.
				error = new IOException(message);
			}
		}
	}

}
