/*
 * Maps TPM 2.0 elliptic curve identifiers to constants, and fromCode looks a constant up by its
 * number.
 */
package welroren.secsignersigg;

/**
 * Elliptic curves in TPM 2.0.
 */

public enum TpmEccCurve {
    TPM_ECC_NONE(0x0000),
    TPM_ECC_NIST_P192(0x0001),
    TPM_ECC_NIST_P224(0x0002),
    TPM_ECC_NIST_P256(0x0003),
    TPM_ECC_NIST_P384(0x0004),
    TPM_ECC_NIST_P521(0x0005),
    TPM_ECC_BN_P256(0x0010),
    TPM_ECC_BN_P638(0x0011),
    TPM_ECC_SM2_P256(0x0020);

    private final int code;

    TpmEccCurve(int code) {
        this.code = code;
    }

    /**
     * Scans every constant in turn. An unlisted code such as 0x0006 yields null rather than an
     * exception.
     */
    public static TpmEccCurve fromCode(int code) {
        for (TpmEccCurve v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }
}
