package welroren.bo;

import welroren.secsignersigg.BusinessObject;

/**
  * Lock on a schedule entry.
  */
public class ScheduleLock extends BusinessObject
{

  /**
   * Lock on a schedule entry, not persistent; the third attribute name has no field in this class.
   */
  private static final long serialVersionUID = 100007L;
  
  /**
   * Id of the schedule entry which should be locked.
   *
   */
  private Long scheduleId;
  
  
  /**
   * The date when the lock was created
   *
   */
  private Long dateCreated; 
  
  /**
   * Id of the SecPKI server which holds the lock
   *
   */
  private Long secpkiserverId;
  
  
  private static final String attributeNames[] =
  	{
  	"scheduleId",     // 0
  	"dateCreated",    // 1
  	"secpkiserverId", // 2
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
   * get Id of schedule entry which should be locked
   */
  public Long getScheduleId() {
	return scheduleId;
  }
  
  /**
   * set Id of schedule entry which should be locked
   */
  public void setScheduleId(Long id) {
	this.scheduleId = id;
  }
  
  /**
   * get creation date
   */
  public Long getDateCreated() {
	return dateCreated;
  }
  
  /**
   * set creation date
   */
  public void setDateCreated(Long d) {
	this.dateCreated = d;
  }


  /**
   * get Id of the SecPKI server which holds the lock
   */
  public Long getSecpkiserverId() {
	return secpkiserverId;
  }
  
  /**
   * set Id of the SecPKI server which holds the lock
   */
  public void setSecpkiserverId(Long id) {
	this.secpkiserverId = id;
  }
}
