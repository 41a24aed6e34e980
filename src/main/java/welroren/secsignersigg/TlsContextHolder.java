/*
 * Base class that keeps the random source given at construction and returns it through getContext.
 */
package welroren.secsignersigg;

public abstract class TlsContextHolder {
	private SecureRandomSource context;

	protected TlsContextHolder(SecureRandomSource context) {
		this.context = context;
	}

	public SecureRandomSource getContext() {
		return context;
	}
}
