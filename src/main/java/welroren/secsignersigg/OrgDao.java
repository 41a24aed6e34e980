/*
 * Reads, creates, counts and deletes organisation rows, and keeps a process-wide cache that maps
 * org ids to short names. The static helpers answer lookups from idNameCache. On a miss they
 * reload every organisation once through readOrgList and fillCache, then try again. createOrg
 * checks the licence limit and inserts the Org. It then seeds, on the same connection, the
 * SysAdmin group, an optional admin UserId with role, status and certificate links, process grants
 * and person-data fields. deleteOrg goes the other way: it clears rows tied to the organisation
 * table by table, and removes the Org row last.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.AlertAdmin;
import welroren.bo.Contact;
import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;
import welroren.bo.EMailValPattern;
import welroren.bo.Org;
import welroren.bo.OrgConfig;
import welroren.bo.OrgSchedule;
import welroren.bo.Schedule;
import welroren.bo.SecSignature;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.log.bo.LogMessageAlert;
import welroren.mobile.bo.DeletedSecSignId;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.FidoAllowAaguid;
import welroren.mobile.bo.FidoSettings;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginGroup;
import welroren.mobile.bo.LicenceOldIds;
import welroren.mobile.bo.PushNotiSettings;
import welroren.mobile.bo.SAMLSettings;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.TransRelHstry;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.CertServiceMgr;
import welroren.secpki.bo.ImportMedium;
import welroren.secpki.bo.IncrHashTree;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SignedDocHash;
import welroren.secpki.bo.SoftSignUnit;
import welroren.secpki.bo.TLSSession;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.FourEyesPrncplConf;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.OrgPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SmsProvConfig;
import welroren.user.bo.UserCertExpWrn;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.WorksFor;
import welroren.workflow.bo.DataItem;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.WorkflAccess;
import welroren.workflow.bo.WorkflAdmin;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Org DAO built on the generic BaseDao. The static part holds the shared cache and its lookups.
 * The instance part runs the per-connection queries, using the request context and session it was
 * built with.
 */
public class OrgDao extends BaseDao<Org> {

  /**
   * Static, so one cache serves every OrgDao and every request, keyed by org id with the short
   * name as value. In the code shown, only fillCache writes to it, always by clearing it and
   * refilling it from a full list.
   */
  private static ReverseLookupMap<String> idNameCache = new ReverseLookupMap<>();

  /**
   * Reads all organisations and, as a side effect, rebuilds idNameCache from the same list, so
   * callers get fresh rows and a matching cache in one call. An SQLException from the read
   * propagates before fillCache runs, which leaves the old cache untouched.
   */
  @NotNull
  public static List<Org> loadOrgs(final RequestContext context, final Connection conn)
  throws SQLException {
    final List<Org> org = readOrgList(context, conn);
    fillCache(org);
    return org;
  }

  /**
   * Best-effort reload used by the cached lookups below. Any exception from the read is logged and
   * swallowed. Because fillCache runs only after a successful read, a failure keeps the previous
   * cache contents instead of emptying it.
   */
  public static void refreshCache(RequestContext requestContext, Connection conn) {
    try {
      final List<Org> orgs = readOrgList(requestContext, conn);
      fillCache(orgs);
    } catch (Exception exc) {
      Logger.logWarning("Failed to read the organizations from the DB: " + exc);
      Logger.logException(exc);
    }
  }

  /**
   * Replaces the whole cache with the given list. The clear happens before the empty check, so a
   * null or empty list leaves the cache empty. Lookups then keep going to the database on every
   * miss until an organisation exists.
   */
  private static void fillCache(List<Org> seccSassignment) {
    idNameCache.clear();
    if (CollectionUtils.isEmpty(seccSassignment)) {
      return;
    }
    for (Org sassignment : seccSassignment) {
      idNameCache.put(sassignment.getId(), sassignment.getShortName());
    }
  }

  /**
   * Cache-first lookup of the id for a short name. On a miss it calls refreshCache once and
   * retries. If the name is still unknown, or the reload failed, it returns null rather than
   * throwing, so callers must check for null. Example: an org inserted after the last fill misses,
   * triggers a reload, and is found on the second lookup.
   */
  public static Long findOrgIdByShortName( String shortName,
    RequestContext requestContext, Connection conn ) {
    Long id = idNameCache.getIdOf(shortName);
    if ( id != null ) { return id; }
    refreshCache(requestContext, conn);
    return idNameCache.getIdOf(shortName);
  }

  /**
   * Same pattern as findOrgIdByShortName in the other direction, id to short name: one refresh on
   * a miss, and null when the id is still absent afterwards.
   */
  public static String findShortNameByOrgId(Long orgId, RequestContext requestContext, Connection conn) {

    String orgName = idNameCache.getObject(orgId);
    if ( orgName != null ) { return orgName; }
    refreshCache(requestContext, conn);
    return idNameCache.getObject(orgId);

  }

  /**
   * Takes the getMinOrgId value from the cache and loads the cache once if that is null. An empty
   * organisation table or a failed reload ends in null, not in an exception.
   */
  public static Long getFirstOrgIdOrLoad(RequestContext context, Connection conn) {
    Long firstOrgId = idNameCache.getMinOrgId();
    if ( firstOrgId != null ) return firstOrgId;
    refreshCache(context, conn);
    return idNameCache.getMinOrgId();

  }

  /**
   * Resolves the first org id through the cache, reloading if needed, and compares it with the
   * given id using SoapUtils.equalsNonNull.
   */
  public static boolean isFirstOrgId(Long id, RequestContext context, Connection conn) {
    return SoapUtils.equalsNonNull(getFirstOrgIdOrLoad(context, conn), id);
  }

/**
 * Unlike getFirstOrgIdOrLoad, this never touches the database and needs no connection. The result
 * reflects only the last successful fill.
 */
public static Long getCachedFirstOrgId() {

	return idNameCache.getMinOrgId();

}

  /**
   * Picks the org id for a request: the session's org when a DaoConfig is present, otherwise the
   * first org from a fresh database read. That read goes through getFirstOrgId, which throws
   * SecSignerException when no organisation exists. The cache is consulted on neither path.
   */
  public static Long resolveOrgId(RequestContext context, DaoConfig appServerThread, Connection conn)
  throws SQLException, SecSignerException {
    return ( appServerThread != null )
            ? appServerThread.getSessionOrgId()
            : new OrgDao(context, null).getFirstOrgId(conn);
  }

