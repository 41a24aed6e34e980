package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;

import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.EmailSignUserId;
import welroren.secpki.bo.SoftSignUnit;

/**
 * Signs the e-mails that the SMTP signing server queued in the table Email and forwards them to
 * the relay of the mail settings (secappserver.smtp.sendto.*). The key is the soft sign unit of
 * the user that signs for the mail: the user of the matching sign condition, else the signing
 * user of the sender address (EmailSignUserId). S/MIME modes (2, 3) send the mail as
 * multipart/signed; the other modes add a detached PKCS#7 signature (.pkcs7) for each part to be
 * signed. A mail that fails counts a failure and is tried again until the retry limit.
 */
public class EmailQueueSigner extends Thread {

    /** Milliseconds between two looks at the queue. */
    private static final long POLL_MILLIS = 2000L;

    private final RequestContext context;

    /** When the mails that failed before were last tried again. */
    private long lastRetry;

    /**
     * Daemon, so this thread alone does not keep the JVM running.
     */
    public EmailQueueSigner(RequestContext context) {
        this.context = context;
        setName("EmailQueueSigner");
        setDaemon(true);
    }

    @Override
    public void run() {
        // An InterruptedException ends the thread; any other exception is logged and the loop goes
        // on.
        while (true) {
            try {
                signQueued();
                sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Logger.logError("The e-mail signature queue could not be read: " + e.getMessage());
                Logger.logException(e);
            }
        }
    }

    /**
     * Signs and forwards the unsigned e-mails of the queue below the retry limit; those that
     * failed before only after the retry wait time.
     *
     * @return the number of e-mails signed and forwarded
     */
    public int signQueued() throws Exception {
        SignConfigTo config = context.getComponentHolder().getSignConfig();
        // Only an explicit false stops signing; a null setting counts as on.
        if (Boolean.FALSE.equals(config.getSign()))
            return 0;
        // The wait time is in seconds, so 300 gives 300000 ms. lastRetry starts at 0, so the first
        // call is always a retry pass. After that, mails that failed before are tried again at
        // most once per wait time.
        boolean retry = System.currentTimeMillis() - lastRetry >= config.getRetryMaxWaitTime() * 1000L;
        if (retry)
            lastRetry = System.currentTimeMillis();
        int signed = 0;
        Connection con = context.openConnection();
        try {
            SmtpSignMailHandler emails = new SmtpSignMailHandler(context, null);
            Email unsigned = new Email();
            unsigned.setSigned(Boolean.FALSE);
            for (Email email : emails.findByExample(unsigned, con)) {
                // A null count is 0. Inbox mails are only stored. Mails at the retry limit are
                // left for good. Mails that failed before wait for a retry pass. With a limit of
                // 3, a mail is tried at most three times.
                int failures = null == email.getFailureCount() ? 0 : email.getFailureCount();
                // the mails of the inboxes (inbox server) are stored, not signed
                if (null != email.getEmailInboxId() || failures >= config.getMaxRetry() || (failures > 0 && !retry))
                    continue;
                // The update matches on the id alone and carries only the changed column, so the
                // other columns of the row stay as they are.
                Email where = new Email();
                where.setId(email.getId());
                Email update = new Email();
                try {
                    signAndForward(email, config, con);
                    update.setSigned(Boolean.TRUE);
                    signed++;
                    Logger.logInfo("E-mail " + email.getId() + " from " + email.getMailfrom() + " has been signed and forwarded.");
                } catch (Exception e) {
                    Logger.logError("E-mail " + email.getId() + " could not be signed and forwarded (failure " + (failures + 1) + "): " + e.getMessage());
                    Logger.logException(e);
                    // Undoes whatever the failed attempt wrote on this connection before the
                    // failure count is written and committed.
                    con.rollback();
                    update.setFailureCount(failures + 1);
                }
                // A signed mail no longer matches the signed = false example, so it is not picked
                // up again. Each mail is committed on its own, so a later failure keeps the
                // earlier results.
                emails.updateBo(update, where, con);
                con.commit();
            }
        } finally {
            // The connection is released even when reading the queue throws.
            context.releaseConnection(con);
        }
        return signed;
    }

