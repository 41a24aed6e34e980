package welroren.secsignersigg;

/**
 * A page that can show itself, or the page it stands for, in its page manager.
 */
public interface Showable {

	/**
	 * Shows the page.
	 */
	void onShow();
}
