package welroren.secsignersigg;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kinds of files a portfolio download or workflow mail hands out. The code is what the
 * download and mail histories store; the declaration order is the order of the folders in a
 * portfolio ZIP.
 */
public enum DocumentKind {
    /**
     * The codes are kept in the download and mail histories, so changing one breaks the lookup of
     * stored entries; moving a constant also moves its folder in the portfolio ZIP.
     */
    DOCUMENT(1),
    SIGNATURE(2),
    ORIGINAL_DOCUMENT(3),
    VERIFICATION_REPORT(4),
    INVALIDATION_REPORT(5),
    WORKFLOW_PROTOCOL(6),
    UPLOAD_DOC(7),
    WEB_FORM(8);

    public final int code;

    DocumentKind(int code) {
        this.code = code;
    }

    /**
     * @return the kind stored under the given code, or null for null or an unknown code
     */
    public static DocumentKind fromCode(Integer code) {
        if (code != null) {
            for (DocumentKind kind : values()) {
                if (kind.code == code.intValue()) {
                    return kind;
                }
            }
        }
        return null;
    }

    /**
     * The kinds whose file id is a workflow document id, so a history entry may refer to it.
     */
    public static Set<DocumentKind> supportedTypes() {
        return EnumSet.of(DOCUMENT, SIGNATURE, ORIGINAL_DOCUMENT);
    }

    /**
     * Text for the protocol: the organisation's translation of the kind's name, or the name
     * itself; an unknown kind gives an empty text.
     */
    public static String getLocalizedString(DocumentKind kind, String localeTag, Long orgId) {
        if (kind == null) {
            return "";
        }
        // The kind's name is both the translation key and the text used when the organisation has
        // no translation for it.
        return SignatureMessages.translate(kind.name(), kind.name(), orgId);
    }
}
