package welroren.secsignersigg;

/**
 * Ist zu werfen, wenn innerhalb einer Businesslogic-Methode ein bestimmtes Attribut in
 * dem BO nicht gefunden wird.
 *
 */

public class AttributeNotFoundException extends BoException {
    private static final long serialVersionUID = 100007L;

    private String attributeName;

    /**
     * Leaves attributeName null.
     */
    public AttributeNotFoundException() {
        super();
    }

    /**
     * Konstruktor
     *
     * @param attributeName
     *            Der Name des nicht gefundenen Attributs
     * @param bo
     *            Das BO, in dem das Attribut nicht gefunden wurde.
     */
    public AttributeNotFoundException(String attributeName,
            BusinessObject bo) {
        // bo must be non-null, because buildMessage calls bo.toString().
        super(bo, buildMessage(attributeName, bo));
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return this.attributeName;
    }

    private static String buildMessage(String attributeName,
            BusinessObject bo) {
        // Example: attribute "cn" gives: Attribute "cn" not found in "<bo>".
        return "Attribute \"" + attributeName + "\" not found in \""
                + bo.toString() + "\".";
    }
}
