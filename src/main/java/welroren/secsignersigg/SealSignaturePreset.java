/*
 * Builds a StandardPreset from fixed identifiers; applying its defaults turns on bulk signing for
 * the preset, then hands the qualified seal type to the inherited applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Local digital seal preset restricted to the qualified seal action type.
 */
public class SealSignaturePreset extends StandardPreset {

   public SealSignaturePreset() {
      super("SealSignatureWorkflowPreset", "89000004", "", "82000003");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setAllowBulkSign(true);
      // The update flag is passed on unchanged, so StandardPreset decides how it is used.
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_SEAL);
   }
}
