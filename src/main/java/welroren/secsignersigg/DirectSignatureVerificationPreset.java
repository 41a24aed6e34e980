/*
 * Defines the direct preset for verifying signatures: its defaults set the view-and-check action
 * type, and it requires the single signature verification data process.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Direct signature verification preset; it is available only to groups holding the signature
 * verification right.
 */
public class DirectSignatureVerificationPreset extends DirectPreset {

   public DirectSignatureVerificationPreset() {
      super("DirectSignatureVerificationWorkflowPreset", "70000996: 89000000", "", "82001009");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Only the action type is set here; unlike the direct signing presets, the bulk signing flag
      // is left as it is.
      applyActionType(conf, preset, update, WorkflActionType.Type.VIEW_AND_CHECK);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      // A group must hold this one data process for the preset to apply to it.
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
   }
}