  /**
   * Builds a throwaway OrgDao with a null session just to run getAllOrgs. It reads only and does
   * not fill the cache itself; loadOrgs and refreshCache do that with its result.
   */
  public static @NotNull List<Org> readOrgList( RequestContext context, Connection conn )
    throws SQLException {
    final OrgDao bl = new OrgDao(context, null );
    return bl.getAllOrgs( conn );
  }


  // non-static stuff

  public OrgDao(RequestContext context, DaoConfig appServerThread) {
    // The context and session fields used by the instance methods come from here. The session is
    // handed on to the helper DAOs created with session, while deleteOrg creates most of its
    // helpers with null instead.
    super(context, appServerThread);

  }

  /**
   * Supplies the empty Org that BaseDao works with.
   */
  @Override
  protected Org createBo() {
    return new Org();
  }

  public Org getOrg(Long orgId, Connection conn) throws SQLException, SecSignerException {

    // Fails fast with NullPointerException and this message instead of passing a null id into
    // getById.
    Objects.requireNonNull(orgId, "Cannot get org. OrgId is null.");

    return getById(orgId, conn);

  }

  /**
   * Finds the organisations linked to a person through the WorksFor association, matching the
   * person id against its PERSONID column.
   */
  public List<Org> getOrgsByPersonId(Long personId, Connection conn) throws SQLException {
    return findAssociatedList( new Org(), personId, null, null,
                       new WorksForDao(context, session),
                       "PERSONID",
                       conn );
  }

  /**
   * Routes the generic BaseDao insert through createOrg, so an Org stored through the base API
   * also gets the licence check and the seeded group, grants and fields. The caller's own UserId
   * from getUserId becomes the first administrator, and the returned group is discarded.
   */
  @Override
  public void insert( BusinessObject org, Connection conn ) throws SQLException, SecSignerException, BoException, LengthLimitException {

    createOrg( (Org) org, getUserId(), conn );

  }

