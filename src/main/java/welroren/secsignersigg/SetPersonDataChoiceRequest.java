/*
 * Reuses everything from PersonDataChoiceRequest and only swaps in its own constant request name.
 */
package welroren.secsignersigg;

public class SetPersonDataChoiceRequest extends PersonDataChoiceRequest {
	private static final long serialVersionUID = 100001L;

	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.setPersonDataChoice";
	}
}
