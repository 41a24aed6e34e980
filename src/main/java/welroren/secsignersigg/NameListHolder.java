/*
 * StepHolder that keeps the list of names passed to its constructor, as the same list reference.
 */
package welroren.secsignersigg;

import java.util.List;

public class NameListHolder extends StepHolder {
	public NameListHolder(List<String> names) {
		this.names = names;
	}

	public List<String> getNames() {
		return names;
	}

	private List<String> names;
}
