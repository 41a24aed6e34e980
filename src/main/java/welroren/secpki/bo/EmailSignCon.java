package welroren.secpki.bo;

import java.util.Date;

/**
 * Adds no fields; all behaviour comes from EmailCondition.
 */
public class EmailSignCon extends EmailCondition {

  private static final long serialVersionUID = 100003L;

  

  public Date getDateCreated() {
    return getStartDate();
  }

  public void setDateCreated(Date dateCreated) {
    setStartDate(dateCreated);
  }

  public Long getCreatedBy() {
    return getTypeId();
  }

  public void setCreatedBy(Long createdBy) {
    setTypeId(createdBy);
  }
}
