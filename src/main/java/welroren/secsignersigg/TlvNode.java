/*
 * Holds one tag-length-value element, either built from a tag and value or parsed from the front
 * of a byte stream. Any bytes after the element are kept as the remainder so callers can parse the
 * next one. encode writes the tag, a short or long form length and the value, but never the
 * remainder.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

public class TlvNode
{
	private int tag;
	private byte[] value;
	/**
	 * Null when the parsed stream ended exactly at the end of the value, and always null for nodes
	 * built from a tag and value.
	 */
	private byte[] remainder;
	
	public TlvNode(int tag, byte[] value)
	{
		this.tag = tag;
		this.value = value;
		this.remainder = null;
	}
	
	public TlvNode(byte[] stream)
	{
		int index = 0;
		
		int firstByte = stream[0] & 0xFF;
		
		// These first bytes mark a two-byte tag. For example, 5F 20 03 41 42 43 gives tag 0x5F20,
		// length 3, value 41 42 43 and no remainder.
		if (firstByte == 0x5F || firstByte == 0x7F || firstByte == 0x9F)
		{
			// two-byte tag
			tag = (firstByte << 8) | (stream[1] & 0xFF);
			index += 2;
		}
		else
		{
			// one-byte tag
			tag = firstByte;
			++index;
		}
		
		int length;
		
		byte firstLengthByte = stream[index];
		
		if ((firstLengthByte & 0x80) > 0)
		{
			// long form: the low bits give the number of following length bytes
			int numLengthBytes = (firstLengthByte & 0x7F);
			
			// Allows at most four length bytes, which must all lie inside the stream. For example,
			// 82 01 00 reads two bytes and gives length 256.
			if (numLengthBytes > 4 || index + numLengthBytes + 1 > stream.length)
				throw new IllegalArgumentException(
					"Invalid TLV length encoding with " + numLengthBytes + " length bytes.");
			
			index += numLengthBytes + 1;
			length = 0;
			
			for (int i = 0; i < numLengthBytes; ++i)
			{
				int lengthByte = stream[index - numLengthBytes + i] & 0xFF;
				length |= lengthByte << 8*(numLengthBytes - i - 1);
			}
		}
		else
		{
			// short form: the byte is the length
			length = (int)firstLengthByte;
			++index;
		}
		
		// Four length bytes with the top bit set shift into a negative int, which this check
		// rejects along with lengths that run past the data.
		if (length < 0 || length > stream.length - index)
			throw new IllegalArgumentException(
				"TLV length " + length + " exceeds the available data.");
		
		int remainderLen = stream.length - index - length;
		
		value = new byte[length];
		System.arraycopy(stream, index, value, 0, length);
		
		if (remainderLen > 0)
		{
			remainder = new byte[remainderLen];
			System.arraycopy(stream, index + length, remainder, 0, remainderLen);
		}
	}
	
	public int getTag()
	{
		return tag;
	}
	
	public byte[] getValue()
	{
		return value;
	}
	
	public void appendValue(byte[] additional)
	{
		// Builds a new array, so earlier getValue results are not changed. The remainder is left
		// as it was.
		byte[] newValue = new byte[value.length + additional.length];
		System.arraycopy(value, 0, newValue, 0, value.length);
		System.arraycopy(additional, 0, newValue, value.length, additional.length);
		
		value = newValue;
	}
	
	public byte[] encode()
	{
		ByteArrayOutputStream tlvOs = new ByteArrayOutputStream();
		
		int msb = tag >> 8;
		
		// A tag of 0xFF or less is written as a single byte.
		if (0 < msb) tlvOs.write(msb);
		
		tlvOs.write(tag & 0xFF);
		
		int len = value.length;
		
		// Lengths up to 0x7F are written as one byte; lengths 128 to 255 are written as 81 followed
		// by the length byte.
		if (len <= 0x7F) tlvOs.write(len);
		else if (len <= 0xFF)
		{
			tlvOs.write(0x81);
			tlvOs.write(len);
		}
		else if (len <= 0xFFFF)
		{
			tlvOs.write(0x82);
			tlvOs.write(len >> 8);
			tlvOs.write(len & 0xFF);
		}
		else throw new IllegalArgumentException(
			"Length > FFFFh not supported in CV certificates.");
		
		tlvOs.write(value, 0, value.length);
		
		return tlvOs.toByteArray();
	}
	
	public byte[] getRemainder()
	{
		return remainder;
	}
}
