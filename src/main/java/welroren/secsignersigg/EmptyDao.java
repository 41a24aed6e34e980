/*
 * A BaseDao subclass whose createBo returns null instead of an object.
 */
package welroren.secsignersigg;

public class EmptyDao extends BaseDao {

    @Override
    protected BusinessObject createBo() {
        return null;
    }

    @SuppressWarnings("unused")
	class ReservedMarker {
	}

}
