package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Ad hoc preset that switches on every single-letter flag that buildPreset first sets to false,
 * and a few more.
 */
public class AdhocSignaturePreset extends StandardPreset {

   public AdhocSignaturePreset() {
      // The fallback name and the preset type use the same value, so a lookup by fallback name
      // matches the same string as the type.
      super("AdhocSignatureWorkflowPreset", "70004745", "70004746", "70004745");
   }

   @Override
   public void applyDefaults(final WorkflowConf conf, final WorkflowPreset preset, final boolean update) {
      // Runs after buildPreset has set these flags to false, so each call here overrides that
      // default; calling it anywhere before would be undone.
      preset.g(true);
      preset.n(true);
      preset.h(true);
      preset.i(true);
      preset.j(true);
      preset.k(true);
      preset.l(true);
      preset.m(true);
      preset.x(true);
      preset.e(true);
      preset.f(true);
      preset.o(true);
      preset.p(true);
      preset.q(true);
      preset.r(true);
      preset.s(true);
      preset.t(true);
      preset.u(true);
      preset.v(true);
      preset.w(true);
      preset.z(true);
   }

   /**
    * Returns an empty list, so createPreset maps this preset to no user group.
    */
   @Override
   public List<String> getRequiredDataProcesses() {
      return Collections.emptyList();
   }

}
