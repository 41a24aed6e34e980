package welroren.secsignersigg;

/**
 * One claim of an OpenID Connect ID token or userinfo response: its name and its value.
 */
public class OidcIdTokenAttribute {

    private final String name;
    private final AttributeValue value;

    public OidcIdTokenAttribute(String name, AttributeValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the single string, or the string array of the claim
     */
    public Object getValue() {
        // Delegates to the wrapped value, so an attribute built with a null value throws here
        // rather than at construction.
        return value.getValue();
    }
}
