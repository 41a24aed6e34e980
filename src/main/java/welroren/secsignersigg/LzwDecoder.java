package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoder for LZW compressed data.
 *
 */
public class LzwDecoder
{
    /**
     * Columns, rows and bytesPerPixel are only used by the predictor step in decompress.
     */
    private int   columns;       // Number of columns (pixels) per row
    private int   rows;          // Number of rows in the data
    private int   predictor;     // Predictor type
    private int   bytesPerPixel; // Number of bytes in a pixel

    private int   nextCode;      // Code of next dictionary entry
    private int   inputPos;      // Current position in the data array

    private byte[] input;
    private byte[][] dictionary;

    private int  bitBuffer;      // Buffer for raw input bits
    private int  bitCount;       // Number of bits in buffer
    private int  codeWidth;      // Length of current codes in bits

    /**
     * These masks also serve as the thresholds in increaseCodeWidth, 511, 1023 and 2047.
     */
    private final int[] codeWidthMasks =   // Bit mask for interpreting codes
    {  0x01ff, 0x03ff, 0x07ff, 0x0fff  }; // Indexed by code width - 9

    public LzwDecoder(int columns, int rows, int predictor, int bytesPerPixel)
    {
      this.columns = columns;
      this.rows = rows;
      this.predictor = predictor;
      this.bytesPerPixel = bytesPerPixel;
    }

    /**
     * Decodes LZW compressed data from input into output.
     *
     * <P>This method does *not* check whether the input is correctly
     * finished and does not report errors.
     */
    public void decode(byte[] input, OutputStream output) throws IOException
    {
        int pCode = 0;

        resetDictionary();
        inputPos = 0;
        bitBuffer = 0;
        bitCount = 0;
        this.input = input;

        while (inputPos < input.length)
        {
            int code = readCode();

            // 257 is also what readCode returns once the input runs out.
            if (code == 257) // EOD
            {
                break;
            }

            if (code == 256) // CLEAR
            {
                resetDictionary();
                code = readCode();
                if (code == 257)
                    break; // EOD

                output.write(dictionary[code]);
            }
            else
            {
                if (code < nextCode) // Already in dictionary
                {
                    // Write value to output
                    byte[] newBytes = dictionary[code];
                    output.write(newBytes);

                    // Add pCode + decoded code (bytes[0]) to dictionary
                    int baseLen = dictionary[pCode].length;
                    int bytLen = 1;
                    byte[] newDict = new byte[baseLen + bytLen];
                    System.arraycopy(dictionary[pCode], 0, newDict, 0, baseLen);
                    newDict[baseLen] = newBytes[0];
                    dictionary[nextCode++] = newDict;
                }
                else // Not in dictionary, must be predictable result
                {
                    // Add pCode + next to buffer and dictionary
                    int baseLen = dictionary[pCode].length;
                    int bytLen = 1;
                    byte[] newDict = new byte[baseLen + bytLen];
                    System.arraycopy(dictionary[pCode], 0, newDict, 0, baseLen);
                    newDict[baseLen] = dictionary[pCode][0];
                    byte[] newBytes = newDict;
                    output.write(newBytes);
                    dictionary[nextCode++] = newDict;
                }

                increaseCodeWidth();
            }
            // The previous code is needed to build the next dictionary entry.
            pCode = code;
        }
    }

    public void decompress(byte[] data, byte[] result) {
        if(data == null || result == null) return;
        ByteArrayOutputStream output = new ByteArrayOutputStream(result.length);
        try {
            decode(data, output);
        }
        catch(IOException e) {
            Logger.logExceptionWithMessage(e, "error decoding lzw compressed data: " + e.getMessage());
            return;
        }
        byte[] out = output.toByteArray();
        // Output longer than result is cut off; shorter output leaves the tail of result
        // untouched.
        System.arraycopy(out, 0, result, 0, Math.min(out.length, result.length));
        if(predictor == 2) {
            for(int row = 0; row < rows; row++) {
                // Predictor 2 undoes horizontal differencing from the second pixel of each row;
                // e.g. bytesPerPixel 3 and columns 4 start row 1 at index 15.
                int idx = bytesPerPixel * ((row * columns) + 1);
                for(int col = bytesPerPixel; col < columns * bytesPerPixel; col++, idx++) {
                    result[idx] += result[idx - bytesPerPixel];
                }
            }
        }
    }

    /**
     * Initalize the dictionary with single-byte values.
     */
    private final void resetDictionary()
    {
      // 4096 entries is the 12-bit code limit.
      dictionary = new byte[4096][];

      for (int i = 0; i < 256; i++)
      {
        dictionary[i] = new byte[1];
        dictionary[i][0] = (byte)i;
      }
      // Codes 256 and 257 are reserved for CLEAR and EOD, so new entries start at 258.
      nextCode = 258;
      codeWidth = 9;
    }

    /**
     * Read one code from the input data.
     *
     * @return The code or 257 (end of data) if there is no more
     *         data available.
     */
    private final int readCode()
    {
        try {
          // add one byte to the buffer
          bitBuffer = (bitBuffer << 8) | (input[inputPos++] & 0xff);
          bitCount += 8;
          if (bitCount < codeWidth) {
            // too few bits - add another byte to the buffer
            bitBuffer = (bitBuffer << 8) | (input[inputPos++] & 0xff);
            bitCount += 8;
          }
          // Unread low bits stay in bitBuffer for the next call; only the low bitCount bits are
          // meaningful.
          int code = (bitBuffer >> (bitCount - codeWidth)) & codeWidthMasks[codeWidth - 9];
          bitCount -= codeWidth;
          return code;
        }
        catch(ArrayIndexOutOfBoundsException e) {
          return(257);
        }
    }

  /**
     * The code length is automatically enlarged after adding a code
     * if the new code value would be out of scope for the current
     * length.
     *
     * <P>Currently the only code size supported is 9-12 Bits.
     */
    private final void increaseCodeWidth() {
      // The width grows when nextCode reaches 511, one before 512 would need 10 bits.
      if(nextCode == codeWidthMasks[0]) codeWidth = 10;
      else if(nextCode == codeWidthMasks[1]) codeWidth = 11;
      else if(nextCode == codeWidthMasks[2]) codeWidth = 12;
    }
}
