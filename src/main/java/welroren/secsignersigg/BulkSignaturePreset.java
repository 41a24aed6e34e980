/*
 * Defines the bulk signature default preset, which shows bulk signing only, leaves the allowed
 * action type null and sets its common flags itself instead of through applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class BulkSignaturePreset extends StandardPreset {

   public BulkSignaturePreset() {
      super("BulkSignatureWorkflowPreset", "89000024", "", "82001012");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      final Long actionTypeId = WorkflActionType.Type.BULK_SIGNATURE.getId();
      preset.setShowActTermination(true);
      preset.setAllowedActTypeId((Long)null);
      preset.setActive(false);
      preset.setShowBulkSignOnly(true);
      preset.setAllowBulkSign(true);
      // On update, clearFlags and the null overwrite the values set just above, so active,
      // showMenuItem and showActTermination end up null in the rebuilt preset.
      if (update) {
         clearFlags(preset);
         preset.setShowActTermination(null);
      } else {
         resetFlags(preset);
      }

      // The menu item is shown only on creation, and only when the config flag whose number is the
      // BULK_SIGNATURE action type id is enabled.
      if (!update && conf.isFlagEnabled(actionTypeId.intValue())) {
         preset.setShowMenuItem(true);
      }
   }
}
