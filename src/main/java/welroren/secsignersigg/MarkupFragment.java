/*
 * Base for renderable fragments; toString renders with an empty indent and numbering off.
 */
package welroren.secsignersigg;

public abstract class MarkupFragment {

	public abstract int getDepth();

	public abstract String render(String tab, boolean numbers);

	@Override
	public String toString() {
		return render("", false);
	}
}
