/*
 * Stand-in for the connection type of the Sybase jConnect driver, which no registry serves.
 * It names the one vendor call that SybaseDialect makes: prepareStatement with the dynamic flag.
 */
package com.sybase.jdbc4.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SybConnection extends Connection {

    PreparedStatement prepareStatement(String sql, boolean dynamic) throws SQLException;
}
