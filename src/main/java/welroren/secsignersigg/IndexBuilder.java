/*
 * Fills a PageIndex one NodeList entry at a time. Entries are appended or placed into existing
 * slots, and addData writes into the last entry, creating one first if the index is empty. build
 * returns the same index object the builder filled.
 */
package welroren.secsignersigg;

/**
 * Builds a {@link PageIndex}.
 */
public class IndexBuilder {

    private final PageIndex index;

    public IndexBuilder() {
        index = new PageIndex();
    }

    public IndexBuilder(int initialSize, int capacity) {
        index = new PageIndex(initialSize, capacity);
    }

    public PageIndex build() {
        return index;
    }

    public NodeList appendEntry() {
        NodeList entry = new NodeList();
        index.entries.add(entry);
        return entry;
    }

    public NodeList replaceEntry(int entryIndex) {
        NodeList entry = new NodeList();
        // entryIndex must be below the current list size; the PageIndex(initialSize, capacity)
        // constructor pre-fills null slots for this purpose.
        index.entries.set(entryIndex, entry);
        return entry;
    }

    public IndexBuilder startEntry() {
        appendEntry();
        return this;
    }

    public IndexBuilder addData(byte[] bytes) {
        ensureEntry()
            .addBytes(bytes);
        return this;
    }

    private final NodeList ensureEntry() {
        if (index.entries.isEmpty()) {
            startEntry();
        }
        return lastEntry();
    }

    private final NodeList lastEntry() {
        final int lastIndex = index.entries.size() - 1;
        return index.entries.get(lastIndex);
    }

}
