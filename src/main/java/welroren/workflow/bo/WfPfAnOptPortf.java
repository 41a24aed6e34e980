/*
 * Links an annotation-options record to a portfolio through a pair of ids that together form the
 * key, as getIdName lists them and isSingleKey returns false. isPersistent returns false for it.
 * validate requires both ids to be set and at least 1000, checking portfolioID first.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WfPfAnOptPortf extends BusinessObject {
	private static final long serialVersionUID = 20240620001L;
	private Long wfpfannotoptionsID;
	private Long portfolioID;

	private static final String[] attributeNames = {
		"wfpfannotoptionsID",
		"portfolioID"
	};
	
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	/**
	 * Each null test must come before its range test, because comparing a null Long with 1000L
	 * unboxes it and throws NullPointerException. An id below 1000 is reported as REQUIRED rather
	 * than as a separate error type: 999 fails, 1000 passes.
	 */
	@Override
	public void validate() throws LengthLimitException {
		if (this.getPortfolioID() == null) {
			throw new LengthLimitException(this, "portfolioID", BoErrorType.REQUIRED);
		}
		if (this.getPortfolioID() < 1000L) {
			throw new LengthLimitException(this, "portfolioID", BoErrorType.REQUIRED);
		}
		if (this.getWfpfannotoptionsID() == null) {
			throw new LengthLimitException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
		if (this.getWfpfannotoptionsID() < 1000L) {
			throw new LengthLimitException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public String getIdName() {
		return "wfpfannotoptionsid,portfolioid";
	}
	
	@Override
	public boolean isSingleKey() {
		return false;
	}
	
	public Long getPortfolioID() {
		return portfolioID;
	}
	public void setPortfolioID(Long portfolioID) {
		this.portfolioID = portfolioID;
	}
    
	public Long getWfpfannotoptionsID() {
		return wfpfannotoptionsID;
	}
	public void setWfpfannotoptionsID(Long wfpfannotoptionsID) {
		this.wfpfannotoptionsID = wfpfannotoptionsID;
	}
}