  /**
   * Runs its steps in this order: licence check, Org row, SysAdmin group, optional administrator
   * UserId with role, process grants, person-data fields, and a SigDocOverHash row for the very
   * first organisation. Any exception stops the remaining steps. Whether rows already written
   * survive depends on how the caller handles the transaction on conn. Returns the SysAdmin group.
   */
  public UserGroup createOrg( Org org, UserId user0, Connection conn ) throws SQLException,
      SecSignerException, BoException, LengthLimitException {

    // Runs before the insert, so an org over the licence limit never gets a row.
    checkLicenceLimit( conn );

    // Every later step reads org.getId(), so all of them rely on this insert having set the id.
    super.insert( org, conn );

    UserIdService ubl = new UserIdService(context, session);

    // Creates the SysAdmin group for the new org. Its id is reused for the admin role and for both
    // process grants below.
    final UserGroup usergroup = new UserGroupDao(context, session)
            .createUserGroupInternal( "SysAdmin",
                org.getId(), conn, true );

    // user ends up as the UserId that receives the SysAdmin role. That is user0 itself when it has
    // no org yet, otherwise a fresh UserId for the new org. With a null user0, no UserId, role,
    // status or certificate link is created.
    UserId user = user0;
    if (user0 != null) {
      // create additional UserIds for existing UserIds in other organisations
      if (user0.getOrgId() == null) {
        // first Org
        user0.setUserIdTypeId(user0.getUserIdTypeId());
        // First-organisation case: user0 itself is moved into the new org rather than copied. The
        // id it gets on insert is what its certificates and status then point to.
        user0.setOrgId(org.getId());
        user0.setPersonId( user.getPersonId() );
        ubl.insert( (BusinessObject) user0, conn );

        // create new linkages for Certificates
        UserCertificateManager userCertificateManager = new UserCertificateManager(context, session);
        // Each certificate already attached to user0 is re-pointed at the freshly inserted UserId
        // id and then registered.
        for ( UserCertificate userCertificate : user0.getUserCertificates() ) {
          userCertificate.setUserIdId(user0.getId());
          userCertificateManager.registerUserCertificate(userCertificate, false, conn);
        }

        UserStatusDao userStatusDao = new UserStatusDao(context, session);
        // Records status value 1L for the new UserId, together with a German note. The other
        // branch uses the same value for its copied UserId.
        userStatusDao.createUserStatus(
                user0.getId(), 1L,
                "Neuanlage UserId und -status bei Anlage der erste Mandant", null, conn);


      } else {
        // Existing-org case: user0 already belongs to another organisation. A second UserId with
        // the same type and person is created for the new org, and user0 is left unchanged.
        UserId userAlt = user0;
        user = new UserId();
        user.setUserIdTypeId(userAlt.getUserIdTypeId());
        user.setOrgId(org.getId());
        user.setPersonId( userAlt.getPersonId() );
        ubl.insert( (BusinessObject) user, conn );

        // create new linkages for Certificates
        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(context, session);
        // Query by example: this finds every certificate link of the old UserId in its old org,
        // and each one is copied to the new UserId and org.
        UserCrtBelongsTo linkageExample = new UserCrtBelongsTo();
        linkageExample.setUserIdId(userAlt.getId());
        linkageExample.setOrgId(userAlt.getOrgId());

        List<UserCrtBelongsTo> linkList = userCrtBelongsToDao.findByExample(linkageExample, conn);

        for ( UserCrtBelongsTo link : linkList ) {
          link.setUserIdId(user.getId());
          link.setOrgId(user.getOrgId());
          // The copies start with informCount 0, so any count the old link had reached is not
          // carried over.
          link.setInformCount(0L);
          userCrtBelongsToDao.insert( link, conn );
        }

        UserStatusDao userStatusDao = new UserStatusDao(context, session);

        userStatusDao.createUserStatus(
                user.getId(), 1L,
                "Neuanlage UserId und -status bei Anlage eines neuen Mandanten", null, conn );

      }

      // Links the chosen UserId to the SysAdmin group, which gives it that group's process grants
      // below.
      UserRole ausgabe = new UserRole();

      ausgabe.setUserIdId( user.getId() );

      ausgabe.setUserGroupId( usergroup.getId() );

      new UserRoleDao( context, session )
          .saveBoFlagged( ausgabe, conn, false );

    }

    DataProcessService dataProcessService =
    		new DataProcessService( context, session );
    DataProcess dataProcess = dataProcessService.getSecPkiAdmProcess(conn);
    // The PKI admin process must already exist. If getSecPkiAdmProcess returns null, createOrg
    // stops with SecurityException, after the Org, the group and the admin user have already been
    // written on conn.
    if (dataProcess == null)
    {
      throw new SecurityException("PKIAdmin DataProcess not found");
    }
    ProcessAccessDao processAccessDao = new ProcessAccessDao( context, session );
    // First grant: SysAdmin gets active access to the PKI admin process, set through ids rather
    // than objects.
    ProcessAccess procAcces = new ProcessAccess();
    procAcces.setDataProcessId(dataProcess.getId());
    procAcces.setUserGroupId( usergroup.getId() );
    procAcces.setActive( Boolean.TRUE );

    processAccessDao.saveBoFlagged( procAcces, conn, false );

    // Second grant: the same group also gets active access to the process named "welroren".
    DataProcess seccProcess = (DataProcess) dataProcessService.getDataProcessByDotName( "welroren", conn );
    ProcessAccess access_sc = new ProcessAccess();
    access_sc.setDataProcess( seccProcess );
    access_sc.setUserGroup( usergroup );
    access_sc.setActive( Boolean.TRUE );
    processAccessDao.saveBoFlagged( access_sc, conn, false );


    PersonDataTypesResponse allTypes = new PersonDataTypeDao( context, session )
      .getAllTypes(conn);
    // A null response or a null type array means no person-data fields are built. The request is
    // still saved, with an empty array.
    PersonDataType[] types = null == allTypes ? null : allTypes.getTypes();

    AdaptOrgPersonDataRequest req = new AdaptOrgPersonDataRequest();

    ArrayList orgPersonDataArrList = new ArrayList();

    if ( types != null )
    for (int i = 0; i < types.length; i++) {

      OrgPersonData data = new OrgPersonData();

      data.setOrgId( org.getId() );
      data.setPersonDataTypeId( types[i].getId() );
      // Sort order for the new field: indexes 0 to 8 get 1 to 9, index 9 moves to the front with
      // 0, and indexes from 10 up keep their own value. Example with twelve types: indexes 0 to 11
      // give sorts 1,2,3,4,5,6,7,8,9,0,10,11, so the tenth type sorts first.
      data.setSort( Long.valueOf(i == 9 ? 0 : (i < 9 ? (i + 1) : i)) );
      // Every created field gets person-data status 2, whatever its type.
      data.setPersonDataStatusId( 2L );

      orgPersonDataArrList.add( data );

    }

    // The list is raw, so toArray returns Object[] at compile time and the cast to OrgPersonData[]
    // is required.
    req.setOrgPersonDataFields(
      (OrgPersonData[]) orgPersonDataArrList
      .toArray( new OrgPersonData[0] ) );

      // The save result is only written to the trace log with its status code and message. A
      // failing status does not stop createOrg.
      SuccessResponse response = new
      OrgPersonDataDao( context, session )
      .saveOrgPersonData( req, org.getId(), conn );

      Logger.logTrace
      ("create org personal data fields for org "
      + org.getId() + " : status " + response.getStatusCode() + " " +
      response.getStatusMsg() );

    // The count is taken after the insert, so 1 means the org just created is the only one. Every
    // later organisation skips this block.
    if ( 1 == countOrgs(conn) )
    {
      SigDocOverHashDao sigDocOverHashDao = new
        SigDocOverHashDao(context, session);

      SigDocOverHash sigDocOverHash = new SigDocOverHash();

      // The row gets the fixed id SigDocOverHash.defaultValue and is tied to the new org, with
      // tree level and algorithm reference both 0.
      sigDocOverHash.setId(SigDocOverHash.defaultValue);
      sigDocOverHash.setOverHash( new ByteKey( new byte[5] ) );
      sigDocOverHash.setTreeLevel( Integer.valueOf(0) );
      sigDocOverHash.setAlgorithmRef( Integer.valueOf(0) );
      sigDocOverHash.setOrgId( org.getId() );

      String tableName = sigDocOverHashDao.getTableName();
      String[] defAttribs = sigDocOverHash.defAttributes();
      // insertRaw takes explicit column names, so the array is the id column followed by the
      // default attributes. With four default attributes the array has five entries, and the id
      // name is at index 0.
      String[] allAttribs = new String[defAttribs.length + 1];
      allAttribs[0] = sigDocOverHash.getIdName();
      int i = 1;
      for (String s : defAttribs) allAttribs[i++] = s;

      sigDocOverHashDao.insertRaw(
        sigDocOverHash,
        tableName,
        allAttribs,
        allAttribs, // values == attributes
        false,
        conn );

      // After the insert, createOrg requires countAll to be 0 and throws SQLException with the
      // count otherwise. The trace below is reached only on 0.
      long count = sigDocOverHashDao.countAll( new SigDocOverHash(), conn );
      if ( 0 != count )
        throw new SQLException("Count SigDocOverHash after "
          + "\"dummy\" insert: " + count);

      Logger.logTrace(
        "Test Count SigDocOverHash after \"dummy\" "
        + "insert: " + 0 );

      // A second check of the same kind: getAll must return null. Any list, even an empty one,
      // makes createOrg throw with its size.
      List allSdoh = sigDocOverHashDao.getAll(conn);
      if ( null != allSdoh )
        throw new SQLException("Size of getAll(SigDocOver"
          + "Hash): " + allSdoh.size() );

      Logger.logTrace(
        "Test Table SigDocOverHash after \"dummy\" insert "
        + "is still empty (getAll returns null)." );
    }
    // Returned so callers can refer to the new SysAdmin group; insert ignores it.
    return usergroup;
  }

  public long countOrgs( Connection conn ) throws SQLException {
    // Counts all Org rows, using a fresh Org as the example.
    return countBo( new Org(), conn );
  }

