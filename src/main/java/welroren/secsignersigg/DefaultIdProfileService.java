/*
 * Resolves user profiles (IdProfile) from an LDAP directory, when the session's organization
 * configures one and its connector passes hasUserIdFlag with flag 5, and fills gaps from the
 * database by user ID, optionally merging the two sources. Lookups by user name run through
 * loadIdProfiles and lookups by e-mail through getIdProfileByEmail, and findIdProfile tries the
 * first and then the second. Results are reused through caches from CacheManager.getThreadCache,
 * keyed by this class and the key type. All methods share the connection, session and services
 * that DependencyResolver injects into the annotated fields. User IDs are also turned into text
 * labels from profile names, PIN account names or user names.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Marks the class for the package scan in DependencyResolver, which picks it only when it is the
 * sole annotated class assignable to the requested type.
 */
@ServiceComponent
public class DefaultIdProfileService implements IdProfileService {

    /**
     * Request context passed to ExternalUserDao in getCurrentIdProfile; no other method reads it.
     */
    @InjectDependency
    private RequestContext userDirectory;

    /**
     * One connection is used by every DAO and service call here; this class neither opens nor
     * closes it.
     */
    @InjectDependency
    private Connection connection;

    /**
     * Session that supplies the organization ID, the configured LDAP directory and the current
     * user identity; loadIdProfiles checks it for null before reading the directory.
     */
    @InjectDependency
    private ServerSession configuration;

    /**
     * Finds the SecSignID for a user name, which loadIdProfiles needs before it can read the
     * database profile.
     */
    @InjectDependency
    private SecSignIdProvider secSignIdService;

    /**
     * Resolves a user ID so getIdProfileByEmail can compare its organization with the session's.
     */
    @InjectDependency
    private UserIdLookupService organizationService;

    /**
     * Tries the user name path without merging, then the e-mail path with unique set to false, so
     * several e-mail matches yield the first one instead of a conflict. Exceptions on both paths
     * are logged and swallowed, and null means neither path produced a profile.
     */
    @Override
    public IdProfile findIdProfile(String secSignIDOrEmail, Long orgId)
    {
        IdProfile idProfile = null;
        try {
            idProfile = getIdProfileByUserName(secSignIDOrEmail, orgId, false);

        } catch(Exception e) {
            Logger.logExceptionWithMessage(e, "Could not get the IdProfile for  '"+ secSignIDOrEmail+"': "+ e.getMessage());
        }

        // A null from the user name path, whether nothing was found or the lookup threw, starts
        // the e-mail lookup.
        if(idProfile == null) {
            try {
                idProfile = getIdProfileByEmail(secSignIDOrEmail, false);
            } catch(Exception e) {
                Logger.logException(e);
                Logger.logExceptionWithMessage(e, "Could not get the IdProfile for e-mail address  '"+ secSignIDOrEmail+"': "+ e.getMessage());
            }
        }

        return idProfile;
    }

    /**
     * Null or empty names are rejected with status 400 before any cache or directory access.
     */
    @Override
    public IdProfile getIdProfileByUserName(String userName, Long orgId, boolean merge) throws SecSignerException, SecResultException
    {
        if(StringUtil.isNullOrEmpty(userName)){
            throw new SecResultException("Cannot get profile for a user. User name is null.", 400);
        }
        // The key lowercases the name and appends the merge flag, so "Alice" with merge true
        // becomes "alice-merge:true"; merged and unmerged results are kept apart, while different
        // spellings of case share one entry.
        String cacheKey = userName.toLowerCase() + "-merge:" + merge;
        Cache cache = CacheManager.getInstance().getThreadCache(this.getClass(), String.class, IdProfile.class);
        IdProfile idProfile = (IdProfile) cache.get(cacheKey);
        if (idProfile == null) {
            Map<String, IdProfile> idProfiles = loadIdProfiles(CollectionUtils.listOf(userName), orgId, merge);
            // The result map is keyed by the name exactly as passed, so it is read back with the
            // same string, not with the lowercased key.
            idProfile = idProfiles.get(userName);
            // Only found profiles are cached, so a name with no profile is looked up again on
            // every call.
            if (idProfile != null) {
                cache.put(cacheKey, idProfile);
            }
        }
        return idProfile;
    }

