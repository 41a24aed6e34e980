/*
 * StepHolder that stores the list of names given at construction.
 */
package welroren.secsignersigg;

import java.util.List;

public class NameListParam extends StepHolder {
	public NameListParam(List<String> names) {
		this.names = names;
	}

	private List<String> names;
}
