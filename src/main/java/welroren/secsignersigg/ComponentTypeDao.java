/*
 * Binds the generic base DAO to ComponentType, with createBo supplying each new empty instance.
 */
package welroren.secsignersigg;

import welroren.forms.bo.ComponentType;

public class ComponentTypeDao extends BaseDao<ComponentType>
{

    public ComponentTypeDao( final RequestContext serviceContext, final DaoConfig secSignIDSrvconf )
    {
        super( serviceContext, secSignIDSrvconf );
    }

    @Override
    protected ComponentType createBo()
    {
        return new ComponentType();
    }
}
