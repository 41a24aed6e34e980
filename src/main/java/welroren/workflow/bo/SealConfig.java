/*
 * A seal configuration of an organisation naming a signature certificate user and a remote
 * signature provider. As an IdRange it returns sigCertUserIdId as the from-id and remoteSigProvId
 * as the to-id. setSignUnitUserIdId, setCreationDate and setCreatorId forward to
 * setSigCertUserIdId, setDateChanged and setModifiedBy, so creation values overwrite the change
 * values.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.IdRange;

public class SealConfig extends AuditedBusinessObject implements IdRange {

	private static final long serialVersionUID = 20230505001L;

	private Long orgId;
	private Long sigCertUserIdId;
	private Long remoteSigProvId;

	private static final String[] attributeNames = {"orgId",
		"shortName", "description", "sigCertUserIdId", "remoteSigProvId",
		"dateChanged", "modifiedBy"};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * The range runs from the certificate user id to the provider id, two unrelated id kinds.
	 */
	@Override
	public Long getFromId() {
		return sigCertUserIdId;
	}

	public void setSigCertUserIdId(Long sigCertUserIdId) {
		this.sigCertUserIdId = sigCertUserIdId;
	}

	@Override
	public Long getToId() {
		return remoteSigProvId;
	}

	public void setRemoteSigProvId(Long remoteSigProvId) {
		this.remoteSigProvId = remoteSigProvId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public Long getSigCertUserIdId() {
		return sigCertUserIdId;
	}

	public Long getRemoteSigProvId() {
		return remoteSigProvId;
	}

	/** The seal signer's user, kept as sigCertUserIdId. */
	public void setSignUnitUserIdId(Long signUnitUserIdId) {
		setSigCertUserIdId(signUnitUserIdId);
	}

	/**
	 * There is no separate creation date; it is stored as dateChanged.
	 */
	public void setCreationDate(java.util.Date creationDate) {
		setDateChanged(creationDate);
	}

	/**
	 * The creator is stored in the modifiedBy attribute.
	 */
	public void setCreatorId(Long creatorId) {
		setModifiedBy(creatorId);
	}

}
