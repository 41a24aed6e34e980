package welroren.secsignersigg;

import welroren.secpki.bo.SecPKIAdmin;

/**
 * Data access for the SecPKIAdmin business objects, the SecPKI settings of an organisation; all
 * behaviour comes from BusinessLogic.
 */
public class SecPKIAdminDao extends BusinessLogic<SecPKIAdmin> {

    public SecPKIAdminDao(RequestContext context, SecAppServerThread session)
    {
        super(context,session);
    }


    @Override
	protected SecPKIAdmin createBo() {
		return new SecPKIAdmin();
	}

}
