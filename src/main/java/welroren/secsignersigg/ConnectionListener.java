/*
 * Callback that is handed a database Connection through onConnection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Connection listener interface.
 * 
 */
public interface ConnectionListener {
    public void onConnection(Connection con);
}
