/*
 * Holds the name, status text, optional detail and completion flag of one signing task as a
 * serializable value.
 */
package welroren.secsignersigg;

import java.io.Serializable;

/**
 * The status of a single signing task.
 */
public class SigningTaskStatus
  implements
    Serializable
{
  private static final long serialVersionUID = 20190611001L;

  private String name;
  private String status;
  private String detail;
  private Boolean done;

  public void setName(java.lang.String name) { this.name = name; }
  public java.lang.String getName() { return this.name; }
  
  public void setStatus(java.lang.String status) { this.status = status; }
  public java.lang.String getStatus() { return this.status; }
  
  public void setDone(java.lang.Boolean done) { this.done = done; }
  public java.lang.Boolean getDone() {
   // An unset flag reads as FALSE, so callers never get null here.
   return null == this.done? Boolean.FALSE:
     done;
  }
  
  @Override
  public String toString () {
    // Reads the raw field, so an unset flag prints as null; detail is left out.
    return name + " (done: " + done + ", status: " + status + ")";
  }


  public String getDetail() {
    return detail;
  }

  public void setDetail(String detail) {
    this.detail = detail;
  }
}
