/*
 * Abstract base for status history entries: it stores the status text, when it changed, the
 * numeric id of who changed it and a comment, with plain getters and setters. Subclasses must
 * supply getOrder, and they can reach the fields directly since all of them are protected. No
 * validate or attribute list is defined here, so both come from subclasses or BusinessObject.
 */
package welroren.mobile.portal.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public abstract class StatusHstry extends BusinessObject
{
   private static final long serialVersionUID = 100001L;

   protected String   status;
   protected Date     changedAt;
   protected Long     changedBy;
   protected String   comment;

   //==============================================================================================

   public String getStatus()
   {
      return status;
   }

   public void setStatus(String aStatus)
   {
      status = aStatus;
   }

   //==============================================================================================

   public Date getChangedAt()
   {
      return changedAt;
   }

   public void setChangedAt(Date aChangedAt)
   {
      changedAt = aChangedAt;
   }

   //==============================================================================================

   public Long getChangedBy()
   {
      return changedBy;
   }

   public void setChangedBy(Long aChangedBy)
   {
      changedBy = aChangedBy;
   }

   //==============================================================================================

   public String getComment()
   {
      return comment;
   }

   public void setComment(String aComment)
   {
      comment = aComment;
   }

   //==============================================================================================

   public abstract int getOrder();

   /** The folder an entry moved to, as the portal messages carry it; not a persisted attribute. */
   protected Long     targetFolderId;

   /**
    * Plain accessor; nothing here fills targetFolderId, so it stays null until a caller sets it.
    */
   public Long getTargetFolderId()
   {
      return targetFolderId;
   }

   public void setTargetFolderId(Long aTargetFolderId)
   {
      targetFolderId = aTargetFolderId;
   }
}// end of StatusHstry
