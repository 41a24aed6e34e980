package welroren.secsignersigg;

import welroren.dave.bo.CryptoToken;

/**
 * Access to the table CryptoToken: the crypto tokens (key containers) of the server.
 */
public class CryptoTokenDao extends BaseDao<CryptoToken>
{
    /**
     * The parameter named serverThread takes any DaoConfig, such as DaoConfig.create() for work
     * without a user.
     */
    public CryptoTokenDao(RequestContext currentRequestContext, DaoConfig serverThread)
    {
        super(currentRequestContext, serverThread);
    }

    @Override
    protected CryptoToken createBo() {
        return new CryptoToken();
    }
}
