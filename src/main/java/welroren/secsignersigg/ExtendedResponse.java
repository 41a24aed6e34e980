/*
 * A subclass of PersonDataChoicesResponse that only fixes its own serialVersionUID.
 */
package welroren.secsignersigg;

public class ExtendedResponse extends PersonDataChoicesResponse {
	private static final long serialVersionUID = 100001L;
}
