/*
 * Runs the SecPKI control requests for soft sign units, card readers and server state through
 * SecPkiApiRequestsTest.execute, each as an administrator that SecPkiRequester.admin returns. It
 * then checks the status code of each response and the rows in the secpki tables through
 * StartedServer.sql. A status code of 0 counts as success, and the status message goes into the
 * assertion message so that a failure shows it. Some checks count rows across a whole table, so
 * they rely on no other test leaving rows there.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.bo.SecPKIServer;
import welroren.secpki.api.SecPKIResponse;
import welroren.secpki.bo.CardReader;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserId;

/**
 * The control requests of the SecPKI API, run by their handler behind the access check.
 */
class ControlSecAppServerTest {

    @Test
    void softSignUnitsAreAddedListedChangedAndRemoved() throws Exception {
        UserId admin = SecPkiRequester.admin("softkeys");
        SoftSignUnit unit = new SoftSignUnit();
        KeyStore softkey = KeyStore.getInstance("PKCS12");
        // The certificate comes from a PKCS12 file with a fixed password; only the certificate
        // under its first alias is used.
        try (FileInputStream in = new FileInputStream("conf/secsigner/softcert.p12")) {
            softkey.load(in, "softkey".toCharArray());
        }
        unit.setCert(softkey.getCertificate(softkey.aliases().nextElement()).getEncoded());
        unit.setHolder("Server key");
        unit.setEncrPassword("secret");
        unit.setActive(Boolean.TRUE);
        unit.setIsSeal(Boolean.FALSE);
        unit.setAuthPwdIsInitial(Boolean.FALSE);
        AddSoftSignUnitRequest add = new AddSoftSignUnitRequest();
        add.setSoftSignUnit(unit);
        // execute returns a general response, which is cast to the type the request answers with.
        // A SequenceResponse carries the new unit's id.
        SequenceResponse added = (SequenceResponse) SecPkiApiRequestsTest.execute(add, admin);
        assertEquals(0, added.getStatusCode(), added.getStatusMsg());
        long id = added.getSequence();
        // The request sets no org on the unit, yet the row carries the admin's org, so the org
        // comes from the requester.
        assertEquals(admin.getOrgId().longValue(), StartedServer.sql("SELECT orgid FROM secpki.softsignunit WHERE softsignunitid = ?", id));

        SoftSignUnitArrayResponse listed = (SoftSignUnitArrayResponse) SecPkiApiRequestsTest.execute(new SoftSignUnitsRequest(), admin);
        assertEquals(0, listed.getStatusCode(), listed.getStatusMsg());
        // Only the unit just added is listed for this admin.
        assertEquals(1, listed.getUnits().length);
        assertEquals("Server key", listed.getUnits()[0].getHolder());

        // The listed object is changed and sent back, so the id it got from the list names the row
        // to update.
        SoftSignUnit changed = listed.getUnits()[0];
        changed.setHolder("Seal key");
        UpdateSoftSignUnitRequest update = new UpdateSoftSignUnitRequest();
        update.setSoftSignUnit(changed);
        SecPKIResponse updated = (SecPKIResponse) SecPkiApiRequestsTest.execute(update, admin);
        assertEquals(0, updated.getStatusCode(), updated.getStatusMsg());
        // Counting rows by the new holder confirms that the stored row changed.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.softsignunit WHERE holder = ?", "Seal key"));

        RemoveSoftSignUnitRequest remove = new RemoveSoftSignUnitRequest();
        remove.setUnitId(id);
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(remove, admin)).getStatusCode());
        // Removal deletes the row itself; counting by its id then gives 0.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.softsignunit WHERE softsignunitid = ?", id));
    }

    @Test
    void cardReadersAreAddedChangedListedAndRemoved() throws Exception {
        UserId admin = SecPkiRequester.admin("readers");
        CardReader reader = new CardReader();
        reader.setSecPkiServerId(1L);
        reader.setCardReaderTypeId(9L);
        reader.setPort(0);
        reader.setPcscReaderName("Reader A");
        reader.setActive(Boolean.TRUE);
        AddCardReaderRequest add = new AddCardReaderRequest();
        add.setCardReader(reader);
        CountResponse added = (CountResponse) SecPkiApiRequestsTest.execute(add, admin);
        assertEquals(0, added.getStatusCode(), added.getStatusMsg());
        // The count in the add response is used as the new reader's id. It is set back on the
        // object so that the update below addresses that row.
        reader.setId(Long.valueOf(added.getCount()));

        reader.setPcscReaderName("Reader B");
        UpdateCardReaderRequest update = new UpdateCardReaderRequest();
        update.setCardReader(reader);
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(update, admin)).getStatusCode());

        CardReaderArrayResponse state = (CardReaderArrayResponse) SecPkiApiRequestsTest.execute(new CardReaderStateRequest(), admin);
        assertEquals(0, state.getStatusCode(), state.getStatusMsg());
        assertEquals(1, state.getReaders().length);
        assertEquals("Reader B", state.getReaders()[0].getPcscReaderName());
        // The state listing reports the same id that the add returned.
        assertEquals(reader.getId(), state.getReaders()[0].getId());

        RemoveCardReaderRequest remove = new RemoveCardReaderRequest();
        remove.setReaderId(added.getCount());
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(remove, admin)).getStatusCode());
        // The count spans the whole table, so this passes only while no other reader rows exist.
        assertEquals(0, StartedServer.sql("SELECT count(*) FROM secpki.cardreader"));
    }

    @Test
    void serverStateRequestsAnswerWhatTheServerHas() throws Exception {
        UserId admin = SecPkiRequester.admin("control");
        // A server row is written directly, so the list request must return exactly this one
        // hostname.
        StartedServer.sql("INSERT INTO secpki.secpkiserver(hostname, port) VALUES (?, ?)", "pki.example", 8443);
        ServerArrayResponse servers = (ServerArrayResponse) SecPkiApiRequestsTest.execute(new SecPKIServerListRequest(), admin);
        assertEquals(0, servers.getStatusCode(), servers.getStatusMsg());
        assertEquals(Arrays.asList("pki.example"), Arrays.stream(servers.getServers()).map(SecPKIServer::getHostname).toList());

        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(new PingServerRequest(), admin)).getStatusCode());
        RoleNameArrayResponse running = (RoleNameArrayResponse) SecPkiApiRequestsTest.execute(new RunningSchedulesRequest(), admin);
        assertEquals(0, running.getStatusCode(), running.getStatusMsg());
        // With no schedules running, the answer is an empty array rather than null.
        assertArrayEquals(new String[0], running.getRoles());

        SecPKIResponse names = (SecPKIResponse) SecPkiApiRequestsTest.execute(new AvailableReaderNamesRequest(), admin);
        // the reader names come from the maker's PC/SC driver, which is not here: the answer is the code's error, no list
        assertTrue(names.getStatusCode() != 0, names.getStatusMsg());
        // On an error status, no codes are set.
        assertNull(((StringArrayResponse) names).getCodes());
        // Maintenance mode is switched on in the shared RequestContext instance, and the finish
        // request must switch it off again.
        RequestContext.getInstance().setMaintenanceMode(true);
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(new FinishMaintenanceModeRequest(), admin)).getStatusCode());
        assertFalse(RequestContext.getInstance().isMaintenanceMode());
    }

    @Test
    void aRemovedSoftSignUnitGetsAHistoryEntryBesideItsEarlierOnes() throws Exception {
        UserId admin = SecPkiRequester.admin("softkeyhistory");
        // The unit and one earlier history row with active 1 are written by hand;
        // max(softsignunitid) picks the unit just inserted.
        StartedServer.sql("INSERT INTO secpki.softsignunit(orgid, holder) VALUES (?, ?)", admin.getOrgId(), "Old key");
        StartedServer.sql("INSERT INTO secpki.softsignunithist(softsignunitid, orgid, triggeruseridid, active) VALUES ((SELECT max(softsignunitid) FROM secpki.softsignunit), ?, ?, ?)",
                admin.getOrgId(), admin.getId(), 1);
        long id = StartedServer.sql("SELECT max(softsignunitid) FROM secpki.softsignunit");
        RemoveSoftSignUnitRequest remove = new RemoveSoftSignUnitRequest();
        remove.setUnitId(id);
        assertEquals(0, ((SecPKIResponse) SecPkiApiRequestsTest.execute(remove, admin)).getStatusCode());
        // Two rows: the one written by hand plus the one the removal added.
        assertEquals(2, StartedServer.sql("SELECT count(*) FROM secpki.softsignunithist WHERE softsignunitid = ?", id));
        // The added entry is the only row with active 0. It has a creation date, the admin's org
        // and the admin as trigger user, which tells it apart from the hand-written one.
        assertEquals(1, StartedServer.sql("SELECT count(*) FROM secpki.softsignunithist WHERE softsignunitid = ? AND active = ? AND datecreated IS NOT NULL AND orgid = ? AND triggeruseridid = ?",
                id, 0, admin.getOrgId(), admin.getId()));
    }
}
