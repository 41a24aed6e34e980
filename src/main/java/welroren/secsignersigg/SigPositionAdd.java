package welroren.secsignersigg;

/**
 * Event of a signature position that was added to a portfolio step.
 */
public class SigPositionAdd extends StepHolder {

	/** The ID of the signature position (WflPfDocSigAnnot). */
	private final Long sigAnnotId;

	/**
	 * The id is stored as given and may be null; the field is final.
	 */
	public SigPositionAdd(Long sigAnnotId) {
		this.sigAnnotId = sigAnnotId;
	}

	public Long getSigAnnotId() {
		return sigAnnotId;
	}
}
