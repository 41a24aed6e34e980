/*
 * Defines the direct timestamp preset: its defaults set the timestamp action type, and it requires
 * the single timestamp data process.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Direct timestamp preset; it is available only to groups holding the timestamp right.
 */
public class DirectTimestampPreset extends DirectPreset {

   public DirectTimestampPreset() {
      super("DirectTimestampWorkflowPreset", "70000996: 89000016", "", "82001008");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // No bulk signing flag is set here, in contrast to the direct signing presets, so an
      // existing value stays unchanged.
      applyActionType(conf, preset, update, WorkflActionType.Type.TIMESTAMP);
   }

   @Override
   public List<String> getRequiredDataProcesses() {
      return Collections.singletonList("welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
   }
}
