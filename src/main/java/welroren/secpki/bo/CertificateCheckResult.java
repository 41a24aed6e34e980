package welroren.secpki.bo;

import java.io.Serializable;

/**
 * Result of the check of a signer's certificate.
 */
public class CertificateCheckResult implements Serializable {

    private static final long serialVersionUID = 100132L;
}
