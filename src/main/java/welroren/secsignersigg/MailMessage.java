/*
 * Builds a complete mail message as bytes. The constructor formats a Date header with a numeric
 * zone offset, then adds the sender, an optional Reply-To, and a random Message-ID built from the
 * sender's domain. It also adds recipient and threading headers and an encoded Subject, then
 * appends the MIME bytes of the content part. The Message-ID is kept per thread, so callers can
 * read it through getLastMessageId after constructing a message.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class MailMessage {
    /** The Message-ID of the last message that the current thread built, or null. */
    private static final ThreadLocal<String> lastMessageId = new ThreadLocal<>();
    private byte[] encodedMessage;

    /**
     * This is shared by every instance; the zone is captured once, when the class loads.
     */
    static TimeZone tz = TimeZone.getDefault();

    public MailMessage(String from, String[] recipients, String[] cc,
            String replyTo, String subject, String inReplyTo, MimePart content)
            throws IOException {
        Date currentTime = new Date();
        SimpleDateFormat s = new SimpleDateFormat("dd MMM yyyy HH:mm:ss ",
                Locale.US);
        String dateStr = s.format(currentTime);

        // Append time zone offset
        int offset = tz.getRawOffset() / 60000;
        // Daylight saving time is handled by adding a fixed 60 minutes to the raw offset.
        if (tz.inDaylightTime(currentTime)) {
            offset += 60;
        }

        if (offset < 0) {
            dateStr += '-';
        } else {
            dateStr += '+';
        }

        // Example: offset 120 minutes gives "0200"; offset -210 minutes gives "0330".
        String offStr = String.format(Locale.US, "%02d%02d", Math.abs(offset) / 60, Math.abs(offset) % 60);
        if (offStr.length() < 4) {
            offStr = '0' + offStr;
        }
        dateStr += offStr;

        StringBuilder headers = new StringBuilder();
        headers.append("Date: " + dateStr + "\r\n");
        headers.append("From: " + from + "\r\n");
        if (replyTo != null) {
            headers.append("Reply-To: " + replyTo + "\r\n");
        }

        // Message-ID
        final int atIndex = from.indexOf('@');
        // When there is no '@', or it sits at position 0, no Message-ID header is written and the
        // thread-local value is cleared.
        if (atIndex > 0) {
            String domain = from.substring(atIndex).trim();

            if (domain.endsWith(">")) {
                domain = domain.substring(0, domain.length() - 1);
            }

            Random random = new Random();
            byte[] messageID = new byte[15];

            // 15 random bytes encode to 20 Base64 characters, which form the part of the id before
            // the domain.
            random.nextBytes(messageID);

            String id = "<" + new String(Base64Codec.encode(messageID, false), StandardCharsets.UTF_8) + domain + ">";
            headers.append("Message-ID: " + id + "\r\n");
            lastMessageId.set(id);
        } else {
            lastMessageId.remove();
        }

        headers.append("X-Mailer: SecMail 1.03\r\n");
        headers.append("MIME-Version: 1.0\r\n");

        if (null != recipients) {
            headers.append("To: " + joinAddresses(recipients) + "\r\n");
        }
        if (null != cc) {
            headers.append("Cc: " + joinAddresses(cc) + "\r\n");
        }
        if (null != inReplyTo) {
            headers.append("References: " + inReplyTo + "\r\n");
            headers.append("In-Reply-To: " + inReplyTo + "\r\n");
        }
        headers.append("Subject: "
                + MimeCodec.encodeHeader(subject, "utf-8") + "\r\n");

        // Header and content bytes are joined directly; no separator line is inserted here.
        byte[] headerData = headers.toString().getBytes(StandardCharsets.UTF_8);
        byte[] contentData = content.getMimeBytes();

        encodedMessage = new byte[headerData.length + contentData.length];
        System.arraycopy(headerData, 0, encodedMessage, 0, headerData.length);
        System.arraycopy(contentData, 0, encodedMessage, headerData.length,
                contentData.length);
    }

    /**
     * Joins addresses with a bare comma and no space, so {"a@x","b@y"} gives "a@x,b@y", and an
     * empty array gives an empty header value.
     */
    private static String joinAddresses(String[] recipients) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < recipients.length; i++) {
            if (i != 0) {
                result.append(",");
            }

            result.append(recipients[i]);
        }

        return result.toString();
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this message.
     */
    public byte[] getEncodedMessage() {
        return encodedMessage;
    }


    /** @return the Message-ID header of the last message that the current thread built, or null if it had none */
    public static String getLastMessageId() {
        // Reflects only the latest construction on this thread; a later message whose From has no
        // usable '@' resets it to null.
        return lastMessageId.get();
    }
}
