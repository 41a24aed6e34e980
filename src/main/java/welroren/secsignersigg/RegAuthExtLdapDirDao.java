package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.mobile.bo.ExtLdapDir;

/**
 * Business logic class for <tt>RegAuthExtLdapDr</tt> DAO objects.
 */
public class RegAuthExtLdapDirDao extends AbstractEntityBl<RegAuthExtLdapDr> {
    /**
     * Create business logic for an <tt>RegAuthExtLdapDr</tt> with the context and
     * session passed in.
     * 
     * @param context
     *            The current context.
     * @param session
     *            The current session.
     */
    public RegAuthExtLdapDirDao(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.AbstractEntityBl#createBo()
     */
    @Override
    protected RegAuthExtLdapDr createBo() {
        return new RegAuthExtLdapDr();
    }
    
    /**
     * Call internal save method to save an <tt>RegAuthExtLdapDr</tt> into the database.
     * 
     * @param obj
     *            <tt>RegAuthExtLdapDr</tt> to save.
     * @see #save(BusinessObject, Connection, boolean)
     */
    @Override
    public void save(BusinessObject obj, Connection connection)
            throws SecSignerException, SQLException, LengthLimitException {
        save(obj, connection, false);
    }

    /**
     * Returns the external LDAP directories of organisation orgId that are mapped to the
     * registration authority registAuthId; both ids are required.
     */
    public List<ExtLdapDir> getMappedExtLdapDirs(Long registAuthId, Long orgId, Connection connection)
        throws SecSignerException, SQLException {
        
        // Checked before any filter is built, so a null id fails with a SecSignerException instead
        // of an unfiltered query.
        if(orgId == null) {
            throw new SecSignerException("Cannot get mapped external LDAP directories since orgId is null.");
        }
        
        if(registAuthId == null) {
            throw new SecSignerException("Cannot get mapped external LDAP directories since registAuthId is null.");
        }
        
        // create a nested condition like:
        // select * from ext_ldap_dir
        //        where ext_ldap_dir_id in (select ext_ldap_dir_id from regauth_ext_ldap_dr where registr_auth_id = ?);
        
        // create where order by conditon for an RegAuth_ExtLdapDr
        RegAuthExtLdapDr filterRef = new RegAuthExtLdapDr();
        
        // select the column ext_ldap_dir_id from the db table
        // All other colums will not be fetched from the db.
        // This is needed to select ids so we can use them in the where clause in an IN statement.
        filterRef.setExtLdapDirId(Long.valueOf(1));
        
        // filter on the registration authority
        RegAuthExtLdapDr filter = new RegAuthExtLdapDr();
        // The inner select is restricted to rows of this registration authority.
        filter.setRegistAuthId(registAuthId);
        filter.setName("RegAuthExtLdapDr");
        // Attaches the column-selecting template to the filter, so only ext_ldap_dir_id is
        // selected by the inner query.
        filter.remove(filterRef);
        
        // create a select statement that filters on regauth_ext_ldap_dr.registr_auth_id
        ExtLdapDir extLdapDirEntity = new ExtLdapDir();
        // Restricts the outer select to the given organisation in addition to the IN condition.
        extLdapDirEntity.setOrgId(orgId);
        try {
            // Links extLdapDirId of the outer entity to the ids selected by the filter; a
            // BoException is rethrown with both ids in the message.
            extLdapDirEntity.addCondition("extLdapDirId", 12, filter);
        } catch(BoException e) {
            throw new SecSignerException("Cannot get mapped external LDAP directories " 
                + "for registration authority id '"+registAuthId+"' in org with ID '" + orgId + "': " + e.getMessage(), e);
        }
        
        ExtLdapDirService extLdapDirService = new ExtLdapDirService(context, session);
        
        // Runs the nested query on the caller's connection; the connection is not closed here.
        return extLdapDirService.findByExample(extLdapDirEntity, connection);
    }
}
