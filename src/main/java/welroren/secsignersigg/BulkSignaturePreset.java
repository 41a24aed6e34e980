package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Bulk preset that manages its flags directly and does not go through applyActionType.
 */
public class BulkSignaturePreset extends StandardPreset {

   public BulkSignaturePreset() {
      super("BulkSignatureWorkflowPreset", "89000024", "", "82001012");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      final Long actionTypeId = WorkflActionType.Type.BULK_SIGNATURE.getId();
      preset.w(true);
      // The Long cast picks the action type overload; null leaves the preset without a fixed
      // action type.
      preset.b((Long)null);
      preset.a(false);
      preset.y(true);
      preset.z(true);
      // Same common flag handling as applyActionType, repeated here because that method is not
      // called.
      if (update) {
         clearFlags(preset);
         preset.w(null);
      } else {
         resetFlags(preset);
      }

      // Only on creation, and only when the org configuration enables the bulk action type, is the
      // flag turned on; updates never change it.
      if (!update && conf.b(actionTypeId.intValue())) {
         preset.b(true);
      }
   }
}
