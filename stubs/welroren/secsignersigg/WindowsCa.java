/*
 * Stand-in for a Microsoft Windows certification authority, the server that the certificate
 * profiles name in their Windows CA configuration (winCaConfigName) and at which smart card and
 * soft key certificates are revoked. No Windows CA can be reached from this machine: a revocation
 * is refused with an error that names the certificate and the CA.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

public final class WindowsCa {

    private WindowsCa() {
    }

    /**
     * Revokes the certificate with the serial number at the Windows CA of the configuration.
     *
     * @param reasonCode the CRL reason code of the revocation
     * @throws SecSignerException always: there is no Windows CA here
     */
    public static void revoke(BigInteger serialNumber, String caConfiguration, int reasonCode) throws SecSignerException {
        // Always throws; the real call revokes the certificate at the CA.
        throw new SecSignerException("Cannot revoke the certificate with SN=" + (serialNumber == null ? null : serialNumber.toString(16))
                + " (reason " + reasonCode + ") at the Windows CA '" + caConfiguration + "': no Windows CA can be reached from this server.");
    }
}
