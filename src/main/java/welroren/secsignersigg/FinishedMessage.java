/*
 * Holds the verify_data of a TLS Finished message and encodes it as handshake type 20 with a
 * three-byte big-endian length; the body is the verify_data alone.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class FinishedMessage extends HandshakeMessage {
    private byte[] verifyData;

    public FinishedMessage(byte[] verifyData) {
        this.verifyData = verifyData;
    }

    public byte[] getVerifyData() {
        return verifyData;
    }

    public void encode(OutputStream stream) throws IOException {
        stream.write(0x14); // handshake type
        int length = verifyData.length;
        stream.write(((length >> 16) & 0xFF)); stream.write(((length >> 8) & 0xFF)); stream.write((length & 0xFF));
        stream.write(verifyData);
    }
}
