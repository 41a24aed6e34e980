/*
 * Adapts a ByteArrayBitInputStream to DataInputSource by passing every read, seek, skip, length
 * and position call straight to it. Byte order and end-of-data behaviour are therefore that
 * stream's own, unlike StreamDataInput, which builds multi-byte values low byte first from single
 * reads. Only the reference is kept, so reads through this wrapper and direct reads on the stream
 * advance one shared position.
 */
package welroren.secsignersigg;

import java.io.EOFException;
import java.io.IOException;

public class DataInputWrapper implements DataInputSource
{
    private ByteArrayBitInputStream input;

    public DataInputWrapper(ByteArrayBitInputStream input)
    {
        this.input = input;
    }

    @Override
    public byte readByte() throws EOFException
    {
        return input.readByte();
    }

    @Override
    public char readChar() throws EOFException
    {
        return input.readChar();
    }

    @Override
    public double readDouble() throws IOException
    {
        // Declares IOException where the other numeric reads declare only EOFException, so callers
        // must handle the wider type.
        return input.readDouble();
    }

    @Override
    public float readFloat() throws EOFException
    {
        return input.readFloat();
    }

    @Override
    public short readShort() throws EOFException
    {
        return input.readShort();
    }

    @Override
    public int readInt() throws EOFException
    {
        return input.readInt();
    }

    @Override
    public int readUnsignedByte() throws EOFException
    {
        return input.readUnsignedByte();
    }

    @Override
    public int readUnsignedShort() throws EOFException
    {
        return input.readUnsignedShort();
    }

    @Override
    public long readLong() throws EOFException
    {
        return input.readLong();
    }

    @Override
    public boolean readBoolean() throws EOFException
    {
        return input.readBoolean();
    }

    @Override
    public void seek(long loc)
    {
        // Moves the shared stream, so anyone else reading that stream also continues from loc.
        input.seek(loc);
    }

    @Override
    public int skipBytes(int n)
    {
        return input.skipBytes(n);
    }

    @Override
    public void readFully(byte[] b)
    {
        input.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int offset, int len)
    {
        input.readFully(b, offset, len);
    }

    @Override
    public String readLine()
    {
        return input.readLine();
    }

    @Override
    public String readUTF()
    {
        return input.readUTF();
    }

    @Override
    public long getLength()
    {
        return input.getLength();
    }

    @Override
    public long getPosition()
    {
        return input.getPosition();
    }
}
