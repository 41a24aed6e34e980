/*
 * Holds one archived portfolio, linked to a workflow portfolio, a user and an organisation, with a
 * file id, a fetch counter and a processing status and message. It extends the audited base class,
 * reports itself as single-keyed and lists ten attribute names. validate checks the required ids
 * and the length limits in a fixed order and throws on the first failure. The user id can be read
 * and written through two accessor pairs that share one field.
 */
package welroren.archive.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * In der Tabelle ArchPortfolio werden Vorgangsdaten und die
 * signierten und mit Zeitstempel archivierte PDF-Datei eines Vorgangs abgespeichert.
 * Jede Datenzeile in dieser Tabelle ist mit einer Datenzeile in der WorkFlPortfolio-Tabelle
 * verknuepft.
 * 
 */
public class ArchPortfolio extends AuditedBusinessObject {
	private static final long serialVersionUID = 20220502001L;
	
	private Long workflPortfolioId;
	private Long userId;
	private Long orgId;
	private Long fetchCount;
	private String fileId;
	private Boolean processedStatus;
	private String processedStatusMsg;

	public ArchPortfolio() {
	}

    /**
     * "UserIdId" goes with getUserIdId and setUserIdId, which use the userId field. "ModifiedBy"
     * goes with the modifiedBy field declared further down.
     */
    private static final String[] attributeNames = {
        "WorkflPortfolioId",
        "UserIdId",
        "ModifiedBy",
        "OrgId",
        "DateCreated",
        "DateChanged",
        "FetchCount",
        "FileId",
        "ProcessedStatus",
        "ProcessedStatusMsg"
    };

    @Override
	public boolean isSingleKey() {
    	return true;
    }

    @Override
    public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getWorkflPortfolioId() == null) {
			throw new LengthLimitException(this, "WorkflPortfolioId", BoErrorType.REQUIRED);
		}
		if (getUserId() == null) {
			// The error names the attribute "UserIdId", as spelled in the attribute list, rather
			// than the field userId.
			throw new LengthLimitException(this, "UserIdId", BoErrorType.REQUIRED);
		}
		if (getOrgId() == null) {
			throw new LengthLimitException(this, "OrgId", BoErrorType.REQUIRED);
		}
		String fileId = getFileId();
		if (fileId == null) {
			throw new LengthLimitException(this, "FileId", BoErrorType.REQUIRED);
		} else if (fileId.length() > 255) {
			throw new LengthLimitException(this, "FileId", BoErrorType.TOO_LONG);
		}
		String statusMsg = getProcessedStatusMsg();
		// The status message is optional. Null passes, and only a non-null message longer than
		// 2048 chars is rejected.
		if (statusMsg != null && statusMsg.length() > 2048) {
			throw new LengthLimitException(this, "ProcessedStatusMsg", BoErrorType.TOO_LONG);
		}
	}

	public Long getWorkflPortfolioId() {
		return workflPortfolioId;
	}

	public void setWorkflPortfolioId(Long workflPortfolioId) {
		this.workflPortfolioId = workflPortfolioId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	/** The userId field under its attribute name, "userIdId". */
	public Long getUserIdId() {
		return userId;
	}

	/**
	 * Writes the same field as setUserId, so the last call of either setter wins.
	 */
	public void setUserIdId(Long userId) {
		this.userId = userId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public Long getFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(Long fetchCount) {
		this.fetchCount = fetchCount;
	}

	public void setProcessedStatus(Boolean processedStatus) {
		this.processedStatus = processedStatus;
	}

	public String getProcessedStatusMsg() {
		return processedStatusMsg;
	}

	public void setProcessedStatusMsg(String processedStatusMsg) {
		this.processedStatusMsg = processedStatusMsg;
	}


	// the attribute "ModifiedBy": the user who changed the archive last
	private Long modifiedBy;

	public Long getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(Long modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	/**
	 * This Boolean may be null when it was never set, because nothing here gives it a default.
	 */
	public Boolean getProcessedStatus() {
		return processedStatus;
	}
}
