/*
 * Holds a scheduled server process for an organisation, with a description and an active flag.
 * Description and active are kept in the fields description3 and active3. They are reached through
 * getDescription and setDescription, which override the inherited pair, and through getActive and
 * setActive.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class OrgSchedule extends BusinessObject {
	private static final long serialVersionUID = 20240325001L;
	private static final String[] attributeNames = { "orgId", "description", "serverProcess", "active" };
		
	private Long orgId;
	private String description3;
	private String serverProcess;
	private Boolean active3;
	

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		// The superclass checks run first; then serverProcess goes to checkRequiredMaxLength with
		// a limit of 512.
		super.validate();

		checkRequiredMaxLength("serverProcess", getServerProcess(), 512);
	}

	public Long getOrgId() {
		return this.orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	@Override
	public String getDescription() {
		return this.description3;
	}

	@Override
	public void setDescription(String description3) {
		this.description3 = description3;
	}

	public String getServerProcess() {
		return this.serverProcess;
	}

	public void setServerProcess(String serverProcess) {
		this.serverProcess = serverProcess;
	}

	public Boolean getActive() {
		return this.active3;
	}

	public void setActive(Boolean active3) {
		this.active3 = active3;
	}

}
