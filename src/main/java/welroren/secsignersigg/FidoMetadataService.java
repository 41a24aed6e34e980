/*
 * Finds authenticator metadata in a FIDO metadata TOC by AAGUID, attestation key identifier or
 * AAID, and flags AAGUIDs that appear in invalid-entry lists. State lives in static fields. The
 * main TOC is loaded lazily from the first organisation's settings and cached, while the
 * conformance-test TOC, the conformance entries and the invalid entries are only set from outside
 * through setters. Every lookup goes through getToc, which picks the TOC by flag. findMetadata
 * chains the lookups: the authenticator's AAGUID first, then the attestation certificate's AAGUID
 * extension, then a key identifier hashed from its public key.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

public class FidoMetadataService {

    /**
     * Cached main TOC; null until loadToc finds stored bytes, and cleared only by reloadToc.
     */
    private static JsonObject metadataToc;
    private static JsonObject conformanceTestToc;
    private static List<JsonObject> conformanceEntries;
    /**
     * Each element must hold an "entries" array whose objects may carry an "aaguid" key, as
     * isInvalidAuthenticator reads them.
     */
    private static List<JsonObject> invalidEntries;

    private static final byte[] zeroAaguid = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Loads the TOC into memory. Does nothing if the TOC is currently loaded.
     */
    public static synchronized JsonObject loadToc(Connection dbc) throws SecSignerException, SQLException, ParseException, JsonException, IOException, VerificationException {
        // A cached TOC is returned without touching the database. A missing TOC is not cached, so
        // each call repeats the settings read until bytes are stored.
        if (metadataToc != null) {
            return metadataToc;
        }

        Logger.logTrace("Trying to load FIDO Meta Data TOC from DB");
        byte[] tocBytes = new FidoSettingsService(RequestContext.getInstance(), null).getSettingsForOrg(OrgDao.getFirstOrgIdOrLoad(RequestContext.getInstance(), dbc), dbc).getMetaDataTOC();
        if (tocBytes != null) {
            // Verified against the production root because the conformance flag is false; a failed
            // check throws and leaves the cache null.
            metadataToc = FidoMetadataTocParser.parseAndVerify(tocBytes, false);
            return metadataToc;
        } else {
            Logger.logTrace("No FIDO Meta Data TOC available.");
            return null;
        }
    }

    /**
     * (Re-)Loads the TOC into memory.
     */
    public static synchronized void reloadToc(Connection dbc) throws SecSignerException, SQLException, ParseException, JsonException, IOException, VerificationException {
        // Clearing first forces loadToc to read and verify again; if that throws, the cache stays
        // empty and the next call retries.
        metadataToc = null;
        loadToc(dbc);
    }

    /**
     * Returns the main TOC or the conformance test TOC
     */
    public static JsonObject getToc(boolean isConformanceTest, Connection dbc) throws SecSignerException, SQLException, ParseException, JsonException, IOException, VerificationException {
        // The conformance TOC is never loaded here: it stays null until setConformanceTestToc is
        // called, and until then callers get null.
        if (isConformanceTest) {
            if (conformanceTestToc == null) {
                Logger.logTrace("No Conformance Test FIDO Meta Data TOC available.");
            }

            return conformanceTestToc;
        }

        return loadToc(dbc);
    }

    public static void setConformanceTestToc(JsonObject conformanceTestToc) {
        FidoMetadataService.conformanceTestToc = conformanceTestToc;
    }

    public static void setInvalidEntries(List<JsonObject> invalidEntries) {
        FidoMetadataService.invalidEntries = invalidEntries;
    }

    public static boolean hasConformanceTestToc() {
        return FidoMetadataService.conformanceTestToc != null;
    }

    public static void setConformanceEntries(List<JsonObject> conformanceEntries) {
        FidoMetadataService.conformanceEntries = conformanceEntries;
    }

    public static boolean hasConformanceEntries() {
        return FidoMetadataService.conformanceEntries != null;
    }

    /**
     * @return Returns metadata about an authenticator based on its AAGUID
     */
    public static JsonObject findByAaguidBytes(byte[] aaguid, boolean isConformanceTest, Connection dbc) throws JsonException, SecSignerException, SQLException, ParseException, IOException, VerificationException {
        // an all-zero AAGUID is disregarded
        if (aaguid == null || new ByteKey(aaguid).equals(new ByteKey(zeroAaguid))) {
            return null;
        }

        // The bytes are turned into the lowercase hyphenated form because TOC entries are matched
        // by exact string equality.
        String aaguidStr = toUuidString(aaguid);
        return findByAaguid(aaguidStr, isConformanceTest, dbc);
    }

    /**
     * Returns metadata about an authenticator based on its AAGUID
     */
    public static JsonObject findByAaguid(String aaguid, boolean isConformanceTest, Connection dbc) throws JsonException, SecSignerException, SQLException, ParseException, IOException, VerificationException {
        JsonObject toc = getToc(isConformanceTest, dbc);
        if (toc == null) {
            return null;
        }

        // Linear scan in which the first entry whose aaguid string equals the argument exactly
        // wins, so an entry written in uppercase hex would not match the lowercase form built by
        // toUuidString.
        JsonArray entries = toc.getArray("entries");
        int i = 0;
        while (i < entries.size()) {
            JsonObject entry = entries.getObject(i);
            if (entry.hasKey("aaguid") && aaguid.equals(entry.getRawValue("aaguid"))) {
                Logger.logTrace("Meta Data Found for AAGUID " + aaguid);
                return entry;
            }
            i++;
        }

        // in conformance test mode the separately set entries are searched as well
        if (isConformanceTest && hasConformanceEntries()) {
            // Conformance entries are searched only after the TOC gave no match, so a TOC entry
            // takes precedence for the same AAGUID.
            for (JsonObject entry : conformanceEntries) {
                if (entry.hasKey("aaguid") && aaguid.equals(entry.getRawValue("aaguid"))) {
                    Logger.logTrace("Meta Data Found for AAGUID " + aaguid);
                    return entry;
                }
            }
        }

        Logger.logTrace("No Meta Data Found for AAGUID " + aaguid);
        return null;
    }

    public static String toUuidString(byte[] aaguidBytes) {
        // Hyphens go before bytes 4, 6, 8 and 10, with two hex digits per byte. So sixteen bytes
        // 00 11 22 … ff give "00112233-4455-6677-8899-aabbccddeeff", which is 36 characters;
        // shorter arrays get fewer groups.
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < aaguidBytes.length; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append("-"); // Standard UUID has 4 hyphens
            }
            sb.append(HexUtil.toHex(new byte[] {aaguidBytes[i]}).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Returns metadata about an authenticator based on its AttestationKeyIdentifier
     */
    public static JsonObject findByAttestationKeyId(String attestationKeyId, boolean isConformanceTest, Connection dbc) throws JsonException, SecSignerException, SQLException, ParseException, IOException, VerificationException {
        // Null or empty identifiers return null before any TOC is loaded.
        if (attestationKeyId == null || attestationKeyId.isEmpty()) {
            return null;
        }

        JsonObject toc = getToc(isConformanceTest, dbc);
        if (toc == null) {
            return null;
        }

        JsonArray entries = toc.getArray("entries");
        int i = 0;
        while (i < entries.size()) {
            JsonObject entry = entries.getObject(i);
            // Entries without the key, or with an empty identifier list, are skipped. A match
            // needs exact equality with one list element, so the hex case must agree.
            if (entry.hasKey("attestationCertificateKeyIdentifiers") && entry.getArray("attestationCertificateKeyIdentifiers").size() > 0) {
                if (entry.getArray("attestationCertificateKeyIdentifiers").toStringList().contains(attestationKeyId)) {
                    Logger.logTrace("Meta Data Found for AttestationCertificateKeyIdentifier " + attestationKeyId);
                    return entry;
                }
            }
            i++;
        }

        Logger.logTrace("No Meta Data Found for AttestationCertificateKeyIdentifier " + attestationKeyId);
        return null;
    }

    /**
     * Returns metadata about an authenticator based on its AAID
     */
    public static JsonObject findByAaid(String aaid, boolean isConformanceTest, Connection dbc) throws JsonException, SecSignerException, SQLException, ParseException, IOException, VerificationException {
        // Matched by exact string equality like the AAGUID search, but conformance entries are not
        // consulted here.
        if (aaid == null || aaid.isEmpty()) {
            return null;
        }

        JsonObject toc = getToc(isConformanceTest, dbc);
        if (toc == null) {
            return null;
        }

        JsonArray entries = toc.getArray("entries");
        int i = 0;
        while (i < entries.size()) {
            JsonObject entry = entries.getObject(i);
            if (entry.hasKey("aaid") && aaid.equals(entry.getRawValue("aaid"))) {
                Logger.logTrace("Meta Data Found for AAID " + aaid);
                return entry;
            }
            i++;
        }

        Logger.logTrace("No Meta Data Found for AAID " + aaid);
        return null;
    }

    /**
     * Parses the attestation object and looks up metadata by its authenticator data and attestation certificate.
     */
    public static JsonObject findByAttestationCertificate(byte[] attestationObjectBytes, boolean isConformanceTest, Connection dbc) throws ParseException, IOException, JsonException, SecSignerException, SQLException, VerificationException {
        AttestationObject attestationObject = AttestationObject.parse(attestationObjectBytes);
        AttestationStatement attestationStatement = attestationObject.getAttestationStatement();
        X509Cert certificate = null;
        // Only the first x5c certificate is used; without x5c the certificate stays null and
        // findMetadata tries the AAGUID alone.
        if (attestationStatement.getX5c() != null && !attestationStatement.getX5c().isEmpty()) {
            certificate = new X509Cert(attestationStatement.getX5c().get(0).getBytes()); //this is the attestation cert
        }

        return findMetadata(attestationObject.getAuthenticatorData(), certificate, isConformanceTest, dbc);
    }

    public static JsonObject findMetadata(AuthenticatorData authenticatorData, X509Cert certificate, boolean isConformanceTest, Connection dbc) throws ParseException, JsonException, SecSignerException, SQLException, IOException, VerificationException {
        JsonObject metadata = null;
        // Step one uses the AAGUID from the authenticator data; a null result falls through to the
        // certificate steps.
        if (authenticatorData.getAaguid() != null) {
            metadata = findByAaguidBytes(authenticatorData.getAaguid().getBytes(), isConformanceTest, dbc);
        }

        if (metadata == null && certificate != null) {
            CertificateExtension[] extensions = certificate.getExtensions(ObjectIdentifier.fromString("1.3.6.1.4.1.45724.1.1.4"));
            // The extension is used only when exactly one is present. The AAGUID is taken as the
            // last 16 bytes of its raw value, skipping any bytes before them, and a raw value
            // shorter than 16 bytes makes arraycopy throw.
            if (extensions != null && extensions.length == 1) {
                byte[] aaguidAsn1 = extensions[0].getRawValue();
                byte[] aaguid = new byte[16];
                System.arraycopy(aaguidAsn1, aaguidAsn1.length - aaguid.length, aaguid, 0, aaguid.length);
                metadata = findByAaguidBytes(aaguid, isConformanceTest, dbc);
            }

            if (metadata == null) {
                byte[] publicKey = certificate.getEncodedPublicKey();
                // The key identifier is a digest over the encoded public key with one zero byte in
                // front: for example, a 65-byte key becomes a 66-byte buffer whose first byte is
                // 0. The digest is hex-encoded in lowercase to match the TOC identifiers.
                byte[] octetString = new byte[publicKey.length + 1];
                System.arraycopy(publicKey, 0, octetString, 1, publicKey.length);
                DigestCalculator dc = new DigestCalculator();
                dc.update(octetString);
                byte[] hash = dc.doFinal();
                String attestationKeyId = HexUtil.toHex(hash).toLowerCase();
                if (attestationKeyId != null) {
                    metadata = findByAttestationKeyId(attestationKeyId, isConformanceTest, dbc);
                }
            }
        }

        return metadata;
    }

    /**
     * Checks whether the AAGUID of the authenticator appears in one of the invalid entry lists.
     */
    public static boolean isInvalidAuthenticator(AuthenticatorData authenticatorData) throws JsonException {
        // Without invalid entries the method returns false before reading the AAGUID. Otherwise
        // every list and its entries are scanned in order, and the first exact AAGUID match
        // returns true.
        if (invalidEntries != null) {
            String aaguid = toUuidString(authenticatorData.getAaguid().getBytes());
            for (JsonObject invalidAuthenticatorJwt : invalidEntries) {
                JsonArray entries = invalidAuthenticatorJwt.getArray("entries");
                int i = 0;
                while (i < entries.size()) {
                    JsonObject entry = entries.getObject(i);
                    if (entry.hasKey("aaguid") && aaguid.equals(entry.getRawValue("aaguid"))) {
                        Logger.logTrace("Invalid Meta Data Found for AAGUID " + aaguid);
                        return true;
                    }
                    i++;
                }
            }

            Logger.logTrace("No Invalid Meta Data Found for AAGUID " + aaguid);
        }

        return false;
    }
}
