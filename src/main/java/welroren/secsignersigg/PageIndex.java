/*
 * An iterable list of NodeList entries. initialSize null slots are pre-filled so that entries can
 * be set by position, and the list is wrapped for synchronized access.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates a multipart index like a block archive.
 */
public class PageIndex implements Iterable<NodeList> {

    List<NodeList> entries;

    public PageIndex() {
        this(0, 16);
    }

    public PageIndex(int initialSize, int capacity) {
        List<NodeList> list = new ArrayList<>(capacity);
        list.addAll(Collections.<NodeList>nCopies(initialSize, null));
        this.entries = Collections.synchronizedList(list);
    }

    @Override
    public Iterator<NodeList> iterator() {
        return entries.iterator();
    }
}
