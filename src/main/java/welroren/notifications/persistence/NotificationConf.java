/*
 * Holds per-user notification settings and the times of the last email job run and the last
 * periodic job for one organization and user. Its identity is the pair orgId and userId: getIdName
 * returns both names and isSingleKey reports false. isPersistent is overridden to return false.
 */
package welroren.notifications.persistence;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class NotificationConf extends BusinessObject
{
   private static final long serialVersionUID = 20241010002L;

   private static final String[] attributeNames ={ "orgId", "userId", "lastEmailJobRun", "lastPeriodicJob", "userSettings"};

   private Long orgId;
   private Long userId;
   private Date lastPeriodicJob;
   private Date lastEmailJobRun;
   private String userSettings;

   /**
    * Leaves every field null, to be filled through the setters.
    */
   public NotificationConf()
   {
   }

   /**
    * The argument order differs from attributeNames: userSettings comes third, before the two
    * dates, and lastEmailJobRun comes before lastPeriodicJob.
    */
   public NotificationConf(Long orgId, Long userId, String userSettings, Date lastEmailJobRun, Date lastPeriodicJob)
   {
      this.orgId = orgId;
      this.userId = userId;
      this.userSettings = userSettings;
      this.lastEmailJobRun = lastEmailJobRun;
      this.lastPeriodicJob = lastPeriodicJob;
   }

   public void setOrgId(Long orgId)
   {
      this.orgId = orgId;
   }

   public void setUserId(Long userId)
   {
      this.userId = userId;
   }

   public Long getOrgId()
   {
      return orgId;
   }

   public Long getUserId()
   {
      return userId;
   }

   @Override
   public String getIdName()
   {
      // Comma-separated key names, orgId first and then userId.
      return "orgId,userId";
   }

   @Override
   public boolean isPersistent()
   {
      return false;
   }

   @Override
   public boolean isSingleKey()
   {
      return false;
   }


   public Date getLastPeriodicJob()
   {
      return lastPeriodicJob;
   }

   public String getUserSettings()
   {
      return userSettings;
   }

   public Date getLastEmailJobRun()
   {
      return lastEmailJobRun;
   }

   //####################################################################################################

    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }


   public void setLastEmailJobRun(Date lastEmailJobRun) {
      this.lastEmailJobRun = lastEmailJobRun;
   }

   public void setLastPeriodicJob(Date lastPeriodicJob) {
      this.lastPeriodicJob = lastPeriodicJob;
   }

   public void setUserSettings(String userSettings) {
      this.userSettings = userSettings;
   }
}// end NotificationConf
