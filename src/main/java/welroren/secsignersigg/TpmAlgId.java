/*
 * Maps TPM algorithm identifiers to enum constants and back, and supplies a hash implementation
 * for the digest algorithms. fromValue searches values() linearly in declaration order and returns
 * null for an unknown identifier; the parsers in this document turn that null into a parse error
 * or a failure.
 */
package welroren.secsignersigg;

public enum TpmAlgId {
    TPM_ALG_ERROR(0x0),
    TPM_ALG_RSA(0x1),
    TPM_ALG_SHA(0x4),
    /**
     * Shares identifier 0x4 with TPM_ALG_SHA. Because fromValue returns the first match in
     * declaration order, fromValue(0x4) yields TPM_ALG_SHA and never this constant.
     */
    TPM_ALG_SHA1(0x4),
    TPM_ALG_HMAC(0x5),
    TPM_ALG_AES(0x6),
    TPM_ALG_MGF1(0x7),
    TPM_ALG_KEYEDHASH(0x8),
    TPM_ALG_XOR(0xA),
    TPM_ALG_SHA256(0xB),
    TPM_ALG_SHA384(0xC),
    TPM_ALG_SHA512(0xD),
    TPM_ALG_NULL(0x10),
    TPM_ALG_SM3_256(0x12),
    TPM_ALG_SM4(0x13),
    TPM_ALG_RSASSA(0x14),
    TPM_ALG_RSAES(0x15),
    TPM_ALG_RSAPSS(0x16),
    TPM_ALG_OAEP(0x17),
    TPM_ALG_ECDSA(0x18),
    TPM_ALG_ECDH(0x19),
    TPM_ALG_ECDAA(0x1A),
    TPM_ALG_SM2(0x1B),
    TPM_ALG_ECSCHNORR(0x1C),
    TPM_ALG_ECMQV(0x1D),
    TPM_ALG_KDF1_SP800_56A(0x20),
    TPM_ALG_KDF2(0x21),
    TPM_ALG_KDF1_SP800_108(0x22),
    TPM_ALG_ECC(0x23),
    TPM_ALG_SYMCIPHER(0x25),
    TPM_ALG_CAMELLIA(0x26),
    TPM_ALG_CTR(0x40),
    TPM_ALG_OFB(0x41),
    TPM_ALG_CBC(0x42),
    TPM_ALG_CFB(0x43),
    TPM_ALG_ECB(0x44);

    private final int algorithmId;

    TpmAlgId(int algorithmId) {
        this.algorithmId = algorithmId;
    }

    public int getValue() {
        return algorithmId;
    }

    public static TpmAlgId fromValue(int value) {
        for (TpmAlgId algorithm : TpmAlgId.values()) {
            if (algorithm.algorithmId == value) {
                return algorithm;
            }
        }
        return null;
    }


    /**
     * Only the digest constants are accepted; any other constant, such as TPM_ALG_RSA, throws
     * IllegalArgumentException. A new object is created on each call, so each caller gets its own
     * digest state.
     */
    public HashAlgorithm getHashAlgorithm()
    {
        switch (this)
        {
            case TPM_ALG_SHA:
            case TPM_ALG_SHA1:
                return new DigestCalculator();
            case TPM_ALG_SHA256:
                return new Sha256Digest();
            case TPM_ALG_SHA384:
                return new Sha384Digest();
            case TPM_ALG_SHA512:
                return new Sha512Digest();
            default:
                throw new IllegalArgumentException("Can't get hash algorithm for TPM_ALG "+this);
        }
    }
}
