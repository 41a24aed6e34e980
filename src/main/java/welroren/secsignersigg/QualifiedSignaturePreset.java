/*
 * Workflow preset for local qualified signatures: fixed keys go to StandardPreset, and applying
 * defaults enables bulk signing before passing the qualified signature action type to
 * applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Local qualified signature preset restricted to the qualified signature action type.
 */
public class QualifiedSignaturePreset extends StandardPreset {

   public QualifiedSignaturePreset() {
      super("QualifiedSignatureWorkflowPreset", "89000003", "", "82000002");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // conf, preset and the update flag reach applyActionType unchanged; only the action type
      // sets this preset apart from the other presets here.
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_SIGNATURE);
   }
}
