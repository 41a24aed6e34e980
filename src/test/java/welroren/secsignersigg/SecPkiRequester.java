package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * The requester of the SecPKI API handler tests: an administrator of an organisation of its own,
 * stored as the tables hold it.
 */
final class SecPkiRequester {

    private SecPkiRequester() {
    }

    /** Creates an organisation with an active administrator and returns the administrator. */
    static UserId admin(String orgShortName) throws Exception {
        StartedServer.start();
        UserId admin = new UserId();
        // Each insert returns the generated id, which the next row refers to.
        admin.setOrgId(StartedServer.sql("INSERT INTO secpki.org(shortname, name) VALUES (?, ?) RETURNING orgid", orgShortName, "Org " + orgShortName));
        // Last name "Admin" is what the user search test looks for.
        long person = StartedServer.sql("INSERT INTO secpki.person(lastname, firstname) VALUES (?, ?) RETURNING personid", "Admin", "Ada");
        // The two 1s are the type and status ids for the active administrator the method promises.
        admin.setId(StartedServer.sql("INSERT INTO secpki.userid(orgid, useridtypeid, personid) VALUES (?, ?, ?) RETURNING useridid",
                admin.getOrgId(), 1, person));
        StartedServer.sql("INSERT INTO secpki.userstatus(userstatustypeid, useridid, statuschangedate) VALUES (?, ?, now())", 1, admin.getId());
        return admin;
    }
}
