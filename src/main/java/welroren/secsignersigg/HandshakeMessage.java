package welroren.secsignersigg;

abstract class HandshakeMessage {

    /**
     * Parse a TLS handshake message. The header is already removed from the data.
     *
     * @param type The type of the handshake message
     * @param data The data to parse
     * @return The handshake object
     */
    public static HandshakeMessage parseMessage(int type, byte[] data, boolean isEncrypted, boolean isTls13, EcCurve keyExchangeCurve) throws TlsException {
        switch(type) {
            case 0:
                throw new TlsException("hello request not implemented.");
            case 1: // client hello
                return new ClientHelloMessage(data);
            case 2: // server hello
                return new ServerHello(data);
            case 4: // new session ticket (TLS 1.3)
                return new NewSessionTicketMessage(data);
            case 5:
                throw new TlsException("end of early data not implemented yet (TLS 1.3).");
            case 8: // encrypted_extensions (TLS 1.3)
                return new EncryptedExtensionsMessage(data);
            case 11: // server certificate
                return new CertificateMessage(data, isTls13);
            case 12: // server key exchange
                return new ServerKeyExchange(data, isEncrypted);
            case 13: // certificate request
                return new CertificateRequestMessage(data, isEncrypted, isTls13);
            case 14: // server hello done
                return null;
            case 15:
                return new ClientCertificateMessage(data, isEncrypted);
            case 16: // client key exchange
                return new KeyExchangeMessage(data, keyExchangeCurve);
            case 20: // Finished
                return new FinishedMessage(data);
            case 24:
                throw new TlsException("key update not implemented yet (TLS 1.3).");
            // This value can only arise from a caller, because a read byte passed as unsigned
            // never equals -2.
            case -2: // message_hash (TLS 1.3)
                throw new TlsException("TLS 1.3 message_hash is a virtual message type that is only used for transscript hash calculation and never actually sent.");
            default:
                throw new TlsException("Unknown handshake message type: " + type);
        }
    }

    /**
     * Reads the TLS version from the first two bytes of the data.
     *
     * @param data Data to parse
     * @return minor version byte (0=SSL 3.0, 1=TLS 1.0, 2=TLS 1.1, 3=TLS 1.2, 4=TLS 1.3)
     * @throws TlsException Unsupported TLS version.
     */
    public static int readTlsVersion(byte[] data)
            throws TlsException {
        if (data == null || data.length < 2) {
            throw new TlsException("EOF when reading TLS version.");
        }
        byte major = data[0];
        byte minor = data[1];
        if (major != 3) {
            throw new TlsException("TLS version "+major+"."+minor+" not supported.");
        }
        return (int)minor;
    }
}
