/*
 * Holds one Long counter, starting at zero, in a Serializable class with a fixed serialVersionUID.
 */
package welroren.secsignersigg;

import java.io.Serializable;

/**
 * Counter for logged messages.
 */
public class LogCounter implements Serializable {
	
	private static final long serialVersionUID = 100007L;

	private Long counter = Long.valueOf(0L);
}
