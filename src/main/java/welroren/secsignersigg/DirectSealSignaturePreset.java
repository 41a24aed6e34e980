package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Direct variant of the local seal preset; it is available only to groups holding the local digital
 * seal right.
 */
public class DirectSealSignaturePreset extends DirectPreset {

   public DirectSealSignaturePreset() {
      super("DirectSealSignatureWorkflowPreset", "70000996: 89000004", "", "82001003");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Bulk signing is always allowed for this preset, whether or not update is set.
      preset.setAllowBulkSign(true);
      applyActionType(conf, preset, update, WorkflActionType.Type.QUALIFIED_SEAL);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      // Exactly one data process is required; the returned list cannot be modified.
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
   }
}
