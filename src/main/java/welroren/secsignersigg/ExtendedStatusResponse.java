/*
 * Subclasses StatusResponse3 without new state; both constructors pass their arguments straight to
 * the superclass.
 */
package welroren.secsignersigg;

public class ExtendedStatusResponse extends StatusResponse3 {
	private static final long serialVersionUID = 100003L;

	public ExtendedStatusResponse() {
		super();	
	}
	
	public ExtendedStatusResponse(int code, String description) {
		super(code, description);	
	}
}
