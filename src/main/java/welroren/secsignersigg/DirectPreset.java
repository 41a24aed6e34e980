/*
 * Base for direct presets: it keeps the inherited action type handling and then marks the preset
 * for direct signature, overriding the false that buildPreset sets first.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

public abstract class DirectPreset extends WorkflowPresetDefaults {

   protected DirectPreset(final String presetName, final String fallbackNames, final String presetDesc, final String presetType) {
      super(presetName, fallbackNames, presetDesc, presetType);
   }

   @Override
   protected void applyActionType(final WorkflowConf conf, final WorkflowPreset preset, final boolean update, final WorkflActionType.Type type) {
      super.applyActionType(conf, preset, update, type);
      preset.setDirectSignature(true);
   }
}
