/*
 * Appends int or short values to lazily allocated arrays that grow by a step rising 1000 after
 * each growth; both arrays share one size and capacity, so each add of either kind advances the
 * same index.
 */
package welroren.secsignersigg;

import java.util.Arrays;

/**
 * Array for integer and short values allowing dynamic
 * growth when adding new values at run-time.  
 */
public class IntShortArray {

	int[] ints;
	short[] shorts;
	int size;
	int capacity;
	int growStep;
	
	public IntShortArray(int initialCapacity) {
		super();
		this.capacity = initialCapacity;
		this.size = 0;
		this.growStep = 1000;
	}

	/**
	 * Example: capacity 1000 full at size 1000 grows to 2000, step becomes 2000, so the next
	 * growth reaches 4000.
	 */
	private final void ensureIntCapacity() {
		if (ints == null) {
			ints = new int[Math.max(capacity, 16)];
		}
		if (size >= capacity) {
			capacity += growStep;
			ints = Arrays.copyOf(ints, capacity);
			increaseGrowStep();
		}
	}
	
	private final void ensureShortCapacity() {
		if (shorts == null) {
			shorts = new short[Math.max(capacity, 16)];
		}
		if (size >= capacity) {
			capacity += growStep;
			shorts = Arrays.copyOf(shorts, capacity);
			increaseGrowStep();
		}
	}
	
	private final void increaseGrowStep() {
		growStep += 1000;
	}
	
	public void addShort(short value) {
		ensureShortCapacity();
		shorts[size++] = value;
	}

	public void addInt(int value) {
		ensureIntCapacity();
		ints[size++] = value;
	}
	
	public int getInt(int index) {
		return ints[index];
	}
	
	/**
	 * Returns the backing array itself, possibly longer than the values added, and null before any
	 * addInt.
	 */
	public int[] getInts() {
		return ints;
	}
	
	public short[] getShorts() {
		return shorts;
	}

}
