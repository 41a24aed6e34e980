/*
 * Writes import media and their contents straight into the secpki tables, then sends list requests
 * through SecPkiApiRequestsTest.execute as an administrator and checks the responses. Media 11 to
 * 13 belong to the administrator's org and medium 14 to another org, so the unfiltered list holds
 * three names. A request bounded by medium id, status and end date leaves one medium. The contents
 * request for medium 11 returns its single row with the stored values converted to Long, Integer
 * and Boolean.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;
import welroren.user.bo.UserId;

/**
 * The signature import requests of the SecPKI API, run by their handler behind the access check.
 */
class SigImportSecAppServerTest {

    @Test
    void importedMediaAreListedInTheirBoundsWithTheirContents() throws Exception {
        UserId admin = SecPkiRequester.admin("sigimport");
        // Only medium 11 has a vorgangcnt; the value 4 is read back below from the first listed
        // medium.
        StartedServer.sql("INSERT INTO secpki.importmedium(importmediumid, orgid, impmediumname, verifystart, vorgangcnt) VALUES (?, ?, ?, ?, ?)",
                11, admin.getOrgId(), "DVD 11", "2026-03-01", 4);
        StartedServer.sql("INSERT INTO secpki.importmedium(importmediumid, orgid, impmediumname, verifystart) VALUES (?, ?, ?, ?)",
                12, admin.getOrgId(), "DVD 12", "2026-05-01");
        StartedServer.sql("INSERT INTO secpki.importmedium(importmediumid, orgid, impmediumname, verifystart) VALUES (?, ?, ?, ?)",
                13, admin.getOrgId(), "DVD 13", "2026-07-01");
        // Adding 1000 to the org id puts this medium in another org, which is why "DVD of another
        // org" is missing from the unfiltered list.
        StartedServer.sql("INSERT INTO secpki.importmedium(importmediumid, orgid, impmediumname, verifystart) VALUES (?, ?, ?, ?)",
                14, (admin.getOrgId() + 1000), "DVD of another org", "2026-05-01");
        // contentok 1 comes back as Boolean.TRUE; the row for medium 12 stores 0 and is never
        // listed, because the contents request asks for medium 11 only.
        StartedServer.sql("INSERT INTO secpki.importcont(importmediumid, contentnumber, verifydate, itemcnt, contentok) VALUES (?, ?, ?, ?, ?)",
                11, 1, "2026-03-02", 3, 1);
        StartedServer.sql("INSERT INTO secpki.importcont(importmediumid, contentnumber, verifydate, itemcnt, contentok) VALUES (?, ?, ?, ?, ?)",
                12, 1, "2026-05-02", 2, 0);

        ImportMediumListRequest all = new ImportMediumListRequest();
        ImportMediumResponse mediums = (ImportMediumResponse) SecPkiApiRequestsTest.execute(all, admin);
        // A non-zero status code fails with the response's status message, which shows why the
        // request was refused.
        assertEquals(0, mediums.getStatusCode(), mediums.getStatusMsg());
        // names() sorts the names, so this check does not depend on the order of the response.
        assertEquals(List.of("DVD 11", "DVD 12", "DVD 13"), names(mediums.getImportMediums()));
        // Unlike the line above, get(0) depends on the response order: DVD 11 must be listed
        // first.
        assertEquals(Integer.valueOf(4), mediums.getImportMediums().get(0).getVorgangCnt());

        // With medium id 12, status 13 and an end date of 2026-06-01 all set, only DVD 12 is
        // expected to pass.
        ImportMediumListRequest bounded = new ImportMediumListRequest();
        bounded.setMediumId(12);
        bounded.setStatus(13);
        // SimpleDateFormat parses the date as midnight in the JVM's default time zone.
        bounded.setToDate(new SimpleDateFormat("yyyy-MM-dd").parse("2026-06-01"));
        assertEquals(List.of("DVD 12"), names(((ImportMediumResponse) SecPkiApiRequestsTest.execute(bounded, admin)).getImportMediums()));

        ImportContListRequest contents = new ImportContListRequest();
        // Only content rows of medium 11 are asked for, so the one row stored for medium 12 is
        // excluded and the list has size 1.
        contents.setImportId(11);
        ImportContResponse conts = (ImportContResponse) SecPkiApiRequestsTest.execute(contents, admin);
        assertEquals(0, conts.getStatusCode(), conts.getStatusMsg());
        assertEquals(1, conts.getImportConts().size());
        ImportCont cont = conts.getImportConts().get(0);
        assertEquals(Long.valueOf(11), cont.getImportMediumId());
        assertEquals(Integer.valueOf(3), cont.getItemCnt());
        assertEquals(Boolean.TRUE, cont.getContentOk());
    }

    private static List<String> names(List<ImportMedium> mediums) {
        return mediums.stream().map(ImportMedium::getImpMediumName).sorted().collect(Collectors.toList());
    }
}
