/*
 * Reads and deletes an org's external LDAP directory rows and turns them into LdapConnector
 * objects, including lookups by use case. Most read paths take two steps. First they query
 * ExtLdapDir rows by example, on org and often the active flag, id or URL. Then they attach each
 * directory's ExtLdapUseCase rows through a new ExtLdapUseCaseService built from this DAO's
 * context and session. Three static converters build connectors: toConnector turns null base DNs
 * into empty strings and passes no short name, while toConnectorInternal and toConnectors keep
 * nulls and pass the short name.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtLdapUseCase;

public class ExtLdapDirService extends BaseDao<ExtLdapDir> {

    public ExtLdapDirService(RequestContext c, DaoConfig session) {
        super(c, session);
    }
    
    @Override
    protected ExtLdapDir createBo() {
        return new ExtLdapDir();
    }
    
    /**
     * Returns every directory of the org, active or not. Directories without use-case rows never
     * get setUseCases called, and with loadUseCases false no use-case query runs at all.
     */
    public List<ExtLdapDir> listDirectoriesWithUseCases(final boolean loadUseCases, Long orgId, Connection conn) throws SQLException, SecSignerException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get LDAP directory list. Org ID is null.");
        } 
        // get directories from DB for the given org
	    ExtLdapDir myExtLdapDir = new ExtLdapDir();
	    myExtLdapDir.setOrgId(orgId);
	    List<ExtLdapDir> result = findByExample(myExtLdapDir, conn);
        // get use cases for each directory
	    if (loadUseCases) {
	        Logger.logTrace("Read " + result.size() + " LDAP server(s) from DB for OrgId " + orgId);
            final ExtLdapUseCaseService ldapUseCaseService = new ExtLdapUseCaseService(this.context, this.session);
	        for (ExtLdapDir entry : result) {
                ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
                myExtLdapUseCase.setExtLdapDirId(entry.getId());
	            // The query result is copied into a new ArrayList before it is attached to the
	            // directory.
	            List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
	            if (!ldapUseCaseList.isEmpty()) {
		            entry.setUseCases(ldapUseCaseList);
	            }
	        }
        }
	    
	    return result;
    }


    /**
     * Like listDirectoriesWithUseCases with use cases always loaded, but limited to active
     * directories. A null org id throws NullPointerException here rather than SecSignerException.
     */
    public List<ExtLdapDir> listActiveDirectories(Long orgId, Connection conn) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get active LDAP directory list. Org ID is null.");
        final ExtLdapUseCaseService ldapUseCaseService = new ExtLdapUseCaseService(this.context, this.session);
        // get directories from DB for the given org
        ExtLdapDir myExtLdapDir = new ExtLdapDir();
        myExtLdapDir.setOrgId(orgId);
        myExtLdapDir.setActive(true);
        List<ExtLdapDir> result = findByExample(myExtLdapDir, conn);
        // get use cases for each directory
        for (ExtLdapDir entry : result) {
            ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
            myExtLdapUseCase.setExtLdapDirId(entry.getId());
            List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
            if (!ldapUseCaseList.isEmpty()) {
                entry.setUseCases(ldapUseCaseList);
            }
        }
        return result;
    }


    public ExtLdapDir getDirectory(Long ldapId, Long orgId, Connection conn) throws SQLException, SecSignerException {
        ExtLdapDir result = null;
        if (ldapId == null) {
            throw new SecSignerException("Cannot get LDAP directory entry. ExtLdapDir ID is null.");
        } else if (orgId == null) {
            throw new SecSignerException("Cannot get LDAP directory entry. Org ID is null.");
        } else {
            // get directories from DB for the given org
	    	ExtLdapDir retval = getById(ldapId, conn);
	    	// A row whose orgId is null or different gets the same "could not find" message as a
	    	// missing one, so another org's directory is reported as not found.
	    	if(retval.getOrgId() == null || !retval.getOrgId().equals(orgId)) {
				throw new SecSignerException("Could not find an external LDAP server with id '" + ldapId + "'.");
	    	}
            ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
            myExtLdapUseCase.setExtLdapDirId(ldapId);
            final ExtLdapUseCaseService ldapUseCaseService =
                new ExtLdapUseCaseService(this.context, this.session);
            List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<ExtLdapUseCase>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
            if (!ldapUseCaseList.isEmpty()) {
      	        retval.setUseCases(ldapUseCaseList);
            }
            result = retval;
        }
        
        return result;
    }

    /**
     * Returns without deleting anything when no directory with this id belongs to the org.
     * Otherwise the use-case rows are deleted first, then the directory row, filtered by both id
     * and org.
     */
    public void deleteDirectory(Long ldapId, Long orgId, Connection conn) throws SQLException, SecSignerException, LengthLimitException {
        if (ldapId == null) {
            throw new SecSignerException("Cannot delete LDAP directory entry. ExtLdapDir ID is null.");
        } else if (orgId == null) {
            throw new SecSignerException("Cannot delete LDAP directory entry. Org ID is null.");
        } 
        ExtLdapDir ownedDir = new ExtLdapDir();
        ownedDir.setId(ldapId);
        ownedDir.setOrgId(orgId);
        if (findByExample(ownedDir, conn).isEmpty()) {
            return;
        }
        // delete entries from extldapusecase with extldapdirid = ldapId
        ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
        myExtLdapUseCase.setExtLdapDirId(ldapId);
        // The use-case delete filters only by directory id; it runs only once the directory is
        // known to belong to the given org.
        long usecaseDeleted = new ExtLdapUseCaseService(this.context, this.session).delete(myExtLdapUseCase, conn);
        Logger.logTrace("Deleted " + usecaseDeleted + " usecases from database in order to delete ext ldap dir with ID " + ldapId + " and org ID '" + orgId + "'.");
        // delete entry from extldapdir with orgid and _id
        ExtLdapDir extldapDir = new ExtLdapDir();
        extldapDir.setId(ldapId);
        extldapDir.setOrgId(orgId);
        deleteByBo(extldapDir, conn);
    }


    /**
     * get the list of active external LDAP directories for a specific use case
     */
    public List<ExtLdapDir> listDirectoriesForUseCase(int useCase, Long orgId, Connection conn) throws SQLException, BoException, SecSignerException, AttributeNotFoundException, DisallowedAttributeException {
        if (orgId == null) {
            throw new SecSignerException("Cannot get LDAP connector list for use case '" + useCase + "'. Org ID is null.");
        }
        // get LDAP connector info from DB
	
        final ExtLdapUseCase noUseCase = new ExtLdapUseCase();
        noUseCase.setExtLdapDirId(Long.valueOf(1L));
        final ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
        myExtLdapUseCase.setLdapUseCaseTypeId(Long.valueOf(useCase));
        myExtLdapUseCase.remove(noUseCase);
        myExtLdapUseCase.setName("ExtLdapUseCase");
        ExtLdapDir myExtLdapDir = new ExtLdapDir();
	    myExtLdapDir.setOrgId(orgId);
	    myExtLdapDir.setActive(true);
        myExtLdapDir.addCondition("extLdapDirID", 12, myExtLdapUseCase);
	    List<ExtLdapDir> qr = findByExample(myExtLdapDir, conn);
	    // An empty result is returned as is, not null, with only a trace log. Matching directories
	    // get all their use cases attached, not only the requested one.
	    if(CollectionUtils.isNotEmpty(qr)) {
	        Logger.logTrace("Read " + qr.size() + " LDAP server(s) for Use Case " + LdapUseCaseTypeDao.usecaseName(useCase) + " (" + useCase + ") from DB");
	    	final ExtLdapUseCaseService ldapUseCaseService = new ExtLdapUseCaseService(this.context, this.session);
	    	for(ExtLdapDir extLdapDir : qr) {
                final ExtLdapUseCase extldapUseCase = new ExtLdapUseCase();
                extldapUseCase.setExtLdapDirId(extLdapDir.getId());
                final List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<>(ldapUseCaseService.findByExample(extldapUseCase, conn));
                if (!ldapUseCaseList.isEmpty()) {
                    extLdapDir.setUseCases(ldapUseCaseList);
                }
	    	}
	    } else {
	        Logger.logTrace("Did not find an LDAP server entry for Use Case "
	        		+ LdapUseCaseTypeDao.usecaseName(useCase)
	        		+ " (" + useCase + ") in database.");
	    }
	    return qr;
    }
    
	/**
	 * Unlike listDirectoriesForUseCase, this returns null rather than an empty list when nothing
	 * matches, and it wraps BoException in SecSignerException. Connectors come from
	 * toConnectorInternal, so null base DNs stay null.
	 */
	public List<LdapConnector> getConnectorsForUseCase(int useCase, Long orgId, Connection conn)
		throws SQLException, SecSignerException {

		if (orgId == null) {  // this is already checked in listDirectoriesForUseCase
			throw new SecSignerException("Cannot get LDAP connector list for use case '" + useCase + "'. Org ID is null.");
		}
	
		// get LDAP connector info from DB
		List<ExtLdapDir> qr;
		try {
			qr = listDirectoriesForUseCase(useCase, orgId, conn);
		} catch (BoException e) {
			throw new SecSignerException("Could not get extldapdir entry from database: " + e.getMessage(), e);
		}
		if(qr.isEmpty()) {
			return null;
		}
		// Sized to the directory count, with one connector per directory in query order.
		List<LdapConnector> connectors = new ArrayList<LdapConnector>(qr.size());
		for(ExtLdapDir ldapDir : qr) {
			connectors.add(toConnectorInternal(ldapDir));
		}
		Logger.logTrace("Found " + connectors.size() + " LDAP connectors for the use case " + useCase);
		return connectors;
	}


	/**
	 * Runs one query per use case and gathers the connectors in a HashSet. A directory serving
	 * several of the requested use cases is stored once only if LdapConnector's equals and
	 * hashCode treat the two instances as equal. A null or empty array throws; when nothing
	 * matches, an empty set is returned rather than null.
	 */
	public Set<LdapConnector> getConnectorsForUseCases(int[] useCases, Long orgId, Connection conn)
		throws SQLException, SecSignerException {
		
		if (orgId == null) {  // this is already checked in listDirectoriesForUseCase
			throw new SecSignerException("Cannot get LDAP connector list for use cases '" + Arrays.toString(useCases) + "'. Org ID is null.");
		}
		if (useCases == null || useCases.length < 1) {
			throw new SecSignerException("Cannot get LDAP connector list for use cases '" 
					+ Arrays.toString(useCases) + "'. Use cases are not specified.");
		}
	
		Set<LdapConnector> connectors = new HashSet<LdapConnector>();
		for (int useCase : useCases) {
			// get LDAP connector info from DB
			List<ExtLdapDir> qr;
			try {
				qr = listDirectoriesForUseCase(useCase, orgId, conn);
			} catch (BoException e) {
				throw new SecSignerException("Could not get extldapdir entry from database: " + e.getMessage(), e);
			}
			if (!qr.isEmpty()) {
				for (ExtLdapDir ldapDir : qr) {
					connectors.add(toConnectorInternal(ldapDir));
				}
			}
		}
		Logger.logTrace("Found " + connectors.size() + " LDAP connectors for the use cases " + Arrays.toString(useCases));
		return connectors;
	}


	/**
	 * Covers all active directories of the org, with no use-case filter; toConnectors turns an
	 * empty result into null.
	 */
	public List<LdapConnector> listConnectors(Long orgId, Connection conn)
		throws SQLException, SecSignerException {

		if (orgId == null) {
			throw new SecSignerException("Cannot get LDAP connector list. Org ID is null.");
		}

		// get LDAP server info from DB
		ExtLdapDir extldapDir = new ExtLdapDir();
		extldapDir.setOrgId(orgId);
		extldapDir.setActive(true);
		List<ExtLdapDir> qr = findByExample(extldapDir, conn);
		loadUseCases(qr, conn);
		return toConnectors(qr);
	}


	/**
	 * Looks up by id and org with no active filter, so inactive directories are returned too. Both
	 * no match and more than one match throw. An SQLException is logged and rethrown as
	 * SecSignerException without being passed as the cause.
	 */
	public LdapConnector getConnector(Long ldapId, Long orgId, Connection conn)
		throws SQLException, SecSignerException {

		if (orgId == null) {
			throw new SecSignerException("Cannot get LDAP connector list. Org ID is null.");
		}

		// get LDAP server info from DB
		ExtLdapDir extldapDir = new ExtLdapDir();
		extldapDir.setOrgId(orgId);
		extldapDir.setId(ldapId);
		List<ExtLdapDir> qr;
		try {
			qr = findByExample(extldapDir, conn);
		} catch (SQLException sqlEx) {
			Logger.logException(sqlEx);
			throw new SecSignerException("Could not query the parameters of the external LDAP server having ID "
					+ ldapId + " from the database: " + sqlEx.getMessage());
		}
		if(qr.isEmpty()) {
			throw new SecSignerException("Did not find a external LDAP server having ID "
					+ ldapId + " in the database.");
		} 
		if(qr.size() != 1) {
			throw new SecSignerException("Found " + qr.size() + " external LDAP servers having same ID "
					+ ldapId + " in the database. Expected exactly one.");
		}
		extldapDir = qr.get(0);
		// get use cases for the ldap dir
		loadUseCases(CollectionUtils.listOf(extldapDir), conn);
		return toConnectorInternal(extldapDir);
	}


	/**
	 * Attaches each directory's use-case rows in place. A null list is skipped, and directories
	 * without use-case rows are left as they are.
	 */
	private final void loadUseCases(final List<ExtLdapDir> ouList, final Connection conn) throws SQLException {
		if (ouList != null) {
			Logger.logTrace("Read " + ouList.size() + " LDAP server(s) from DB");
			ExtLdapUseCaseService ldapUseCaseService 
				= new ExtLdapUseCaseService(this.context, this.session);
			for (ExtLdapDir entry : ouList) {
				ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
				myExtLdapUseCase.setExtLdapDirId(entry.getId());
				List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<ExtLdapUseCase>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
				if (!ldapUseCaseList.isEmpty()) {
					entry.setUseCases(ldapUseCaseList);
				}
			}
		}
	}


	/**
	 * Converts the ExtLdapDir into a LdapConnector.
	 * The caller must make sure that the use cases of the ExtLdapDir are properly initialized.
	 * We don't load them in this method.
	 */
	public static LdapConnector toConnector(final ExtLdapDir myDir) {
		if (myDir == null) {
			return null;
		} 
		Long orgId = myDir.getOrgId();
		String ldapServerUrl = myDir.getUrl();
		String login = myDir.getLogin();
		String passwd = myDir.getPasswd();
		// Null base DNs become empty strings here, unlike in toConnectorInternal, and the
		// short-name argument is always null.
		String usersBaseDN = "";
		if(myDir.getUsersBaseDN() != null) {
			usersBaseDN = myDir.getUsersBaseDN();
		}
		String groupsBaseDN = "";
		if(myDir.getUserGroupBaseDN() != null) {
			groupsBaseDN = myDir.getUserGroupBaseDN();
		}
		// The distributed-workflow flag comes from the current request's settings, not from the
		// directory row.
		boolean isDistributedWorkflow = RequestContext.getInstance().getSettings().isDistributedWorkflow();
		LdapConnector con = new LdapConnector(
						orgId
						, ldapServerUrl
						, login
						, passwd
						, usersBaseDN
						, groupsBaseDN
						, null
						, isDistributedWorkflow
						, myDir);
		return con;
	}
	
	
	/**
	 * Searches by URL alone, across all orgs, and needs exactly one match; the same URL stored for
	 * two orgs makes this throw. Use cases are attached before the row is returned.
	 */
	public ExtLdapDir getDirectoryByUrl(String ldapServerUrl, Connection conn) throws SecSignerException, SQLException {
		ExtLdapDir extldapDir = new ExtLdapDir();
		extldapDir.setUrl(ldapServerUrl);
		List<ExtLdapDir> qr;
		try {
			qr = findByExample(extldapDir, conn);
		} catch (SQLException sqlEx) {
			Logger.logException(sqlEx);
			throw new SecSignerException("Could not query the parameters of the external LDAP server having Url "
					+ ldapServerUrl + " from the database: " + sqlEx.getMessage());
		}
		if(qr.isEmpty()) {
			throw new SecSignerException("Did not find an external LDAP server having the Url "
					+ ldapServerUrl + " in the database.");
		} 
		if(qr.size() != 1) {
			throw new SecSignerException("Found " + qr.size() + " external LDAP servers having same Name "
					+ ldapServerUrl + " in the database. Expected exactly one.");
		}
		Logger.logTrace("Read " + qr.size() + " LDAP server(s) from DB");
		ExtLdapUseCaseService ldapUseCaseService 
			= new ExtLdapUseCaseService(this.context, this.session);
		// By this point qr is known to hold exactly one entry, so this loop runs once.
		for (ExtLdapDir entry : qr) {
			ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
			myExtLdapUseCase.setExtLdapDirId(entry.getId());
			List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<ExtLdapUseCase>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
			if (!ldapUseCaseList.isEmpty()) {
				entry.setUseCases(ldapUseCaseList);
			}
		}
		return qr.get(0);
	}

	
	/**
	 * Converts the ExtLdapDir into a LdapConnector, keeping null base DNs and passing the short name.
	 */
	protected static LdapConnector toConnectorInternal(final ExtLdapDir myDir) {
		if (myDir == null) {
			return null;
		} 
		Long orgID = myDir.getOrgId();
		String ldapServerUrl = myDir.getUrl();
		String login = myDir.getLogin();
		String passwd = myDir.getPasswd();
		String usersBaseDN = myDir.getUsersBaseDN();
		String groupsBaseDN = myDir.getUserGroupBaseDN();
		String shortname3 = myDir.getShortName();
		boolean isDistributedWorkflow = RequestContext.getInstance().getSettings().isDistributedWorkflow();
		LdapConnector con = new LdapConnector(
						orgID
						, ldapServerUrl
						, login
						, passwd
						, usersBaseDN
						, groupsBaseDN
						, shortname3
						, isDistributedWorkflow
						, myDir);
		return con;
	}

	
	/**
	 * The same single-row lookup as getConnector, with three differences: both ids are
	 * null-checked first, the active filter is optional, and any exception from the query is
	 * wrapped with its cause kept. Example: with searchActiveEntriesOnly true, an inactive
	 * directory gives the "Did not find" error.
	 */
	public LdapConnector getConnectorById(Long ldapDirId, Long orgID, boolean searchActiveEntriesOnly, Connection conn) throws SQLException, SecSignerException  {
		
		if(orgID == null) {
			throw new SecSignerException("Cannot get the LDAP connector with ID " + ldapDirId + " since the orgID is null.");
		}
		if(ldapDirId == null) {
			throw new SecSignerException("Cannot get the LDAP connector since the extLdapDirID is null.");
		}
		// get LDAP connector info from DB
		ExtLdapDir extldapDir = new ExtLdapDir();
		extldapDir.setOrgId(orgID);
		if (searchActiveEntriesOnly) {
			extldapDir.setActive(true);
		}
		extldapDir.setId(ldapDirId);
		List<ExtLdapDir> qr;
		try {
			qr = findByExample(extldapDir, conn);
		} catch (Exception e) {
			throw new SecSignerException("Could not read the ExtLdapDir"
					+ " with ID " + ldapDirId
					+ " from the database: " + e.getMessage()
					, e);
		}
		int numberOfResults = qr.size();
		if(numberOfResults < 1) {
			throw new SecSignerException("Did not find the ExtLdapDir"
					+ " with ID " + ldapDirId
					+ " in the database.");
		} 
		if(numberOfResults > 1) {
			throw new SecSignerException("Found " + numberOfResults
					+ " ExtLdapDir entries with ID " + ldapDirId
					+ " in the database.");
		}
		Logger.logTrace("Read " + qr.size() + " LDAP server(s) from DB");
		ExtLdapUseCaseService ldapUseCaseService 
			= new ExtLdapUseCaseService(this.context, this.session);
		for (ExtLdapDir entry : qr) {
			ExtLdapUseCase myExtLdapUseCase = new ExtLdapUseCase();
			myExtLdapUseCase.setExtLdapDirId(entry.getId());
			List<ExtLdapUseCase> ldapUseCaseList = new ArrayList<ExtLdapUseCase>(ldapUseCaseService.findByExample(myExtLdapUseCase, conn));
			if (!ldapUseCaseList.isEmpty()) {
				entry.setUseCases(ldapUseCaseList);
			}
		}
		return toConnectorInternal(qr.get(0));
	}
	
	/**
	 * Converts each ExtLdapDir into a LdapConnector; returns null for a null or empty list.
	 */
	protected static List<LdapConnector> toConnectors(final List<ExtLdapDir> myDirs) {
		if(CollectionUtils.isEmpty(myDirs)) {
			return null;
		}
		List<LdapConnector> cons = new ArrayList<LdapConnector>();
		for(ExtLdapDir myDir : myDirs) {
			Long orgID = myDir.getOrgId();
			String ldapServerUrl = myDir.getUrl();
			String login = myDir.getLogin();
			String passwd = myDir.getPasswd();
			String usersBaseDN = myDir.getUsersBaseDN();
			String groupsBaseDN = myDir.getUserGroupBaseDN();
			String shortname3 = myDir.getShortName();
			// The settings flag is read again for each directory; each connector is built with the
			// same arguments toConnectorInternal would pass.
			boolean isDistributedWorkflow = RequestContext.getInstance().getSettings().isDistributedWorkflow();
			LdapConnector con = new LdapConnector(
							orgID
							, ldapServerUrl
							, login
							, passwd
							, usersBaseDN
							, groupsBaseDN
							, shortname3
							, isDistributedWorkflow
							, myDir);
			cons.add(con);
		}
		return cons;
	}
	
	
}
