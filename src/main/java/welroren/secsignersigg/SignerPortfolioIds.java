/*
 * Mutable StepHolder pairing a signer id and a portfolio id, both null until their setters are
 * called.
 */
package welroren.secsignersigg;

public class SignerPortfolioIds extends StepHolder {

	private Long signerId;
	private Long portfolioId;
	
	public Long getSignerId() {
		return signerId;
	}
	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}
	public Long getPortfolioId() {
		return portfolioId;
	}
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
}
