/*
 * Checks three parts of the outgoing mail path without a server: the Message-ID header of an
 * encoded MailMessage, the zone offset in its Date header, and the filtering of a ContentItemList
 * to its signed items. The second test swaps the static MailMessage.tz and puts it back, so the
 * other tests keep the zone they expect.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The record of a sent e-mail, which the workflow keeps in its e-mail history, names the
 * Message-ID of the mail that was sent.
 */
class SentEmailTest {

    @Test
    void sentEmailNamesTheMessageIdOfItsMail() throws Exception {
        MailMessage mail = new MailMessage("Server <server@example.com>", new String[] { "user@example.com" }, null, null,
                "Subject", null, new MimePart(null, 0, "text".getBytes(StandardCharsets.UTF_8), 1, null));
        SentEmail sent = new SentEmail(null);
        assertNotNull(sent.getMessageId());
        // The encoded bytes are read as UTF-8 text, and the header must appear as a whole line
        // ending in CRLF.
        assertTrue(new String(mail.getEncodedMessage(), StandardCharsets.UTF_8).contains("Message-ID: " + sent.getMessageId() + "\r\n"));
    }

    @Test
    void dateHeaderKeepsTheMinutesOfTheZoneOffset() throws Exception {
        TimeZone zone = MailMessage.tz;
        // MailMessage.tz is static and shared, so the finally block restores the saved zone even
        // when an assertion fails.
        MailMessage.tz = TimeZone.getTimeZone("Asia/Kolkata");
        try {
            MailMessage mail = new MailMessage("server@example.com", new String[] { "user@example.com" }, null, null,
                    "Subject", null, new MimePart(null, 0, "text".getBytes(StandardCharsets.UTF_8), 1, null));
            // Kolkata is five and a half hours ahead of UTC, so the header ends in +0530; an
            // offset that dropped its minutes would read +0500 and fail.
            assertTrue(new String(mail.getEncodedMessage(), StandardCharsets.UTF_8).contains(" +0530\r\n"));
        } finally {
            MailMessage.tz = zone;
        }
    }

    @Test
    void aSignedOnlyListOfAMailGivesItsSignedItemsAlone() {
        // a mail over the attachment size limit: a document (here with a description) and the inline logo
        ContentItem document = new ContentItem("contract.pdf", new byte[] { 1 });
        document.setDescription("contract");
        ContentItem logo = new ContentItem("logo.png", new byte[] { 2 });
        logo.setSigned(true);
        ContentItemList attachments = new ContentItemList(List.of(document, logo));
        attachments.setSignedOnly(true);
        // With signedOnly set, only the logo is kept, because it is the only item marked signed;
        // the document's description does not keep it.
        assertArrayEquals(new ContentItem[] { logo }, ContentItemList.toItemArray(attachments));
    }
}
