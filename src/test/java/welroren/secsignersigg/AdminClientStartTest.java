package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * The admin client as the README starts it (target/SecSigner.jar on the class path) with the
 * shipped settings, pointed at the application server of the shipped settings: its status page
 * and the superadmin's login with the software key, driven from the keyboard as a user would (on
 * the display that .ci/run starts; without a display the login is skipped). The first organisation
 * and its administrator need a licence, so the login begins behind that check.
 */
class AdminClientStartTest {

    @Test
    void statusAnswerNamesNoMissingTablesAndTheMaintenanceMode() throws Exception {
        // Asked without credentials and against empty databases, so primary and secondary are both
        // null.
        SignProfileResponse status = (SignProfileResponse) SecPkiApiRequestsTest.post(new SecPKIServerStatusRequest());
        assertNull(status.getPrimary(), "invalid credentials");
        assertNull(status.getSecondary(), "empty databases");
        assertFalse(status.getActive());
        // The maintenance mode is a setting of the shared context; the finally block resets it so
        // later tests run outside maintenance.
        RequestContext.getInstance().setMaintenanceMode(true);
        try {
            assertTrue(((SignProfileResponse) SecPkiApiRequestsTest.post(new SecPKIServerStatusRequest())).getActive());
        } finally {
            RequestContext.getInstance().setMaintenanceMode(false);
        }
    }

    @Test
    void superadminLogsInWithTheSoftwareKeyAndReachesTheMainMenu() throws Exception {
        // The login drives real key presses, so the test is skipped when no display exists.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        RequestContext ctx = StartedServer.start();
        // the organisation, its superadmin with the software key's certificate and its rights, as the tables hold them
        UserId admin = SecPkiRequester.admin("default");
        KeyStore softkey = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/softcert.p12")) {
            // The key store's password is the same text the robot types at the login below.
            softkey.load(in, "softkey".toCharArray());
        }
        UserCertificate cert = new UserCertificate();
        // The store holds one key, so its first alias is the one the client will offer.
        cert.setCertificate(softkey.getCertificate(softkey.aliases().nextElement()).getEncoded());
        PemUtils.computeCertificateId(cert);
        // The certificate hash is used as both the row id and the hash column.
        StartedServer.sql("INSERT INTO secpki.usercertificate(usercertificateid, hashcertificate, certificatetypeid, certificate, useridid)"
                + " VALUES (?, ?, ?, ?, ?)", cert.getHashCertificate(), cert.getHashCertificate(), 2, cert.getCertificate(), admin.getId());
        StartedServer.sql("INSERT INTO secpki.usercrtbelongsto(hashcertificate, useridid, orgid) VALUES (?, ?, ?)",
                cert.getHashCertificate(), admin.getId(), admin.getOrgId());
        // RETURNING hands back the new group's id for the role row below.
        long group = StartedServer.sql("INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?) RETURNING usergroupid", admin.getOrgId(), "SysAdmin");
        StartedServer.sql("INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, admin.getId());
        // the shipped settings with this server's TLS port, beside the signer's settings
        Path dir = Files.createTempDirectory("secpkiadmin");
        Files.copy(Path.of("target/secsigner.properties"), dir.resolve("secsigner.properties"));
        // Only the port line is replaced, so every other shipped setting stays as it is.
        Files.write(dir.resolve("secpkiadmin.properties"), Files.readAllLines(Path.of("target/secpkiadmin.properties")).stream()
                .map(l -> l.startsWith("welroren.secappserverport.0=") ? "welroren.secappserverport.0=" + ctx.getSettings().getWebServerTlsPort() : l)
                .toList());

        WebStartWindowsTest.Run client = new WebStartWindowsTest.Run(AppContext.class.getName(), dir.resolve("secpkiadmin.properties").toString());
        try {
            // The number is which occurrence of the message to wait for.
            client.await("Talking to a SecPKI server of version", 1);
            Robot robot = new Robot();
            // Login on the status page, then the card page's soft key search, the key's password and OK
            press(robot, KeyEvent.VK_SPACE);
            // The first "SignUnit 0" message is the card page; the second one, awaited with 2,
            // follows the password entry.
            client.await("SignUnit 0 will be displayed.", 1);
            press(robot, KeyEvent.VK_TAB, KeyEvent.VK_SPACE);
            // Gives the password dialog time to open before the characters are typed.
            robot.delay(2000);
            for (char c : "softkey".toCharArray())
                press(robot, KeyEvent.getExtendedKeyCodeForChar(c));
            press(robot, KeyEvent.VK_ENTER);
            client.await("SignUnit 0 will be displayed.", 2);
            press(robot, KeyEvent.VK_SPACE);
            // the main menu asks for the server's state, which the licence refuses (status 15)
            client.await("Cannot get the SecPKI server's state for the main menu: No access rights", 1);
        } finally {
            // Runs in finally, so a failed wait does not leave the client process running.
            client.process.destroy();
        }
    }

    /**
     * Each key is pressed and released before the next, so Tab then Space are two steps, not a
     * chord.
     */
    private static void press(Robot robot, int... keys) {
        for (int key : keys) {
            robot.keyPress(key);
            robot.keyRelease(key);
            robot.delay(50);
        }
    }
}
