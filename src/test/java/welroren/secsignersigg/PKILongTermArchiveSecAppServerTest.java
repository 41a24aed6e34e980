/*
 * Tests the long-term archive requests of the SecPKI API, sent through
 * SecPkiApiRequestsTest.execute for a user of a newly inserted organisation. Rows are written with
 * plain SQL into the secpki tables and are not rolled back, and each call of user() adds another
 * organisation and takes its id. One test stamps a root hash and renews the stamp, one finds
 * signatures by search text and date, and one checks that requests without data or source are
 * refused with status 105.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;
import welroren.user.bo.UserId;

/**
 * The long-term archive requests of the SecPKI API behind the access check, over the hash tree
 * tables of the test database.
 */
class PKILongTermArchiveSecAppServerTest {

    /**
     * Starts the server before each statement, so any helper can be the first call of a test.
     */
    private static long sql(String sql, Object... values) throws Exception {
        StartedServer.start();
        return StartedServer.sql(sql, values);
    }

    private static UserId user() throws Exception {
        sql("INSERT INTO secpki.org(shortname, name) VALUES (?, ?)", "lta", "Archive org");
        UserId user = new UserId();
        // The new organisation is taken to be the one with the highest id.
        user.setOrgId(sql("SELECT max(orgid) FROM secpki.org"));
        return user;
    }

    @Test
    void rootHashIsTimeStampedAndTheTimeStampRenewed() throws Exception {
        UserId user = user();
        // the seed row with the default id that the first organisation's start writes
        sql("INSERT INTO secpki.sigdocoverhash(overhash, treelevel, algorithmref) VALUES (?, ?, ?)", "0000000000", 0, 0);
        Connection con = StartedServer.start().openConnection();
        SigDocOverHash root = new SigDocOverHash();
        // A level-0 root hash of the new organisation, which the requests below find and stamp.
        root.setOverHash(new ByteKey(new byte[] { 1, 2, 3 }));
        root.setTreeLevel(0);
        root.setAlgorithmRef(4);
        root.setOrgId(user.getOrgId());
        root.setStartDate(new Date());
        try {
            new SigDocOverHashDao(RequestContext.getInstance(), null).insert(root, con);
            con.commit();
        } finally {
            RequestContext.getInstance().releaseConnection(con);
        }
        sql("INSERT INTO secpki.signeddochash(sighash, dmsdocid, overhashid, orgid) VALUES (?, ?, ?, ?)", "aa", root.getId(), user.getOrgId(), 1);

        // The status is read before and after stamping: its minimum value goes from 1 to 0 once
        // the root has an oversignature.
        RunSummaryResponse before = (RunSummaryResponse) SecPkiApiRequestsTest.execute(new OverSignatureStatusRequest(), user);
        assertEquals(0, before.getStatusCode(), before.getStatusMsg());
        assertEquals(1, before.getTotalBytes());
        assertEquals(1, before.getMinValue());

        HashesToBeOversignedRequest toSign = new HashesToBeOversignedRequest();
        toSign.setIncludeRevoked(true);
        toSign.setWithDetails(true);
        SigDocOverResponse hashes = (SigDocOverResponse) SecPkiApiRequestsTest.execute(toSign, user);
        assertEquals(1, hashes.getSigDocOverHashes().size());
        assertEquals(0, hashes.getSigDocOverSigs().size());
        assertArrayEquals(new byte[] { 1, 2, 3 }, hashes.getSigDocOverHashes().get(0).getOverHash().getBytes());

        InsertOversignaturesRequest stamp = new InsertOversignaturesRequest();
        // The first stamp names the root hash and no earlier signature. The renewal names only the
        // earlier signature, whose id is read back through the hashes request.
        stamp.addOversignature(root.getId(), null, new byte[] { 9 });
        assertEquals(1, ((DimensionsResponse) SecPkiApiRequestsTest.execute(stamp, user)).getWidth());
        SigDocOverSig first = ((SigDocOverResponse) SecPkiApiRequestsTest.execute(toSign, user)).getSigDocOverSigs().get(0);
        InsertOversignaturesRequest renew = new InsertOversignaturesRequest();
        renew.addOversignature(null, first.getId(), new byte[] { 10 });
        assertEquals(1, ((DimensionsResponse) SecPkiApiRequestsTest.execute(renew, user)).getHeight());

        RunSummaryResponse after = (RunSummaryResponse) SecPkiApiRequestsTest.execute(new OverSignatureStatusRequest(), user);
        assertEquals(0, after.getMinValue());
        assertEquals(1, after.getMaxValue());
        BinaryBlocksResponse info = (BinaryBlocksResponse) SecPkiApiRequestsTest.execute(new OverSigInfoRequest(), user);
        assertEquals(1, info.getChunks().length);
        // The nested blocks of the first chunk hold the stamp and its renewal in that order, bytes
        // 9 and then 10.
        assertArrayEquals(new byte[][] { { 9 }, { 10 } }, info.getNestedBlocks()[0][0]);
        assertEquals(1, info.getIndexTable()[0][1]);
    }

    @Test
    void signaturesOfTheOrganisationAreFoundByDescriptionAndDate() throws Exception {
        UserId user = user();
        // Four rows, of which only contract 7 matches: invoice fails the search text, contract 8
        // is dated before the from date, and contract 9 belongs to another organisation.
        sql("INSERT INTO secpki.secsignature(orgid, description, datecreated) VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?), (?, ?, ?)",
                user.getOrgId(), "contract 7", "2026-03-01 10:00:00", user.getOrgId(), "invoice", "2026-03-01 10:00:00", user.getOrgId(),
                "contract 8", "2025-01-01 10:00:00", (user.getOrgId() + 1000), "contract 9", "2026-03-01 10:00:00");
        SecSignatureListRequest request = new SecSignatureListRequest();
        request.setSearch("contract");
        request.setFromDate(new Date(1767225600000L)); // 2026-01-01
        SessionListResponse list = (SessionListResponse) SecPkiApiRequestsTest.execute(request, user);
        assertEquals(0, list.getStatusCode(), list.getStatusMsg());
        assertEquals(1, list.getEntries().size());
        assertEquals(sql("SELECT secsignatureid FROM secpki.secsignature WHERE description = ?", "contract 7"), list.getEntries().get(0).getValue());
    }

    @Test
    void requestsWithoutDataOrSourceAreRefused() throws Exception {
        // Each request lacks its hash data or names a directory that does not exist, and each is
        // answered with status 105, even with no user.
        assertEquals(105, ((SecPKIResponseOf) () -> SecPkiApiRequestsTest.execute(new AreHashesInTreeRequest(), null)).status());
        OverSignaturesRequest noHash = new OverSignaturesRequest();
        assertEquals(105, ((SecPKIResponseOf) () -> SecPkiApiRequestsTest.execute(noHash, null)).status());
        ImportHashTreesRequest missingDirectory = new ImportHashTreesRequest();
        missingDirectory.setHashTreeData("/nonexistent/hash/trees");
        assertEquals(105, ((SecPKIResponseOf) () -> SecPkiApiRequestsTest.execute(missingDirectory, null)).status());
    }

    /** The status code of an answer. */
    interface SecPKIResponseOf {
        /**
         * The interface's one abstract method, so a lambda that runs a request can be cast to this
         * type and status can cast its answer to SecPKIResponse to read the code.
         */
        Object answer() throws Exception;

        default int status() throws Exception {
            return ((welroren.secpki.api.SecPKIResponse) answer()).getStatusCode();
        }
    }
}
