/*
 * Checks by round trip that the quota message and the folder content message encode losslessly:
 * each test fills a message, encodes it, parses the encoding into a fresh message and encodes that
 * again, then asserts both encodings are byte-equal. Equal encodings show that parsing restores
 * every field the writer emits, without checking each field's value one by one.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.mobile.portal.bo.Folder;

/**
 * The portal desktop's quota answer carries the storage quota that the codec of the portal
 * messages writes and reads.
 */
class PortalDesktopMessagesTest {

    @Test
    void quotaAnswerReadsBackWhatItWrites() throws Exception {
        StorageQuota quota = new StorageQuota();
        quota.setStorageLimit(1_000_000L);
        quota.setStorageUsed(250_000L);
        quota.setDocumentLimit(100L);
        quota.setDocumentCount(7L);
        quota.setMaxUploadSize(50_000L);
        quota.setMaxDownloadSize(60_000L);
        quota.setConcurrentUploads(3L);
        QuotaMsg sent = new QuotaMsg(0);
        sent.setQuota(quota);
        Sequence written = new Sequence(true);
        sent.writeFields(written);

        QuotaMsg received = new QuotaMsg(0);
        received.parse(written);
        Sequence again = new Sequence(true);
        received.writeFields(again);
        assertArrayEquals(written.getEncoded(), again.getEncoded());
        // Guards against a pass with nothing in it, since two empty sequences would also compare
        // equal; the written sequence must hold more than one element.
        assertTrue(written.size() > 1);
    }

    @Test
    void folderContentReadsBackItsSubfolders() throws Exception {
        Folder folder = new Folder();
        folder.setId(5L);
        folder.setDateCreated(new Date(1_700_000_000_000L));
        folder.setFolderTypeId(1L);
        folder.setOwnerSecSignId("alice");
        folder.setName("Contracts");
        FolderContentMsg sent = new FolderContentMsg(0);
        sent.setFolderId(4L);
        sent.addFolder(folder);
        // Unlike the quota test, which writes into a sequence it supplies, buildBody returns the
        // encoded sequence itself, and parseAll reads it back.
        Sequence written = sent.buildBody();

        FolderContentMsg received = new FolderContentMsg(0);
        received.parseAll(written);
        assertArrayEquals(written.getEncoded(), received.buildBody().getEncoded());
    }
}
