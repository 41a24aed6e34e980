/*
 * Base for non-direct presets: every subclass needs the template-use and workflow-start data
 * process rights unless it overrides the list.
 */
package welroren.secsignersigg;

import java.util.List;

public abstract class StandardPreset extends WorkflowPresetDefaults {
   protected StandardPreset(final String name, final String fallbackName, final String description, final String presetType) {
      super(name, fallbackName, description, presetType);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      return CollectionUtils.unmodifiableListOf(new String[]{"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
            , "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"});
   }
}
