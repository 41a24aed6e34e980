/*
 * Reuses the MySQL dialect for MariaDB, changing only the timeout value, the reported product name
 * and the script name lookup.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;

/**
 * Special configuration for MariaDb. 
 * 
 */
public class MariaDbDatabase extends MySqlDialect {

    protected MariaDbDatabase(ServerConfig settings, RequestContext secService, String connectionId, String connType)
            throws SQLException, MalformedURLException, IOException {
        super(settings, secService, connectionId, connType);
    }

    @Override
    public int getTimeout() {
        return 8;
    }

    @Override
    public String getDbProductName() {
        return ("MariaDB");
    }

    @Override
    protected String mapScriptName(String inputName) {
        // Every input name maps to "mysql".
        return "mysql"; // MariaDB uses the MySQL scripts
    }

}
