/*
 * StepHolder that stores a step id given at construction.
 */
package welroren.secsignersigg;

public class StepIdParam extends StepHolder {

	private Long stepId;
	
	public StepIdParam(Long stepId) {
		this.stepId = stepId;
	}
}
