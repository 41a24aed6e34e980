/*
 * StepHolder that stores a portfolio id given at construction.
 */
package welroren.secsignersigg;

public class PortfolioIdParam extends StepHolder{

	private Long portfolioId;
	
	public PortfolioIdParam(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
}
