/*
 * Collects ConnectionListener objects in a static list created on the first registration;
 * addListener is synchronized so concurrent first calls cannot create two lists.
 */
package welroren.secsignersigg;

import java.util.LinkedList;

/**
 * Class to store connection listener instances.
 * 
 */
public class ListenerRegistryBl extends BaseDao {
    
    private static LinkedList<ConnectionListener> listeners;

    @Override
    protected BusinessObject createBo() {
        return null;
    }
    
    public static synchronized void addListener(ConnectionListener listener){
        if (null == listeners){
            listeners = new LinkedList<>();
        }
        listeners.add(listener);
    }
}
