/*
 * Contract for objects that supply a GraphApiClient through getLayout.
 */
package welroren.secsignersigg;

public interface LayoutProvider {
	public GraphApiClient getLayout();
}
