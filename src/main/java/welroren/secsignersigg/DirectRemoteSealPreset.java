package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Direct variant of the remote seal preset; it is available only to groups holding the remote
 * digital seal right.
 */
public class DirectRemoteSealPreset extends DirectPreset {

   public DirectRemoteSealPreset() {
      super("DirectRemoteSealWorkflowPreset", "70000996: 89000014", "", "82001007");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Bulk signing is always allowed for this preset, whether or not update is set.
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_REMOTE_SEAL);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      // Exactly one data process is required; the returned list cannot be modified.
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
   }
}
