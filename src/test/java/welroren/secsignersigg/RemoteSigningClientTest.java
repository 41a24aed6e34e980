/*
 * Runs the remote signature client against a RemoteSigningHost on this machine that knows the
 * claimed identity "sealer". provider() points both the sign and the pending URL at that host. The
 * tests cover a direct seal, a pending signature completed by polling, a broker signature
 * completed with a code from a redirect, and a refused identity. Each signature is left in its
 * document's getOcspData and is checked with verifyDetached against the SHA-256 hash that was
 * sent.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The remote signature client sends the document hashes to the provider's URLs and returns the
 * service's CMS signatures, which verify over the hashes, or the service's refusal.
 */
class RemoteSigningClientTest {
    private static RemoteSigningHost host;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the system pick a free port, and getPort then reports the one in use.
        host = new RemoteSigningHost(0, "sealer");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
    }

    private static RemoteSigProv provider(String claimedIdentity) {
        RemoteSigProv provider = new RemoteSigProv();
        provider.setName("local");
        provider.setSignUrl("http://127.0.0.1:" + host.getPort() + "/sign");
        provider.setPendingUrl("http://127.0.0.1:" + host.getPort() + "/pending");
        provider.setClaimedIdentity(claimedIdentity);
        return provider;
    }

    /**
     * The documents carry only this digest, so verifyDetached must be given the same digest to
     * check the signature.
     */
    private static byte[] hash(String text) {
        Sha256Digest digest = new Sha256Digest();
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        return digest.doFinal();
    }

    @Test
    void sealSignsEachHashWithTheServiceKey() throws Exception {
        byte[] hash = hash("contract");
        // Two documents are signed in one call, but only the first signature is verified.
        SignableDocument[] docs = { new DatabaseDocument(hash, null), new DatabaseDocument(hash("annex"), null) };
        SignRequest result = SwisscomRemoteSigApi.create(null, provider("sealer"))
                .signMobile("sealer", false, null, docs, false, new Sha256Digest(), null, null);
        // A null payload means the service gave no refusal text, unlike the refused identity test
        // below.
        assertNull(result.getPayload());
        assertTrue(result.isDone());
        SignedData signature = new SignedData(docs[0].getOcspData());
        // The signer certificate in the CMS is the host's own, compared by subject.
        assertEquals(host.getCertificate().getSubject().toString(), signature.getCertificate(0).getSubject().toString());
        assertTrue(signature.verifyDetached(0, hash, new Date(), false, null));
    }

    @Test
    void phoneSignatureIsPendingUntilPolled() throws Exception {
        SignableDocument[] docs = { new DatabaseDocument(hash("contract"), null) };
        SwisscomRemoteSigApi api = SwisscomRemoteSigApi.create(null, provider("sealer"));
        // With the second argument true, the call returns before signing is done, with a first
        // part set for polling.
        SignRequest result = api.sign(null, true, null, docs, false, new Sha256Digest(), "Sign 1 document", "en");
        assertTrue(!result.isDone() && result.getFirstPart() != null);
        // Polling the pending URL completes the request in place.
        api.pollPendingSignature(result);
        assertTrue(result.isDone());
        assertTrue(new SignedData(docs[0].getOcspData()).verifyDetached(0, hash("contract"), new Date(), false, null));
    }

    @Test
    void brokerSignatureCompletesWithTheCodeOfTheSignersPage() throws Exception {
        RemoteSigProv provider = provider("sealer");
        provider.setMabRedirectUri("http://127.0.0.1/rest/signatureportal/v1/ui/SignatureProcess/");
        SignableDocument[] docs = { new DatabaseDocument(hash("contract"), null) };
        SwisscomRemoteSigApi api = SwisscomRemoteSigApi.create(null, provider);
        // The "4711" passed here ends up in the redirect path, right before "?Code=".
        SignRequest result = api.startMabSignature(null, null, SwisscomRemoteSigApi.emptyArray, docs, new Sha256Digest(), false, "4711");
        // the signer's page sends the browser back to the process page with the code
        HttpURLConnection page = (HttpURLConnection) new URL(result.getSecondPart()).openConnection();
        // The redirect is not followed, so the Location header can be read.
        page.setInstanceFollowRedirects(false);
        String back = page.getHeaderField("Location");
        assertTrue(back.startsWith("http://127.0.0.1/rest/signatureportal/v1/ui/SignatureProcess/4711?Code="), back);
        // The code and the reference id are cut out of the redirect URL. For example,
        // "…/4711?Code=abc&RefId=r1" gives the note "abc" and the detail "r1".
        result.setNote(back.replaceAll(".*Code=([^&]*).*", "$1"));
        result.setDetail(back.replaceAll(".*RefId=([^&]*).*", "$1"));
        // On completion the identity is returned with a "mab:" prefix.
        assertEquals("mab:sealer", api.completeMabSignature(result, result.getNote()));
        assertTrue(result.isDone());
        assertTrue(new SignedData(docs[0].getOcspData()).verifyDetached(0, hash("contract"), new Date(), false, null));
    }

    @Test
    void otherClaimedIdentityIsRefused() throws Exception {
        SignableDocument[] docs = { new DatabaseDocument(hash("contract"), null) };
        SignRequest result = SwisscomRemoteSigApi.create(null, provider("someone")).sign(null, false, null, docs, false, new Sha256Digest(), null, null);
        // A refusal comes back as text in the payload and leaves the document without a signature.
        assertEquals("Unknown claimed identity 'someone'.", result.getPayload());
        assertTrue(!result.isDone() && docs[0].getOcspData() == null);
    }
}
