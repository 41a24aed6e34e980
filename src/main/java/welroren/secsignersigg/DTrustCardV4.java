/*
 * Handles the older D-Trust cards and picks the right card class for a connection. openCard builds
 * a probe instance on the connection, reads its token label and card serial, and returns either a
 * newer card class chosen by the label prefix, the probe itself, or a V4.1 variant chosen by two
 * serial bytes. The overrides select the master file instead of the PKCS#15 application and sign
 * with the authentication key. They also restore a fixed security environment before signing and
 * read the PIN status from the status word of an empty VERIFY.
 */
package welroren.secsignersigg;

public class DTrustCardV4 extends TransportPinCard {

    protected DTrustCardV4(final SmartCardConnection crypto)
                    throws CardStatusException, SecSignerException {
        super(crypto);
    }

    /**
     * Factory method. Reads token info and card number and returns the matching card implementation.
     * @return card instance
     */
    public static AbstractCard openCard(final SmartCardConnection commConnection, final KeyValueStore secretCache) throws CardStatusException, SecSignerException {
        // The probe is returned only for serial types 0x1160 and 0x1190. In every other case a new
        // object is built on the same connection.
        final DTrustCardV4 probe = new DTrustCardV4(commConnection);

        // differentiate card types
        final String gdoHex = probe.getTokenLabel(); 
        Logger.logInfo("TokenInfo " + gdoHex);

        final byte[] number = probe.getTokenSerial();
        Logger.logInfo("Card number " + HexUtil.toHex(number));

        // Label checks come before the serial check, so 5.1 and 5.4 cards need no valid serial.
        // The same classes are used for both, with false passed for 5.1 and true for 5.4.
        if (gdoHex.startsWith("D-TRUST Card 5.1 Std. RSA 2")) {
            return new DTrustV51Card(commConnection, secretCache, false);
        }

        if (gdoHex.startsWith("D-TRUST Card 5.1 Multi ECC 2")) {
            return new DTrustV51MultiCard(commConnection, secretCache, false);
        }

        if (gdoHex.startsWith("D-TRUST Card 5.1 M100 ECC 2")) {
            return new DTrustM100Card(commConnection, secretCache, false);
        }

        if (gdoHex.startsWith("D-TRUST Card 5.4 Std. RSA 2")) {
            return new DTrustV51Card(commConnection, secretCache, true);
        }

        if (gdoHex.startsWith("D-TRUST Card 5.4 Multi ECC 2")) {
            return new DTrustV51MultiCard(commConnection, secretCache, true);
        }

        // At least six bytes are needed because bytes 4 and 5 are read below.
        if (null == number || number.length <= 5) {
            throw new SecSignerException("D-Trust card V4.1 or V4.4 with illegal card number " + HexUtil.toHex(number));
        }

        // card type from bytes 4 and 5 of the card number
        final int sn = ((number[4] & 0xff) << 8) | (number[5] & 0xf0);

        // The low nibble of byte 5 is masked off. For example, bytes 0x11 and 0x7A give 0x1100 |
        // 0x70 = 0x1170, which selects DTrustV41Card.
        switch (sn) {
            case 0x1160:
            case 0x1190:
                return probe;

            case 0x1170:
            case 0x1200:
                return new DTrustV41Card(commConnection);

            case 0x1180:
                return new SignatureLimitedCard(commConnection);

            default:
                throw new SecSignerException("D-Trust card V4.1 or V4.4 type " + gdoHex + " not supported.");
        }
    }


    /**
     * Selects the default application instead of the PKCS#15 application.
     */
    @Override
    protected void selectPkcs15() throws CardStatusException, SecSignerException {
        // This sends SELECT for 3F00 through selectMasterFile, so any later file access is
        // relative to the master file.
        selectMasterFile();
    }

    /**
     * Signs a hash with the authentication key.
     * @param requestHash document digest
     */
    @Override
    public byte[] sign(final byte[] requestHash) throws CardStatusException, SecSignerException {
        // A missing authentication key id stops signing before any command reaches the card.
        if (null == authKeyId) {
            throw new SecSignerException("D-Trust V4.4 (seal) does not have an authentication certificate");
        }

        // writeAuthKey runs before the hash is sent with authKeyPath and the key id.
        writeAuthKey();

        return sendCommandData(requestHash, 0, false, authKeyPath, authKeyId.byteValue(), false);
    }

    @Override
    public String getProductName() {
        return "D-Trust card V4.1/V4.4";
    }

    @Override
    protected void manageSecurityEnvironment(int algorithmIdentifier, final int hashAlgId,
                                         final boolean useMultipleParameters, final Pkcs15Token.FilePath usedFile,
                                         final int privateKeyId) throws CardStatusException, SecSignerException {
        byte[] mseCommand;

        // The exception text names 0xB6 as PSS. Hash IDs 0, 3, 4 and 5 map to algorithm bytes
        // 0x25, 0x19, 0x1A and 0x1B, and any other ID throws. Every other algorithm identifier
        // uses the fixed byte 0x31.
        if (algorithmIdentifier == 0xb6) {
            int algorithmId;
            switch (hashAlgId) {
                case 0:
                    algorithmId = 0x25;
                    break;

                case 3:
                    algorithmId = 0x19;
                    break;

                case 4:
                    algorithmId = 0x1a;
                    break;

                case 5:
                    algorithmId = 0x1b;
                    break;

                default:
                    throw new SecSignerException("Invalid hash alg ID for PSS with D-Trust V4.1 or V4.4 " + hashAlgId);
            }

            // The four-byte command has no data: CLA 00, INS 22, P1 F3 and the algorithm byte as
            // P2.
            mseCommand = new byte[] {0, 0x22, (byte) 0xf3, (byte) algorithmId};
        } else {
            mseCommand = new byte[] {0, 0x22, (byte) 0xf3, 0x31};
        }

        final byte[] mseResponse = encrypt(mseCommand);

        // Only 90 00 is accepted. Any other status word becomes a CardStatusException carrying
        // SW1, SW2 and the private key id.
        if (mseResponse[mseResponse.length - 2] != (byte) 0x90 || mseResponse[mseResponse.length - 1] != 0) {
            throw new CardStatusException(mseResponse[mseResponse.length - 2], mseResponse[mseResponse.length - 1],
                    getMessageWithArg(13000025, "" + privateKeyId));
        }
    }

    @Override
    protected int readPinStatus(final Pkcs15Token.PinInfo pinInfo) throws SecSignerException {
        // VERIFY without data; the PIN status is returned in SW1 SW2
        final byte[] mseCommand = new byte[4];
        // The command is VERIFY (INS 0x20) with P2 taken from the PIN info and no PIN data.
        mseCommand[0] = 0;
        mseCommand[1] = 0x20;
        mseCommand[2] = 0;
        mseCommand[3] = pinInfo.getP2();
            
        final byte[] mseResponse = encrypt(mseCommand);

        // SW1 and SW2 are joined into one int, so 63 C3 gives 0x63C3. The doubled mask acts like a
        // single 0xFF mask.
        return (0xff & 0xff & mseResponse[mseResponse.length - 2]) << 8 | (0xff & 0xff & mseResponse[mseResponse.length - 1]);

    }
}
