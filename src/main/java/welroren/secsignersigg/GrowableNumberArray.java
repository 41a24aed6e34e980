/*
 * Keeps int values in an array that doubles when full, with size counting the filled slots; shorts
 * are widened on add, and toShortArray cuts them back to 16 bits.
 */
package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A list of int values that grows as values are added, without boxing them.
 */
public class GrowableNumberArray
{
    private int[] values;
    private int size;

    public GrowableNumberArray(int initialCapacity)
    {
        // At least one slot, so doubling in addInt never stays at zero.
        this.values = new int[Math.max(1, initialCapacity)];
    }

    public void addInt(int value)
    {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public void addShort(short value)
    {
        addInt(value);
    }

    public int getInt(int index)
    {
        // Indices past size but inside the array are refused here.
        if (index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " of " + size + " values.");
        }
        return values[index];
    }

    public int[] toIntArray()
    {
        return Arrays.copyOf(values, size);
    }

    /** @return the values cut to 16 bits */
    public short[] toShortArray()
    {
        short[] result = new short[size];
        for (int i = 0; i < size; i++) {
            // Only the low 16 bits are kept: 70000 becomes 4464.
            result[i] = (short) values[i];
        }
        return result;
    }
}
