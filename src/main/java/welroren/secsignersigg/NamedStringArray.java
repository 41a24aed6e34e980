/*
 * Pairs a name with an array of strings, both set only by the constructor.
 */
package welroren.secsignersigg;

public class NamedStringArray {
	private String name;
	private String[] values;

	public NamedStringArray(String name, String[] values) {
		this.name = name;
		this.values = values;
	}
}
