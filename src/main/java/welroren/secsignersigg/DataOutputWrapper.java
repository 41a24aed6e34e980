/*
 * Exposes a GrowableByteBuffer as a CountingDataOutput by forwarding every write, position and
 * close call to it, so multi-byte values keep the buffer's own byte order. LittleEndianDataOutput
 * wraps the same buffer type but encodes numbers itself, low byte first.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class DataOutputWrapper implements CountingDataOutput
{
    /**
     * The caller's buffer, held by reference: bytes land in it directly, and position() reports
     * its position.
     */
    private GrowableByteBuffer output;

    public DataOutputWrapper(GrowableByteBuffer buf)
    {
        output = buf;
    }

    @Override
    public void writeDouble(double v)
    {
        output.writeDouble(v);
    }

    @Override
    public void writeFloat(float v)
    {
        output.writeFloat(v);
    }

    @Override
    public void write(int b)
    {
        output.write(b);
    }

    @Override
    public void writeByte(int v)
    {
        output.writeByte(v);
    }

    @Override
    public void writeChar(int v)
    {
        output.writeChar(v);
    }

    @Override
    public void writeInt(int v)
    {
        output.writeInt(v);
    }

    @Override
    public void writeShort(int v)
    {
        output.writeShort(v);
    }

    @Override
    public void writeLong(long v)
    {
        output.writeLong(v);
    }

    @Override
    public void writeBoolean(boolean v)
    {
        output.writeBoolean(v);
    }

    @Override
    public void write(byte[] b)
    {
        output.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        output.write(b, off, len);
    }

    @Override
    public void writeBytes(String s)
    {
        output.writeBytes(s);
    }

    @Override
    public void writeChars(String s)
    {
        output.writeChars(s);
    }

    @Override
    public void writeUTF(String str) throws IOException
    {
        // Only writeUTF may throw IOException; the other writes declare no checked exceptions.
        output.writeUTF(str);
    }

    @Override
    public void writeTimestamp(long v)
    {
        output.writeTimestamp(v);
    }

    @Override
    public long position()
    {
        return output.position();
    }

    @Override
    public void close()
    {
        output.close();
    }
}
