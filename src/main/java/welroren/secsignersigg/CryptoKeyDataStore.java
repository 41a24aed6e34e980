package welroren.secsignersigg;

import welroren.dave.bo.CryptoKeyData;

/**
 * Access to the table CryptoKeyData: the data blocks of the keys of a crypto token.
 */
public class CryptoKeyDataStore extends BaseDao<CryptoKeyData>
{
    /**
     * The parameter named serverThread takes any DaoConfig, such as DaoConfig.create() for work
     * without a user.
     */
    public CryptoKeyDataStore(RequestContext currentRequestContext, DaoConfig serverThread)
    {
        super(currentRequestContext, serverThread);
    }

    @Override
    protected CryptoKeyData createBo() {
        return new CryptoKeyData();
    }
}
