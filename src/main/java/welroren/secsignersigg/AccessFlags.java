/*
 * Carries a set of per-item flags, a free-text comment and two integer values as a serializable
 * transfer object; it holds no logic beyond getters and setters.
 */
package welroren.secsignersigg;

public class AccessFlags extends TransferObject
{
  /**
   * Fixed serialization id, so serialized instances stay compatible as long as it is unchanged.
   */
  private static final long serialVersionUID = -4148005821278662599L;
  /**
   * The primitive fields default to false or 0 until set, so an unset flag cannot be told apart
   * from one explicitly set to false; only comment can be null.
   */
  private boolean autoSign;
  private boolean sendMail;
  private String comment;
  private boolean archived;
  private boolean locked;
  private int priority;
  private int sortOrder;
  
  public boolean isAutoSign()
  {
    return autoSign;
  }
  
  public void setAutoSign(boolean autoSign)
  {
    this.autoSign = autoSign;
  }
  
  public boolean isSendMail()
  {
    return sendMail;
  }
  
  public void setSendMail(boolean sendMail)
  {
    this.sendMail = sendMail;
  }
  
  public String getComment()
  {
    return comment;
  }
  
  public void setComment(String comment)
  {
    this.comment = comment;
  }
  
  public boolean isArchived()
  {
    return archived;
  }
  
  public void setArchived(boolean archived)
  {
    this.archived = archived;
  }
  
  public boolean isLocked()
  {
    return locked;
  }
  
  public void setLocked(boolean locked)
  {
    this.locked = locked;
  }
  
  public int getPriority()
  {
    return priority;
  }
  
  public void setPriority(int priority)
  {
    this.priority = priority;
  }
  
  public int getSortOrder()
  {
    return sortOrder;
  }
  
  public void setSortOrder(int sortOrder)
  {
    this.sortOrder = sortOrder;
  }
}
