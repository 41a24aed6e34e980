package welroren.secsignersigg;

/**
 * A smart card indicated an error by returning a status word.
 */
@SuppressWarnings("serial")
public class CardStatusException
        extends Exception {
    /** The status word of the card, in the range 0000h-ffffh. */
    private int statusWord;

    /** The description message of this exception. */
    private String message;

    /** The description of the error status. */
    private String description;

    /**
     * Creates a <code>CardStatusException</code>.
     * @param sw1 the first status word byte received from the card
     * @param sw2 the second status word byte received from the card
     * @param message the description message
     */
    public CardStatusException(int sw1,
                               int sw2,
                               String message) {
        // Each byte is masked before combining, so negative Java bytes such as (byte)0x90 give
        // 0x9000 rather than a sign-extended value.
        this(((sw1 & 0xff) << 8) | (sw2 & 0xff), message);
    }

    /**
     * Creates a <code>CardStatusException</code>.
     * @param sw the status word received from the card in the range 0000h-0xffffh
     * @param message the description message
     */
    public CardStatusException(int sw,
                               String message) {
        this.statusWord = sw;
        // The field is reused: first it holds the text for the status word, then it is combined
        // with the caller's message.
        this.message = null;

        switch (sw) {
          case 0x6282:
            this.message = CertificateMessages.getMessage(94000001);

            break;

          case 0x6283:
            this.message = CertificateMessages.getMessage(94000002);

            break;

          case 0x6284:
            this.message = CertificateMessages.getMessage(94000003);

            break;

          case 0x6300:
            this.message = CertificateMessages.getMessage(94000004);

            break;

          case 0x6400:
            this.message = CertificateMessages.getMessage(94000005);

            break;

          case 0x6401:
            this.message = CertificateMessages.getMessage(94000006);

            break;

          case 0x6402:
            this.message = CertificateMessages.getMessage(94000007);

            break;

          case 0x64a1:
            this.message = CertificateMessages.getMessage(94000008);

            break;

          case 0x64a2:
            this.message = CertificateMessages.getMessage(94000009);

            break;

          case 0x64a3:
            this.message = CertificateMessages.getMessage(94000010);

            break;

          case 0x64a8:
            this.message = CertificateMessages.getMessage(94000011);

            break;

          case 0x6581:
            this.message = CertificateMessages.getMessage(94000012);

            break;

          case 0x6700:
            this.message = CertificateMessages.getMessage(94000013);

            break;

          case 0x6882:
            this.message = CertificateMessages.getMessage(94000014);

            break;

          case 0x6981:
            this.message = CertificateMessages.getMessage(94000015);

            break;

          case 0x6982:
            this.message = CertificateMessages.getMessage(94000016);

            break;

          case 0x6983:
            this.message = CertificateMessages.getMessage(94000017);

            break;

          case 0x6984:
            this.message = CertificateMessages.getMessage(94000018);

            break;

          case 0x6985:
            this.message = CertificateMessages.getMessage(94000019);

            break;

          case 0x6986:
            this.message = CertificateMessages.getMessage(94000020);

            break;

          case 0x6987:
            this.message = CertificateMessages.getMessage(94000021);

            break;

          case 0x6988:
            this.message = CertificateMessages.getMessage(94000022);

            break;

          case 0x6a00:
            this.message = CertificateMessages.getMessage(94000023);

            break;

          case 0x6a80:
            this.message = CertificateMessages.getMessage(94000024);

            break;

          case 0x6a81:
            this.message = CertificateMessages.getMessage(94000025);

            break;

          case 0x6a82:
            this.message = CertificateMessages.getMessage(94000026);

            break;

          case 0x6a83:
            this.message = CertificateMessages.getMessage(94000027);

            break;

          case 0x6a84:
            this.message = CertificateMessages.getMessage(94000028);

            break;

          case 0x6a88:
            this.message = CertificateMessages.getMessage(94000029);

            break;

          case 0x6b00:
            this.message = CertificateMessages.getMessage(94000030);

            break;

          case 0x6d00:
            this.message = CertificateMessages.getMessage(94000031);

            break;

          case 0x6e00:
            this.message = CertificateMessages.getMessage(94000032);

            break;

          case 0x6f00:
            this.message = CertificateMessages.getMessage(94000033);

            break;

          case 0x6f01:
            this.message = CertificateMessages.getMessage(94000034);

            break;

          case 0x6f02:
            this.message = CertificateMessages.getMessage(94000035);

            break;

          case 0x6f03:
            this.message = CertificateMessages.getMessage(94000036);

            break;

          case 0x6f05:
            this.message = CertificateMessages.getMessage(94000037);

            break;

          case 0x6f07:
            this.message = CertificateMessages.getMessage(94000038);

            break;

          case 0x6f08:
            this.message = CertificateMessages.getMessage(94000039);

            break;

          case 0x6f0a:
            this.message = CertificateMessages.getMessage(94000040);

            break;

          case 0x6f0b:
            this.message = CertificateMessages.getMessage(94000041);

            break;

          case 0x6f81:
            this.message = CertificateMessages.getMessage(94000042);

            break;

          case 0x9000:
            this.message = CertificateMessages.getMessage(94000000);

            break;

          default:
            // 63Cx is a retry-counter warning; the low nibble is shown as the number of remaining
            // tries, for example 63C2 gives 2.
            if ((sw & 0xfff0) == 0x63c0) {
                this.message = CertificateMessages.getMessage(94000043) + " = "
                        + (sw & 0x000f);
            }
            else if ((sw & 0xff00) == 0x6c00) {
                this.message = CertificateMessages.getMessage(94000044) + " = "
                        + (sw & 0x00ff);
            }
            else {
                this.message = CertificateMessages.getMessage(94000045) + ": "
                        + Integer.toHexString(sw);
            }
        }

        // description keeps only the status text, while message gets the caller's text put in
        // front of it.
        this.description = this.message;
        this.message = message + " "
                + CertificateMessages.getMessage(94000046) + ": " + this.message;
    }

    /**
     * Returns the status word received from the smart card as a 16-bit number.
     * @return the status word of the card in the range 0000h-ffffh
     */
    public int getStatusWord() {
        return this.statusWord;
    }

    /**
     * Returns the description message of this exception.
     * @return the description message of this exception
     */
    @Override
    public String getMessage() {
        // The status word is printed in hex with no padding, so 0x0000 appears as "0".
        return Integer.toHexString(this.statusWord) + " " + this.message;
    }

    /**
     * Returns the description of the error indicated by the status word.
     * @return the description of the error
     */
    public String getDescription() {
        return this.description;
    }
}
