/*
 * Workflow preset for remote digital seals, built like the other StandardPreset subclasses: fixed
 * constructor keys, bulk signing turned on, and the qualified remote seal action type passed to
 * applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Remote digital seal preset restricted to the qualified remote seal action type.
 */
public class RemoteSealPreset extends StandardPreset {

   public RemoteSealPreset() {
      super("RemoteSealWorkflowPreset", "89000014", "", "82000007");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_REMOTE_SEAL);
   }
}
