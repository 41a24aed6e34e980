/*
 * Writes numbers into a GrowableByteBuffer low byte first, one byte at a time through write(int).
 * Raw bytes, strings, timestamps, position and close pass straight to the buffer. Doubles and
 * floats become their IEEE bit patterns and go through writeLong and writeInt, so every multi-byte
 * number takes the same little-endian path.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class LittleEndianDataOutput implements CountingDataOutput
{
    private GrowableByteBuffer output;

    public LittleEndianDataOutput(GrowableByteBuffer buf)
    {
        output = buf;
    }

    @Override
    public void writeDouble(double v)
    {
        writeLong(Double.doubleToLongBits((v)));
    }

    @Override
    public void writeFloat(float v)
    {
        writeInt(Float.floatToIntBits((v)));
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
        // Only the low 16 bits of v are written: 0x1234 goes out as 0x34, then 0x12.
        output.write(v & 0xff);
        output.write((v >>> 8) & 0xff);
    }

    @Override
    public void writeInt(int v)
    {
        output.write(v & 0xff);
        output.write((v >>> 8) & 0xff);
        output.write((v >>> 16) & 0xff);
        // Shift binds tighter than &, so this masks the top byte like the lines above; 0x12345678
        // is written 78 56 34 12.
        output.write((v >>> 24 & 0xff));
    }

    @Override
    public void writeShort(int v)
    {
        output.write(v & 0xff);
        output.write((v >>> 8) & 0xff);
    }

    @Override
    public void writeLong(long v)
    {
        // Each shift brings the next byte down before the cast to int, so the eight bytes run from
        // least to most significant.
        output.write(((int)v) & 0xff);
        output.write(((int)(v >>> 8)) & 0xff);
        output.write(((int)(v >>> 16)) & 0xff);
        output.write(((int)(v >>> 24)) & 0xff);
        output.write(((int)(v >>> 32)) & 0xff);
        output.write(((int)(v >>> 40)) & 0xff);
        output.write(((int)(v >>> 48)) & 0xff);
        output.write(((int)(v >>> 56)) & 0xff);        
    }

    @Override
    public void writeBoolean(boolean v)
    {
        output.write(v ? 1 : 0);
    }

    @Override
    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len)
    {
        output.write(b, off, len);
    }

    @Override
    public void writeBytes(String s)
    {
        // Strings are not re-encoded here; their layout is whatever the buffer writes.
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
