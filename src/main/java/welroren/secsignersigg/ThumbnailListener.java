/*
 * Declares callbacks for selecting or toggling a page by index and for a resize to a width and
 * height.
 */
package welroren.secsignersigg;

public interface ThumbnailListener
{
	public void onSelect(int page);
	public void onToggle(int page);
	public void onResize(int width, int height);
}
