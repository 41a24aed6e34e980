package welroren.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ExtraAttributes;
import welroren.secsignersigg.LengthLimitException;

/**
 * Scheduled server process with its alert settings and weekly periods.
 */
public class Schedule extends BusinessObject
	implements Comparable<Schedule>, ExtraAttributes
{
	private static final long serialVersionUID = 20220509001L;

	private Long alertAdminId;
	
	private Long orgId;

	
	
    private Date dateStart;
	
    private Date dateEnd;
    
    
    private Date dateAbort;
	
	private String boAffected;
	
	private Boolean alertEmailFlag;
	
	private Integer alertOption;
			
	private String alertText;

	private Integer retryTimes;

	private AlertAdmin alertAdmin;
	
	private String serverProcess;
	
	private String description;
	
	private Boolean checkConcurrent;
	
	
	private Boolean active;
	
	
	private Boolean alertAlways;
	
	private SchedulePeriod schedulePeriods[];
	/** Not stored: when the worker expects the next run. */
	private Date probableNextStart;
	/** Not stored: a start time the process asks for its next run, or null. */
	private Date wishedNextStart;
	/** Not stored: the error of the last run, or null after a run without error. */
	private String errorMessage;
	
	/**
	 * Several listed names have no matching field here, and "Active" is capitalised unlike the
	 * field; names are kept as they stand because positions carry meaning.
	 */
	private static final String attributeNames[] = {
			"alertAdminId",    // 0
			"orgId",  // 1
			"actionCodeTypeId",     // 2
			"limitValue",    // 3
			"idAffected",    // 4
			"alertEmailFlag",     // 5
			"alertOption",    // 6
			"description",    // 7
			"alertText",    // 8
			"retryTimes",    // 9
			"timeoutMinutes",    // 10
			"serverProcess",    // 11
			"boAffected",    // 12
			"checkConcurrent",    // 13
			"Active",    // 14
			"alertAlways",    // 15
			};
	
	/**
	 * Returns the names of BO attributes
	 * 
	 * @return a String array containing BO attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
	
	public Long getAlertAdminId() {
		return alertAdminId;
	}
	
	public void setAlertAdminId(Long alertAdminId) {
		this.alertAdminId = alertAdminId;
	}

	public Long getOrgId() {
		return orgId;
	}
	
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * set start date of scheduling period
	 */
	public void setDateStart(Date date) {
		this.dateStart = date;
	}
	
	/**
	 * get start date of scheduling period
	 */
	public Date getDateStart() {
		return dateStart;
	}
	
	/**
	 * set end date of scheduling period
	 */
	public void setDateEnd(Date date) {
		this.dateEnd = date;
	}
	
	/**
	 * set abort date of scheduling period
	 */
	public void setDateAbort(Date date) {
		this.dateAbort = date;
	}
	
	/**
	 * get ids of business objects which affect scheduling
	 */
	public String getBoAffected() {
		return boAffected;
	}
		
	
	/**
	 * get flag which steers if email should be sent
	 *
	 * @return flag
	 */
	public Boolean getAlertEmailFlag() {
		return alertEmailFlag;
	}
	
	/**
	 * set flag which steers if email should be sent
	 */
	public void setAlertEmailFlag(Boolean flag) {
		this.alertEmailFlag = flag;
	}
	
	/**
	 * get alert option
	 */
	public Integer getAlertOption() {
		return alertOption;
	}
	
	/**
	 * set alert option
	 */
	public void setAlertOption(Integer n) {
		this.alertOption = n;
	}
	
	/**
	 * get Text which will be provided in alerts
	 */
	public String getAlertText() {
		return alertText;
	}
	
	/**
	 * Set Text which will be provided in alerts
	 */
	public void setAlertText(String s) {
		this.alertText = s;
	}
	
	/**
	 * get responsible person that will get alerts 
	 */
	public AlertAdmin getAlertAdmin() {
		return alertAdmin;
	}
	
	public void setAlertAdmin(AlertAdmin  alertAdmin) {
		this.alertAdmin = alertAdmin;
		// Keeps the cached id in step with the object; a null admin also clears the id.
		setAlertAdminId(alertAdmin == null ? null : alertAdmin.getId());
	}
	
	/**
	 * get number of retries. 
	 */
	public Integer getRetryTimes() {
		return retryTimes;
	}
	
	/**
	 * Set number of retries.
	 */
	public void setRetryTimes(Integer n) {
		this.retryTimes = n;
	}
	
	/**
	 * get description of process that should be scheduled
	 * 
	 * @return server process
	 */
	public String getServerProcess() {
		return serverProcess;
	}
	
	/**
	 * Set description of process that should be scheduled
	 */
	public void setServerProcess(String s) {
		this.serverProcess = s;
	}
	
	public void setScheduleDescription(String s) {
		this.description = s;
	}
	
	public String getScheduleDescription() {
		return description;
	}
	
	/**
	 * Returns true if a check for a concurrent running of a process should be done
	 */
	public Boolean getCheckConcurrent() {
		return checkConcurrent;
	}
	
	public void setActive(Boolean b) {
		this.active = b;
	}
	
	public Boolean getActive() {
		return active;
	}

	/**
	 * Set scheduling periods
	 */
	public void setSchedulePeriods(SchedulePeriod[] periods) {
		schedulePeriods = periods;
	}

	/**
	 * Get scheduling periods
	 */
	public SchedulePeriod[] getSchedulePeriods() {
		return schedulePeriods;
	}
	
	public void setAlertAlways(Boolean b) {
		this.alertAlways = b;
	}
	
	public Boolean getAlertAlways() {
		return alertAlways;
	}
	
	/**
	 * check if attribute values are within allowed range
	 */
	@Override
    public void validate() throws LengthLimitException {
        // Each text limit applies only when the value is set; null passes.
        super.validate();

        final String alertText = getAlertText();
        // Alert text may hold at most 1024 characters.
        if (alertText != null && alertText.length() > 1024)
            throw new LengthLimitException(this, "alertText", BoErrorType.TOO_LONG);

        final String serverProcess = getServerProcess();
        // Server process may hold at most 512 characters.
        if (serverProcess != null && serverProcess.length() > 512)
            throw new LengthLimitException(this, "serverProcess", BoErrorType.TOO_LONG);
 
        final String boAffected = getBoAffected();
        // Affected objects may hold at most 256 characters.
        if (boAffected != null && boAffected.length() > 256)
            throw new LengthLimitException(this, "boAffected", BoErrorType.TOO_LONG);
	}
	
	@Override
	public int compareTo(Schedule obj) {
		// A null argument or a null process on the other side sorts this one higher.
		if (obj == null)
			return 1;
		if (obj.serverProcess == null)
			return 1;
		if (serverProcess == null)
			return -1;
		// Operands are swapped, so schedules sort by server process in descending order.
		return obj.serverProcess.compareTo(serverProcess);
	}
	
	@Override
	public String[] getExtraAttributes() {
		// Periods are handled as child objects of the schedule.
		return new String[] { "schedulePeriods" };
	}

	public void setProbableNextStart(Date probableNextStart) {
		this.probableNextStart = probableNextStart;
	}

	public Date getWishedNextStart() {
		return wishedNextStart;
	}

	public void setWishedNextStart(Date wishedNextStart) {
		this.wishedNextStart = wishedNextStart;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the schedule's id, which the scheduler requests name it by
	 */
	public Long getScheduleId() {
		return getId();
	}

	private Long actionCodeTypeId;
	private Long limitValue;
	private Long idAffected;
	private Integer timeoutMinutes;

	public Long getActionCodeTypeId() {
		return actionCodeTypeId;
	}

	public void setActionCodeTypeId(Long actionCodeTypeId) {
		this.actionCodeTypeId = actionCodeTypeId;
	}

	public Long getLimitValue() {
		return limitValue;
	}

	public void setLimitValue(Long limitValue) {
		this.limitValue = limitValue;
	}

	public Long getIdAffected() {
		return idAffected;
	}

	public void setIdAffected(Long idAffected) {
		this.idAffected = idAffected;
	}

	public Integer getTimeoutMinutes() {
		return timeoutMinutes;
	}

	public void setTimeoutMinutes(Integer timeoutMinutes) {
		this.timeoutMinutes = timeoutMinutes;
	}

	public void setBoAffected(String boAffected) {
		this.boAffected = boAffected;
	}

	public void setCheckConcurrent(Boolean checkConcurrent) {
		this.checkConcurrent = checkConcurrent;
	}
}
