/*
 * Mutable StepHolder that groups step, portfolio, action and access ids, each with a getter and a
 * setter.
 */
package welroren.secsignersigg;

public class PortfolioStepIds extends StepHolder{
	/**
	 * No constructor sets any of these ids, so each stays null until its setter is called.
	 */
	private Long stepId;
	private Long portfolioId;
	
	public Long getStepId() {
		return stepId;
	}
	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}
	public Long getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	private Long actionId;

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	private Long accessId;

	public Long getAccessId() {
		return accessId;
	}

	public void setAccessId(Long accessId) {
		this.accessId = accessId;
	}
}
