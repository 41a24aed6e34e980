/*
 * Parses a TPM certify attestation structure into extraData, the attested name, and the algorithm
 * named by that name's first two bytes. The constructor checks the leading constant and the
 * structure tag. It reads each field at an offset built from the preceding length prefixes.
 * Finally it requires the buffer length to equal the computed end exactly, so extra or missing
 * bytes are rejected.
 */
package welroren.secsignersigg;

public class TpmCertInfo {
    /**
     * Four-byte constant compared with the unsigned 32-bit value read at offset 0.
     */
    private static long TPM_GENERATED_MAGIC = ArrayUtils.bytesToLong(new byte[]{(byte)0xff, 0x54, 0x43, 0x47});

    private byte[] extraData;
    private byte[] attestedName;
    private TpmAlgId attestedType;

    public TpmCertInfo(byte[] data) {
        long m = ArrayUtils.readUInt32(data, 0);
        if(m != TPM_GENERATED_MAGIC)
        {
            throw new IllegalArgumentException("Can't verify attStmt because certInfo doesn't start with TPM_GENERATED_VALUE magic value");
        }
        int type = ArrayUtils.readUInt16(data, 4);
        if(type != TpmStructureTag.TPM_ST_ATTEST_CERTIFY.getCode()) {
            throw new IllegalArgumentException("Can't verify attStmt because certInfo type is not TPM_ST_ATTEST_CERTIFY but "+TpmStructureTag.fromCode(type) + "("+type+")");
        }
        // skip 4[magic]+2[type]
        int qualifiedSignerLen = ArrayUtils.readUInt16(data, 6);
        // skip 4[magic]+2[type]+2+qualifiedSignerLen
        int extraDataLen = ArrayUtils.readUInt16(data, 6+2+qualifiedSignerLen);
        this.extraData = new byte[extraDataLen];
        System.arraycopy(data, 6+2+qualifiedSignerLen+2, this.extraData, 0, this.extraData.length);

        // skip 4[magic]+2[type]+2[qualifiedSigner]+2qualifiedSignerLen+2extraDataLen+extraDataLen+clockInfo [4+4+8+1=17]+firmwareVersion [8]
        int namePos = 6+2+qualifiedSignerLen+2+extraDataLen+17+8;
        int nameLen = ArrayUtils.readUInt16(data, namePos);
        //    TPMU_NAME is a union where the TPMT_HA digest contains a TPMI_ALG_HASH (2 bytes) followed by the digest.
        this.attestedName = new byte[nameLen];
        System.arraycopy(data, namePos+2, this.attestedName, 0, this.attestedName.length);
        // fromValue returns null for an unknown identifier; the verifier then fails when it asks
        // this null type for a hash.
        this.attestedType = TpmAlgId.fromValue( ArrayUtils.readUInt16(this.attestedName, 0) );

        //the qualifiedName is only read for the length check
        // skip 4[magic]+2[type]+2[qualifiedSigner]+2qualifiedSignerLen+2extraDataLen+extraDataLen+clockInfo [4+4+8+1=17]+firmwareVersion [8]+2[nameLen]+nameLen
        int qualifiedNamePos = namePos+2+nameLen;
        int qualifiedNameLen = ArrayUtils.readUInt16(data, qualifiedNamePos);

        // The qualified name bytes are not stored, but their length is counted, so the buffer must
        // end exactly after them.
        if(data.length != 6+2+qualifiedSignerLen+2+extraDataLen+17+8+2+nameLen+2+qualifiedNameLen)
        {
            throw new IllegalArgumentException("Can't verify attStmt because certInfo length ("+data.length+") doesn't match expected length ("+(6+2+qualifiedSignerLen+2+extraDataLen+17+8+2+nameLen+2+qualifiedNameLen)+")");
        }
    }

    public byte[] getExtraData() {
        return extraData;
    }

    public byte[] getAttestedName() {
        return attestedName;
    }

    public TpmAlgId getType()
    {
        return this.attestedType;
    }
}
