/*
 * Checks a WebAuthn response against the state saved in one FidoCredential and throws
 * IllegalArgumentException at the first mismatch. The checks run in a fixed chain: ceremony type,
 * origin host against the stored rpId, challenge against lastSentChlg, SHA-256 of the rpId against
 * the reported rpIdHash, the user verification flag against the last sent options, and, for logins
 * only, the signature counter. Registrations read the authenticator data from the attestation
 * object and logins read it from the separate authenticator data. Returning normally means every
 * check passed.
 */
package welroren.secsignersigg;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import welroren.mobile.bo.FidoCredential;

public class ClientDataVerifier {
    public static void verifyClientData(PublicKeyCredential publicKey, FidoCredential fidoCred) throws URISyntaxException, JsonException {
        // The type also decides which authenticator data is read later: "webauthn.create" uses the
        // attestation object and "webauthn.get" the separate authenticator data. Every comparison
        // ignores case.
        if (!publicKey.getType().equalsIgnoreCase("webauthn.create") && !publicKey.getType().equalsIgnoreCase("webauthn.get")) {
            throw new IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON type is not webauthn.create or webauthn.get but " + publicKey.getType());
        } else {
            String expectedOrigin = fidoCred.getRpId();
            URI uri = new URI(publicKey.getOrigin());
            String host = uri.getHost();
            // The host must equal the rpId or be a subdomain of it. With rpId example.com,
            // login.example.com passes and badexample.com fails, because the leading dot is
            // required. Scheme and port are not compared.
            if (!host.equals(expectedOrigin) && !host.endsWith("." + expectedOrigin)) {
                throw new IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON origin is not " + expectedOrigin + " but " + publicKey.getOrigin());
            } else {
                // The stored challenge is Base64 text, so it is decoded to bytes and compared as a
                // ByteKey with the challenge taken from the client data.
                ByteKey expectedChallenge = new ByteKey(Base64Codec.decode(fidoCred.getLastSentChlg()));
                ByteKey challenge = publicKey.getChallenge();
                if (!challenge.equals(expectedChallenge)) {
                    throw new IllegalArgumentException("Client Data Verfify failed because the ClientDataJSON challenge is not " + HexUtil.toHex(expectedChallenge.getBytes()) + " but " + HexUtil.toHex(challenge.getBytes()));
                } else {
                    // The expected hash is SHA-256 over the stored rpId and must equal the
                    // rpIdHash the authenticator reported for this ceremony.
                    Sha256Digest sha256md = new Sha256Digest();
                    sha256md.update(fidoCred.getRpId().getBytes());
                    ByteKey expectedRpIdHash = new ByteKey(sha256md.doFinal());
                    ByteKey rpIdHash;
                    if (publicKey.getType().equalsIgnoreCase("webauthn.create")) {
                        rpIdHash = publicKey.getAttestationObject().getAuthData().getRpIdHash();
                    } else {
                        rpIdHash = publicKey.getAuthenticatorData().getRpIdHash();
                    }

                    if (!expectedRpIdHash.equals(rpIdHash)) {
                        throw new IllegalArgumentException("Client Data Verfify failed because the RpIdHash is not " + HexUtil.toHex(expectedRpIdHash.getBytes()) + " but " + HexUtil.toHex(rpIdHash.getBytes()));
                    } else {
                        boolean userVerification;
                        if (publicKey.getType().equalsIgnoreCase("webauthn.create")) {
                            userVerification = publicKey.getAttestationObject().getAuthData().isUserVerified();
                        } else {
                            userVerification = publicKey.getAuthenticatorData().isUserVerified();
                        }

                        // the options last sent to the client tell whether user verification was required
                        if (!userVerification && fidoCred.getLastSentOptions() != null) {
                            // Reached only when the flag is clear and options were saved. If
                            // lastSentOptions is null, a clear flag is accepted without any
                            // lookup.
                            String optionsJson = new String(fidoCred.getLastSentOptions(), StandardCharsets.UTF_8);
                            CredentialOptions options = CredentialOptions.parse(optionsJson);
                            if (options.requiresUserVerification()) {
                                throw new IllegalArgumentException("Client Data Verify failed because the User Verification Flag is not set but was required");
                            }
                        }

                        // a signature counter that does not increase hints at a cloned authenticator; 0/0 means no counter support
                        if (fidoCred.getLastSignCount() != null && publicKey.getType().equalsIgnoreCase("webauthn.get")) {
                            // A null stored count or a registration skips this block. Examples:
                            // stored 5 and received 6 pass; 5 and 5 fail; 0 and 0 pass as an
                            // authenticator without a counter; 0 and 3 pass.
                            long oldCount = fidoCred.getLastSignCount();
                            long newCount = publicKey.getAuthenticatorData().getSignCount();
                            if (oldCount != 0L || newCount != 0L) {
                                if (oldCount >= newCount) {
                                    throw new IllegalArgumentException("Client Data Verify failed because the last known signature count was " + oldCount + " and the current signature count is " + newCount + " but it should have increased. So this could be a cloned authenticator device.");
                                }
                            }
                        }

                    }
                }
            }
        }
    }
}
