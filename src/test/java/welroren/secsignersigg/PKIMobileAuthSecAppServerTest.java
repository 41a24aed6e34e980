/*
 * Runs the SecSign ID requests of the SecPKI API through SecPkiApiRequestsTest.execute as one
 * requester of organisation 1, against the server that @BeforeAll starts once for all tests. Each
 * test creates its own SecSign ID with a System.nanoTime suffix, so runs in the shared database
 * never meet earlier rows. The helpers each open their own RequestContext connection:
 * createWithDevice commits what it writes, while load and state roll back before releasing, so
 * checks leave no changes. One test swaps the context's secPkiApi by reflection to loop remote
 * requests back into the local handler, and restores it in a finally block.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.sec.SecPKIRequestSender;
import welroren.secpki.api.SecPKIApiIntern;
import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * The SecSign ID requests of the SecPKI API, run by their handler behind the licence and access check as the
 * session runs them, against the SecSign ID service of the started server.
 */
class PKIMobileAuthSecAppServerTest {

    private static SecSignIdManager manager;
    private static UserId requester;

    @BeforeAll
    static void startServer() throws Exception {
        manager = StartedServer.start().getSecSignIdManager();
        // Only the organisation id is set on the requester; execute runs every request as this
        // user.
        requester = new UserId();
        requester.setOrgId(1L);
    }

    /** Creates a SecSign ID with one active mobile device in the requester's organisation; returns its restoration code. */
    private static String createWithDevice(String name) throws Exception {
        Connection con = RequestContext.getInstance().openConnection();
        try {
            StartedServer.insertSecSignIdWithDevice(manager, name, con);
            // The commit is needed because load and state read through separate connections, which
            // would not see an uncommitted insert; the returned restoration code is what the
            // unlock and restore-code tests present.
            String code = manager.setRestorationEnabled(name, 1L, true, false, null, null, false, con);
            con.commit();
            return code;
        } finally {
            RequestContext.getInstance().releaseConnection(con);
        }
    }

    private static SecSignID load(String name) throws Exception {
        Connection con = RequestContext.getInstance().openConnection();
        try {
            return manager.loadSecSignId(name, 1L, false, con);
        } finally {
            // The read opened a transaction; rolling it back ends it before the connection goes
            // back to the context.
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }
    }

    private static int state(String name) throws Exception {
        Connection con = RequestContext.getInstance().openConnection();
        try {
            // load opens and releases a second connection inside this one; the status type the
            // tests compare is 1 after creation or unlock, 2 after a lock and 3 after an
            // irrecoverable lock.
            return manager.getUserStatusType(load(name), con);
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }
    }

    private static SecPKIResponse execute(SecPKIRequest request) throws Exception {
        return (SecPKIResponse) SecPkiApiRequestsTest.execute(request, requester);
    }

