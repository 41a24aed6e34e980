/*
 * Plain DB2 on Linux, UNIX and Windows: inherits all Db2Dialect behaviour and only fixes the
 * timeout and product name.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;

public class Db2LuwDialect extends Db2Dialect {
	protected Db2LuwDialect(ServerConfig settings, RequestContext ctx,
			String dbFactory, String propertySet) throws SQLException, MalformedURLException, IOException {
		super(settings, ctx, dbFactory, propertySet);
	}

	@Override
	public int getTimeout() {
		return 1;
	}

	@Override
	public String getDbProductName() {
		return "DB2 UDB for Linux, UNIX and Windows";
	}
}
