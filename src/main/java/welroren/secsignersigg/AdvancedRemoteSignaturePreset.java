/*
 * Defines the advanced remote signature default preset, which allows bulk signing and limits the
 * preset to that single action type.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdvancedRemoteSignaturePreset extends StandardPreset {

   public AdvancedRemoteSignaturePreset() {
      // The description is empty, so the stored info text is empty.
      super("AdvancedRemoteSignatureWorkflowPreset", "89000005", "", "82000005");
   }

   /**
    * The order matters little here, since applyActionType does not touch allowBulkSign.
    */
   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.ADVANCED_REMOTE_SIGNATURE);
   }
}