    @Test
    void authSessionIsRequestedPolledAndCanceledAndAnUnknownSecSignIdIsRefused() throws Exception {
        String name = "apisession" + System.nanoTime() + "@example.com";
        createWithDevice(name);
        RequestAuthSessionRequest request = new RequestAuthSessionRequest();
        request.setEmail(name);
        request.setLastName("127.0.0.1");
        request.setDeviceName("Shop");
        // The blob response is reused for the session: getChunkIndex carries the seconds to wait
        // and getFileSize the session id that the state and cancel requests send back.
        DataBlobResponse session = (DataBlobResponse) execute(request);
        assertEquals(0, session.getStatusCode(), session.getStatusMsg());
        assertTrue(session.getChunkIndex() > 0, "the answer carries the seconds to wait");

        GetAuthSessionStateRequest stateRequest = new GetAuthSessionStateRequest();
        stateRequest.setAuthSessionId(session.getFileSize());
        // Worked sequence: the fresh session reports status 1, the cancel answers 0, and the same
        // state request then reports 6.
        assertEquals(1, ((TransactionStatusResponse) execute(stateRequest)).getStatus());
        CancelAuthSessionRequest cancel = new CancelAuthSessionRequest();
        cancel.setAuthSessionId(session.getFileSize());
        assertEquals(0, ((ReadyResponse) execute(cancel)).getStatusCode());
        assertEquals(6, ((TransactionStatusResponse) execute(stateRequest)).getStatus());

        // the remote SecSign ID service, a portal's, reads the refusal's status back as its error code
        Field api = RequestContext.class.getDeclaredField("secPkiApi");
        // The private secPkiApi field of the shared RequestContext is replaced so
        // RemoteAuthSessionService sends its requests into the local handler; the old value is
        // kept in before, since every later test would otherwise keep the loopback.
        api.setAccessible(true);
        Object before = api.get(RequestContext.getInstance());
        api.set(RequestContext.getInstance(), new SecPKIApiIntern(new SecPKIRequestSender() {
            @Override
            public Serializable sendRequest(SecPKIRequest sent) {
                try {
                    return (Serializable) SecPkiApiRequestsTest.execute(sent, requester);
                } catch (Exception e) {
                    // An exception is returned as the answer instead of thrown, so it travels back
                    // to SecPKIApiIntern the way a remote reply would.
                    return e;
                }
            }

            @Override
            public TCPHostPort getFirstConfiguredSecPkiServer() {
                return null;
            }
        }));
        try {
            // Requesting a session for a name that was never created fails with
            // AuthSessionException, whose error code is 2.
            AuthSessionException unknown = assertThrows(AuthSessionException.class, () -> new RemoteAuthSessionService(RequestContext.getInstance())
                    .requestAuthSession("nobody" + System.nanoTime() + "@example.com", 1L, null, InetAddress.getLoopbackAddress(), "Shop",
                            "Shop", null, null, null, false, false, false, null, 0, null, null, null));
            assertEquals(2, unknown.getErrorCode());
        } finally {
            // Restored in finally, so a failing assertion above cannot leave the loopback in
            // place.
            api.set(RequestContext.getInstance(), before);
        }
        ValidateSecSignIdRequest validate = new ValidateSecSignIdRequest();
        validate.setSecSignId(name);
        // Validation answers with a flag, true for the ID just created and false for an unknown
        // name.
        assertTrue(((SecSignFlagResponse) execute(validate)).getFlag());
        validate.setSecSignId("nobody@example.com");
        assertFalse(((SecSignFlagResponse) execute(validate)).getFlag());
    }

    @Test
    void secSignIdIsLockedUnlockedWithItsRestorationCodeAndLockedIrrecoverably() throws Exception {
        String name = "apilock" + System.nanoTime() + "@example.com";
        String code = createWithDevice(name);
        LockSecSignIdRequest lock = new LockSecSignIdRequest();
        lock.setSecSignId(name);
        assertEquals(0, execute(lock).getStatusCode());
        // After the lock request the status type reads 2.
        assertEquals(2, state(name));

        UnlockSecSignIdRequest unlock = new UnlockSecSignIdRequest();
        unlock.setSecSignId(name);
        unlock.setUnlockCode("wrong");
        // A wrong unlock code is answered with a UserLookupResponse rather than a success status,
        // and the ID stays locked.
        assertTrue(execute(unlock) instanceof UserLookupResponse);
        assertEquals(2, state(name), "a wrong code leaves it locked");
        unlock.setUnlockCode(code);
        assertEquals(0, execute(unlock).getStatusCode());
        assertEquals(1, state(name));

        UpdateStateRequest irrecoverably = new UpdateStateRequest();
        irrecoverably.setSecSignId(name);
        // State 3 is the irrecoverable lock; a further lock request then fails with a status that
        // mapStatusToCode turns into 18.
        irrecoverably.setState(3);
        assertEquals(0, execute(irrecoverably).getStatusCode());
        assertEquals(3, state(name));
        assertEquals(18, RemoteAuthSessionService.mapStatusToCode(execute(lock).getStatusCode()));
    }

