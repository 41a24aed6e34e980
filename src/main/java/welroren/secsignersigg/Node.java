package welroren.secsignersigg;

/**
 * A text node of a {@link NodeList}.
 */
public class Node {

    private final String text;

    public Node(String text) {
        // The text is set once and never changes.
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
