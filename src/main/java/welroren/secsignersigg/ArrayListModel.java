/*
 * Exposes a fixed array of ChainVerifyResult to Swing lists as a read-only ListModel, so size and
 * elements are read straight from the array and an index outside 0 to length-1 throws.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

public class ArrayListModel implements ListModel
{
    ChainVerifyResult[] elements;
    /**
     * Listeners are only collected here; no method in this class fires list events, so the array
     * is treated as unchanging.
     */
    List<ListDataListener> listeners = new ArrayList<ListDataListener>();

    public ArrayListModel(ChainVerifyResult[] elements)
    {
        this.elements = elements;
    }

    @Override
    public int getSize()
    {
        return elements.length;
    }

    @Override
    public Object getElementAt(int index)
    {
        return elements[index];
    }

    @Override
    public void addListDataListener(ListDataListener l)
    {
        this.listeners.add(l);
    }

    @Override
    public void removeListDataListener(ListDataListener l)
    {
        this.listeners.remove(l);
    }
}