    /**
     * Builds a map from each given user name to its profile; names that neither LDAP nor the
     * database can resolve are missing from the map. LDAP runs first, and the database pass
     * afterwards keeps an LDAP profile as is unless merge is set.
     */
    private Map<String, IdProfile> loadIdProfiles(Collection<String> userNames, Long orgId, boolean merge)
            throws SecResultException, SecSignerException {
        Map<String, IdProfile> result = new HashMap<>();
        IdProfile directoryProfile;

        // Counts LDAP hits; when it reaches the number of names and merge is false, the database
        // pass is skipped entirely.
        int goodProfileCounter = 0;
        ExtLdapDir extLdapDir = configuration != null ? configuration.getLdapDir() : null;
        if(null != extLdapDir) {
            LdapConnector ldapConnector;
            try {
                ldapConnector = BlFactory.getInstance(ExtLdapDirService.class).getConnectorById(extLdapDir.getId(), configuration.getOrgId(), true, connection);
                // A connector that fails the flag check is dropped rather than treated as an
                // error, so the database pass supplies the profiles instead; an exception while
                // getting the connector, however, aborts with a SecSignerException.
                if (!hasUserIdFlag(ldapConnector.getExtLdapDirId(), 5)) {
                    ldapConnector = null;
                }
            } catch(Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not look the LDAP connector to get ID profiles.");
            }

            if(ldapConnector != null) {
                // An LDAP error part way through the loop is logged and ends the loop; profiles
                // collected so far stay in the map, and the counter stays below the name count so
                // the database pass fills the rest.
                try {
                    for (String userName: userNames) {
                        ActiveDirectoryUserProfile aduser = ldapConnector.getUserProfile(userName, connection);
                        directoryProfile = aduser ==null? null : aduser.getIdProfile();
                        Logger.logTrace("IdProfile result for user '" + userName + "' from LDAP: " + directoryProfile);
                        if (directoryProfile != null) {
                            result.put(userName, directoryProfile);
                            goodProfileCounter++;
                        }
                    }
                } catch (Exception e1) {
                    Logger.logError("Error connecting to ldap " + ldapConnector.getServerUrl() + ": " + e1.getMessage());
                    Logger.logException(e1);
                }
            }
        }

        // Example: two names, one found in LDAP, merge false: 1 < 2, so both are looked up in the
        // database; the LDAP one keeps its LDAP profile and the other gets its database profile if
        // a SecSignID exists for it.
        if(goodProfileCounter < userNames.size() || merge) {
            for (String userName: userNames) {
                directoryProfile = result.get(userName);
                SecSignID secSignID = secSignIdService.getByUsername(userName, orgId, false);
                if (null != secSignID) {
                    IdProfile defaultProfile = getIdProfileBySecSignId(secSignID);
                    Logger.logTrace("IdProfile result from database: " + defaultProfile);
                    if (directoryProfile == null) {
                        directoryProfile = defaultProfile;
                    } else if (merge) {
                        // With merge set, the database profile is merged into the LDAP one through
                        // BaseDao.mergeBo; without merge the LDAP profile is used unchanged.
                        directoryProfile = BaseDao.mergeBo(directoryProfile, defaultProfile, true);
                    }
                    result.put(userName, directoryProfile);
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored profile for the SecSignID's user ID. If reading throws, a default profile
     * with that user ID and setPublicAndVerfiedDefaultValues applied is inserted and returned;
     * only a failed insert ends in a 404 SecResultException. A null from the DAO without an
     * exception is returned as null.
     */
    @Override
    public IdProfile getIdProfileBySecSignId(SecSignID secSignID) throws SecResultException
    {
        IdProfile idProfile = null;
        Logger.logTrace("Get ID profile table of SecSign ID '" + secSignID.getUserName() + "' with userIdId '" + secSignID.getUserIdId() + "'");

        try {
            idProfile = BlFactory.getInstance(IdProfileDao.class).findBySecSignId(secSignID, connection);

        } catch(Exception e) {
            Logger.logExceptionWithMessage(e, "Cannot get ID profile table of SecSign ID '" + secSignID.getUserName() + "'. Insert an empty entry in table IdProfile.");
            // the ID profile could not be read, store an empty default one built from the SecSign ID info
            idProfile = new IdProfile();
            idProfile.setUserIdId(secSignID.getUserIdId());
            idProfile.setPublicAndVerfiedDefaultValues();
            try
            {
                BlFactory.getInstance(IdProfileDao.class).insert(idProfile, connection);

            } catch(Exception e1) {
                Logger.logException(e1);
                throw new SecResultException("Did not find IdProfile entry in database", 404);
            }
        }

        return idProfile;
    }

    /**
     * LDAP is queried by its mail attribute only when a directory is configured, the connector
     * passes the flag 5 check and isInLdapGroup accepts it; otherwise, or when LDAP yields
     * nothing, the database is searched. The unique flag decides what happens when more than one
     * database profile in the session's organization matches.
     */
    public IdProfile getIdProfileByEmail(String emailAddress, boolean unique) throws SecSignerException, SecResultException
    {
        IdProfile idProfile = null;

        ExtLdapDir extLdapDir = configuration.getLdapDir();
        if(null != extLdapDir) {
            LdapConnector ldapConnector;
            try {
                ldapConnector = BlFactory.getInstance(ExtLdapDirService.class).getConnectorById(extLdapDir.getId(), configuration.getOrgId(), true, connection);
                if (!hasUserIdFlag(ldapConnector.getExtLdapDirId(), 5)) {
                    ldapConnector = null;
                }
            } catch(Exception e) {
                Logger.logException(e);
                throw new SecSignerException("Could not look the LDAP connector to get the ID profile for the e-mail address "+ emailAddress);
            }

            if(ldapConnector != null) {
                // do profile retrieval only in LDAP group?
                if (configuration.isInLdapGroup(
                		ldapConnector, ldapConnector.getOuSearchAttributes())) {
                    Logger.logTrace("Get profile for email address '" + emailAddress + "' from LDAP.");
                    String query = ldapConnector.getMailAttribute();
                    try {
                        ActiveDirectoryUserProfile aduser = ldapConnector.getUserProfileByAttribute(query, emailAddress, connection);
                        idProfile = aduser == null? null : aduser.getIdProfile();

                    } catch(SecSignerException e) {
                        Logger.logExceptionWithMessage(e, "Cannot query the user attribute of '" + emailAddress + "' from the LDAP server.");
                        // Status 32 returns null at once and skips the database fallback; any
                        // other LDAP failure is logged and falls through to the database search.
                        if(e.getStatus() == 32) {
                            return null;
                        }
                    } catch(Exception e)   {
                        Logger.logExceptionWithMessage(e, "Cannot query attribute '" + query + "' from LDAP server.");
                    } finally {
                        // Runs after the query in every case, including the early return for
                        // status 32.
                        ldapConnector.closeConnection();
                    }

                    Logger.logTrace("IdProfile result from LDAP: " + idProfile);

                } else {
                    Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group "
                                   + Arrays.toString(ldapConnector.getOuSearchAttributes()));

                }
            }
        }

        if(idProfile == null) {
            // no LDAP directory or no profile found in LDAP: look the profile up in the database by e-mail address
            Logger.logTrace("Get profile for email address '" + emailAddress + "' from database.");
            IdProfile profile = new IdProfile();
            profile.setEmailAddress(emailAddress);
            List<IdProfile> idProfiles = null;
            try {
                idProfiles = BlFactory.getInstance(IdProfileDao.class).findByExample(profile, connection);

            } catch(SQLException e) {
                Logger.logException(e);
                throw new SecSignerException("Could not retrieve the IDProfile list from the database: " + e.getMessage());
            }

            // The list is walked from its last index down so that remove(i) never shifts an
            // element that has not been checked yet.
            if(!idProfiles.isEmpty()) {
                // only consider profiles whose user ID belongs to the current organization
                for(int i = idProfiles.size() - 1 ; i >= 0 ; i--) {
                    if(!organizationService.findUserId(idProfiles.get(i).getUserIdId(), true).getOrgId().equals(configuration.getOrgId())) {
                        idProfiles.remove(i);
                    }
                }

                // Example: three matches, two of them in other organizations, leaves one, which is
                // returned; if two remained and unique were true, a 409 would report "Found 2 user
                // profiles".
                if(idProfiles.isEmpty()) {
                    idProfile = null;

                } else if(idProfiles.size() == 1 || !unique) {
                    idProfile = idProfiles.get(0);

                } else {
                    throw new SecResultException("Found " + idProfiles.size() + " user profiles with email address " + emailAddress, 409);
                }
            }
        }

        return idProfile;
    }

    /**
     * Delegates to ExtLdapUseCaseService.isSuitableForUseCase on the shared connection; within
     * this class the ID passed is the connector's getExtLdapDirId() and the flag is 5.
     */
    @Override
    public boolean hasUserIdFlag(Long userIdId, int flagType) throws SecSignerException
    {
        ExtLdapUseCaseService ldapUseCaseService = BlFactory.getInstance(ExtLdapUseCaseService.class);
        return ldapUseCaseService.isSuitableForUseCase(userIdId, flagType, connection);
    }

    /**
     * Loads the profile for the signer's user ID, reusing a cached one for the same ID when
     * present, and formats it through formatProfile with the SecSignID's user name as fallback.
     */
    public String getDisplayName(SecSignID signer_SecSignID)
            throws SQLException, SecResultException, SecSignerException {
        Long userIdId = signer_SecSignID.getUserIdId();
        Cache cache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, IdProfile.class);
        IdProfile idProfile = (IdProfile) cache.get(userIdId);
        if(idProfile == null) {
            idProfile = BlFactory.getInstance(IdProfileDao.class).findByUserIdId(userIdId, connection);
            cache.put(userIdId, idProfile);
        }
        StringBuilder sb = new StringBuilder();
        ProfileData profile = TransferObject.copyFromBo(idProfile, new ProfileData());
        sb.append(formatProfile(profile, signer_SecSignID.getUserName()));
    	return sb.toString();
    }

    /**
     * Joins first name, last name and title with single spaces, then adds the company name, in
     * parentheses only when something comes before it, and ends with " / " and the fallback if
     * anything was written. Example: first "A", last "B", company "C", fallback "u1" gives "A B
     * (C) / u1", and with all fields empty the result is just "u1".
     */
    public String formatProfile(ProfileData idProf, String fallback) {
        StringBuilder sb = new StringBuilder();
        if(StringUtil.isNotEmpty(idProf.getFirstName())) {
            sb.append(idProf.getFirstName());
        }

        if(StringUtil.isNotEmpty(idProf.getLastName())) {
            if(sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(idProf.getLastName());
        }

        if(StringUtil.isNotEmpty(idProf.getTitle())) {
            if(sb.length() > 0) {
                sb.append(" ");
            }

            sb.append(idProf.getTitle());
        }

        if(StringUtil.isNotEmpty(idProf.getCompanyName())) {
            // A company name on its own is written without parentheses, so company "C" and
            // fallback "u1" give "C / u1".
            boolean hasWritten = false;

            if(sb.length() > 0) {
                sb.append(" (");
                hasWritten = true;
            }

            sb.append(idProf.getCompanyName());

            if(hasWritten) {
                sb.append(")");
            }
        }

        if(sb.length() > 0) {
            sb.append(" / ");
        }

        sb.append(fallback);
        return sb.toString();
    }

    /**
     * Short label: the user name, PIN account name or toString of the object behind the ID.
     */
    @Override
    public String getUserIdLabel(Long userIdId) throws SQLException, SecResultException, SecSignerException {
        return formatUserIdLabel(userIdId, false);
    }

    /**
     * Detailed label: profile names added in front of the identifier where a profile is used.
     */
    @Override
    public String getUserIdLabelDetailed(Long userIdId) throws SQLException, SecResultException, SecSignerException {
        return formatUserIdLabel(userIdId, true);
    }

    /**
     * Null and non-positive IDs get a placeholder without any lookup, e.g. 0 gives "(userIdId is
     * 0)". Otherwise the object from loadUserIdObject decides the label: a SecSignID gives
     * getDisplayName or its user name, a Pin always gives its external account name, and anything
     * else gives formatProfile over its profile data with the numeric ID as fallback, or its
     * toString.
     */
    protected String formatUserIdLabel(Long userIdId, boolean detailed)
            throws SQLException, SecResultException, SecSignerException {
        if(null == userIdId) {
            return "(userIdId is null)";
        }
        if(userIdId.intValue() < 1) {
            return "(userIdId is "+userIdId.intValue()+")";
        }
        BusinessObject object = loadUserIdObject(userIdId);
        StringBuilder sb = new StringBuilder();
        if(object instanceof SecSignID) {
            ProfileData profile = null;
            String str;
            if(detailed) {
                str = getDisplayName((SecSignID) object);
            } else {
                str = ((SecSignID) object).getUserName();
            }
            sb.append(str);
        } else if(object instanceof Pin) {
            sb.append(((Pin)object).getExtAccountName());
        } else {
            ProfileData profile = null;
            String str;
            if(detailed) {
                str = formatProfile(getProfileData(userIdId),userIdId.toString());
            } else {
                str = object.toString();
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Converts the transfer object to a new IdProfile through a map, then either updates the
     * existing row, matched by a second IdProfile that carries only the user ID, or inserts a new
     * row with the user ID set. Any failure is rethrown as SecResultException with the cause
     * attached.
     */
    @Override
    public void setProfileData(Long userIdId, ProfileData profileData) throws SecResultException{
    	try {
    		IdProfileDao dao = BlFactory.getInstance(IdProfileDao.class);
        	IdProfile idProf = dao.findByUserIdId(userIdId, connection);

            IdProfile newIdProf = BaseDao.fillBoFromMap(TransferObject.toMap(profileData), new IdProfile());

        	if(null != idProf) {
        		IdProfile jokerBo = new IdProfile(); jokerBo.setUserIdId(idProf.getUserIdId());
        		dao.update(newIdProf, jokerBo, connection);
        	} else {
        		newIdProf.setUserIdId(userIdId);
        		dao.insert(newIdProf, connection);
        	}
    	} catch(Exception e) {
    		throw new SecResultException("Error while updating IdProfile for UserId "+userIdId,e);
    	}
	}

    /**
     * Copies the stored profile for the user ID into a new ProfileData; any exception becomes
     * SecResultException with the cause attached.
     */
    @Override
    public ProfileData getProfileData(Long userIdId) throws SecResultException {
    	try {
    		IdProfile idProf = BlFactory.getInstance(IdProfileDao.class).findByUserIdId(userIdId, connection);
        	return TransferObject.copyFromBo(idProf, new ProfileData());
    	} catch(Exception e) {
    		throw new SecResultException("Error while getting IdProfile for UserId "+userIdId,e);
    	}
	}

    /**
     * Maps a user ID to the object that describes it and caches that object by ID: type 4 gives
     * its Pin, loaded from PinAccountService if none is attached yet; type 17 gives its SecSignID
     * if one exists, else the UserId; every other type gives the UserId with its Person attached.
     * An unknown ID throws a 500 SecResultException.
     */
    private BusinessObject loadUserIdObject(Long userIdId)
            throws SQLException, SecSignerException, SecResultException {
        Cache cache = CacheManager.getInstance().getThreadCache(this.getClass(), Long.class, BusinessObject.class);
        BusinessObject object = (BusinessObject) cache.get(userIdId);
        if(object == null) {
            UserId userId = BlFactory.getInstance(UserIdService.class).getById(userIdId, connection);
            if(userId==null) {
            	throw new SecResultException("No userId found for ID '" + userIdId + "'.", 500);
            } else if(userId.getUserIdTypeId().intValue() == 4) {
                if(null==userId.getPin()) {
                	userId.setPin(BlFactory.getInstance(PinAccountService.class).findPinByUserIdAndOrg(userId.getId(), userId.getOrgId(), connection));
                }
                object = userId.getPin();
            } else if(userId.getUserIdTypeId().intValue() == 17) {
            	SecSignID secSignId  = BlFactory.getInstance(SecSignIdBL.class).getSecSignIdForUserIdId(userIdId, connection);
            	if (secSignId!=null) {
            		object = secSignId;
            	} else {
            		object = userId;
            	}
            } else {
                userId.setPerson(BlFactory.getInstance(PersonDao.class).getById(userId.getPersonId() , connection));
                object = userId;
            }
            cache.put(userIdId, object);
        }
        return object;
    }

    /**
     * An ExternalSession gets a profile built from the external user found by the session's e-mail
     * address and organization; any other session gets the merged profile of its user identity
     * through getIdProfileByUserName and so shares that method's cache.
     */
    @Override
    public IdProfile getCurrentIdProfile() throws SecSignerException, SQLException, SecResultException {
        if(configuration instanceof ExternalSession) {
            ExternalSession externalSession = (ExternalSession) configuration;
            final ExternalUserDao externalUserDao = new ExternalUserDao(userDirectory, null);
            var externalUser = externalUserDao.getExternalUser(externalSession.getEmailAddress(), configuration.getOrgId(), connection);
            return IdProfileDao.fromExternalUser(externalUser);
        }
        return getIdProfileByUserName(configuration.getUserIdentity(), configuration.getOrgId(), true);
    }
}
