package welroren.secsignersigg;

import welroren.workflow.bo.WrflPfStepChange;

/**
 * Data access for WrflPfStepChange records, reusing BaseDao with createBo supplying new empty
 * instances.
 */
public class PfStepChangeDao extends BaseDao<WrflPfStepChange> {

  public PfStepChangeDao(RequestContext c, DaoConfig session) {
    super(c, session);
  }

  @Override
  protected WrflPfStepChange createBo() {
    return new WrflPfStepChange();
  }

}
