/*
 * Compresses a byte array with java.util.zip.Deflater at a chosen level, draining the output in
 * 2048-byte chunks into a growing stream.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * DeflateCompressor.
 */
public class DeflateCompressor extends TiffEncoder
    {
    private int compressionLevel;

    public DeflateCompressor()
        {
        // Deflater.DEFAULT_COMPRESSION lets the library choose its default level.
        this(Deflater.DEFAULT_COMPRESSION);
        }

    /**
     * @param compressLevel
     */
    public DeflateCompressor(int compressLevel)
        {
        super();
        compressionLevel = compressLevel;
        }

    /**
     * @param data
     * @return byte[]
     */
    public byte[] compress(byte[] data)
        {
        Deflater               deflater         = new Deflater();
        ByteArrayOutputStream  outBuffer        = new ByteArrayOutputStream();
        byte[]                 deflateBuffer    = null;
        int                    bytesDeflated    = 0;

        deflater.setLevel(compressionLevel);
        deflater.setInput(data);
        // finish() marks the input as complete, so deflate keeps producing output until finished()
        // turns true.
        deflater.finish();

        try
            {
            deflateBuffer = new byte[2048];
            while (!deflater.finished())
                {
                bytesDeflated = deflater.deflate(deflateBuffer);
                outBuffer.write(deflateBuffer, 0, bytesDeflated);
                }
            outBuffer.close();
            }
        catch (Exception alredyChecked)
            {
            // On failure the error is logged, and whatever was written so far is still returned.
            Logger.logInfo("TIFF deflater failed: " + alredyChecked.getMessage());
            Logger.logException(alredyChecked);
            }

        deflater.reset();
        // end() frees the deflater's native memory; a new Deflater is created on each call.
        deflater.end();

        return (outBuffer.toByteArray());
        }
    }
