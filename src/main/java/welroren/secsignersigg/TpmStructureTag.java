/*
 * Maps TPM 2.0 structure tag codes to constants: getCode gives the number for a constant, and
 * fromCode finds the constant for a number.
 */
package welroren.secsignersigg;

public enum TpmStructureTag {
    TPM_ST_RSP_COMMAND(0x00c4),
    TPM_ST_NULL(0x8000),
    TPM_ST_NO_SESSIONS(0x8001),
    TPM_ST_SESSIONS(0x8002),
    TPM_ST_ATTEST_NV(0x8014),
    TPM_ST_ATTEST_COMMAND_AUDIT(0x8015),
    TPM_ST_ATTEST_SESSION_AUDIT(0x8016),
    TPM_ST_ATTEST_CERTIFY(0x8017),
    TPM_ST_ATTEST_QUOTE(0x8018),
    TPM_ST_ATTEST_TIME(0x8019),
    TPM_ST_ATTEST_CREATION(0x801A),
    TPM_ST_CREATION(0x8021),
    TPM_ST_VERIFIED(0x8022),
    TPM_ST_AUTH_SECRET(0x8023),
    TPM_ST_HASHCHECK(0x8024),
    TPM_ST_AUTH_SIGNED(0x8025),

    TPM_ST_FU_MANIFEST(0x8029);

    TpmStructureTag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Declared after the constructor but still final, so it is assigned once for each constant.
     */
    private final int code;

    /**
     * Returns null for an unlisted code. For example, 0x8020 lies between TPM_ST_ATTEST_CREATION
     * and TPM_ST_CREATION but has no constant.
     */
    public static TpmStructureTag fromCode(int code) {
        for (TpmStructureTag v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        return null;
    }
}
