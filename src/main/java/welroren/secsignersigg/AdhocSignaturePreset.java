/*
 * Defines a server-default preset that switches on every display tab and option flag, bulk signing
 * included, and needs no data process rights.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public class AdhocSignaturePreset extends StandardPreset {

   public AdhocSignaturePreset() {
      // The same string is passed as fallback name and as preset type, so it is both the second
      // lookup key and the menu item name.
      super("AdhocSignatureWorkflowPreset", "70004745", "70004746", "70004745");
   }

   /**
    * This method does not call applyActionType, so the allowed action type stays unset and active,
    * showMenuItem and showActTermination are not nulled on update.
    */
   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      preset.setShowTabAdvanced(true);
      preset.setShowTabProfile(true);
      preset.setShowTabAuth(true);
      preset.setShowTabRestriction(true);
      preset.setShowTabSignerEmail(true);
      preset.setShowTabSigPage(true);
      preset.setShowTabFormRequest(true);
      preset.setShowTabUpload(true);
      preset.setShowTabProcuration(true);
      preset.setAllowTypeSelect(true);
      preset.setAllowName(true);
      preset.setShowMntOrderSigner(true);
      preset.setShowPosEditSigner(true);
      preset.setShowName(true);
      preset.setShowEmailTemplates(true);
      preset.setShowSealSettings(true);
      preset.setShowInformSettings(true);
      preset.setShowManager(true);
      preset.setShowNote(true);
      preset.setShowActTermination(true);
      preset.setAllowBulkSign(true);
   }

   /**
    * Returning an empty list instead of StandardPreset's two names makes createPreset return
    * before it maps any user group to this preset.
    */
   @Override
   public List<String> getRequiredDataProcesses() {
      return Collections.emptyList();
   }

}
