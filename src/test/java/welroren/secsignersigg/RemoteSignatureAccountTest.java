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

    private static RemoteSignatureAccountResource request(String method, String pathAndQuery, ServerSession session, RequestContext ctx,
            WebServer server) throws Exception {
        RestRequest resource = StartedServer.handler(server, StartedServer.message(method, pathAndQuery, null, null), session.getOrgId(), session);
        ctx.setAttribute(SecSignWebRequest.class, resource);
        return (RemoteSignatureAccountResource) resource;
    }

    @Test
    void userCreatesOwnAccountAndTheOrgListShowsIt() throws Exception {
        StartedServer.rolledBack((ctx, con) -> {
            long[] ids = StartedServer.insertUser(con, "remsigaccount", "Account org", "Signer", "Sam", "Signers",
                    "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList");
            long org = ids[0];
            long user = ids[1];
            ServerSession signer = new SecSignIdSession(user, ctx, con, org);
            signer.login(con);
            signer.putRemoteSigAccount(1, new RemSigProvAccnt());
            ctx.commit(con);
            // the SecSign ID server, which keeps the sessions
            SecSignIdServer server = StartedServer.secSignIdServer();
            ctx.getSessionStore().addSession(signer);

            request("POST", "rest/v1/RemoteSignatureAccount?useridid=" + user + "&remsigprovtypeid=1&remsigprovusername=sam.signer", signer, ctx, server)
                    .doPost(ctx, con);
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.remsigprovaccnt WHERE orgid = ? AND useridid = ? AND remsigprovusername = ?",
                    org, user, "sam.signer"));
            // the session no longer keeps the user's former account
            assertNull(signer.getRemoteSigAccount(1));

            RemoteSignatureAccountResource list = request("GET", "rest/v1/RemoteSignatureAccount", signer, ctx, server);
            list.doGet(ctx, con);
            assertEquals(1, list.result.size());
            Map<?, ?> account = (Map<?, ?>) list.result.values().iterator().next();
            assertEquals("sign-me", account.get("remsigprovidername"));
        });
    }
}
