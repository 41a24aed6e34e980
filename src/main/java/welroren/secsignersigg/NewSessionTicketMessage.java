/*
 * Models a TLS 1.3 NewSessionTicket handshake message: a lifetime, an age-add value, a nonce, the
 * ticket and an optional early_data limit. The byte constructor reads the fields in wire order and
 * checks each length with requireLength before indexing the array. It rejects a zero-length
 * ticket, an oversized or malformed extension and any trailing bytes. encode writes handshake type
 * 4 and the same fields in the same order, followed by an empty extension block, so maxEarlyData
 * is never written out.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

class NewSessionTicketMessage extends HandshakeMessage {
    /**
     * Both 32-bit values are kept in a long so that unsigned values up to 4294967295 stay
     * positive.
     */
    private long ticketLifetime;
    private long ticketAgeAdd;
    private byte[] nonce;
    private byte[] ticket;
    private long maxEarlyData = -1; // -1 means there was no early_data extension.

    /**
     * Construct a NewSessionTicket message
     *
     * @param ticketLifetime The ticket lifetime
     * @param ticket The ticket
     */
    public NewSessionTicketMessage(long ticketLifetime, long ticketAgeAdd, byte[] nonce, byte[] ticket, long maxEarlyData) {
        this.ticketLifetime = ticketLifetime;
        this.ticketAgeAdd = ticketAgeAdd;
        this.nonce = nonce;
        this.ticket = ticket;
        this.maxEarlyData = maxEarlyData;
    }

    public NewSessionTicketMessage(byte[] data) throws TlsException {
        // Nine bytes cover the two four-byte values and the one-byte nonce length.
        requireLength(data, 9);
        // Each byte is masked into a long before shifting; done in int, a first byte of 0x80 or
        // more would make the value negative.
        this.ticketLifetime=(data[0] & (long)0xFF) << 24 | (data[1] & (long)0xFF) << 16 | (data[2] & (long)0xFF) << 8 | (data[3] & (long)0xFF);
        this.ticketAgeAdd=(data[4] & (long)0xFF) << 24 | (data[5] & (long)0xFF) << 16 | (data[6] & (long)0xFF) << 8 | (data[7] & (long)0xFF);
        int pos = 8;
        int nonceLength=(data[pos] & 0xFF);
        pos+=1;
        // A zero nonce length leaves nonce null rather than an empty array.
        if (nonceLength > 0) {
            requireLength(data, pos + nonceLength);
            this.nonce=new byte[nonceLength];
            System.arraycopy(data, pos, this.nonce, 0, nonceLength);
            pos+=nonceLength;
        }
        requireLength(data, pos + 2);
        int ticketLength=(data[pos] & 0xFF) << 8 | (data[pos+1] & 0xFF);
        if (ticketLength < 1) {
            throw new TlsException("The length of the received TLS 1.3 session ticket is " + ticketLength);
        }
        requireLength(data, pos + 2 + ticketLength);
        this.ticket=new byte[ticketLength];
        System.arraycopy(data, pos+2, this.ticket, 0, ticketLength);
        pos+=2+ticketLength;
        requireLength(data, pos + 2);
        // remaining is reduced by each extension's four-byte header plus its body; the length
        // check below keeps it from going negative.
        int remaining=(data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
        pos+=2;
        while (0 < remaining) {
            requireLength(data, pos + 4);
            int extType=(data[pos] & 0xFF) << 8 | (data[pos + 1] & 0xFF);
            int extLength=(data[pos+2] & 0xFF) << 8 | (data[pos+3] & 0xFF);
            if (extLength + 4 > remaining) {
                throw new TlsException("Extension length " + extLength + " in TLS 1.3 new_session_ticket exceeds the remaining extensions length " + remaining);
            }
            requireLength(data, pos + 4 + extLength);
            // Type 0x2A is early_data, whose body must be exactly a four-byte max_early_data_size.
            // A later early_data extension overwrites an earlier one.
            if (extType == 0x2A) {
                if (extLength!=4) {
                    throw new TlsException("Received early_data extension in TLS 1.3 new_session_ticket with length " + extLength);
                }
                this.maxEarlyData=(data[pos+4] & (long)0xFF) << 24 | (data[pos+5] & (long)0xFF) << 16 | (data[pos+6] & (long)0xFF) << 8 | (data[pos+7] & (long)0xFF);
            } else {
                Logger.logTrace("Received unknown extension type in TLS 1.3 new_session_ticket: "+extType);
            }
            pos+=extLength+4;
            remaining-=extLength+4;
        }
        // Any byte after the stated extension block rejects the message; for example, a 30-byte
        // message whose fields end at 28 reports 2 extra bytes.
        if (data.length > pos) {
            throw new TlsException("The received TLS 1.3 new_session_ticket contains " + (data.length - pos) + " extra bytes after the extensions. new_session_ticket=" + HexUtil.toHex(data));
        }
    }

    private static void requireLength(byte[] data, int end) throws TlsException {
        if (data == null || end > data.length) {
            throw new TlsException("EOF when reading TLS 1.3 new_session_ticket.");
        }
    }

    public long getTicketLifetime() {
        return this.ticketLifetime;
    }

    public byte[] getTicket() {
        return this.ticket;
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public long getMaxEarlyData() {
        return this.maxEarlyData;
    }

    /**
     * Encode this handshake message into the TLS stream.
     *
     * @param stream The output stream to write the encoded message to.
     */
    public void encode(OutputStream stream) throws IOException {
        stream.write(0x04); // handshake type
        // The body is 4 lifetime + 4 age-add + 1 nonce length + nonce + 2 ticket length + ticket +
        // 2 extension length; an 8-byte nonce and a 32-byte ticket give 53.
        int length=4+4+1+nonce.length+2+ticket.length+2;
        stream.write(((length>>16)&0xFF)); stream.write(((length>>8)&0xFF)); stream.write((length&0xFF));
        // ticket lifetime (4 octets)
        stream.write((int)((ticketLifetime>>24)&0xFF)); stream.write((int)((ticketLifetime>>16)&0xFF)); stream.write((int)((ticketLifetime>>8)&0xFF)); stream.write((int)(ticketLifetime&0xFF));
        // ticket age add (4 octets)
        stream.write((int)((ticketAgeAdd>>24)&0xFF)); stream.write((int)((ticketAgeAdd>>16)&0xFF)); stream.write((int)((ticketAgeAdd>>8)&0xFF)); stream.write((int)(ticketAgeAdd&0xFF));
        // ticket_nonce (1 octet length)
        stream.write(nonce.length&0xFF);
        stream.write(nonce);
        // ticket
        stream.write(((ticket.length>>8)&0xFF)); stream.write((ticket.length&0xFF));
        stream.write(ticket);
        // extensions
        int extensionLength=0;
        // The extension block is written with length zero, so no early_data extension is sent
        // whatever maxEarlyData holds.
        stream.write(((extensionLength>>8)&0xFF)); stream.write((extensionLength&0xFF));
    }
}
