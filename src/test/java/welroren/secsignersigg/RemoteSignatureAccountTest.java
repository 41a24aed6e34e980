/*
 * Runs the REST handlers for remote signature accounts, the remote signature history and the
 * creatable provider types, each inside a rolled-back transaction. Each test makes an org and a
 * user holding one right with StartedServer.insertUser, then logs a SecSignIdSession in. It then
 * builds the handler for a method and path with StartedServer.handler, calls it, and checks both
 * the rows it wrote and the map it answers with.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemSigProvAccnt;

/**
 * The remote signature accounts of an org (rest/v1/RemoteSignatureAccount): a user creates his own
 * account, which drops the accounts his sessions keep, and the org's list shows it.
 */
class RemoteSignatureAccountTest {

    /**
     * Builds the handler that the path resolves to and stores it in the context under
     * SecSignWebRequest, so that code looking up the current request finds it. The cast fails if
     * the path resolves to another class.
     */
    private static RemoteSignatureAccountResource request(String method, String pathAndQuery, ServerSession session, RequestContext ctx,
            WebServer server) throws Exception {
        RestRequest resource = StartedServer.handler(server, StartedServer.message(method, pathAndQuery, null, null), session.getOrgId(), session);
        ctx.setAttribute(SecSignWebRequest.class, resource);
        return (RemoteSignatureAccountResource) resource;
    }

    @Test
    void userCreatesOwnAccountAndTheOrgListShowsIt() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            // insertUser returns the org id first and the user id second. The last argument is the
            // right the user is given.
            long[] ids = StartedServer.insertUser(con, "remsigaccount", "Account org", "Signer", "Sam", "Signers",
                    "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList");
            long org = ids[0];
            long user = ids[1];
            ServerSession signer = new SecSignIdSession(user, ctx, con, org);
            signer.login(con);
            // Puts an account into the session under provider type 1, so that the test can later
            // see it dropped.
            signer.putRemoteSigAccount(1, new RemSigProvAccnt());
            ctx.commit(con);
            // the SecSign ID server, which keeps the sessions
            SecSignIdServer server = StartedServer.secSignIdServer();
            // The session goes into the context's session store before the POST runs, since the
            // account creation works on the sessions kept there.
            ctx.getSessionStore().addSession(signer);

            // The user, provider type and provider user name all come from the query string, with
            // no request body.
            request("POST", "rest/v1/RemoteSignatureAccount?useridid=" + user + "&remsigprovtypeid=1&remsigprovusername=sam.signer", signer, ctx, server)
                    .doPost(ctx, con);
            // Exactly one account row is stored for this org, user and user name.
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.remsigprovaccnt WHERE orgid = ? AND useridid = ? AND remsigprovusername = ?",
                    org, user, "sam.signer"));
            // the session no longer keeps the user's former account
            assertNull(signer.getRemoteSigAccount(1));

            RemoteSignatureAccountResource list = request("GET", "rest/v1/RemoteSignatureAccount", signer, ctx, server);
            list.doGet(ctx, con);
            // The list holds only the new account.
            assertEquals(1, list.result.size());
            Map<?, ?> account = (Map<?, ?>) list.result.values().iterator().next();
            // The provider name is not in the request, so the list reads it from the stored data
            // for provider type 1.
            assertEquals("sign-me", account.get("remsigprovidername"));
        });
    }

    @Test
    void historyListsTheRowsOfTheOrgAndFiltersThemByActionType() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            long[] ids = StartedServer.insertUser(con, "remsighistory", "History org", "Signer", "Hal", "Auditors",
                    "welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory");
            long org = ids[0];
            ServerSession auditor = new SecSignIdSession(ids[1], ctx, con, org);
            auditor.login(con);
            // three rows of the org, one of each action type, and one of another org
            StartedServer.sql(con, "INSERT INTO secpki.remsighstryview(orgid, remsigactiontypeid, datecreated) VALUES (?, ?, now()), (?, ?, now()),"
                    + " (?, ?, now()), (?, ?, now())", org, 1, org, 2, org, 3, org + 1, 2);
            SecSignIdServer server = StartedServer.secSignIdServer();
            // The row of org + 1 is not answered, so the history is limited to the session's org.
            assertEquals(3, StartedServer.handler(server, StartedServer.message("GET", "rest/v1/RemoteSignatureHistory", null, null), org, auditor)
                    .process(ctx, con).size());
            // the action types that the history's configuration filters for
            StartedServer.sql(con, "INSERT INTO secpki.remsighstryconf(orgid, exportlanguageid) VALUES (?, ?)", org, "2");
            Map<String, Object> filtered = StartedServer.handler(server, StartedServer.message("GET", "rest/v1/RemoteSignatureHistory", null, null), org,
                    auditor).process(ctx, con);
            assertEquals(1, filtered.size(), filtered.toString());
            // Rows are keyed by their position as a string from "0", and the action type comes
            // back as a Long.
            assertEquals(2L, ((Map<?, ?>) filtered.get("0")).get("remsigactiontypeid"), filtered.toString());
        });
    }

    @Test
    void creatableProviderTypesAreListed() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            long[] ids = StartedServer.insertUser(con, "remsigtypes", "Types org", "Admin", "Ada", "Admins",
                    "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider");
            ServerSession admin = new SecSignIdSession(ids[1], ctx, con, ids[0]);
            admin.login(con);
            // a type from 6 on is not creatable
            StartedServer.sql(con, "INSERT INTO secpki.remsigprovtype(remsigprovtypeid, shortname) VALUES (?, ?)", 6, "six");
            Map<String, Object> types = StartedServer.handler(StartedServer.secSignIdServer(),
                    StartedServer.message("GET", "rest/v1/RemSigProvTypeHandler?Creatable", null, null), ids[0], admin).process(ctx, con);
            // The answer holds exactly ids 1 to 5, so type 6 is missing although it exists.
            assertEquals(java.util.Set.of(1L, 2L, 3L, 4L, 5L), types.values().stream().map(t -> ((Map<?, ?>) t).get("id")).collect(java.util.stream.Collectors.toSet()));
        });
    }
}
