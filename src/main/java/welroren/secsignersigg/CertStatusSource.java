package welroren.secsignersigg;

/**
 * A source of certificate status information, looked up by the encoded certificate.
 */
public interface CertStatusSource
{
    /**
     * Returns the status information held for the given certificate, or null.
     */
    public CertStatusInfo digest(byte[] certBytes);
}
