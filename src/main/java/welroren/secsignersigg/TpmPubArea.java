/*
 * Parses a TPM public area, accepting only RSA and ECC keys with no symmetric algorithm and, for
 * ECC, no key derivation function. The constructor reads type and nameAlg and skips
 * objectAttributes and the authPolicy by its length prefix. It then reads the type-specific
 * parameters and the unique field. The buffer is rejected unless its length equals the computed
 * end. Only type and unique are exposed; for ECC, unique is stored as x followed by y with their
 * length prefixes removed.
 */
package welroren.secsignersigg;

public class TpmPubArea {
    private TpmAlgId type;
    private TpmAlgId scheme;
    private TpmAlgId nameAlg;
    private int symmetricKeySize;
    private long exponent;
    private TpmEccCurve curveId;

    private byte[] unique;

    public TpmPubArea(byte[] data) {
        //make sure the pubArea doesn't contain any parameters which are not supported
        this.type = TpmAlgId.fromValue( ArrayUtils.readUInt16(data, 0) );
        if(this.type == null)
        {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea type is not a member of TPM_ALG but has value "+ArrayUtils.readUInt16(data, 0));
        }
        this.nameAlg = TpmAlgId.fromValue( ArrayUtils.readUInt16(data, 2) );
        if(this.nameAlg == null)
        {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea nameAlg is not a member of TPM_ALG but has value "+ArrayUtils.readUInt16(data, 2));
        }
        // skip 2[type]+2[nameAlg]+4[objectAttributes]
        int authPolicyLen = ArrayUtils.readUInt16(data, 2+2+4);
        // symmetric = TPM_ALG_NULL
        int symmetric = ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen);
        if(symmetric != TpmAlgId.TPM_ALG_NULL.getValue())
        {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea parameter symmetric is not TPM_ALG_NULL but "+TpmAlgId.fromValue(symmetric)+"("+symmetric+")");
        }
        // Any identifier that fromValue recognizes is accepted as the scheme.
        this.scheme = TpmAlgId.fromValue( ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2) );
        if(this.scheme == null)
        {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea scheme is not a member of TPM_ALG but has value "+ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2));
        }

        int uniquePos;
        if(this.type == TpmAlgId.TPM_ALG_RSA)
        {
            //keyBits
            this.symmetricKeySize = ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2+2);
            // In the 32-byte authPolicy example, keyBits is at 46 and the four-byte exponent at
            // 48, so the unique length prefix is at 52.
            this.exponent = ArrayUtils.readUInt32(data, 2+2+4+2+authPolicyLen+2+2+2);
            if(this.exponent == 0)
            {
                //If zero, then it is to be taken as the default of 65537
                this.exponent = 65537;
            }
            uniquePos = 2+2+4+2+authPolicyLen+2+2+2+4;
        }
        else if(this.type == TpmAlgId.TPM_ALG_ECC)
        {
            // In the same example, curveId is at 46 and kdf at 48, so the x length prefix is at
            // 50.
            this.curveId = TpmEccCurve.fromCode( ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2+2) );
            if(this.curveId == null)
            {
                throw new IllegalArgumentException("Can't verify attStmt because pubArea curveId is not a member of TPM_ECC_CURVE but has value "+ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2+2));
            }
            // verify that the following parameters are only set to the specified values
            // kdf = TPM_ALG_NULL
            int kdf = ArrayUtils.readUInt16(data, 2+2+4+2+authPolicyLen+2+2+2);
            if(kdf != TpmAlgId.TPM_ALG_NULL.getValue())
            {
                throw new IllegalArgumentException("Can't verify attStmt because pubArea parameter kdf is not TPM_ALG_NULL but "+TpmAlgId.fromValue(kdf)+"("+kdf+")");
            }
            uniquePos = 2+2+4+2+authPolicyLen+2+2+2+2;
        }
        else {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea type is not TPM_ALG_RSA or TPM_ALG_ECC but "+this.type.name());
        }
        // For ECC this first length belongs to x, and y's length prefix follows x's bytes.
        int uniqueLen = ArrayUtils.readUInt16(data, uniquePos);
        int expectedLen = uniquePos+2+uniqueLen;
        if(this.type == TpmAlgId.TPM_ALG_ECC)
        {
            // unique holds x and y, each with its own length prefix
            int yLen = ArrayUtils.readUInt16(data, uniquePos+2+uniqueLen);
            // Example: 32-byte coordinates with the x prefix at 50 give x at 52 to 83, y's prefix
            // at 84 and y at 86 to 117. That makes a 64-byte unique and an expected length of 118.
            this.unique = new byte[uniqueLen+yLen];
            System.arraycopy(data, uniquePos+2, this.unique, 0, uniqueLen);
            System.arraycopy(data, uniquePos+2+uniqueLen+2, this.unique, uniqueLen, yLen);
            expectedLen += 2+yLen;
        }
        else
        {
            this.unique = new byte[uniqueLen];
            System.arraycopy(data, uniquePos+2, this.unique, 0, this.unique.length);
        }

        // A buffer longer than the fields claim is rejected here. A copy that runs past the end
        // throws IndexOutOfBoundsException before this point.
        if(data.length != expectedLen)
        {
            throw new IllegalArgumentException("Can't verify attStmt because pubArea length ("+data.length+") doesn't match expected length ("+expectedLen+")");
        }


    }

    public TpmAlgId getType() {
        return type;
    }

    public byte[] getUnique() {
        return unique;
    }
}
