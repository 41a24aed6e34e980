package welroren.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

/**
  * Logs scheduling activities.
  */
public class ScheduleLog extends BusinessObject
{

	/**
	 * Log entry for one run of a schedule on one server.
	 */
	private static final long serialVersionUID = 100015L;
	
	/*
	 * Parameters for defining Id:
	 */
	
	/**
	 * ScheduleId
	 */
	private Long scheduleId;
	
	/**
	 * Timestamp
	 */
	private Date timestamp;
	
	/**
	 * secpkiServer
	 */
	private Long secpkiServerId;
	
	/*
	 * Regular values:
	 */
	
	/**
	 * Date of start of task execution
	 */
	private Date dateStart;
	
	/**
	 * Date of end of task execution
	 */
	private Date dateEnd;  
	
	/**
	 * Date of abort  of task execution
	 */
	private Date dateAbort;

  
	private static final String attributeNames[] =
	{
  	"scheduleId",     // 0 
  	"timestamp",      // 1
  	"secpkiServerId", // 2
  	"dateStart",      // 3
  	"dateEnd",        // 4
  	"dateAbort",      // 5
  	}; 
	
	@Override
	public boolean isPersistent() {
		return false;
	}

	/**
	 * Returns the names of BO attributes
	 * 
	 * @return a String array containing BO attribute names
	 */
	@Override
	public String[] defAttributes() {
			return attributeNames;
	}
	
  
	/**
	 * set Id of schedule entry
	 */
	public void setScheduleId(Long id) {
		this.scheduleId = id; 
	}
  
	/**
	 * set timestamp
	 */
	public void setTimestamp(Date d) {
		this.timestamp = d;
	}
  
	/**
	 * set secpki server id
	 */
	public void setSecpkiServerId(Long s) {
		this.secpkiServerId = s;
	}
	
	/**
	 * get start date of task execution
	 */
	public Date getDateStart() {
		return dateStart;
	}
  
	/**
	 * set start date of task execution
	 */
	public void setDateStart(Date s) {
		this.dateStart = s;
	}
	
	/**
	 * get end date of task execution
	 */
	public Date getDateEnd() {
		return dateEnd;
	}
  
	/**
	 * set end date of task execution
	 */
	public void setDateEnd(Date d) {
		this.dateEnd = d;
	}
	
	/**
	 * get abort date of task execution
	 */
	public Date getDateAbort() {
		return dateAbort;
	}
   
	/**
	 * get id of BO
	 *
	 * @return unique id
	 */
	@Override
	public String getIdName() {
		// Composite key of schedule, timestamp and server; "Timestamp" is capitalised unlike the
		// field and attribute name.
		return "scheduleId,Timestamp,secpkiServerId";
	}
  
	

	public Long getScheduleId() {
		return scheduleId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Long getSecpkiServerId() {
		return secpkiServerId;
	}

	public void setDateAbort(Date dateAbort) {
		this.dateAbort = dateAbort;
	}
}
