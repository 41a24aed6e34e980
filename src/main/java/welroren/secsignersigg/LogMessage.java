/*
 * Carries one log entry from creation to output: its level, text, thread, creation time and
 * optional ids. DatabaseLogger fills the context and org fields before logging, and LogstashWriter
 * turns each non-null field into a JSON entry.
 */
package welroren.secsignersigg;

import java.util.Date;

/**
 * This class describes a message that is logged.
 */
public class LogMessage {

	private String threadName;
	private String message;
	private Integer logLevel;	
	/**
	 * Stamped when the object is built, not when it is written, so queued messages keep their
	 * original time.
	 */
	private Date dateCreated = new Date();

	private Long actionCodeTypeId;
	private Long userId;
	private Long dataProcessId;
	
	private Long idAffected;
	private String boAffected;
	private Long idAffected2;
	private String boAffected2;
	
	private Long orgId;
	
	/**
	 * DatabaseLogger.logDataProcess stores the log module id here, through setSecStatus.
	 */
	private Long secStatus;
	
	/**
	 * <code>true</code> if this message is an alert message, <code>false</code>
	 * otherwise.
	 */
	private boolean alerted;
	
	/**
	 * Level, text and thread name are fixed at construction and have getters only; all other
	 * fields start null and are set afterwards.
	 */
	public LogMessage(Integer logLevel, String message, String threadName) {
		this.logLevel = logLevel;	
		this.message = message;
		this.threadName = threadName;
	}

	public Date getDateCreated() {
		return dateCreated;
	}
	
	/**
	 * Set the value of the code describing the action of this log message.
	 * @param actionCodeTypeId
	 */
	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}
	
	public Long getActionCodeTypeId() {
		return this.actionCodeTypeId;
	}

	/**
	 * @return the userId
	 */
	public Long getUserId() {
		return userId;
	}
	
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
	public Long getDataProcessId() {
		return dataProcessId;
	}

	/**
	 * Zero is treated as "no process": 0L is stored as null, while 42L stays 42 and null stays
	 * null. So a thread without a log entry id adds no dataProcessId to the Logstash JSON.
	 */
	public void setDataProcessId(Long logEntryId) {
		this.dataProcessId = logEntryId;
		// special handling for logEntryId == 0
		if (logEntryId != null && logEntryId.longValue() == 0) {
			dataProcessId = null;
		}
	}

	public String getMessage() {
		return message;
	}
	
	public Integer getLogLevel() {
		return logLevel;
	}

	public String getThreadName() {
		return threadName;
	}

	public Long getIdAffected() {
		return idAffected;
	}

	public void setIdAffected(Long idAffected) {
		this.idAffected = idAffected;
	}

	public String getBoAffected() {
		return boAffected;
	}

	public void setBoAffected(String boAffected) {
		this.boAffected = boAffected;
	}

	public Long getIdAffected2() {
		return idAffected2;
	}

	public void setIdAffected2(Long idAffected2) {
		this.idAffected2 = idAffected2;
	}

	public String getBoAffected2() {
		return boAffected2;
	}

	public void setBoAffected2(String boAffected2) {
		this.boAffected2 = boAffected2;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getSecStatus() {
		return secStatus;
	}

	/**
	 * The parameter name differs from the field; the value is kept unchanged as secStatus.
	 */
	public void setSecStatus(Long logModuleId) {
		this.secStatus = logModuleId;
	}

	public boolean isAlerted() {
		return alerted;
	}

	public void setAlerted(boolean alerted) {
		this.alerted = alerted;
	}

}