    /** Signs the queued e-mail with the key of its signing user and forwards it. */
    private void signAndForward(Email email, SignConfigTo config, Connection con) throws Exception {
        EmailRecipient recipientExample = new EmailRecipient();
        recipientExample.setEmailId(email.getId());
        List<EmailRecipient> recipients = new EmailRecipientService(context, null).findByExample(recipientExample, con);
        // A mail without recipients counts as a failure like any other error.
        if (recipients.isEmpty())
            throw new SecSignerException("The e-mail has no recipients.");
        EmailPart partExample = new EmailPart();
        partExample.setEmailId(email.getId());
        List<EmailPart> parts = new EmailPartService(context, null).findByExample(partExample, con);

        // Loaded before the try so that the finally block always has a unit to close. The unit is
        // closed before the relay is contacted.
        SignUnit signUnit = signUnitFor(email, con);
        byte[] message;
        try {
            // A null mode is -1 and takes the detached-signature branch with the other modes.
            int mode = null == email.getSignatureMode() ? -1 : email.getSignatureMode().intValue();
            if (mode == 4)
                throw new SecSignerException("PDF signatures inside e-mail attachments are not created by the e-mail queue.");
            // ISO-8859-1 maps every byte to one char and back, so the stored bytes pass through
            // the strings unchanged.
            String root = new String(email.getRootBodyPart(), StandardCharsets.ISO_8859_1);
            int split = root.indexOf("\r\n\r\n");
            // The root part is split at its first blank line. Its Content-* headers are kept, and
            // split + 2 keeps the CRLF of the last header. contentHeaders adds the blank line, and
            // the body follows the four split bytes. Without a blank line the whole part is used
            // as it is.
            String entity = split < 0 ? root : contentHeaders(root.substring(0, split + 2)) + root.substring(split + 4);
            // The mail header loses its Content-* and MIME-Version lines because new ones are
            // written below. Every kept line ends with CRLF.
            StringBuilder mail = new StringBuilder(withoutContentHeaders(new String(email.getHeader(), StandardCharsets.ISO_8859_1)));
            // The id and the time make the boundary differ for each mail and each attempt.
            String boundary = "----=_SecPKI_" + email.getId() + "_" + System.currentTimeMillis();
            mail.append("MIME-Version: 1.0\r\n");
            if (mode == 2 || mode == 3) {
                // The signature covers exactly the entity bytes written after the first boundary,
                // so both must stay the same string.
                mail.append("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"")
                    .append(boundary).append("\"\r\n\r\n--").append(boundary).append("\r\n").append(entity).append("\r\n");
                signaturePart(mail, boundary, "smime.p7s", sign(signUnit, entity.getBytes(StandardCharsets.ISO_8859_1), con));
            } else {
                mail.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--")
                    .append(boundary).append("\r\n").append(entity).append("\r\n");
                // One detached signature per part, over the part's tobeSigned bytes. With no parts
                // the mail carries only the entity.
                for (EmailPart part : parts)
                    signaturePart(mail, boundary, part.getTbsFileName() + ".pkcs7", sign(signUnit, part.getTobeSigned(), con));
            }
            mail.append("--").append(boundary).append("--\r\n");
            message = mail.toString().getBytes(StandardCharsets.ISO_8859_1);
        } finally {
            signUnit.close();
        }

        // SMTP envelope addresses go in angle brackets.
        String[] to = new String[recipients.size()];
        for (int i = 0; i < to.length; i++)
            to[i] = "<" + recipients.get(i).getRecipient() + ">";
        // A missing relay throws after signing and is counted as a failure.
        if (null == config.getSendToAddress() || null == config.getSendToPort())
            throw new SecSignerException("No relay (secappserver.smtp.sendto.address and port) is set.");
        // TLS is used only when the setting is explicitly true.
        SmtpHostPort relay = new SmtpHostPort(config.getSendToAddress(), config.getSendToPort(), config.getSendToAuthUsername(),
            config.getSendToAuthPassword(), Boolean.TRUE.equals(config.getSendToTls()), config.getSendToStartTls(), config.getSendToPlaintext());
        SmtpSession.send("<" + email.getMailfrom().trim() + ">", to, relay, message, context.getTlsSessionCache(),
            context.getSettings().getSmtpSendToTimeout(), context.getSettings().getSmtpSendToTimeout());
    }

    /**
     * The soft sign unit of the user that signs the e-mail: the user of its sign condition, else
     * the signing user of its sender address.
     */
    private SignUnit signUnitFor(Email email, Connection con) throws Exception {
        Long userIdId = null;
        if (null != email.getSignConditionId()) {
            EmailSignCon condition = new EmailSignCon();
            condition.setId(email.getSignConditionId());
            // If several conditions match, the last one wins.
            for (EmailSignCon found : new SignatureConditionService(context, null).findByExample(condition, con))
                userIdId = found.getUserId();
        }
        // Falls back to the sender address, trimmed as in the envelope. Here too the last match
        // wins.
        if (null == userIdId) {
            EmailSignUserId sender = new EmailSignUserId();
            sender.setFromAddress(email.getMailfrom().trim());
            for (EmailSignUserId found : new EmailSignUserIdDao(context, null).findByExample(sender, con))
                userIdId = found.getSignUserIdId();
        }
        if (null == userIdId)
            throw new SecSignerException("No user signs the e-mails of " + email.getMailfrom() + ".");
        Long orgId = new UserIdService(context, null).findUserId(userIdId, con).getOrgId();
        List<SoftSignUnit> units = new SoftSignUnitDao(context, null).findSoftSignUnits(false, userIdId, null, orgId, true, true, null, con);
        if (null == units || units.isEmpty())
            throw new SecSignerException("The user " + userIdId + " who signs the e-mails of " + email.getMailfrom() + " has no soft sign unit.");
        // The first soft sign unit found is used.
        return context.getSignUnitManager().loadSoftSignUnit(units.get(0), false, con);
    }

    /** The detached PKCS#7 signature of the data; the connection checks whether the signing user is locked. */
    private static byte[] sign(SignUnit signUnit, byte[] data, Connection con) throws Exception {
        SignableDocument request = new SignableDocument(data, con);
        // format type 0: a detached PKCS#7 signature
        request.setRetryCount(0);
        signUnit.signRequest(request, null, true, null);
        return request.getOcspData();
    }

    /** Appends a body part with the PKCS#7 signature as a base64 attachment. */
    private static void signaturePart(StringBuilder mail, String boundary, String fileName, byte[] signature) {
        mail.append("--").append(boundary).append("\r\nContent-Type: application/pkcs7-signature; name=\"").append(fileName)
            .append("\"\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\"").append(fileName)
            .append("\"\r\n\r\n");
        String encoded = Base64Codec.encode(signature);
        // Base64 goes in lines of 76 chars, each ended by CRLF. 200 chars give lines of 76, 76 and
        // 48.
        for (int i = 0; i < encoded.length(); i += 76)
            mail.append(encoded, i, Math.min(encoded.length(), i + 76)).append("\r\n");
    }

    /** The Content-* header lines (with their continuation lines) of a header block. */
    private static String contentHeaders(String headers) {
        return headerLines(headers, true) + "\r\n";
    }

    /** The header lines without the Content-* and MIME-Version lines. */
    private static String withoutContentHeaders(String headers) {
        return headerLines(headers, false);
    }

    /**
     * A continuation line (leading space or tab) shares the keep decision of the header it
     * continues. Empty lines are dropped. Names are compared in lowercase, so Content-Type and
     * CONTENT-TYPE both count.
     */
    private static String headerLines(String headers, boolean content) {
        StringBuilder result = new StringBuilder();
        boolean keep = false;
        for (String line : headers.split("\r\n")) {
            if (line.isEmpty())
                continue;
            if (!line.startsWith(" ") && !line.startsWith("\t")) {
                String name = line.toLowerCase();
                boolean isContent = name.startsWith("content-");
                keep = content ? isContent : !(isContent || name.startsWith("mime-version:"));
            }
            if (keep)
                result.append(line).append("\r\n");
        }
        return result.toString();
    }
}
