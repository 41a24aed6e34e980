package welroren.secsignersigg;

/**
 * Root of a MIME part tree. All of its behaviour is inherited from MimePart.
 */
public class MimeMessage extends MimePart {

    /** a message is the top part, without a parent */
    public MimeMessage() {
        super(null);
    }

}
