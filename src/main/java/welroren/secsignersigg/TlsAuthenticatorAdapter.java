/*
 * Adapts a SignatureService to the TLS Authentication interface: the certificate list comes from
 * listSignatures, signatures from the authentication key, and the signature requirement from
 * whether an elliptic curve key exists. Every failure is logged and rethrown as a TlsException
 * that carries only the original message.
 */
package welroren.secsignersigg;

/**
 * TLS service authentication using an existing SignatureService instance.
 */
public class TlsAuthenticatorAdapter implements Authentication
{
    private SignatureService authenticator;


    public TlsAuthenticatorAdapter( SignatureService adapter )
    {
        this.authenticator = adapter;
    }


    @Override
    public X509Cert[] getCertificates() throws TlsException
    {
        try
        {
            return this.authenticator.listSignatures();
        }
        catch( final Exception e )
        {
            Logger.logException( e );
            throw new TlsException( e.getMessage() );
        }
    }


    @Override
    public byte[] calculateSignature( byte[] hash, HashAlgorithm a, boolean pss ) throws TlsException
    {
        try
        {
            // With no hash algorithm the hash is passed on unchanged as digestInfo; otherwise it
            // is wrapped by RsaPadding.encodeDigestInfo for that algorithm.
            final byte[] digestInfo = ( null == a ) ? hash :
                RsaPadding.encodeDigestInfo( hash, a );
            // Both the raw hash and the encoded form are handed over together with the algorithm
            // and the PSS flag.
            final byte[] signature = authenticator.signWithAuthenticationKey( hash, digestInfo, a, pss, false );
            return signature;
        }
        catch( final Exception e )
        {
            Logger.logException( e );
            throw new TlsException( "TLS signature failed: " + e.getMessage() );
        }
    }


    @Override
    public boolean requiresSignature() throws TlsException
    {
        try
        {
            // The result of hasEcKey decides whether a signature is required.
            return authenticator.hasEcKey();
        }
        catch( SecSignerException ex )
        {
            Logger.logException( ex );
            throw new TlsException( "Could not check if the TLS client authenticator has an elliptic curve key." + ex.getMessage() );
        }
    }
}