  public void checkLicenceLimit( Connection conn ) throws SecSignerException, SQLException {
    long orgCount = countOrgs(conn);
    long maxOrgs  = context.getLicence().getMaxOrgs();
    // A maxOrgs of 0 or less disables the limit. Otherwise creation is refused once the current
    // count reaches the limit. With maxOrgs 3, two existing orgs pass and three throw
    // SecSignerException.
    if ( ( maxOrgs > 0 ) && ( orgCount >= maxOrgs ) ) {
      throw new SecSignerException("Cannot create another organisation, "
        + "because there are already " + orgCount
        + " organisations in SecPKI. The licence file permits "
        + maxOrgs + ". Please ask Examplesoft for a new licence file." );
    }
  }

  public boolean existsShortName(String shortName, Connection conn) throws SQLException {

    Org org = new Org();
    org.setShortName(shortName);

    // Uses a count instead of a fetch, so the answer is true whether one row or several rows carry
    // this short name.
    return countBo(org, conn) > 0;
  }

  public Long getOrgIdByShortName(Connection conn, String orgShortName)
          throws SQLException, SecSignerException {

    Objects.requireNonNull(orgShortName, "Cannot get short name from org. OrgShortName is null.");

    Org org = new Org();
    org.setShortName(orgShortName);

    List<Org> orgList = findByExample(org, conn);
    // Requires exactly one match: no org, or several orgs with this short name, both raise
    // SecSignerException with the same message. Unlike findOrgIdByShortName, it always queries the
    // database and never returns null.
    if ( 1 != orgList.size() )
      throw new SecSignerException(
        "Could not find org with short name '" + orgShortName + "'");

    return orgList.get(0).getId();

  }

  public String getShortNameByOrgId(Connection conn, Long orgId) throws SQLException, SecSignerException {

    Objects.requireNonNull(orgId, "Cannot get short name from org. OrgId is null.");

    // Database-backed counterpart of findShortNameByOrgId. It reads the row by id each time and
    // bypasses the cache.
    Org org = getById(orgId, conn);

    return org.getShortName();
  }

  public @NotNull List<Org> getAllOrgs( Connection conn ) throws SQLException {
    Org example = new Org();
    // The example's code field carries the text "orgId ASC" into findByExample. getFirstOrgId
    // takes element 0 of this list as the first organisation, so it depends on the order the list
    // comes back in.
    example.setCode("orgId ASC");
    return findByExample( example, conn );
  }
  
  public Long[] getAllOrgIds( Connection conn ) throws SQLException {
	List<Org> all = getAllOrgs( conn );
    // An empty table yields null, not an empty array, so callers must check for null.
    if (all.isEmpty()) return null;
	if (all.size() == 1)
	{
	  // A single org skips the stream and is returned in a one-element array.
	  return new Long[] { all.get(0).getId() };
	}
	// Ids are de-duplicated and sorted ascending, so the result does not depend on query order.
	// Ids 7, 3, 7 come back as [3, 7].
	return all.stream() // converted to stream
			.map( Org::getId ) // get id
			.distinct() // remove multiple ids
			.sorted() // sort ascending
			.toArray( Long[]::new ); // collect into an array
  }

  public Map<Long, Org> getOrgMapById(Connection conn) throws SQLException {

    Org example = new Org();
    // The example's code field carries "shortName ASC". The LinkedHashMap keeps the order in which
    // the query returns the rows.
    example.setCode("shortName ASC");

    List<Org> orgs = findByExample(example, conn);
    if (orgs.isEmpty()) {
      // An empty result gives Collections.emptyMap, which is immutable, while a non-empty result
      // is a mutable LinkedHashMap. Callers must not add entries in the empty case.
      return Collections.emptyMap();
    }

    // Keyed by id. If two rows share an id, the merge function keeps the first one met.
    return orgs.stream().collect(Collectors.toMap(BusinessObject::getId, Function.identity(),
                                                  (org1, org2) -> org1, LinkedHashMap::new));
  }

  public Long getFirstOrgId(Connection conn) throws SQLException, SecSignerException {

    List<Org> orgList = getAllOrgs(conn);
    // Head of getAllOrgs. It throws SecSignerException rather than returning null when no
    // organisation exists, unlike the cached getFirstOrgIdOrLoad.
    if (!orgList.isEmpty())
      return orgList.get(0).getId();

    else
      throw new SecSignerException("There is no organziation in the data base.");

  }

