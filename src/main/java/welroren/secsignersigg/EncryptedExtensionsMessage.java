/*
 * Builds, parses and encodes a TLS 1.3 EncryptedExtensions handshake message that carries at most
 * one server name and ALPN data. The byte constructor walks the extension block, keeps the first
 * DNS name found in a server_name extension, and logs and skips every other extension type. The
 * other constructor takes both values directly. encode writes the handshake type, a three-byte
 * length and a two-byte block length, then the server_name extension and after it the ALPN
 * extension, each only when its value is set.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

class EncryptedExtensionsMessage extends HandshakeMessage {

    /**
     * Set by either constructor; the byte parser keeps only the first name it finds, and the field
     * stays null when no server_name entry is parsed.
     */
    private String serverName;
    /**
     * Only the value constructor sets this; the byte parser never fills it, so a parsed message
     * encodes without an ALPN extension.
     */
    private byte[] alpnData;

    /**
     * Construct an EncryptedExtensionsMessage with a server_name and/or ALPN extension.
     *
     * @param serverName The DNS server name, or null
     * @param alpnData The ALPN extension data, or null
     */
    public EncryptedExtensionsMessage(String serverName, byte[] alpnData) {
        this.serverName = serverName;
        this.alpnData = alpnData;
    }

    public EncryptedExtensionsMessage(byte[] data) throws TlsException {
        // The two-byte total length must be present; null or shorter input raises TlsException
        // through requireLength.
        requireLength(data, 2);
        // total length of all extensions
        int totalLength = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        int pos = 2;
        // totalLength is reduced by 4 plus each extension's length, and the check below keeps it
        // from going negative, so the loop ends exactly at zero; bytes past the stated total are
        // not read.
        while (0 < totalLength) {
            // Each extension starts with a two-byte type and a two-byte length, so four bytes must
            // remain.
            requireLength(data, pos + 4);
            int extType = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
            pos+=2;
            int extLength = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
            pos+=2;
            // Example: with totalLength 10 and extLength 8 the extension needs 12 bytes, more than
            // announced, so the message is rejected.
            if (4 + extLength > totalLength) {
                throw new TlsException("TLS encrypted extension length " + extLength + " exceeds the remaining extensions length " + totalLength + ". Encrypted extensions=" + HexUtil.toHex(data));
            }
            requireLength(data, pos + extLength);
            switch (extType) {
                case 0: // server_name
                    // Bodies of five bytes or fewer are skipped without reading a name: a two-byte
                    // list length, a type byte and a two-byte name length leave room for a name
                    // only above five bytes.
                    if (extLength > 5) {
                        int listLength = (data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
                        if (listLength > extLength - 2) {
                            throw new TlsException("Invalid server name list length " + listLength + ". Encrypted extensions=" + HexUtil.toHex(data));
                        }
                        // namePos is an offset inside the list, which starts two bytes after pos;
                        // each entry is a type byte, a two-byte length and the name, so namePos
                        // advances by 3 plus the name length.
                        for (int namePos = 0; namePos < listLength;) {
                            if (namePos + 3 > listLength) {
                                throw new TlsException("Truncated server name entry. Encrypted extensions=" + HexUtil.toHex(data));
                            }
                            int type = data[pos + 2 + namePos];
                            // Only name type 0 (host_name) is accepted; any other type rejects the
                            // whole message.
                            if (type != 0) {
                                throw new TlsException("Unknown name type " + type + ". Encrypted extensions=" + HexUtil.toHex(data));
                            }
                            int nameLength = (data[pos + 3 + namePos] & 0xFF) << 8 | (data[pos + 4 + namePos] & 0xFF);
                            // Example: listLength 9, namePos 0 and nameLength 7 give 0 + 3 + 7 =
                            // 10, which runs past the list, so the entry is rejected.
                            if (namePos + 3 + nameLength > listLength) {
                                throw new TlsException("Invalid server name length " + nameLength + ". Encrypted extensions=" + HexUtil.toHex(data));
                            }
                            byte[] serverNameBuffer;
                            serverNameBuffer = new byte[nameLength];
                            System.arraycopy(data, pos + 5 + namePos, serverNameBuffer, 0, nameLength);
                            try {
                                String name=new String(serverNameBuffer, StandardCharsets.UTF_8);
                                // A second name does not replace the first; it is logged and
                                // dropped.
                                if (null != serverName) {
                                    Logger.logWarning("TLS encrypted extensions contains " + "more than one DNS name. Ignoring " + name);
                                } else {
                                    serverName = name;
                                }
                            } catch (Exception e) {
                                throw new TlsException(e.toString());
                            }
                            namePos += 3 + nameLength;
                        }
                    }
                    break;
                case 10: // supported_groups (called elliptic_curves in TLS <1.3), ignored
                    Logger.logTrace("Received supported_groups in TLS 1.3 server's EncryptedExtensions ignored.");
                    break;
                default:
                    Logger.logTrace("Received unknown extension type in TLS 1.3 server's EncryptedExtensions: " + extType);
            }
            totalLength -= 4 + extLength;
            pos+=extLength;
        }
    }

    private static void requireLength(byte[] data, int end) throws TlsException {
        if (data == null || end > data.length) {
            throw new TlsException("EOF when reading TLS encrypted extensions.");
        }
    }

    /**
     * Encode this handshake message into the TLS stream.
     *
     * @param stream The output stream to write the encoded message to.
     */
    public void encode(OutputStream stream) throws IOException {
        // Handshake type 8 is encrypted_extensions, the same value parseMessage dispatches to the
        // byte constructor.
        stream.write(0x08); // handshake type
        int serverNameLength = 0;
        byte[] serverNameExtension = null;
        if (serverName != null) {
            byte[] serverNameBytes=serverName.getBytes(StandardCharsets.UTF_8);
            int length = 0;
            // list_entry_length
            length+=1+2+serverNameBytes.length;
            // Example: an 11-byte name gives a 14-byte list entry, list length 14, extension
            // length 16, and a 20-byte extension including its type and length header.
            ByteArrayOutputStream baos=new ByteArrayOutputStream();
            // server_name
            baos.write(0x00); baos.write(0x00);
            // extension_length
            baos.write((((length+2)>>8)&0xFF)); baos.write(((length + 2) & 0xFF));
            // list_length
            baos.write(((length>>8)&0xFF)); baos.write((length & 0xFF));
            // name_type
            baos.write((0x00));
            // name_length
            baos.write(((serverNameBytes.length >> 8) & 0xFF)); baos.write(((serverNameBytes.length) & 0xFF));
            // name
            baos.write(serverNameBytes);
            serverNameExtension = baos.toByteArray();
            serverNameLength += serverNameExtension.length;
        }
        byte[] alpnExtension = null;
        if (alpnData != null) {
            // The ALPN body holds exactly one protocol: a one-byte name length and the name.
            // Example: 2 bytes of alpnData give list length 3, extension length 5 and a 9-byte
            // extension.
            int length = 1 + alpnData.length;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ALPN
            baos.write(0x00); baos.write(0x10);
            // extension length
            baos.write((((length + 2) >> 8) & 0xFF)); baos.write(((length+2) & 0xFF));
            // ALPN extension data length
            baos.write(((length >> 8) & 0xFF)); baos.write((length & 0xFF));
            // ALPN extension data
            baos.write((alpnData.length & 0xFF));
            baos.write(alpnData);
            alpnExtension = baos.toByteArray();
            // serverNameLength adds up the sizes of both extensions and becomes the two-byte
            // extensions block length.
            serverNameLength += alpnExtension.length;
        }
        // The handshake body adds the two-byte block length; with neither value set it is 2, and
        // the body is two zero bytes.
        int length=serverNameLength+2;
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        baos.write((((serverNameLength) >> 8) & 0xFF)); baos.write(((serverNameLength) & 0xFF));
        if (serverNameExtension != null) {
            baos.write(serverNameExtension);
        }
        if (alpnExtension != null) {
            baos.write(alpnExtension);
        }
        // Handshake body lengths are written as three bytes, big-endian.
        stream.write(((length >> 16) & 0xFF)); stream.write(((length >> 8) & 0xFF)); stream.write((length & 0xFF));
        stream.write(baos.toByteArray());
    }
}
