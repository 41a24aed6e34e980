/*
 * A serializable wrapper whose single String can be read through getText.
 */
package welroren.secsignersigg;

import java.io.Serializable;

public class TextHolder implements Serializable {
	private static final long serialVersionUID = 100007L;
	
	private String text;

	public String getText() {
		return text;
	}
}
