package welroren.extcallprevent;

/**
 * Caller check of the native wrappers (card terminal, PKCS#11, Windows tools): creating an
 * instance fails unless the code that called the wrapper belongs to the welroren packages.
 */
public class ExternalCallPreventer {

	private static final String OWN_PACKAGES = "welroren.";

	/**
	 * Checks the caller of the method that creates this object.
	 * @throws SecurityException if that caller is outside the welroren packages
	 */
	public ExternalCallPreventer() {
		// Frame 0 is this constructor and frame 1 the method creating the object, so skip(2)
		// reaches that method's caller. RETAIN_CLASS_REFERENCE lets getDeclaringClass work.
		StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.skip(2).findFirst().orElse(null));
		// The caller is null when the stack has fewer than three frames, and this is refused like
		// outside code.
		if(null == caller || !caller.getDeclaringClass().getName().startsWith(OWN_PACKAGES)) {
			throw new SecurityException("Calls from " + (null == caller ? "unknown code" : caller.getClassName())
					+ " are not permitted.");
		}
	}
}
