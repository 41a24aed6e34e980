/*
 * Exercises business objects on their own, with no database: each test fills an object through
 * setters or BaseDao.setAttribute, then calls validate or a lookup and checks either the
 * LengthLimitException it throws (type, message, object) or the value returned. Within a test the
 * order matters, since validate fails until each required id is set and fills later pass. The
 * tests share no state, and the certificate helper only builds a certificate of a given type.
 */
package welroren.user.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.BoErrorType;
import welroren.bo.Contact;
import welroren.secsignersigg.LengthLimitException;
import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.WflPfBSSgnDocSgn;

/**
 * The validation rules that business objects apply before BaseDao stores them, and the user's
 * certificate and group lookups.
 */
class BusinessObjectValidationTest {

    @Test
    void contactIsCheckedForRequiredAndTooLongValues() throws Exception {
        Contact contact = new Contact();
        // A fresh Contact fails first on its missing contactTypeId, reported with the REQUIRED
        // error type.
        LengthLimitException missing = assertThrows(LengthLimitException.class, contact::validate);
        assertEquals(BoErrorType.REQUIRED, missing.getErrorTypeId());
        assertEquals("contactTypeId is non-null but was null", missing.getMessage());

        contact.setContactTypeId(1L);
        // 20 bytes are allowed for the zip code: umlauts count twice in UTF-8
        contact.setZipCode("ÄÄÄÄÄÄÄÄÄÄ");
        contact.validate();
        // Eleven umlauts are 22 bytes, two over the 20-byte limit, so validate now fails with
        // TOO_LONG.
        contact.setZipCode("ÄÄÄÄÄÄÄÄÄÄÄ");
        LengthLimitException tooLong = assertThrows(LengthLimitException.class, contact::validate);
        assertEquals(BoErrorType.TOO_LONG, tooLong.getErrorTypeId());
        // The exception carries the object that failed, not a copy, so callers can tell which
        // business object was rejected.
        assertSame(contact, tooLong.getBo());
    }

    @Test
    void baseAttributesKeepTheirLimit() {
        UserGroup group = new UserGroup();
        // 513 characters are one past the 512 limit; getMessage names the attribute while
        // getErrorMessage gives the error code and the limit.
        group.setName("x".repeat(513));
        LengthLimitException e = assertThrows(LengthLimitException.class, group::validate);
        assertEquals("Name exceeds maximum length", e.getMessage());
        assertEquals("STRING_TOO_LONG (max len: 512)", e.getErrorMessage());
    }

    @Test
    void userNeedsOrganisationAndType() throws Exception {
        UserId user = new UserId();
        user.setUserIdTypeId(1L);
        // With the type set, OrgId is the required value still missing.
        assertEquals("OrgId is non-null but was null", assertThrows(LengthLimitException.class, user::validate).getMessage());
        user.setOrgId(3L);
        user.validate();
        // the primary key is the object's own id
        assertThrows(LengthLimitException.class, user::getPrimaryKeyValues);
        // Once UserIdId is set, the key map holds that single column and its value.
        UserId stored = new UserId();
        stored.setUserIdId(7L);
        assertEquals(Map.of("UserIdId", 7L), stored.getPrimaryKeyValues());
    }

    @Test
    void certificateOfATypeIsReplacedAndFound() {
        UserId user = new UserId();
        UserCertificate login = certificate(1L);
        UserCertificate sign = certificate(3L);
        user.addUserCertificate(login);
        user.addUserCertificate(sign);
        UserCertificate newLogin = certificate(1L);
        // A second certificate of type 1 replaces the first instead of being added, so the array
        // stays at two entries.
        user.addUserCertificate(newLogin);
        assertEquals(2, user.getUserCertificates().length);
        assertSame(newLogin, user.getUserCertificate(1));
        assertSame(sign, user.getUserCertificate(3));
        // No certificate of type 2 was added, so the lookup returns null rather than throwing.
        assertNull(user.getUserCertificate(2));
    }