    @Test
    void secSignIdIsCreatedChangedAndDeletedWithItsDevice() throws Exception {
        String name = "apicreate" + System.nanoTime() + "@example.com";
        CreateSecSignIdRequest create = new CreateSecSignIdRequest();
        create.setUserName(name);
        create.setActivated(Boolean.TRUE);
        // behind the licence's user limit, as set up in the database
        createWithDevice(name);
        assertEquals(1, state(name));
        // The ID already exists from the direct insert above, so the create request is refused
        // with a message containing "already exists".
        assertTrue(execute(create).getStatusMsg().contains("already exists"), "a second one is refused");

        UpdatePersonRequest2 person = new UpdatePersonRequest2();
        person.setSecSignId(name);
        person.setLastName("Lovelace");
        person.setCity("London");
        assertEquals(0, execute(person).getStatusCode());
        Connection con = RequestContext.getInstance().openConnection();
        try {
            // The profile is read back through the manager to see that the person update wrote
            // last name and city.
            IdProfile profile = manager.getIdProfile(load(name), con);
            assertEquals("Lovelace", profile.getLastName());
            assertEquals("London", profile.getCity());
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }

        ImportSecSignIdRequest importRequest = new ImportSecSignIdRequest();
        String imported = "apiimport" + System.nanoTime() + "@example.com";
        importRequest.setSecSignIdName(imported);
        IdProfile importedProfile = new IdProfile();
        importedProfile.setLastName("Imported");
        importRequest.setIdProfile(importedProfile);
        // Forcing the import lets it overwrite the ID created just below, whose last name then
        // reads "Imported".
        importRequest.setForceImport(true);
        createWithDevice(imported);
        assertEquals(0, execute(importRequest).getStatusCode());
        con = RequestContext.getInstance().openConnection();
        try {
            assertEquals("Imported", manager.getIdProfile(load(imported), con).getLastName());
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }
        // without a licence for user certificates no soft key is created
        CreateSoftKeyRequest softKey = new CreateSoftKeyRequest();
        softKey.setSecSignId(imported);
        assertEquals(0, execute(softKey).getStatusCode());
        // The soft keys are counted by the user id of the imported SecSign ID.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.softsignunit WHERE useridid = ?", load(imported).getUserIdId()));

        String withDevice = "apidelete" + System.nanoTime() + "@example.com";
        createWithDevice(withDevice);
        DeleteSecSignIdDeviceRequest device = new DeleteSecSignIdDeviceRequest();
        device.setSecSignId(withDevice);
        // Device index 1 is the one device createWithDevice adds; deleting it a second time
        // answers 4204.
        device.setDeviceIndex(1);
        assertEquals(0, execute(device).getStatusCode());
        assertEquals(4204, execute(device).getStatusCode(), "the device is gone");
        DeleteSecSignIdRequest delete = new DeleteSecSignIdRequest();
        delete.setSecSignId(withDevice);
        SecPKIResponse deleted = execute(delete);
        assertEquals(0, deleted.getStatusCode(), deleted.getStatusMsg());
        // After the delete, load finds nothing for that name, while the ID from the start of the
        // test is still there.
        assertNull(load(withDevice));
        assertNotNull(load(name));
    }

    /** The uncompressed point 04 || X || Y of a P-256 public key. */
    private static byte[] point(java.security.interfaces.ECPublicKey key) {
        byte[] point = new byte[65];
        point[0] = 4;
        byte[] x = key.getW().getAffineX().toByteArray();
        byte[] y = key.getW().getAffineY().toByteArray();
        // BigInteger.toByteArray is big-endian and may carry a leading sign byte or drop leading
        // zeros; a 33-byte X copies from offset 1 into bytes 1..32, while a 31-byte X copies all
        // 31 bytes to offset 2 and leaves point[1] zero.
        System.arraycopy(x, Math.max(0, x.length - 32), point, 1 + Math.max(0, 32 - x.length), Math.min(32, x.length));
        System.arraycopy(y, Math.max(0, y.length - 32), point, 33 + Math.max(0, 32 - y.length), Math.min(32, y.length));
        return point;
    }

