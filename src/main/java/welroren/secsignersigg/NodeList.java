package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The text nodes of one entry of a {@link PageIndex}, e.g. the text runs of a page.
 */
public class NodeList implements Iterable<Node> {

    private final List<Node> nodes = new ArrayList<>();

    /**
     * Adds a text node.
     */
    public NodeList addText(String text) {
        nodes.add(new Node(text));
        // Returns this, so calls chain, e.g. list.addText(a).addBytes(b).
        return this;
    }

    /**
     * Adds raw data as a text node; the bytes are read as UTF-8 text.
     */
    public NodeList addBytes(byte[] bytes) {
        // Malformed UTF-8 sequences become the replacement character instead of throwing.
        return addText(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public Iterator<Node> iterator() {
        // Iterates in insertion order, over the live list itself.
        return nodes.iterator();
    }
}
