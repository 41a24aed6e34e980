/*
 * Defines the direct qualified remote signature default preset: bulk signing allowed, a single
 * action type, direct signature set by DirectPreset, and one required data process.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class DirectQualifiedRemoteSignaturePreset extends DirectPreset {

   public DirectQualifiedRemoteSignaturePreset() {
      super("DirectQualifiedRemoteSignatureWorkflowPreset", "70000996: 89000006", "", "82001006");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Goes through DirectPreset.applyActionType, which sets directSignature to true after the
      // base flags.
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_REMOTE_SIGNATURE);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
   }

}
