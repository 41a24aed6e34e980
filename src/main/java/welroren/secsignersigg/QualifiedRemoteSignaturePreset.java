/*
 * Workflow preset for qualified remote signatures: it hands fixed keys to StandardPreset and, when
 * defaults are applied, turns bulk signing on and passes the qualified remote signature action
 * type to applyActionType.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Remote qualified signature preset restricted to the qualified remote signature action type.
 */
public class QualifiedRemoteSignaturePreset extends StandardPreset {

   public QualifiedRemoteSignaturePreset() {
      // The keys go to StandardPreset unchanged, and the third one is empty.
      super("QualifiedRemoteSignatureWorkflowPreset", "89000006", "", "82000006");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_REMOTE_SIGNATURE);
   }
}
