/*
 * Checks the lookups from a mail template ID to its portal URL keys, from a key to its code, and
 * from a template to its fields; for templates 18 and 23 the single key must also be among that
 * template's field names.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The portal URLs a workflow mail gets generated must be fields of its template, with the code
 * that stands for them.
 */
class PortalMessageTemplatesTest {

    /**
     * Field names of the template in list order; the tests only ask whether a key is among them.
     */
    private static List<String> fieldNames(int templateId) {
        return PortalMessageTemplates.getTemplateFields(templateId).stream()
                .map(TemplateField::getFieldName).collect(Collectors.toList());
    }

    @Test
    void externalSignerMailCarriesTheExternalSignatureUrl() {
        String[] keys = PortalMessageTemplates.getPortalUrlKeys(18);
        assertArrayEquals(new String[] {"SIGNATURE_PORTAL_EXT_SIGNATURE_URL"}, keys);
        assertTrue(fieldNames(18).contains(keys[0]));
        assertEquals("60009000", PortalMessageTemplates.getPortalUrlCode(keys[0]));
    }

    @Test
    void signerMailCarriesTheSignatureUrl() {
        String[] keys = PortalMessageTemplates.getPortalUrlKeys(23);
        assertArrayEquals(new String[] {"SIGNATURE_PORTAL_SIGNATURE_URL"}, keys);
        assertTrue(fieldNames(23).contains(keys[0]));
        assertEquals("60009001", PortalMessageTemplates.getPortalUrlCode(keys[0]));
    }

    /**
     * Absent results differ by lookup: keys and codes come back null, but the fields of an unknown
     * template come back as an empty list, so callers check each the way it is returned.
     */
    @Test
    void templatesWithoutPortalUrlGetNoKeysAndUnknownTemplatesNoFields() {
        assertNull(PortalMessageTemplates.getPortalUrlKeys(1));
        assertNull(PortalMessageTemplates.getPortalUrlCode("USER_NAME"));
        assertTrue(PortalMessageTemplates.getTemplateFields(-1).isEmpty());
    }
}
