/*
 * StepHolder that stores a signer id given at construction.
 */
package welroren.secsignersigg;

public class SignerIdParam extends StepHolder{

	private Long signerId;
	public SignerIdParam(Long signerId) {
		this.signerId = signerId;
	}
}
