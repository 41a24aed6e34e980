/*
 * Handles a cyberJack reader attached through CT-API. The constructor reads the reader's info
 * string, takes the version text after the "XXV" marker, and logs a firmware warning below version
 * 2.0.22. It then sends a reader command to test batch signing and appends " batch signer" on
 * success. getReaderName shows the resulting version text.
 */
package welroren.secsignersigg;

import java.util.StringTokenizer;

import welroren.smartcard.ctapi.CtApi;

/**
 * Reiner SCT cyberJack reader channel; reads firmware version and batch signer support.
 */
public class ReinerCyberJackReader extends CtApiChannelReader implements SecureChannel {

    /**
     * The field stays empty when no version marker is found.
     */
    private String firmwareVersionText = ""; 
    private boolean batchSigner;

    protected ReinerCyberJackReader(final CardTransmitter transformer, final CtApi cardDriver, final int port)
            throws SecSignerException {
        super(transformer, cardDriver, port);

        // read firmware version from the reader info
        String mi = null;
        try {
            mi = getChannel().readCardInfo();

            // A marker at index 0 is ignored because the check is > 0. The version is the text
            // from after the marker up to the next ';'.
            final int pinpadType = mi.indexOf("XXV");
            if (pinpadType > 0) {
                final int pinpadEnd = mi.indexOf(';', pinpadType);
                if (pinpadEnd > 0) {
                    firmwareVersionText = mi.substring(pinpadType + 3, pinpadEnd);

                    final StringTokenizer vtok = new StringTokenizer(firmwareVersionText, ".");
                    if (vtok.hasMoreTokens()) {
                        final int major = Integer.parseInt(vtok.nextToken().trim());

                        if (vtok.hasMoreTokens()) {
                            final int minor = Integer.parseInt(vtok.nextToken().trim());

                            if (vtok.hasMoreTokens()) {
                                final int fix = Integer.parseInt(vtok.nextToken().trim());

                                // The version is weighted as major, minor and fix. "2.0.21" gives
                                // 2000021 and logs the warning, while "3.1.0" gives 3001000 and
                                // does not.
                                if ((1000000 * major + 1000 * minor + fix) < 2000022) {
                                    Logger.logInfo("!!! Please update card reader's firmware !!!");
                                }
                            }
                        }
                    }
                }
            }

            // This runs only if parsing did not throw. A non-numeric version part or a null info
            // string goes to the catch, leaving batchSigner false and the version text as far as
            // it was set.
            batchSigner = isBatchSigner(transformer);
            if (batchSigner) {
                firmwareVersionText = firmwareVersionText + " batch signer";
            }
        } catch (Exception e) {
            // Failures are only logged, so construction still succeeds.
            Logger.logException(e);
            Logger.logInfo("mi=" + mi);
        }
    }

    /**
     * Sends a reader command; status 90 00 means batch signing is supported.
     */
    private static boolean isBatchSigner(final CardTransmitter transformer) throws SecSignerException {
        final byte[] batchCode = new byte[] {(byte) 0x80, (byte) 0x61, (byte) 0x82, 0, 0};
        final byte[] batchCheck = transformer.transform(batchCode, (byte) 0x1);

        final int result = batchCheck.length;
        final byte s1 = batchCheck[result - 2];
        final byte s2 = batchCheck[result - 1];

        // Only status 90 00 counts as support. The response must hold at least two bytes.
        return s1 == (byte) 0x90 && s2 == 00;
    }

    @Override
    public boolean isAvailable() {
        // The reader always reports itself available without asking the card.
        return true;
    }

    protected String getFirmwareVersion() {
        return firmwareVersionText;
    }

    @Override
    public String getReaderName() {
        return "CT-API Port" + getCtNumber() + " " + "Reiner SCT cyberJack" + " " + getFirmwareVersion();
    }
}
