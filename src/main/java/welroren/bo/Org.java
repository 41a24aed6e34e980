/*
 * Holds an organisation whose id is the inherited id, exposed as orgId, plus a shortName4 value
 * and an ltaConnectionId. The constructor passes three fixed values to the BusinessObject
 * constructor.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;

public class Org extends BusinessObject {
	private static final long serialVersionUID = 20191024001L;

	private String shortName4;
	private static final String[] attributeNames = { "shortName", "name", "ltaConnectionId" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Org() {
		super(255, 10, 0);
	}

	public void setShortName4(String name) {
		this.shortName4 = name;
	}

	public String getShortName4() {
		return shortName4;
	}

	/** The id of the organisation, its attribute orgId. */
	public Long getOrgId() {
		return getId();
	}

	public void setOrgId(Long orgId) {
		setId(orgId);
	}


	/**
	 * Listed in attributeNames and held in its own field, not in the inherited id.
	 */
	private Long ltaConnectionId;

	public Long getLtaConnectionId() {
		return ltaConnectionId;
	}

	public void setLtaConnectionId(Long ltaConnectionId) {
		this.ltaConnectionId = ltaConnectionId;
	}
}
