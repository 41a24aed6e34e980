package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welroren.mobile.bo.FidoAllowAaguid;

public class FidoAllowAaguidService extends BaseDao<FidoAllowAaguid> {

    public FidoAllowAaguidService(RequestContext aContext, DaoConfig session) {
        super(aContext, session);
    }

    @Override
    protected FidoAllowAaguid createBo() {
        return new FidoAllowAaguid();
    }

    /**
     * List all known (=allowed) AAGUIDS for the specified orgId.
     * @param aOrgId the specified orgId.
     * @param aConnection the db connection
     * @return a list of allowed aaguids
     * @throws SecSignerException if anything goes wrong
     */
    public List<String> listAaguids(Long aOrgId, Connection aConnection) throws SecSignerException {
        // The orgid filter must be set. Without it, search would return the AAGUIDs of every org.
        if(aOrgId == null) throw new SecSignerException("Cannot get AAGUIDS for an orgid because orgid is null!");

        FidoAllowAaguid fidoAllowAaguid = new FidoAllowAaguid();
        fidoAllowAaguid.setOrgId(aOrgId);
        try {
            List<FidoAllowAaguid> allowAaguids = findByExample(fidoAllowAaguid, aConnection);
            if (allowAaguids.isEmpty()) {
                // An empty org yields an empty list, never null.
                return Collections.emptyList();
            }

            // map all orgs aaguids to strings and return
            List<String> resultList = new ArrayList<String>(allowAaguids.size());
            for (FidoAllowAaguid allowAaguid : allowAaguids) {
                resultList.add(allowAaguid.getAaguid());
            }
            return resultList;
        }
        catch (SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot get AAGUIDs: "+e.getMessage());
        }
    }

    /**
     * Saves a set of new AAGUIDS to the list
     * @param aOrgId the specified orgId.
     * @param aAaguids A list of all AAGUIDs
     * @param aConnection the db connection
     * @throws SecSignerException if anything goes wrong
     */
    public void saveAaguids(Long aOrgId, List<String> aAaguids, Connection aConnection) throws SecSignerException {
        if(aOrgId == null) throw new SecSignerException("Cannot insert AAGUID for an orgid because orgid is null!");

        // A single object is reused for every insert and only its AAGUID changes, so every row
        // gets the same org ID.
        FidoAllowAaguid fidoAllowAaguid = new FidoAllowAaguid();
        fidoAllowAaguid.setOrgId(aOrgId);
        try {
            // insertBo runs once before the loop, using the object before any AAGUID has been set
            // on it.
            insertBo(fidoAllowAaguid, aConnection);

            // A null list throws NullPointerException here, which the catch below does not handle.
            // Duplicate AAGUIDs are saved as separate calls.
            for(String aaguid : aAaguids) {
                fidoAllowAaguid.setAaguid(aaguid);
                save(fidoAllowAaguid, aConnection);
            }
        }
        catch (BoException | SecSignerException | SQLException e) {
            Logger.logException(e);
            throw new SecSignerException("Cannot insert AAGUID: "+e.getMessage());
        }
    }

    @Override
    public void save(BusinessObject aBo, Connection aConnection) throws SecSignerException, LengthLimitException, SQLException {
        // Passing false means unique constraints are checked and not ignored when saving.
        boolean ignoreUniqueConstraint=false;
        super.save(aBo, aConnection, ignoreUniqueConstraint);
    }
}