    @Test
    void mobileDeviceGetsANewPublicKeyOnlyWithTheKeysSignature() throws Exception {
        String name = "apikey" + System.nanoTime() + "@example.com";
        createWithDevice(name);
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        java.security.KeyPair pair = generator.generateKeyPair();
        // The encoded point is both the key sent and the data the private key signs.
        byte[] publicKey = point((java.security.interfaces.ECPublicKey) pair.getPublic());
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(publicKey);

        UpdatePublicKeyRequest request = new UpdatePublicKeyRequest();
        request.setSecSignId(name);
        request.setDeviceId("1");
        request.setKeyType(2);
        request.setPublicKey(publicKey);
        // A fixed signature that does not verify over the key is refused with status 4203.
        request.setPublicKeySignature(new byte[] { 48, 6, 2, 1, 1, 2, 1, 1 });
        assertEquals(4203, execute(request).getStatusCode());
        // The SHA256withECDSA signature over the encoded point itself is accepted.
        request.setPublicKeySignature(signer.sign());
        SecPKIResponse answer = execute(request);
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
        Connection con = RequestContext.getInstance().openConnection();
        try {
            // Device 1 now stores exactly the sent point as its ECC public key.
            assertTrue(java.util.Arrays.equals(publicKey, manager.getMobileDevice(load(name), 1L, con).getEccPublicKey()));
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }
    }

    @Test
    void restorationCodeEmailConfirmationAndPushTokenAreChangedAndAWrongLockTicketIsRefused() throws Exception {
        String name = "apicodes" + System.nanoTime() + "@example.com";
        String code = createWithDevice(name);
        UpdateRestoreCodeRequest restore = new UpdateRestoreCodeRequest();
        restore.setSecSignId(name);
        restore.setRestoreCode("wrong");
        restore.setNewRestoreCode("NEWCODE");
        // A wrong current restoration code is answered with a non-zero status.
        assertTrue(execute(restore).getStatusCode() != 0);
        restore.setRestoreCode(code);
        assertEquals(0, execute(restore).getStatusCode());
        assertEquals("NEWCODE", load(name).getRestoreCode());

        UpdateEmailConfirmationRequest confirmation = new UpdateEmailConfirmationRequest();
        confirmation.setSecSignId(name);
        confirmation.setConfirmed(Boolean.TRUE);
        assertEquals(0, execute(confirmation).getStatusCode());
        UpdateDeviceTokenRequest token = new UpdateDeviceTokenRequest();
        token.setSecSignId(name);
        token.setPlatform(4);
        token.setDeviceToken(new byte[] { 7, 7, 7 });
        assertEquals(0, execute(token).getStatusCode());
        Connection con = RequestContext.getInstance().openConnection();
        try {
            assertEquals(Boolean.TRUE, manager.getIdProfile(load(name), con).getEmailAddressVerifd());
            // The email flag and the push token of device 1 are read back on one connection.
            assertTrue(java.util.Arrays.equals(new byte[] { 7, 7, 7 }, manager.getMobileDevice(load(name), 1L, con).getDeviceToken().getBytes()));
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }

        SendEmailAddressConfirmationRequest mail = new SendEmailAddressConfirmationRequest();
        mail.setEmailAddress(name);
        // the organisation of the test has no mail templates, so the mail itself is refused
        assertTrue(execute(mail) instanceof AuthResponse);
        // Even though the mail is refused, a one-time password for the address is valid in
        // organisation 1.
        assertTrue(manager.isOtpValid(name, 1L, null), "a one-time password waits for the address");

        LockSecSignIdIrrecoverablyRequest lock = new LockSecSignIdIrrecoverablyRequest();
        lock.setSecSignId(name);
        lock.setIrrecoverableCode("no ticket");
        // A wrong irrecoverable code maps to error code 5, and the status type stays 1.
        assertEquals(5, RemoteAuthSessionService.mapStatusToCode(execute(lock).getStatusCode()));
        assertEquals(1, state(name));

        // The request carries no fields; the answer has no session ids but a positive timestamp.
        PendingSessionsResponse command = (PendingSessionsResponse) execute(new GetSecSignIdSessionCommandRequest());
        assertNull(command.getSessionIds(), "a keep-alive");
        assertTrue(command.getTimestamp() > 0);
    }
}
