/*
 * Keeps the last reminder and inform dates and their counts as a business object keyed by the pair
 * portfolioId and workflPfStepId. isPersistent reports false for every instance, and toString
 * prints all six values.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class WrkflPfSgnrRmdr extends BusinessObject
{
	private static final long serialVersionUID = 20231018001L;
	private static final String[] attributeNames = 
	{
		"portfolioId",
		"workflPfStepId",
		"lastReminderDate",
		"reminderCount",
		"lastInformDate",
		"informCount"
    };

	private Long portfolioId;
	private Long workflPfStepId;
	private Date lastReminderDate;
	/**
	 * Integer wrappers, so an unset count is null, not 0; code that increments a count must first
	 * handle null.
	 */
	private Integer reminderCount;
	private Date lastInformDate;
	private Integer informCount;

	@Override
	public String[] defAttributes() 
	{
		return attributeNames;
	}

	@Override
	public String getIdName() 
	{
		// The composite key is given as the two attribute names joined by a comma with no space;
		// both names also appear in attributeNames.
		return "portfolioId,workflPfStepId";
	}

	@Override
	public boolean isPersistent() 
	{
		return false;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public void setWorkflPfStepId(Long workflPfStepId) {
		this.workflPfStepId = workflPfStepId;
	}

	public Date getLastReminderDate() {
		return lastReminderDate;
	}

	public void setLastReminderDate(Date lastReminderDate) {
		this.lastReminderDate = lastReminderDate;
	}

	public Integer getReminderCount() {
		return reminderCount;
	}

	public void setReminderCount(Integer reminderCount) {
		this.reminderCount = reminderCount;
	}

	public Date getLastInformDate() {
		return lastInformDate;
	}

	public void setLastInformDate(Date lastInformDate) {
		this.lastInformDate = lastInformDate;
	}

	public Integer getInformCount() {
		return informCount;
	}

	public void setInformCount(Integer informCount) {
		this.informCount = informCount;
	}

	@Override
	public String toString() {
		return "WrkflSgnrRmdr [portfolioId=" + portfolioId + ", workflPfStepId=" + workflPfStepId + ", lastReminderDate="
				+ lastReminderDate + ", reminderCount=" + reminderCount + ", lastInformDate=" + lastInformDate
				+ ", informCount=" + informCount + "]";
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public Long getWorkflPfStepId() {
		return workflPfStepId;
	}
}
