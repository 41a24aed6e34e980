/*
 * Defines the advanced signature default preset, which allows bulk signing and limits the preset
 * to that single action type.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedSignaturePreset extends StandardPreset {

   public AdvancedSignaturePreset() {
      // The description is empty, so the stored info text is empty.
      super("AdvancedSignatureWorkflowPreset", "89000002", "", "82000001");
   }

   /**
    * Inherits StandardPreset's two required data processes for group mapping on creation.
    */
   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.ADVANCED_SIGNATURE);
   }
}
