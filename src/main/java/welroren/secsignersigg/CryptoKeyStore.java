package welroren.secsignersigg;

import welroren.dave.bo.CryptoKey;

/**
 * Access to the table CryptoKey: the keys of a crypto token.
 */
public class CryptoKeyStore extends BaseDao<CryptoKey>
{
    public CryptoKeyStore(RequestContext currentRequestContext, DaoConfig serverThread)
    {
        super(currentRequestContext, serverThread);
    }

    /**
     * Returns a new, empty CryptoKey each time it is called.
     */
    @Override
    protected CryptoKey createBo() {
        return new CryptoKey();
    }
}
