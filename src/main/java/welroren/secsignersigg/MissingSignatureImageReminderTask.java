/*
 * Runs a per-organisation scheduled job that sends reminders about missing fixed signature images.
 * applySchedule switches each organisation's schedule on or off from its workflow settings, and
 * execute sends the reminders for a due schedule.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.workflow.bo.WorkflowConf;

/**
 * Reminds users without a fixed signature image to add one.
 */
public class MissingSignatureImageReminderTask extends DefaultOrgSchedule
{
   public MissingSignatureImageReminderTask()
   {
      super("welroren.user.bl.SigImgBL.sendMissingFixedSignatureReminders",
            "Remind users of missing fixed signature images");
   }


   @Override
   protected boolean isEnabled(RequestContext context)
   {
      // The whole task is off unless the licence enables workflows.
      return context.getLicence().isWorkflowEnabled();
   }


   @Override
   protected void applySchedule(Long orgId, OrgScheduleDao dao, RequestContext context, Connection conn) throws SecSignerException, SQLException
   {
      WorkflowConf conf = new WorkflowConfService(context, null).getConfigWithOverrides(orgId, conn);
      // All three settings must hold: the feature flag set and both day counts above zero; a zero
      // in either count switches the schedule off.
      boolean active = conf.getBooleanSetting("fixed_signature_image_enabled")
            && conf.getIntSetting("fixed_signature_images_activated_from_days") > 0
            && conf.getIntSetting("fixed_signature_images_activated_from_days_reminder") > 0;

      // The result is stored for this organisation, so the schedule follows any later change of
      // these settings.
      setScheduleActive(active, orgId, dao, conn);
   }


   @Override
   protected void execute(OrgSchedule schedule, RequestContext context, Connection conn) throws SecSignerException, SQLException, BoException
   {
      SigImgService sigImgService = new SigImgService(context, null);
      // The run is a no-op when the licence does not allow the reminder.
      if (sigImgService.isFixedReminderEnabled())
         sigImgService.sendMissingFixedSignatureReminders(schedule, conn);
   }
}
