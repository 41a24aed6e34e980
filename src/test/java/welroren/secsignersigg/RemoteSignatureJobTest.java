package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TrustedCACerts;
import welroren.workflow.bo.WorkflPfStep;

/**
 * A remote seal of a workflow step's document, as the portfolio action handler starts it behind the
 * signature portal's licence check, at the remote signing service that the provider's URLs name on
 * this machine: the provider's TLS key loads from the database with the trusted CAs of the org,
 * and its user is refused by the licence.
 */
class RemoteSignatureJobTest {
    private static RequestContext ctx;
    private static Connection con;
    private static RemoteSigningHost host;
    private static ServerSession signer;
    private static long sealProvider;

    @BeforeAll
    static void setUp() throws Exception {
        ctx = StartedServer.start();
        // Port 0 lets the host take a free port; the provider URLs take it from getPort.
        host = new RemoteSigningHost(0, "sealer");
        con = ctx.openConnection();
        // the first org without users: the user of the TLS key's certificate is created in it
        // and looked up through a relation that the queries by example do not join yet, so
        // any user of the org would count as that user
        long tlsOrg = StartedServer.insert(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "remsigtls", "TLS key org");
        long org = StartedServer.insert(con, "INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "remsig", "Remote signature org");
        long person = StartedServer.insert(con, "INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?)", "Signer", "Sam");
        long user = StartedServer.insert(con, "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?)", org, 1, person);
        // the remote seal (action type 17) of workflow action 1
        StartedServer.sql(con, "INSERT INTO secpki.wflactionoption(workflowactionid, wflactiontypeid, dfltalternative) VALUES (?, ?, ?)", 1, 17, 1);
        // the person data of the user that the TLS key's certificate gets
        for (String description : new String[] { "Vorname", "Nachname" }) {
            StartedServer.sql(con, "INSERT INTO secpki.persondatatype(description, fixedtype, uniquevalue) VALUES (?, ?, ?)", description, 1, 0);
        }
        // the org trusts the CA of the TLS key, whose id is not the org's, as the program gives access to an imported CA
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("conf/secsigner/softcert.p12"))) {
            // The same password opens the key again as the sign unit's encryption password.
            p12.load(in, "softkey".toCharArray());
        }
        // The CA id follows the org id, e.g. org 12 gives CA 312.
        long ca = tlsOrg + 300;
        StartedServer.sql(con, "INSERT INTO secpki.trustedca(trustedcaid, name, sigcontexttypeid) VALUES (?, ?, ?)", ca, "Security Project CA", 1);
        new TrustedCAAccessDao(ctx, null).grantAccessIfMissing(ca, tlsOrg, con);
        TrustedCACerts caCert = new TrustedCACerts();
        caCert.setTrustedCAId(ca);
        // Entry 1 of the first alias's chain is the issuer of the key's certificate, so the chain
        // needs at least two entries.
        caCert.setCertificate(p12.getCertificateChain(p12.aliases().nextElement())[1].getEncoded());
        // its subject hash, by which the revocation check finds the issuer's certificate
        caCert.setStatus(TrustedCaCertService.keyIdToInt(new X509Cert(caCert.getCertificate())));
        new TrustedCaCertService(ctx, null).insert(caCert, con);
        SoftSignUnit tlsKey = new SoftSignUnit();
        tlsKey.setOrgId(tlsOrg);
        tlsKey.setHolder("TLS client");
        tlsKey.setKey(Files.readAllBytes(Path.of("conf/secsigner/softcert.p12")));
        tlsKey.setEncrPassword("softkey");
        tlsKey.setActive(Boolean.TRUE);
        tlsKey.setIsSeal(Boolean.FALSE);
        tlsKey.setAuthPwdIsInitial(Boolean.FALSE);
        new SoftSignUnitDao(ctx, null).insert(tlsKey, con);
        String url = "http://127.0.0.1:" + host.getPort();
        sealProvider = StartedServer.insert(con, "INSERT INTO secpki.remotesigprov(orgid, remsigprovtypeid, name, active, digsealsigallowed, signurl, pendingurl, claimedidentity, signunitid)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", org, 3, "local seal", 1, 1, url + "/sign", url + "/pending", "sealer", tlsKey.getId());
        signer = new SecSignIdSession(user, ctx, con, org);
        signer.login(con);
        // Committed so the rows can be seen beyond this connection.
        ctx.commit(con);
    }

    @AfterAll
    static void tearDown() {
        host.stop();
        ctx.releaseConnection(con);
    }

    private static Map<String, Object> seal(long provider) throws Exception {
        String head = "POST /rest/signatureportal/v1/PortfolioAction HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
        HttpRequest request = new HttpRequest(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)));
        PortfolioActionHandler handler = new PortfolioActionHandler();
        // the web server that the started server runs
        WebServer server = (WebServer) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof WebServer).findFirst().get();
        WebConnection web = new WebConnection(server, new Socket());
        web.setUserId(signer.getUserId());
        handler.init(web, request, new RequestTarget(request), signer.getOrgId(), signer);
        WorkflPfStep step = new WorkflPfStep();
        step.setActionOptionId(1L);
        PortfolioStepAction entry = new PortfolioStepAction();
        entry.setStep(step);
        SignatureDocument document = new SignatureDocument("The contract".getBytes(StandardCharsets.UTF_8), "contract.txt");
        document.setEntry(entry);
        Map<String, Object> started = handler.startRemoteSignature(ctx, con, provider, null, false, new HashMap<>(), List.of(document), null);
        // The process id from the start is what the status check polls.
        return handler.checkSignatureProcess((String) started.get("sigprocessid"), ctx, con);
    }

    @Test
    void remoteSealStopsAtTheLicenceOfTheUserOfTheTlsKey() throws Exception {
        // the TLS key's certificate gets a user of its own when its sign unit loads, which the
        // licence counts: without a licence file the code refuses before the service is called
        SignerException e = assertThrows(SignerException.class, () -> seal(sealProvider));
        assertTrue(e.getMessage().endsWith("No valid licence is loaded: no licence file configured"), e.getMessage());
    }
}
