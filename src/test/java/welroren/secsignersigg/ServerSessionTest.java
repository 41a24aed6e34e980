/*
 * Builds sessions directly and drives their state with plain calls; only the last test places a
 * session in the thread's RequestContext and ends that request afterwards.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The life of a server session: active until it expires or ends, logged in only while active;
 * an external signer's subtasks are kept in the order he goes through them.
 */
class ServerSessionTest {

    @Test
    void loginHoldsOnlyWhileTheSessionIsActive() throws Exception {
        ExternalSession session = new ExternalSession("id1", "alice", null, "agent", 1L);
        assertTrue(session.isActive());
        assertFalse(session.isLoggedIn());
        // Login succeeds on an active session; the argument may be null here.
        session.login(null);
        assertTrue(session.isLoggedIn());
        // markEnded sets status 1, and both isActive and isLoggedIn turn false even though the
        // session was logged in.
        session.markEnded();
        assertEquals(1, session.getStatus());
        assertFalse(session.isActive());
        assertFalse(session.isLoggedIn());
        session.end();
        assertEquals("ended", session.getStatusName());
    }

    @Test
    void sessionWithoutTimeLeftIsNotActive() {
        Type23Session session = new Type23Session("id2", "bob", null, "agent", 1L);
        // The field is set directly to 0, so no time is left; the status stays 0, since only
        // ending changes it.
        session.timeoutSeconds = 0;
        assertFalse(session.isActive());
        assertEquals(0, session.getStatus());
    }

    @Test
    void subtasksAreSortedInTheSignersOrder() throws Exception {
        ExternalSession session = new ExternalSession("id3", "carol", null, "agent", 1L);
        // Sign is put before Info, yet Info comes first, so the states are not kept in insertion
        // order.
        session.putDocumentState(new WorkflowSubtask("Sign"));
        session.putDocumentState(new WorkflowSubtask("Info"));
        assertEquals("Info", session.getFirstDocumentState().getName());
        assertEquals("Sign", session.getSortedDocumentStates().get(1).getName());
        assertFalse(session.getBooleanFlag("portfoliofinished"));
    }

    @Test
    void remoteSignatureAccountsOutliveTheResetOfTheUserData() {
        ExternalSession session = new ExternalSession("id4", "dave", null, "agent", 1L);
        welroren.secpki.bo.RemSigProvAccnt account = new welroren.secpki.bo.RemSigProvAccnt();
        session.putRemoteSigAccount(17, account);
        session.cacheTemplatesForUser(5L, "k", java.util.List.of(), 60_000L);
        // The reset clears the template cache but keeps remote signature accounts; only
        // clearRemoteSigAccounts removes them.
        session.resetSessionUserData();
        assertFalse(session.getTemplatesForUser(5L, "k").isPresent());
        assertEquals(account, session.getRemoteSigAccount(17));
        session.clearRemoteSigAccounts();
        assertEquals(null, session.getRemoteSigAccount(17));
    }

    @Test
    void onlyTheSessionsOwnOrgIsOpenWithoutSysAdminRights() {
        RequestContext context = RequestContext.getInstance();
        context.setAttribute(ServerSession.class, new ExternalSession("id5", "erin", null, "agent", 1L));
        try {
            assertTrue(context.hasOrgAccess(1L, null));
            assertFalse(context.hasOrgAccess(2L, null));
        } finally {
            // Runs even when an assertion fails, ending the request on which the session was set.
            RequestContext.finishRequest();
        }
    }
}
