/*
 * Multipart body nested under a parent, created with a subtype but no boundary.
 */
package welroren.secsignersigg;

public class MimeMultipartPart extends MimeMultipart {

    public MimeMultipartPart(MailPart parent, String subtype) {
        super(parent, subtype);
    }

}
