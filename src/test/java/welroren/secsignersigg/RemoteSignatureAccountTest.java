package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.common.PropertyUtil;
import welroren.secpki.bo.RemSigProvAccnt;

/**
 * The remote signature accounts of an org (rest/v1/RemoteSignatureAccount): a user creates his own
 * account, which drops the accounts his sessions keep, and the org's list shows it.
 */
class RemoteSignatureAccountTest {

    private static RemoteSignatureAccountResource request(String head, ServerSession session, RequestContext ctx, WebServer server) throws Exception {
        HttpRequest http = new HttpRequest(new ByteArrayInputStream((head + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8)));
        String path = head.substring(head.indexOf('/') + 1).split("\\?")[0];
        WebConnection web = new WebConnection(server, new Socket());
        web.setUserId(session.getUserId());
        RemoteSignatureAccountResource resource = (RemoteSignatureAccountResource) RestRequestResolver.createRequestFromPath(
                RestRequestResolver.findRequestClassName(path), web, http, new RequestTarget(http), session.getOrgId(), session);
        ctx.setAttribute(SecSignWebRequest.class, resource);
        return resource;
    }

    @Test
    void userCreatesOwnAccountAndTheOrgListShowsIt() throws Exception {
        RequestContext ctx = StartedServer.start();
        Connection con = ctx.openConnection();
        try {
            long org = StartedServer.insert(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "remsigaccount", "Account org");
            long person = StartedServer.insert(con, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Signer", "Sam");
            long user = StartedServer.insert(con, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", org, 1, person);
            long group = StartedServer.insert(con, "INSERT INTO secpki.usergroup(orgid, name) VALUES (?, ?)", org, "Signers");
            StartedServer.sql(con, "INSERT INTO secpki.userrole(usergroupid, useridid) VALUES (?, ?)", group, user);
            StartedServer.grantRights(con, group, "welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList");
            ServerSession signer = new SecSignIdSession(user, ctx, con, org);
            signer.login(con);
            signer.putRemoteSigAccount(1, new RemSigProvAccnt());
            ctx.commit(con);
            // the SecSign ID server, which keeps the sessions, on a free port
            try (ServerSocket free = new ServerSocket(0)) {
                PropertyUtil settings = ConfigLoader.getConfiguration();
                settings.setProperty("secsignidserver.port", Integer.toString(free.getLocalPort()));
                ctx.setConfiguration(settings);
            }
            SecSignIdServer server = new SecSignIdServer(false);
            ctx.getSessionStore().addSession(signer);

            request("POST /rest/v1/RemoteSignatureAccount?useridid=" + user + "&remsigprovtypeid=1&remsigprovusername=sam.signer", signer, ctx, server)
                    .doPost(ctx, con);
            assertEquals(1, StartedServer.sql(con, "SELECT count(*) FROM secpki.remsigprovaccnt WHERE orgid = ? AND useridid = ? AND remsigprovusername = ?",
                    org, user, "sam.signer"));
            // the session no longer keeps the user's former account
            assertNull(signer.getRemoteSigAccount(1));

            RemoteSignatureAccountResource list = request("GET /rest/v1/RemoteSignatureAccount", signer, ctx, server);
            list.doGet(ctx, con);
            assertEquals(1, list.result.size());
            Map<?, ?> account = (Map<?, ?>) list.result.values().iterator().next();
            assertEquals("sign-me", account.get("remsigprovidername"));
        } finally {
            ctx.releaseConnection(con);
        }
    }
}