	/**
	 * One delete per related table, all on conn, each count logged. The shown order removes
	 * SecSign IDs, roles and statuses before the UserIds; logins, mappings and grants before their
	 * groups; and the Org row last. A failure at any step throws and skips the later tables.
	 * idNameCache is not touched here, so cached lookups still return the deleted org until the
	 * next fill.
	 */
	public void deleteOrg( final Long orgId, final Connection conn ) throws
		BoException, SecSignerException, SQLException {
	Logger.logInfo( "Deleting Org with orgId " + orgId );

// --- Schritt 0.: SecSignleid löschen ---
	final UserIdService userIdBlDetached = new UserIdService( context, null );
	// Collects all UserIds of the org first. Their ids drive the SecSign ID lookup and the
	// per-user role and status deletes, and the same service deletes the UserIds themselves
	// further down.
	final UserId principalUserId = new UserId();
	principalUserId.setOrgId( orgId );
	final List<UserId> userIdList = userIdBlDetached.findByExample( principalUserId, conn );
	final List<Long> userIdIds = idsOf( userIdList );
	final SecSignIdBL secSignIdBlDetached = new SecSignIdBL( context, null );
	// Fetches the SecSign IDs of all collected users in one call, then deletes them one at a time
	// through deleteSecSignId.
	final List<SecSignID> secSignIdList = secSignIdBlDetached.getSecSignIdsForUserIdIds( userIdIds,
		false, conn );
	Logger.logInfo( "Deleting " + secSignIdList.size() + " SecSign IDs" );
	for (SecSignID secSignId : secSignIdList) {
		secSignIdBlDetached.deleteSecSignId( secSignId, conn );
	}
// --- Schritt 0.: SecSignleid löschen ENDE ---
	Logger.logInfo( "Deleting UserRole and UserStatus" );
	final UserRoleDao userRoleDaoDetach = new UserRoleDao( context, null );
	final UserStatusDao userStatusDaoDetach = new UserStatusDao( context, null );
	// Roles and statuses are found by UserId rather than by org, so they are removed user by user,
	// with examples carrying only the userIdId.
	for (UserId userId : userIdList) {
		final UserRole userRole = new UserRole();
		userRole.setUserIdId( userId.getId() );
		userRoleDaoDetach.deleteByBo( userRole, conn );

		final UserStatus userStatus = new UserStatus();
		userStatus.setUserIdId( userId.getId() );
		userStatusDaoDetach.deleteByBo( userStatus, conn );

	}

	// From here, most tables are cleared through an example that carries only the org id. delete
	// returns the number of rows removed, and that number is logged.
	final EMailValPattern eMailValPatternExample = new EMailValPattern();
	eMailValPatternExample.setOrgId( orgId );
	final EMailValPatternDao eMailValPatternDao = new EMailValPatternDao( context, null );
	long count = eMailValPatternDao.delete( eMailValPatternExample, conn );
	Logger.logInfo( "Deleted " + count + " EMailValPattern objects from DB" );

	final EMailPattern eMailPatternExample = new EMailPattern();
	eMailPatternExample.setOrgId( orgId );
	final EMailPatternManager eMailPatternManager = new EMailPatternManager( context, null );
	count = eMailPatternManager.delete( eMailPatternExample, conn );
	Logger.logInfo( "Deleted " + count + " EMailPattern objects from DB" );

	final EMailGroup eMailGroupExample = new EMailGroup();
	eMailGroupExample.setOrgId( orgId );
	final EMailGroupDao eMailGroupDao = new EMailGroupDao( context, null );
	count = eMailGroupDao.delete( eMailGroupExample, conn );
	Logger.logInfo( "Deleted " + count + " EMailGroup objects from DB" );

	final RemSigProvAccnt remSigProvAccntExample = new RemSigProvAccnt();
	remSigProvAccntExample.setOrgId( orgId );
	final RemSigProvAccntBo remSigProvAccntBl = new RemSigProvAccntBo( context, null );
	count = remSigProvAccntBl.delete( remSigProvAccntExample, conn );
	Logger.logInfo( "Deleted " + count + " RemSigProvAccnt objects from DB" );

	final RemoteSigProv remoteSigProvExample = new RemoteSigProv();
	remoteSigProvExample.setOrgId( orgId );
	final RemoteSigProvManager remoteSigProvManager = new RemoteSigProvManager( context, null );
	count = remoteSigProvManager.delete( remoteSigProvExample, conn );
	Logger.logInfo( "Deleted " + count + " RemoteSigProv objects from DB" );

	final ExternalUser externalUserExample = new ExternalUser();
	externalUserExample.setOrgId( orgId );
	final ExternalUserDao externalUserDao = new ExternalUserDao( context, null );
	count = externalUserDao.delete( externalUserExample, conn );
	Logger.logInfo( "Deleted " + count + " ExternalUser objects from DB" );

	final UserCertExpWrn userCertExpWrnExample = new UserCertExpWrn();
	userCertExpWrnExample.setOrgId( orgId );
	final UserCertExpWrnDao userCertExpWrnDao = new UserCertExpWrnDao( context, null );
	count = userCertExpWrnDao.delete( userCertExpWrnExample, conn );
	Logger.logInfo( "Deleted " + count + " UserCertExpWrn objects from DB" );

	final ImportMedium importMediumExample = new ImportMedium();
	importMediumExample.setOrgId( orgId );
	final ImportMediumDao importMediumDao = new ImportMediumDao( context, null );
	count = importMediumDao.delete( importMediumExample, conn );
	Logger.logInfo( "Deleted " + count + " ImportMedium objects from DB" );

	final Pin pinExample = new Pin();
	pinExample.setOrgId( orgId );
	final PinAccountService pinAccountBl = new PinAccountService( context, null );
	count = pinAccountBl.delete( pinExample, conn );
	Logger.logInfo( "Deleted " + count + " Pin objects from DB" );

	final FourEyesPrncplConf fourEyesPrncplConfExample = new FourEyesPrncplConf();
	fourEyesPrncplConfExample.setOrgId( orgId );
	final FourEyesPrincipalConfDao fourEyesPrincipalConfDao =
		new FourEyesPrincipalConfDao( context, null );
	count = fourEyesPrincipalConfDao.delete( fourEyesPrncplConfExample, conn );
	Logger.logInfo( "Deleted " + count + " FourEyesPrncplConf objects from DB" );

	final DuplCheckConf duplCheckConfExample = new DuplCheckConf();
	duplCheckConfExample.setOrgId( orgId );
	final DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao( context, null );
	count = duplCheckConfDao.delete( duplCheckConfExample, conn );
	Logger.logInfo( "Deleted " + count + " DuplCheckConf objects from DB" );

	final SignUpConf signUpConfExample = new SignUpConf();
	signUpConfExample.setOrgId( orgId );
	final SignUpConfManager signUpConfManager = new SignUpConfManager( context, null );
	count = signUpConfManager.delete( signUpConfExample, conn );
	Logger.logInfo( "Deleted " + count + " SignUpConf objects from DB" );

	final UserConfig userConfigExample = new UserConfig();
	userConfigExample.setOrgId( orgId );
	final UserConfigDao userConfigDao = new UserConfigDao( context, null );
	count = userConfigDao.delete( userConfigExample, conn );
	Logger.logInfo( "Deleted " + count + " UserConfig objects from DB" );

	final IncrHashTree incrHashTreeExample = new IncrHashTree();
	incrHashTreeExample.setSigDocOverHashId( orgId );
	final IncrHashTreeDao incrHashTreeDao = new IncrHashTreeDao( context, null );
	count = incrHashTreeDao.delete( incrHashTreeExample, conn );
	Logger.logInfo( "Deleted " + count + " IncrHashTree objects from DB" );

	final LogMessageAlert logMessageAlertExample = new LogMessageAlert();
	logMessageAlertExample.setOrgId( orgId );
	final LogMessageAlertStorage lmaStorage = new LogMessageAlertStorage( context, null );
	count = lmaStorage.delete( logMessageAlertExample, conn );
	Logger.logInfo( "Deleted " + count + " LogMessageAlert objects from DB" );

	final SecSignature secSignatureExample = new SecSignature();
	secSignatureExample.setOrgId( orgId );
	final SecSignatureService secSignatureService = new SecSignatureService( context, null );
	count = secSignatureService.delete( secSignatureExample, conn );
	Logger.logInfo( "Deleted " + count + " SecSignature objects from DB" );

	final SignedDocHash signedDocHashExample = new SignedDocHash();
	signedDocHashExample.setOrgId( orgId );
	final SignedDocHashIdAssigner signedDocHashIdAssigner =
		new SignedDocHashIdAssigner( context, null );
	count = signedDocHashIdAssigner.delete( signedDocHashExample, conn );
	Logger.logInfo( "Deleted " + count + " SignedDocHash objects from DB" );

	final SigDocOverHash sigDocOverHashExample = new SigDocOverHash();
	sigDocOverHashExample.setOrgId( orgId );
	final SigDocOverHashDao sigDocOverHashDao = new SigDocOverHashDao( context, null );
	count = sigDocOverHashDao.delete( sigDocOverHashExample, conn );
	Logger.logInfo( "Deleted " + count + " SigDocOverHash objects from DB" );

	final CertServiceMgr certServiceMgrExample = new CertServiceMgr();
	certServiceMgrExample.setOrgId( orgId );
	final CertServiceMgrDao certServiceMgrDao = new CertServiceMgrDao( context, null );
	count = certServiceMgrDao.delete( certServiceMgrExample, conn );
	Logger.logInfo( "Deleted " + count + " CertServiceMgr objects from DB" );

	final ActiveSoftSign activeSoftSignExample = new ActiveSoftSign();
	activeSoftSignExample.setOrgId( orgId );
	final ActiveSoftSignDao activeSoftSignDao = new ActiveSoftSignDao( context, null );
	count = activeSoftSignDao.delete( activeSoftSignExample, conn );
	Logger.logInfo( "Deleted " + count + " ActiveSoftSign objects from DB" );

	final SoftSignUnit softSignUnitExample = new SoftSignUnit();
	softSignUnitExample.setOrgId( orgId );
	final SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao( context, null );
	count = softSignUnitDao.delete( (BusinessObject) softSignUnitExample, conn );
	Logger.logInfo( "Deleted " + count + " SoftSignUnit objects from DB" );

	final CertProfile certProfileExample = new CertProfile();
	certProfileExample.setOrgId( orgId );
	final CertProfileDao certProfileQuery = new CertProfileDao( context, null );
	count = certProfileQuery.delete( certProfileExample, conn );
	Logger.logInfo( "Deleted " + count + " CertProfile objects from DB" );

	final TransRelHstry transRelHstryExample = new TransRelHstry();
	transRelHstryExample.setOrgId( orgId );
	final TransRelHstryBl transRelHstryBl = new TransRelHstryBl( context, null );
	count = transRelHstryBl.delete( transRelHstryExample, conn );
	Logger.logInfo( "Deleted " + count + " TransRelHstry objects from DB" );

	// The shadow tables use dedicated delete-by-org methods instead of example objects. Their
	// counts are logged the same way.
	final PersonShadowManager personShadowManager = new PersonShadowManager( context, null );
	count = personShadowManager.deleteShadowsByOrg( orgId, conn );
	Logger.logInfo( "Deleted " + count + " PersonShadow objects from DB" );

	final ContactShadowBl contactShadowBl = new ContactShadowBl( context, null );
	count = contactShadowBl.deleteByOrg( orgId, conn );
	Logger.logInfo( "Deleted " + count + " ContactShadow objects from DB" );

	final IdProfileShadowDao idProfileShadowDao = new IdProfileShadowDao( context, null );
	count = idProfileShadowDao.deleteByOrgId( orgId, conn );
	Logger.logInfo( "Deleted " + count + " IdProfileShadow objects from DB" );

	final ExtPersDatShadowDao extPersDatShadowDao = new ExtPersDatShadowDao( context, null );
	count = extPersDatShadowDao.deleteByOrgId( orgId, conn );
	Logger.logInfo( "Deleted " + count + " ExtPersDatShadow objects from DB" );

	final MobDeviceShadowDao mobDeviceShadowDao = new MobDeviceShadowDao( context, null );
	count = mobDeviceShadowDao.deleteShadowsByOrg( orgId, conn );
	Logger.logInfo( "Deleted " + count + " MobDeviceShadow objects from DB" );

	final UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao( context, null );
	count = userStatusShadowDao.deleteShadowsByOrgId( orgId, conn );
	Logger.logInfo( "Deleted " + count + " UserStatusShadow objects from DB" );

	final SecSignIDShadowDao secSignIDShadowDao = new SecSignIDShadowDao( context, null );
	count = secSignIDShadowDao.deleteByOrgId( orgId, conn );
	Logger.logInfo( "Deleted " + count + " SecSignIDShadow objects from DB" );

	final Contact contactExample = new Contact();
	contactExample.setOrgID( orgId );
	final ContactBl contactBl = new ContactBl( context, null );
	count = contactBl.delete( contactExample, conn );
	Logger.logInfo( "Deleted " + count + " Contact objects from DB" );

	final TLSSession tlsSessionExample = new TLSSession();
	tlsSessionExample.setOrgId( orgId );
	final TLSSessionDao tlsSessionDao = new TLSSessionDao( context, null );
	count = tlsSessionDao.delete( tlsSessionExample, conn );
	Logger.logInfo( "Deleted " + count + " TLSSession objects from DB" );

	final IdProfileConf idProfileConfExample = new IdProfileConf();
	idProfileConfExample.setOrgId( orgId );
	final IdProfileConfDao idProfileConfDao = new IdProfileConfDao( context, null );
	count = idProfileConfDao.delete( idProfileConfExample, conn );
	Logger.logInfo( "Deleted " + count + " IdProfileConf objects from DB" );

	// UserIds go only now, after their SecSign IDs, roles and statuses were removed at the start
	// of deleteOrg.
	final UserId userIdExample = new UserId();
	userIdExample.setOrgId( orgId );
	count = userIdBlDetached.delete( userIdExample, conn );
	Logger.logInfo( "Deleted " + count + " UserId objects from DB" );

	final WorksFor worksForExample = new WorksFor();
	worksForExample.setOrgId( orgId );
	final WorksForDao worksForDao = new WorksForDao( context, null );
	count = worksForDao.delete( worksForExample, conn );
	Logger.logInfo( "Deleted " + count + " worksFor objects from DB" );

	final DataItem dataItemExample = new DataItem();
	dataItemExample.setDataItemId( orgId );
	final DataItemService dataItemService = new DataItemService( context, null );
	count = dataItemService.delete( dataItemExample, conn );
	Logger.logInfo( "Deleted " + count + " DataItem objects from DB" );

	final OrgCACheckConf orgCACheckConfExample = new OrgCACheckConf();
	orgCACheckConfExample.setOrgId( orgId );
	final OrgCACheckConfManager orgCACheckConfManager = new OrgCACheckConfManager( context, null );
	count = orgCACheckConfManager.delete( orgCACheckConfExample, conn );
	Logger.logInfo( "Deleted " + count + " OrgCACheckConf objects from DB" );

	final SecPKIAdmin secPkiAdminExample = new SecPKIAdmin();
	secPkiAdminExample.setOrgId( orgId );
	final SecPKIAdminDao secPkiAdminDao = new SecPKIAdminDao( context, null );
	count = secPkiAdminDao.delete( secPkiAdminExample, conn );
	Logger.logInfo( "Deleted " + count + " SecPKIAdmin objects from DB" );

	Logger.logInfo( "Deleting GenericUserGroups" );

	final GrpLoginGroupRepository grpLoginGroupRepo = new GrpLoginGroupRepository( context, null );
	final GenericUserGroupRepository genUsrGrpRepo = new GenericUserGroupRepository( context, null );
	final GenericUserGroup genUsrGrpExample = new GenericUserGroup();
	genUsrGrpExample.setOrgId( orgId );

	// Each generic group of the org first loses every mapping row keyed by its id: logins, groups,
	// context, e-mail, preset, access, admin and hierarchy. Then the group itself is deleted by
	// its own id.
	final List<GenericUserGroup> genUsrGrpList = genUsrGrpRepo.findByExample( genUsrGrpExample, conn );
	for (GenericUserGroup genUsrGrp : genUsrGrpList) {
		final Long genericUserGroupId = genUsrGrp.getId();
		final GrpLoginGroup grpLoginGroupExample = new GrpLoginGroup();
		grpLoginGroupExample.setGenericUserGroupId( genericUserGroupId );
		grpLoginGroupRepo.deleteByBo( grpLoginGroupExample, conn );

		// Unlike the detached helpers above, these DAOs are created with the instance session.
		new ProcureGroupDao( context, session ).deleteByGenericGroupId( genericUserGroupId, conn );
		new WflContextGrpsDao( context, session ).deleteByGroupId( genericUserGroupId, conn );

		new EMailGroupUserGrpsManager( context, session ).deleteByGenericUserGroupId( genericUserGroupId, conn );
		new WorkflowPresetGroupDao( context, session ).deleteMapping( genericUserGroupId, conn );

		final WorkflAccess workflAccessExmpl = new WorkflAccess();
		// The WorkflAccess and WorkflAdmin examples carry the generic group id in their userId
		// field.
		workflAccessExmpl.setUserId( genericUserGroupId );
		new WorkflAccessDao( context, session ).deleteByBo( workflAccessExmpl, conn );

		final WorkflAdmin workflAdminExmpl = new WorkflAdmin();
		workflAdminExmpl.setUserId( genericUserGroupId );
		new WorkflAdminDao( context, session ).deleteByBo( workflAdminExmpl, conn );

		new GenGrpHierarchyDao( context, session ).deleteMappingsForGroup( genericUserGroupId, conn );

		final GenericUserGroup genUsrGrpExmpl = new GenericUserGroup();
		// A fresh example holding only the id, so only that id is matched.
		genUsrGrpExmpl.setId( genericUserGroupId );
		genUsrGrpRepo.deleteByBo( genUsrGrpExmpl, conn );
	}

	ExtUserGroup extUserGroupExample = new ExtUserGroup();
	extUserGroupExample.setUserGroupId( orgId );
	final ExtUserGroupService extUserGroupService = new ExtUserGroupService( context, null );
	count = extUserGroupService.delete( extUserGroupExample, conn );
	Logger.logInfo( "Deleted " + count + " ExtUserGroup objects from DB" );

	final UserGroup userGroupExample = new UserGroup();
	userGroupExample.setOrgId( orgId );
	final UserGroupDao userGroupDao = new UserGroupDao( context, null );
	Logger.logInfo( "Deleting ProcessAccess + UserGroupAttribute objects from DB" );
	final ProcessAccessDao processAccessDao = new ProcessAccessDao( context, session );
	final UserGroupAttributeDao userGroupAttributeDao = new UserGroupAttributeDao( context, session );
	// The groups are listed before the bulk delete at the end. ProcessAccess and
	// UserGroupAttribute rows are found by group id, and those ids can no longer be listed once
	// the groups are gone.
	final List<UserGroup> userGroupList = userGroupDao.findByExample( userGroupExample, conn );
	for (UserGroup userGroup : userGroupList) {
		final ProcessAccess processAccessExample = new ProcessAccess();
		processAccessExample.setUserGroupId( userGroup.getId() );
		// Active is set to null here, whereas createOrg grants with TRUE. The example therefore
		// carries only the group id and no active value.
		processAccessExample.setActive( null );
		count = processAccessDao.delete( processAccessExample, conn );
		// Only non-zero counts are logged, so groups without grants leave no line.
		if (count > 0) {
			Logger.logInfo( "Deleted " + count + " ProcessAccess objects for UserGroupId " + userGroup.getId() );
		}

		final UserGroupAttribute userGroupAttributeExample = new UserGroupAttribute();
		userGroupAttributeExample.setUserGroupID( userGroup.getId() );
		userGroupAttributeDao.deleteByBo( userGroupAttributeExample, conn );
	}
	// Bulk delete of every UserGroup of the org, including the SysAdmin group from createOrg, once
	// its grants and attributes are gone.
	count = userGroupDao.delete( userGroupExample, conn );
	Logger.logInfo( "Deleted " + count + " UserGroup objects from DB" );

	final TrustedCAAccess trustedCAAccessExample = new TrustedCAAccess();
	trustedCAAccessExample.setTrustedCAId( orgId );
	final TrustedCAAccessDao trustedCAAccessDao = new TrustedCAAccessDao( context, null );
	count = trustedCAAccessDao.delete( trustedCAAccessExample, conn );
	Logger.logInfo( "Deleted " + count + " TrustedCAAccess objects from DB" );

	final OrgPersonData orgPersonDataExample = new OrgPersonData();
	orgPersonDataExample.setOrgId( orgId );
	final OrgPersonDataDao orgPersonDataDao = new OrgPersonDataDao( context, null );
	count = orgPersonDataDao.delete( orgPersonDataExample, conn );
	Logger.logInfo( "Deleted " + count + " OrgPersonData objects from DB" );

	final OrgSchedule orgScheduleExample = new OrgSchedule();
	orgScheduleExample.setOrgId( orgId );
	final OrgScheduleDao orgScheduleDao = new OrgScheduleDao( context, null );
	count = orgScheduleDao.delete( orgScheduleExample, conn );
	Logger.logInfo( "Deleted " + count + " OrgSchedule objects from DB" );

	final Schedule scheduleExample = new Schedule();
	scheduleExample.setOrgId( orgId );
	final ScheduleDao scheduleDao = new ScheduleDao( context, null );
	count = scheduleDao.delete( scheduleExample, conn );
	Logger.logInfo( "Deleted " + count + " Schedule objects from DB" );

	final AlertAdmin alertAdminExample = new AlertAdmin();
	alertAdminExample.setOrgId( orgId );
	final AlertAdminBl alertAdminBl = new AlertAdminBl( context, null );
	count = alertAdminBl.delete( alertAdminExample, conn );
	Logger.logInfo( "Deleted " + count + " AlertAdmin objects from DB" );

	final OrgConfig orgConfigExample = new OrgConfig();
	orgConfigExample.setOrgId( orgId );
	final OrgConfigDao orgConfigDao = new OrgConfigDao( context, null );
	count = orgConfigDao.delete( orgConfigExample, conn );
	Logger.logInfo( "Deleted " + count + " OrgConfig objects from DB" );

	final SamlRespAttrib samlRespAttribExample = new SamlRespAttrib();
	samlRespAttribExample.setOrgId( orgId );
	final SamlRespAttribDao samlRespAttribDao = new SamlRespAttribDao( context, null );
	count = samlRespAttribDao.delete( samlRespAttribExample, conn );
	Logger.logInfo( "Deleted " + count + " SamlRespAttrib objects from DB" );

	final SAMLSettings samlSettingsExample = new SAMLSettings();
	samlSettingsExample.setOrgId( orgId );
	final SamlSettingsDao samlSettingsDao = new SamlSettingsDao( context, null );
	count = samlSettingsDao.delete( samlSettingsExample, conn );
	Logger.logInfo( "Deleted " + count + " SAMLSettings objects from DB" );

	final WorkflowPreset workflowPresetExample = new WorkflowPreset();
	workflowPresetExample.setOrgId( orgId );
	final WorkflowPresetService workflowPresetService = new WorkflowPresetService( context, null );
	count = workflowPresetService.delete( workflowPresetExample, conn );
	Logger.logInfo( "Deleted " + count + " WorkflowPreset objects from DB" );

	final LicenceOldIds licenceOldIdsExample = new LicenceOldIds();
	licenceOldIdsExample.setOrgId( orgId );
	final LicenceOldIdsDao licenceOldIdsDao = new LicenceOldIdsDao( context, null );
	count = licenceOldIdsDao.delete( licenceOldIdsExample, conn );
	Logger.logInfo( "Deleted " + count + " LicenceOldIds objects from DB" );

	final SmsProvConfig smsProvConfigExample = new SmsProvConfig();
	smsProvConfigExample.setOrgId( orgId );
	final SmsProvConfigDao smsProvConfigDao = new SmsProvConfigDao( context, null );
	count = smsProvConfigDao.delete( smsProvConfigExample, conn );
	Logger.logInfo( "Deleted " + count + " SmsProvConfig objects from DB" );

	final DeletedSecSignId deletedSecSignIdExample = new DeletedSecSignId();
	deletedSecSignIdExample.setOrgId( orgId );
	final DeletedSecSignIdDao deletedSecSignIdDao = new DeletedSecSignIdDao( context, null );
	count = deletedSecSignIdDao.delete( deletedSecSignIdExample, conn );
	Logger.logInfo( "Deleted " + count + " DeletedSecSignId objects from DB" );

	final PushNotiSettings pushNotiSettingsExample = new PushNotiSettings();
	pushNotiSettingsExample.setOrgId( orgId );
	final PushNotiSettingsDao pushNotiSettingsDao = new PushNotiSettingsDao( context, null );
	count = pushNotiSettingsDao.delete( pushNotiSettingsExample, conn );
	Logger.logInfo( "Deleted " + count + " PushNotiSettings objects from DB" );

	final FidoSettings fidoSettingsExample = new FidoSettings();
	fidoSettingsExample.setOrgId( orgId );
	final FidoSettingsService fidoSettingsService = new FidoSettingsService( context, null );
	count = fidoSettingsService.delete( fidoSettingsExample, conn );
	Logger.logInfo( "Deleted " + count + " FidoSettings objects from DB" );

	final FidoAllowAaguid fidoAllowAaguidExample = new FidoAllowAaguid();
	fidoAllowAaguidExample.setOrgId( orgId );
	final FidoAllowAaguidService allowAaguidService = new FidoAllowAaguidService( context, null );
	count = allowAaguidService.delete( fidoAllowAaguidExample, conn );
	Logger.logInfo( "Deleted " + count + " FidoAllowAaguid objects from DB" );

	final Org orgExample = new Org();
	orgExample.setId( orgId );
	// The Org row is deleted last through this DAO's own delete, after every table above that
	// holds data of the org.
	count = delete( orgExample, conn );
	Logger.logInfo( "Deleted " + count + " Org object from DB" );
	}
}
