/*
 * Undoes PDF row predictors while bytes are read from a decoded buffer. The constructor checks the
 * parameters, sizes two row buffers and decodes the first row. read then returns that row and
 * calls decodeRow when it runs out. The two buffers are swapped for each row, so the row decoded
 * last serves as the row above. Each row buffer starts with one zero pixel of padding, so the
 * first pixel can use the same arithmetic as the rest.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Input stream that undoes the PNG/TIFF predictors of the decoded data.
 */
class PngPredictorStream extends InputStream {

    ByteArrayInputStream st;
    int predictor;
    int colors = 1;
    int bitsPerComponent = 8;
    int columns = 1;
    int bytesPerPixel;
    int rowBytes;
    int readPos;
    byte[] currentRow;
    byte[] previousRow;
    boolean eof;

    public PngPredictorStream(byte[] bs, int predictor, Map<String, String> params) {
        st = new ByteArrayInputStream(bs);
        this.predictor = predictor;
        // If a value fails to parse, the values read before it are kept and the rest keep their
        // defaults.
        if (params != null) {
            try {
                String val = params.get("Colors");
                if (val != null) {
                    colors = Integer.parseInt(val);
                }
                val = params.get("BitsPerComponent");
                if (val != null) {
                    bitsPerComponent = Integer.parseInt(val);
                }
                val = params.get("Columns");
                if (val != null) {
                    columns = Integer.parseInt(val);
                }
            } catch (NumberFormatException ne) {
            }
        }
        if (colors < 1 || bitsPerComponent < 1 || columns < 1) {
            eof = true;
            currentRow = new byte[0];
            previousRow = new byte[0];
            return;
        }
        // The check below stops at rows wider than the whole input. With 100 bytes and 3 colours
        // of 8 bits there are 24 bits per pixel, and 800 / 24 = 33, so 34 columns already give an
        // empty stream.
        final long bitsPerPixel = (long) colors * bitsPerComponent;
        // a row wider than the whole data cannot be filled and yields no output
        if (columns > (8L * bs.length) / bitsPerPixel) {
            eof = true;
            currentRow = new byte[0];
            previousRow = new byte[0];
            return;
        }
        final long pixelBytes = (bitsPerPixel + 7) / 8;
        // The row size is the row data rounded up to whole bytes, plus one pixel of padding. For
        // example 10 columns of 24 bits give 30 + 3 = 33, with the data at indices 3 to 32.
        final long totalRowBytes = ((columns * bitsPerPixel + 7) / 8) + pixelBytes;
        if (totalRowBytes > Integer.MAX_VALUE) {
            eof = true;
            currentRow = new byte[0];
            previousRow = new byte[0];
            return;
        }
        bytesPerPixel = (int) pixelBytes;
        rowBytes = (int) totalRowBytes;
        currentRow = new byte[rowBytes];
        previousRow = new byte[rowBytes];
        decodeRow();
    }

    /**
     * Every row keeps its leading pixel of zero padding, because data is only ever written from
     * bytesPerPixel onward.
     */
    final private void decodeRow() {
        {
            final byte[] tmp = previousRow;
            previousRow = currentRow;
            currentRow = tmp;
        }
        byte[] curr = currentRow;
        byte[] prior = previousRow;
        int left, up;
        // The output starts after the padding, so the padding bytes are never returned to callers.
        readPos = bytesPerPixel;
        int pred = predictor;
        if (pred == 15) {
            // the predictor of each row is given by its first byte
            try {
                pred = st.read();
            } catch (Exception e) {
                Logger.logException(e);
            }
            if (pred == -1) {
                eof = true;
                return;
            }
            // The per-row tag byte, which runs 0 to 4, is mapped onto 10 to 14. A tag of 2 becomes
            // 12 and selects Up.
            pred += 10;
        } else if (pred >= 10) {
            // Under a fixed predictor of 10 or more, each row's tag byte is still read, so the
            // stream stays aligned, but it is ignored.
            try {
                st.read();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        int inPos = bytesPerPixel;
        while (true) {
            int n = inPos - rowBytes;
            if (n >= 0) {
                break;
            }
            int c = 0;
            try {
                c = st.read(curr, inPos, -n);
            } catch (Exception e) {
                Logger.logException(e);
            }
            // If the input ends before a row is full, the partial row is dropped and the stream
            // ends.
            if (c == -1) {
                eof = true;
                return;
            }
            inPos += c;
        }
        switch (pred) {
            case 2:
            case 11: { // PRED_SUB
                // This comes out the same as bytesPerPixel, so for the first pixel the left
                // neighbour is the zero padding.
                final int components = (colors * bitsPerComponent + 7) / 8;
                for (int p = bytesPerPixel; p < inPos; p++) {
                    final int x = curr[p] + curr[p - components];
                    curr[p] = (byte) x;
                }
                break;
            }

            case 12: // PRED_UP
                for (int p = bytesPerPixel; p < inPos; p++) {
                    final int x = curr[p] + prior[p];
                    curr[p] = (byte) x;
                }
                break;

            case 13: { // PRED_AVG
                final int components = (colors * bitsPerComponent + 7) / 8;
                for (int p = bytesPerPixel; p < inPos; p++) {
                    left = curr[p - components] & 0xff;
                    up = prior[p] & 0xff;
                    // Each byte adds the floor of the mean of the unsigned left and up bytes.
                    final int x = curr[p] + ((left + up) / 2);
                    curr[p] = (byte) x;
                }
                break;
            }

            case 14: { // PRED_PAETH
                final int components = (colors * bitsPerComponent + 7) / 8;
                for (int p = bytesPerPixel; p < inPos; p++) {
                    final int a = curr[p - components] & 0xff;
                    final int b = prior[p] & 0xff;
                    final int c = prior[p - components] & 0xff;

                    final int pai = a + b - c;

                    final int pa = Math.abs(pai - a);
                    final int pb = Math.abs(pai - b);
                    final int pc = Math.abs(pai - c);
                    // On ties the left neighbour wins over the one above, and the one above wins
                    // over the upper-left one.
                    if (pa <= pb && pa <= pc) {
                        curr[p] = (byte) (curr[p] + a);
                    } else if (pb <= pc) {
                        curr[p] = (byte) (curr[p] + b);
                    } else {
                        curr[p] = (byte) (curr[p] + c);
                    }
                }
                break;
            }

            // Predictor 10 and unknown values leave the row as read.
            default:
                break;
        }
    }

    public int read(final byte[] b, int off, int len) {
        if (eof) {
            return -1;
        }
        if (readPos == rowBytes) {
            decodeRow();
            // At the end of a row the next row is decoded before the copy. One call never returns
            // bytes from two rows, so it may return fewer than len.
            return read(b, off, len);
        }
        if (len > rowBytes - readPos) {
            len = rowBytes - readPos;
        }
        System.arraycopy(currentRow, readPos, b, off, len);
        readPos += len;
        return len;
    }

    public int read() {

        if (eof) {
            return -1;
        }
        if (readPos < rowBytes) {
            return currentRow[readPos++] & 0xff;
        }
        decodeRow();
        return read();
    }

    public int available() {
        // This reports the bytes still unread in the raw input, tag bytes included, and not the
        // decoded bytes still to come.
        return st.available();
    }

    public void close() {
        try {
            st.close();
        } catch (Exception e) {
            // ok
        }
    }
}
