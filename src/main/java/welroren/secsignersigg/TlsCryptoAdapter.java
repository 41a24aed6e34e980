package welroren.secsignersigg;

/**
 * The credentials of a TLS server certificate chain: signs the key exchange parameters and
 * decrypts the pre-master secret that a client encrypts with the server's RSA key.
 */
public class TlsCryptoAdapter extends TlsAuthenticatorAdapter implements TlsTicketDecryptor
{
    private SoftKeyReader key;


    public TlsCryptoAdapter( SoftKeyReader key )
    {
        super( key );
        // The key is kept here as well, because decrypt uses it directly.
        this.key = key;
    }


    @Override
    public byte[] decrypt( byte[] encrypted ) throws TlsException
    {
        try
        {
            return this.key.decrypt( encrypted );
        }
        catch( final SecSignerException e )
        {
            // The exception is logged with its stack first, because only its message goes into the
            // TlsException and the cause is not chained.
            Logger.logException( e );
            throw new TlsException( e.getMessage() );
        }
    }
}