    @Test
    void rightsComeFromTheUsersGroups() {
        UserGroup admins = new UserGroup();
        admins.setDataProcessesAllowed(Map.of("welroren.secsignid.rest.v1.UserGroup.getUserGroupList", ""));
        admins.setDataItemsAllowed(Map.of("userlist", "read"));
        UserId user = new UserId();
        assertTrue(!user.isDataProcessAllowed("welroren.secsignid.rest.v1.UserGroup.getUserGroupList"));
        // The empty first group grants nothing, yet the admins group's entry is enough to allow
        // the process for the user.
        user.setUserGroups(new UserGroup[] { new UserGroup(), admins });
        assertTrue(user.isDataProcessAllowed("welroren.secsignid.rest.v1.UserGroup.getUserGroupList"));
        assertTrue(!user.isDataProcessAllowed("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup"));
        // allowDataItem returns the access value a group maps the item to, and null for an item no
        // group lists.
        assertEquals("read", user.allowDataItem("userlist"));
        assertNull(user.allowDataItem("orglist"));
    }

    @Test
    void bulkSignLinksTakeTheIdsThatTheTablesGenerateFromOne() throws Exception {
        BlkSgnPStepSigner link = new BlkSgnPStepSigner();
        link.setBulkSignProcessId(1L);
        link.setWflPfStepSignerId(2L);
        // Both links pass validate with only their two ids set, each starting from 1.
        link.validate();
        WflPfBSSgnDocSgn docLink = new WflPfBSSgnDocSgn();
        docLink.setWflPfStepSignerId(1L);
        docLink.setWorkflDocumentId(2L);
        docLink.validate();
    }

    @Test
    void statusNamesAndProfileSectionOrder() {
        assertEquals("locked", UserStatus.getUserStatusAsString(2));
        // Codes without a name give "unknown"; PersonDataType likewise gives "UNKNOWN" for code
        // 13.
        assertEquals("unknown", UserStatus.getUserStatusAsString(9));
        assertTrue(!UserStatus.userStatusIsKnown(-1));
        assertEquals("Ext GUID", PersonDataType.getPersonDataTypeAsString(11));
        assertEquals("UNKNOWN", PersonDataType.getPersonDataTypeAsString(13));

        IdProfileConf conf = new IdProfileConf();
        // After the index map is filled, setting the password index to 0 makes password the entry
        // with the smallest value, that is, the first section.
        conf.setIndexFieldsValues();
        conf.setIndexPassword(0);
        assertEquals("password", conf.getIndexMap().entrySet().stream()
                .min(Map.Entry.comparingByValue()).get().getKey());
        IdProfileConf copy = new IdProfileConf();
        // copyIndexValues must carry over every index, including the changed password one, for the
        // two maps to be equal.
        copy.copyIndexValues(conf);
        assertEquals(conf.getIndexMap(), copy.getIndexMap());
    }

    /**
     * Builds a certificate that differs only in its type id, the property the certificate test
     * replaces and looks up by.
     */
    private static UserCertificate certificate(long type) {
        UserCertificate cert = new UserCertificate();
        cert.setCertificateTypeId(type);
        return cert;
    }

    @Test
    void typeAndApplicationFilledAsTheDaoFillsThemPassValidation() throws Exception {
        welroren.mobile.bo.LdapUseCaseType type = new welroren.mobile.bo.LdapUseCaseType();
        // the DAO sets the id column through setId
        type.setId(10L);
        type.setShortName("UCRESTLoginLDAP");
        type.setDescription("REST login over LDAP");
        type.validate();
        welroren.mobile.portal.bo.PortalApiApp app = new welroren.mobile.portal.bo.PortalApiApp();
        // BaseDao.setAttribute sets the values by attribute name, as the test name says the DAO
        // fills them, before validate checks them.
        welroren.secsignersigg.BaseDao.setAttribute(app, "applicationID", "app1");
        welroren.secsignersigg.BaseDao.setAttribute(app, "applicationName", "Archive");
        app.validate();
    }
}
