package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Direct variant of the local simple preset; it is available only to groups holding the local
 * simple signature right.
 */
public class DirectSimpleSignaturePreset extends DirectPreset {

   public DirectSimpleSignaturePreset() {
      super("DirectSimpleSignatureWorkflowPreset", "70000996: 89000001", "", "82001000");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Bulk signing is always allowed for this preset, whether or not update is set.
      preset.setAllowBulkSign(Boolean.TRUE);
      applyActionType(conf, preset, update, WorkflActionType.Type.SIMPLE_SIGNATURE);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      // Exactly one data process is required; the returned list cannot be modified.
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
   }
}
