package welroren.secsignersigg;

import java.util.Arrays;

/**
 * A stack for XML elements.
 */
public class ElementStack {
	XmlElement[] elements = new XmlElement[16];
	int size;
	
	/**
	 * Puts one element onto the stack doubling its capacity if full.
	 * @param element The element to add.
	 */
	public void push(final XmlElement element) {
		// Growth happens one push early, so the last slot of the array is never filled; 16 slots
		// hold 15 elements before doubling to 32.
		if (this.size + 1 >= this.elements.length) {
			this.elements = Arrays.copyOf(this.elements, this.elements.length * 2);
		}
		
		this.elements[this.size++] = element;
	}
	
	/**
	 * Pops the last element from the stack.
	 * @return The removed element.
	 */
	public XmlElement pop() {
		// Popping an empty stack makes the size negative and the read throws
		// ArrayIndexOutOfBoundsException; the popped slot keeps its reference.
		this.size--;
		return this.elements[this.size];
	}
	
	/**
	 * Looks at the top element of the stack without removing it.
	 * @return The last added element.
	 */
	public XmlElement peek() {
		// Callers must check size() first, since an empty stack reads index -1.
		return this.elements[this.size - 1];
	}
	
	/**
	 * Gets the size of the stack.
	 * @return The number of pushed elements.
	 */
	public int size() {
		return this.size;
	}
	
	/**
	 * Clears all elements from the stack.
	 */
	public void clear() {
		Arrays.fill(this.elements, null);
		this.elements = new XmlElement[16];
		// After clear the array is empty and the size is 0, so the stack can be reused.
		this.size = 0;
	}
}
