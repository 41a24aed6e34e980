package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import welroren.user.bo.UserId;

/**
 * The requester of the SecPKI API handler tests: an administrator of an organisation of its own,
 * stored as the tables hold it, and the statements that set up and read the test database.
 */
final class SecPkiRequester {

    private SecPkiRequester() {
    }

    /** Creates an organisation with an active administrator and returns the administrator. */
    static UserId admin(String orgShortName) throws Exception {
        StartedServer.start();
        execute("INSERT INTO secpki.org(shortname, name) VALUES ('" + orgShortName + "', 'Org " + orgShortName + "')",
                "INSERT INTO secpki.person(lastname, firstname) VALUES ('Admin', 'Ada')",
                "INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES ((SELECT max(orgid) FROM secpki.org), 1, (SELECT max(personid) FROM secpki.person))",
                "INSERT INTO secpki.userstatus(userstatustypeid, useridid, statuschangedate) VALUES (1, (SELECT max(useridid) FROM secpki.userid), now())");
        UserId admin = new UserId();
        admin.setOrgId(queryLong("SELECT max(orgid) FROM secpki.org"));
        admin.setId(queryLong("SELECT max(useridid) FROM secpki.userid"));
        return admin;
    }

    /** Runs and commits the statements. */
    static void execute(String... sqls) throws Exception {
        Connection con = StartedServer.start().openConnection();
        try (Statement st = con.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
            con.commit();
        } finally {
            RequestContext.getInstance().releaseConnection(con);
        }
    }

    /** Reads the number in the first column of the query's first row. */
    static long queryLong(String sql) throws Exception {
        Connection con = StartedServer.start().openConnection();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        } finally {
            con.rollback();
            RequestContext.getInstance().releaseConnection(con);
        }
    }
}
