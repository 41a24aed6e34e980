/*
 * Runs the SMTP signing path end to end. The test writes an organisation, a user with a valid
 * certificate, a trusted CA, a soft sign unit and a sign condition straight into the database. It
 * then starts a one-shot SMTP listener on the sign config's send-to port and sends a mail to the
 * server's SMTP port. The mail forwarded to that listener is split at its multipart boundary, and
 * its signature is checked with SignerApplication against the original and a tampered text.
 * Finally, the database must show one signed mail and an untouched inbox mail.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import welroren.cryptolib.SoftKey;
import welroren.mail.SmtpHostPort;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;

/**
 * A mail sent to the SMTP signing port that matches a stored S/MIME sign condition is signed with
 * the soft sign unit of the condition's user and forwarded to the relay of the mail settings, a
 * listener of this test; the signature verifies over the forwarded content.
 */
class EmailQueueSignerTest {

    /** Answers one SMTP dialog and hands on the mail's data. */
    private static Thread relay(ServerSocket server, BlockingQueue<String> mails) {
        // Serves a single connection: every command gets one reply, DATA gets 354 followed by a
        // 250 after the lone dot, and QUIT gets 221 and ends the loop.
        Thread relay = new Thread(() -> {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                OutputStream out = client.getOutputStream();
                out.write("220 relay\r\n".getBytes(StandardCharsets.ISO_8859_1));
                StringBuilder data = new StringBuilder();
                for (String line; (line = in.readLine()) != null;) {
                    String command = line.toUpperCase();
                    if (command.startsWith("DATA")) {
                        out.write("354 go ahead\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        while (!(line = in.readLine()).equals("."))
                            data.append(line).append("\r\n");
                        mails.add(data.toString());
                    } else if (command.startsWith("QUIT")) {
                        out.write("221 bye\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        break;
                    }
                    // For EHLO, MAIL and RCPT this is the only reply; after DATA it acknowledges
                    // the end of the message.
                    out.write("250 ok\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (Exception e) {
                // The failure text goes into the queue so that the waiting test gets it at once
                // and shows it in the failed assertion instead of waiting out the timeout.
                mails.add("relay failed: " + e);
            }
        });
        relay.start();
        return relay;
    }

    @Test
    void matchingMailIsSignedAndForwarded() throws Exception {
        RequestContext ctx = StartedServer.start();
        Connection con = ctx.openConnection();
        try {
            StartedServer.sql(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "mail", "Mail org");
            long orgId = StartedServer.sql(con, "SELECT min(orgid) FROM secpki.org");
            long userId = StartedServer.sql(con, "INSERT INTO secpki.userid(orgid, useridtypeid) VALUES (?, ?) RETURNING useridid", orgId, 1);
            // the CA of the software key is trusted by the organisation
            byte[] caDer;
            // Skips entries until one ends with ca.der; if none does, getNextEntry returns null
            // and the loop ends in a NullPointerException.
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Path.of("src/main/resources/certStack.zip")))) {
                while (!zip.getNextEntry().getName().endsWith("ca.der")) {
                }
                // readAllBytes on a ZipInputStream reads only the current entry, which is the CA
                // certificate.
                caDer = zip.readAllBytes();
            }
            // under an id that is not the organisation's, given as the program gives access to an imported CA
            long caId = StartedServer.sql(con, "INSERT INTO secpki.trustedca(trustedcaid, name, sigcontexttypeid) VALUES (?, ?, ?) RETURNING trustedcaid",
                    orgId + 200, "Security Project CA", 2);
            // The CA certificate row is stored with its key identifier, turned into a number by
            // keyIdToInt, as the hashsubject text.
            StartedServer.sql(con, "INSERT INTO secpki.trustedcacerts(trustedcacert, trustedcaid, hashsubject) VALUES (?, ?, ?)", caDer, caId,
                    TrustedCaCertService.keyIdToInt(new X509Cert(caDer)).toString());
            // The CA row's id is not the organisation's, so access must be granted explicitly for
            // the organisation to trust it.
            new TrustedCAAccessDao(ctx, null).grantAccessIfMissing(caId, orgId, con);
            // the software key's certificate belongs to the signing user, who is valid
            String pem = Files.readString(Path.of("conf/secsigner/softcert.pem"));
            // 27 is the length of the BEGIN marker; the MIME decoder ignores the line breaks of
            // the PEM body.
            X509Cert cert = new X509Cert(Base64.getMimeDecoder().decode(
                    pem.substring(pem.indexOf("-----BEGIN CERTIFICATE-----") + 27, pem.indexOf("-----END CERTIFICATE-----"))));
            UserCertificate row = new UserCertificate();
            row.setCertificate(cert.getEncoded());
            row.setCertificateTypeId(1L);
            // Fills the certificate hash, which the next insert uses both as the row id and as the
            // hash column.
            PemUtils.computeCertificateId(row);
            StartedServer.sql(con, "INSERT INTO secpki.usercertificate(usercertificateid, hashcertificate, certificatetypeid, certificate, serialnumber, useridid)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", row.getHashCertificate(), row.getHashCertificate(), 1, cert.getEncoded(),
                    cert.getSerialNumber().toString(10), userId);
            StartedServer.sql(con, "INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid) VALUES (?, ?)", row.getHashCertificate(), userId);
            // Status type 1 with the current time is what makes the signing user valid.
            StartedServer.sql(con, "INSERT INTO secpki.userstatus(userstatustypeid, useridid, statuschangedate) VALUES (?, ?, now())", 1, userId);
            SoftSignUnit unit = new SoftSignUnit();
            unit.setKey(Files.readAllBytes(Path.of("conf/secsigner/softcert.p12")));
            unit.setEncrPassword("softkey");
            unit.setActive(Boolean.TRUE);
            unit.setOrgId(orgId);
            // The unit's cert profile id is set to the user id, the same id that the sign
            // condition below names.
            unit.setCertProfileId(userId);
            unit.setHolder("Mail signer");
            unit.setIsSeal(Boolean.FALSE);
            unit.setAuthPwdIsInitial(Boolean.FALSE);
            new SoftSignUnitDao(ctx, null).insert(unit, con);
            // The test mail's subject, "please sign me", contains this path text "sign me".
            StartedServer.sql(con, "INSERT INTO secpki.emailsigncon(description, orgid, path, signaturemode, userid) VALUES (?, ?, ?, ?, ?)", "contracts",
                    orgId, "sign me", 2, userId);
            // a mail that the inbox server stored for an inbox: not for signing
            StartedServer.sql(con, "INSERT INTO secpki.email(rootbodypart, header, mailfrom, subject, signed, datecreated, failurecount, emailinboxid)"
                    + " VALUES (?, ?, ?, ?, ?, now(), ?, ?)", "body".getBytes(StandardCharsets.US_ASCII), "hdr".getBytes(StandardCharsets.US_ASCII),
                    "alice@example.org", "sign me too", 0, 0, 5);
            // Committed before release so that the server's own connections see the rows.
            con.commit();
        } finally {
            ctx.releaseConnection(con);
        }
        // the mail settings of the new organisation from the settings file, as the start stores and loads them
        MailConfigService.loadStoredSettings(ctx);

        // Room for two entries: the forwarded mail and, if it comes, a failure text.
        BlockingQueue<String> mails = new ArrayBlockingQueue<>(2);
        // The server forwards signed mail to this port, so the test's listener stands in as the
        // relay.
        try (ServerSocket server = new ServerSocket(ctx.getComponentHolder().getSignConfig().getSendToPort())) {
            relay(server, mails);
            byte[] mail = ("From: alice@example.org\r\nTo: bob@example.org\r\nSubject: please sign me\r\n"
                    + "Content-Type: text/plain; charset=us-ascii\r\n\r\nThe contract text.\r\n").getBytes(StandardCharsets.ISO_8859_1);
            SmtpSession.send("<alice@example.org>", new String[] { "<bob@example.org>" },
                    new SmtpHostPort("127.0.0.1", ctx.getSettings().getSmtpPort(), null, null, false, null, null), mail, null, 10, 10);
            // Waits at most 30 seconds; null means the server forwarded nothing.
            String forwarded = mails.poll(30, TimeUnit.SECONDS);
            assertNotNull(forwarded, "nothing was forwarded to the relay");
            assertTrue(forwarded.contains("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\""), forwarded);
            assertTrue(forwarded.contains("Subject: please sign me"), forwarded);

            // 10 is the length of boundary=" ; the boundary ends at the next quote, and parts are
            // split on the boundary with -- in front.
            String boundary = forwarded.substring(forwarded.indexOf("boundary=\"") + 10);
            boundary = "--" + boundary.substring(0, boundary.indexOf('"'));
            // parts[1] is the signed entity, parts[2] is the signature part, and parts[0] and
            // parts[3] are the headers and the closing dashes.
            String[] parts = forwarded.split(java.util.regex.Pattern.quote(boundary));
            // Drops the CRLF after the boundary and the CRLF before the next delimiter, which
            // belongs to the delimiter, leaving exactly the signed bytes.
            String signed = parts[1].substring(2, parts[1].length() - 2);
            assertTrue(signed.startsWith("Content-Type: text/plain") && signed.contains("\r\n\r\nThe contract text.\r\n"), signed);
            // The Base64 body starts after the blank line; line breaks are removed so that the
            // strict decoder accepts it.
            String p7s = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4).replaceAll("\\s", "");
            byte[] signature = Base64.getDecoder().decode(p7s);
            // Level 1 on the intact text and level 2 after changing one letter shows that the
            // signature covers the forwarded content.
            assertEquals(1, verify(signature, signed.getBytes(StandardCharsets.ISO_8859_1)));
            assertEquals(2, verify(signature, signed.replace("contract", "Contract").getBytes(StandardCharsets.ISO_8859_1)));
        }
        Connection check = ctx.openConnection();
        try {
            // Exactly one row is signed: the mail that went through the SMTP port.
            assertEquals(1, StartedServer.sql(check, "SELECT count(*) FROM secpki.email WHERE signed = ?", 1));
            // The mail stored for inbox 5 must still be unsigned with no failures, so the signer
            // left it alone.
            assertEquals(0, StartedServer.sql(check, "SELECT count(*) FROM secpki.email WHERE emailinboxid = ? AND (signed <> ? OR failurecount <> ?)", 5, 0, 0));
        } finally {
            ctx.releaseConnection(check);
        }
    }

    /** The verification level of the signer's own check: 1 valid, 2 not valid. */
    private static int verify(byte[] signature, byte[] document) throws Exception {
        // Reads secsigner.properties from the target directory, which also names the software key
        // file.
        File installDir = new File("target").getAbsoluteFile();
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(new File(installDir, "secsigner.properties"))) {
            settings.load(in);
        }
        SignerApplication signer = new SignerApplication(settings, installDir.getPath(), null);
        // Loads the soft key with its password into the signer before the signature is checked.
        signer.signWithKey(new SoftKey(FileUtil.readFileBytes(settings.getProperty("welroren.secsigner.softwarekey")), null), "softkey", null);
        return signer.verifySignature(signature, null, null, document, null, "mail", null, null, null, null, false, 0, null, null,
                new Date()).getLevel();
    }
}
