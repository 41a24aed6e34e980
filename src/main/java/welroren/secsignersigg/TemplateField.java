package welroren.secsignersigg;

/**
 * A data field that a message template may contain as placeholder, such as SECSIGNID or
 * USER_NAME; PortalMessageTemplates lists the fields of each template.
 */
public class TemplateField {

    private final String fieldName;

    private TemplateField(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param fieldName the name of the field, as written between the percent signs in a template
     * @return the field of that name
     */
    public static TemplateField forName(String fieldName) {
        // Every call creates a new instance and checks no name, so two fields of the same name are
        // different, unequal objects.
        return new TemplateField(fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }
}
