package welroren.secsignersigg;

/**
 * Event of a signature position that was changed of a portfolio step.
 */
public class SigPositionUpdate extends StepHolder {

	/** The ID of the signature position (WflPfDocSigAnnot). */
	private final Long sigAnnotId;

	/**
	 * The id is stored as given and may be null; the field is final.
	 */
	public SigPositionUpdate(Long sigAnnotId) {
		this.sigAnnotId = sigAnnotId;
	}

	public Long getSigAnnotId() {
		return sigAnnotId;
	}
}
