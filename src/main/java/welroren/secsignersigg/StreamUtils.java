package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Byte copy and line-reading helpers working on 10024-byte chunks.
 */
public class StreamUtils {
    private static final int BUFFER_SIZE = 10024;

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(in, baos);
        return baos.toByteArray();
    }

    /**
     * Copies until read returns -1 and returns the byte count. A read of 0 bytes is written as
     * nothing and the loop continues.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int but;
        long totalByteCount = 0;
        while(true) {
            but = in.read(buffer);

            if(0 > but)
                break;

            out.write(buffer, 0, but);
            totalByteCount += but;
        }
        return totalByteCount;
    }

    /**
     * Copies exactly byteCountToRead bytes and throws if the input ends first.
     */
    public static long copyStreamLimited(InputStream in, OutputStream out, long byteCountToRead) throws IOException {
        return copyStreamExact(in, out, byteCountToRead, true);
    }

    /**
     *
     * @param in    the stream to read from
     * @param out   the stream to write to
     * @param byteCountToRead   the target amount of bytes to copy from the input to the output stream
     * @param exact if true, this method expects exactly the given byteCountToRead to be read, it will throw an {@see IOException} if it encounters the end of the input stream (EOF) earlier, thereby indicating a too short input stream
     * @return the number of bytes that have been read by this {@see InputStream} in total, it will be 0, if the given byteCountToRead is zero or negative, the number of read bytes otherwise (if there are non-null bytes to be read) or -1 if there are no bytes read and the end of the input stream has been reached prematurely without any byte read beforehand, ie. the total available number of bytes in the input stream is zero
     * @throws IOException
     */
    public static long copyStreamExact(InputStream in, OutputStream out, long byteCountToRead, boolean exact) throws IOException {
        @SuppressWarnings("UnusedAssignment")
        long byteLimit = byteCountToRead;

        byte[] buffer = new byte[BUFFER_SIZE];
        int I, but;
        long totalByteCount = 0;

        // Each read asks for at most the bytes still owed, so nothing past the limit is taken from
        // the input. For example, 25000 left asks 10024 and 3000 left asks 3000.
        while((0 < byteCountToRead) && (0 <= (I = in.read(buffer, 0, (int)Math.min(byteCountToRead, (long)buffer.length)))) ) {    // don't read more than byteCountToRead bytes, but read the most possible
            out.write(buffer, 0, I);
            but                 = I;
            byteCountToRead    -= but;
            totalByteCount     += but;
        }
        // In exact mode, stopping before the count is reached is an error; in the other mode the
        // shortfall is only reported through the return value.
        if(exact) {
            if(0 < byteCountToRead)
                throw new IOException("expected bytecount: " + byteLimit + ", read: " + (byteLimit - byteCountToRead));
        } else {
            // Returns -1 only when no byte at all was read. A partial read returns its count.
            if((0 < byteCountToRead) && (1 > totalByteCount)) {    // EOF reached before any byte was read
                totalByteCount = -1;
            }
        }
        return totalByteCount;
    }

    /**
     * Same as copyStreamExact, but also feeds every chunk to each digest, in the same order it is
     * written out.
     */
    public static long copyStreamLimitedNotifying(InputStream in, OutputStream out, long byteCountToRead, boolean exact, HashAlgorithm[] includers) throws IOException {
        if(null == includers) {
            return copyStreamExact(in, out, byteCountToRead, exact);
        }
        else { // now on the rest of the stream
            @SuppressWarnings("UnusedAssignment")
            long byteLimit = byteCountToRead;

            byte[] buffer = new byte[BUFFER_SIZE];
            int I, but;
            long totalByteCount = 0;

            // Digests see the same bytes as out, after out has been written.
            while((0 < byteCountToRead) && (0 <= (I = in.read(buffer, 0, (int)Math.min(byteCountToRead, (long)buffer.length)))) ) {    // don't read more than byteCountToRead bytes, but read the most possible
                out.write(buffer, 0, I);
                but                 = I;
                byteCountToRead    -= but;
                totalByteCount     += but;
                for(HashAlgorithm theOne : includers)
                    theOne.update(buffer, 0, but);
            }
            if(exact) {
                if(0 < byteCountToRead)
                    throw new IOException("expected bytecount: " + byteLimit + ", read: " + (byteLimit - byteCountToRead));
            } else {    // not exact, we expect maybe too few bytes, with a minimum of one byte
                if((0 < byteCountToRead) && (1 > totalByteCount)) {    // EOF reached before any byte was read
                    totalByteCount = -1;
                }
            }
            return totalByteCount;
        }
    }


    /**
     * Copies to the end while updating each digest. Here out may be null, which only hashes and
     * counts.
     */
    public static long copyStreamNotifying(InputStream in, OutputStream out, HashAlgorithm[] includers) throws IOException {
        if(null == includers)
            return copyStream(in, out);
        else {
            byte[] buffer = new byte[BUFFER_SIZE];
            int but;
            long totalByteCount = 0;
            while(true) {
                but = in.read(buffer);
                if(0 > but)
                    break;

                if(null != out)
                    out.write(buffer, 0, but);
                totalByteCount += but;
                for(HashAlgorithm theOne : includers)
                    theOne.update(buffer, 0, but);
            }
            return totalByteCount;
        }
    }

    /**
     * reads bytes from the given in stream until it has found the given boundary pattern of characters
     *
     * @param in        MUST be a {@see BufferedInputStream} for supporting mark() and reset().
     * @param out       the stream to write to (until the detected boundary, not including it)
     * @param boundary  the bytes to search in the in stream
     *
     * @throws IOException      if an error occurs on the underlying in stream that prevents the search from being continued
     */
    public static void copyUntilBoundary(BufferedInputStream in, OutputStream out, byte[] boundary) throws IOException {
        int but;                                // how many bytes has actually been read into buffer

        int boundaryLen = boundary.length;      // the length of the search pattern (boundary)
        // Extra boundaryLen bytes keep a possibly split boundary from the previous round at the
        // front of the buffer.
        byte[] buffer = new byte[BUFFER_SIZE + boundaryLen];    // read input into buffer anyway of (BUFFER_SIZE + boundaryLen) bytes at a time

        long totalBytesRead = 0;                // number of bytes that have been read from the in stream

        int outCount = 0;
        long markpos = 0;
        int indexOfBoundary = -1;
        long totalBytesWritten = 0;

        // The mark limit covers one full buffer, so reset still works after the next read.
        in.mark(buffer.length+1);
        final BoyerMooreSearcher boundarySearcher = new BoyerMooreSearcher(boundary);
        while(true) {
            but = in.read(buffer, outCount, buffer.length - outCount);

            if(0 > but)
                throw new IOException("Searched boundary not found in stream until EOF.");

            totalBytesRead += but;
            outCount += but;

            // The search waits until at least one full boundary could fit in the buffer.
            if(outCount >= boundaryLen) {
                indexOfBoundary = boundarySearcher.search(buffer, 0, outCount);

                if(0 > indexOfBoundary) {   // no boundary found: all but the last boundaryLen bytes of the buffer are written out
                    // The last boundaryLen bytes are held back because a boundary could begin in
                    // them and end in the next read. For example, 10030 bytes with a 6-byte
                    // boundary flushes 10024 and keeps 6.
                    int flushCount = outCount - boundaryLen;
                    if(0 < flushCount) {     // write out the bytes before the last boundaryLen bytes of buffer, which do not contain the boundary
                        if(null != out)
                            out.write(buffer, 0, flushCount);
                    }
                    // Marks the new read position, so a later reset only has to re-read from here.
                    in.mark(buffer.length+1);   // set the inputstream marker to the current position
                    markpos = totalBytesRead;
                    if(0 < flushCount) {          // move last boundaryLen bytes from buffer to the buffer front
                        System.arraycopy(buffer, flushCount, buffer, 0, outCount - flushCount);
                        outCount -= flushCount;
                        totalBytesWritten += flushCount;
                    }
                } else {            // boundary found from indexOfBoundary to indexOfBoundary + boundaryLen of the buffer, write out only until the indexOfBoundary of buffer
                    totalBytesWritten += indexOfBoundary;
                    if(null != out)
                        out.write(buffer, 0, indexOfBoundary);
                    // now reset the input stream and read again up to the end of the boundary
                    in.reset();
                    // Rewinds to the last mark and reads again exactly through the end of the
                    // boundary, so the stream sits just after it. The bytes read past it are
                    // consumed only from the buffer.
                    but = in.read(buffer, 0, (int)(totalBytesWritten + boundaryLen - markpos));   // the boundary itself
                    // A short re-read means the mark could not give back all the bytes.
                    if(but != (totalBytesWritten + boundaryLen - markpos))
                        throw new IOException("The number of bytes read again after finding the boundary is " + but + " but should have been " + (totalBytesWritten + boundaryLen - markpos));
                    return;
                }
            }
        }
    }

    /**
     * Reads one line without its terminator and returns null at EOF instead of throwing.
     */
    public static String readLine(InputStream is) throws IOException, EOFException {
        return readLineWithFlags(is, false, false);
    }

    /**
     * Read a text line from the given input stream of bytes terminated by a single 0x0A byte, a 0x0D byte (optionally followed by 0x0A),
     * or the end of the stream (EOF)
     *
     * @param is    the input stream to read from
     * @param withLineTerminator if true, the line-terminator byte(s) 0x0D and/or 0x0A are included in the returned string
     * @param throwEOFasException if true, an {@see EOFException} carrying the read line is thrown when the end of the stream has been reached
     * @return  the line read, decoded as ISO-8859-1, or null, if the end of the stream has been reached without any byte read
     * @throws IOException  if reading from the given input stream fails or the byte following 0x0D cannot be pushed back
     */
    public static String readLineWithFlags(InputStream is, boolean withLineTerminator, boolean throwEOFasException) throws IOException, EOFException {
        byte b;
        int I;
        boolean isEOF = false;

        GrowableByteBuffer ret = new GrowableByteBuffer(100, 200);
        while(true) {
            try {
                // An EOFException from read is handled like a normal end of stream.
                I = is.read();
            } catch (EOFException eofEx) {
                Logger.logException(eofEx);
                I = -1;
            }
            if(0 > I) {
                isEOF = true;
                break;
            }
            b = (byte) I;
            if(13 /* CR */ == b) {
                if(withLineTerminator) {
                    ret.write(13);
                }
                // Marks before peeking the byte after CR, so a byte that is not LF can be pushed
                // back. This needs mark support on the stream.
                is.mark(1);
                I = is.read();
                if(10 /* LF */ == I) {
                    if(withLineTerminator) {
                        ret.write(10);
                    }
                } else if(0 > I) {   // EOF right after 0x0D
                    isEOF = true;
                } else {    // 0x0D followed by another byte: push that byte back
                    try {
                        is.reset();
                    } catch (Exception pfe) {
                        ret.close();
                        throw new IOException("No <LF> after <CR>");
                    }
                }
                break;   // break on line end
            } else if(10 /* LF */ == b) {    // a single LF ends the line
                if(withLineTerminator) {
                    ret.write(10);
                }
                break;
            }
            ret.write(b);
        }
        // An empty line before EOF still returns "" when a terminator was seen. null is returned
        // only when nothing at all was read.
        if((0 == ret.length()) && (isEOF)) {     // nothing has been read into ret and EOF reached, then return null because EOF reached
            ret.close();
            return null;
        }
        String retret = new String(ret.getBuffer(), 0, ret.length(), StandardCharsets.ISO_8859_1);
        ret.close();
        // The line is read completely before the exception, and its text becomes the exception
        // message.
        if(isEOF && throwEOFasException) {
            throw new EOFException(retret);
        }
        return retret;
    }
}
