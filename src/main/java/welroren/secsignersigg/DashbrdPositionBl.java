/*
 * Data access for dashboard position records, with the position numbers 1 to 5 exposed as Integer
 * constants; createBo supplies the empty instance the inherited BaseDao methods fill.
 */
package welroren.secsignersigg;

import welroren.bo.DashbrdPosition;

/**
 * Business Logic for class DashbrdPosition.
 *
 */
public class DashbrdPositionBl extends BaseDao<DashbrdPosition> {

    /**
     * Dashboard positions.
     */
    public static final Integer POSITION_1 = 1;
    public static final Integer POSITION_2 = 2;
    public static final Integer POSITION_3 = 3;
    public static final Integer POSITION_4 = 4;
    public static final Integer POSITION_5 = 5;

    public DashbrdPositionBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected DashbrdPosition createBo() {
        return new DashbrdPosition();
    }
}
