/*
 * Runs a list of textual init commands against the SecPKI data base on a connection the caller
 * supplies, and writes each command's outcome back onto its SigningTaskStatus. A command is
 * recognised by a case-insensitive keyword prefix. Its quoted or plain arguments are split with a
 * StringTokenizer and passed to the matching DAO or service, and completed changes are recorded
 * with the audit logger under the given organization. Nothing here commits or rolls back, so the
 * connection is used exactly as handed in. Each command catches its own exceptions, so one failure
 * only marks that command and the loop goes on.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import welroren.log.bo.SecPKILogLevel;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;
import welroren.secpki.bo.TrustedCA;
import welroren.user.bo.UserGroup;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * 
 * Processes init commands, for example create a PIN account.
 *
 */
public class InitCommandProcessor
{
  /**
   * Server session handed to every DAO and service created below; it also supplies the user ID for
   * new PIN accounts.
   */
  private SecAppServerThread  session;

  public InitCommandProcessor ( SecAppServerThread session )
  {
    this.session = session;
  }

  /**
   * Processes the commands in list order, with orgId scoping the groups, accounts and audit
   * entries. The result of each command is reported only through setDone and setStatus; the method
   * itself never throws.
   */
  public void processCommands ( List<SigningTaskStatus> commands , Long orgId , Connection secPKIConnection )
  {
    String                  commandLine;

    for ( SigningTaskStatus cmd : commands )
    {
      // The command text comes from the name. Keyword matching uses an upper-cased copy, so
      // keywords are case-insensitive while the arguments keep their case.
      commandLine = cmd.getName ( ).trim ( );
      // Declared inside the loop, so each command starts with no trust center map or manager; the
      // trust center branches fill them on demand.
      HashMap<String, Long> mapTrustCenterNamesToIds = null;
      TrustedCAManager     crlManager            = null;
      // Execute a create pin account command //
      if ( commandLine.toUpperCase ().startsWith ( "CREATE PINACCOUNT" ) )
      {
        try
        {
          // Skips the keyword and one separator, trims, and drops the first character, the opening
          // quote. For CREATE PINACCOUNT "alice","12,34","admins" the tokenizer sees
          // alice","12,34","admins" and returns alice first.
          StringTokenizer st         = new StringTokenizer ( commandLine.substring ( "CREATE PINACCOUNT".length () + 1 ).trim ().substring ( 1 ) , "\"," );
          String        strAccount  = st.nextToken ( ).trim ( );
          // Calling nextToken with a new delimiter set switches the tokenizer to quotes only for
          // all later calls. Here that call consumes the comma between the quoted values, so the
          // PIN may contain commas and is taken untrimmed.
          st.nextToken ( "\"" );
          String        strPIN      = st.nextToken ( );
          st.nextToken ( "\"" );
          List<String>  usergroups  = new ArrayList<String> ( );
          // Each remaining quoted value is a group name, and the inner nextToken consumes the
          // comma before the next one. In the example this yields the single group admins.
          while ( st.hasMoreTokens ( ) )
          {
            usergroups.add ( st.nextToken ( ).trim ( ) );
            if ( st.hasMoreTokens ( ) )
              st.nextToken ( "\"" );
          }
          PinAccountService   pas             = new PinAccountService ( RequestContext.getInstance() , session );

          ReqCreateAccount pinreq    = new ReqCreateAccount ( );
          pinreq.setPIN ( strPIN );
          pinreq.setAccount ( strAccount );
          ResCreateAccount piares    = pas.createAccount ( secPKIConnection , session.getUserId () , orgId , pinreq );
          Logger.logTrace ( "INIT: create PINACCOUNT: Status " + piares.getStatusCode () + " " + piares.getStatusMsg () );
          // A status code of 0 from createAccount means success. Any other code marks the command
          // not done, with the service's message as status.
          if ( piares.getStatusCode () == 0 )
          {
            // add PIN account to user group if one was requested
            if ( ! usergroups.isEmpty () )
            {
              UserRoleDao         urdao     = new UserRoleDao ( RequestContext.getInstance() , session );
              UpdateUserRoleRequest urreq    = new UpdateUserRoleRequest ( );
              // The new account's user ID is read from the PIN object in the response.
              urreq.setUserId ( piares.getPin ().getUserIdId ().intValue () );
              urreq.setRoles ( usergroups.toArray ( new String[0] ) );
              // A non-zero status is thrown and caught below, so the command is marked failed even
              // though the account was already created.
              if ( urdao.updateUserRoles ( secPKIConnection , urreq ).getStatusCode () != 0 )
              {  throw new SecSignerException ( "INIT: group unknown: " + usergroups );  }
              Logger.logTrace ( "INIT: added PINACCOUNT to usergroup: Status " + piares.getStatusCode () + " " + piares.getStatusMsg () );
            }
            cmd.setDone ( true );
            cmd.setStatus ( "OK" );
          }
          else
          {
            cmd.setDone ( false );
            cmd.setStatus ( piares.getStatusMsg () );
          }
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to create a PIN account: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          cmd.setStatus ( e.toString () );
        }
      }
      // Execute a create usergroup command //
      else if ( commandLine.toUpperCase ().startsWith ( "CREATE USERGROUP" ) )
      {
        try
        {
          // Uses the same quote handling as PIN accounts: CREATE USERGROUP "sales" yields the name
          // sales.
          StringTokenizer st         = new StringTokenizer ( commandLine.substring ( "CREATE USERGROUP".length () + 1 ).trim ().substring ( 1 ) , "\"," );
          String        strName     = st.nextToken ( ).trim ( );
          UserGroup      usergroup;
          UserGroup      newusergroup;
          UserGroupDao        usrgrpDao;
          usergroup = new UserGroup ( );
          usergroup.setName ( strName );
          usergroup.setOrgId ( orgId );
          usergroup.setMaxBoNr ( 1L );
          usrgrpDao = new UserGroupDao ( RequestContext.getInstance() , session );
          // The new group is created only when no group with that name exists in the
          // organization; otherwise the command still reports OK.
          if ( usrgrpDao.findByExample ( usergroup , secPKIConnection ).isEmpty () )
          {
            newusergroup = new UserGroup ( );
            newusergroup.setName ( strName );
            newusergroup.setOrgId ( orgId );
            usrgrpDao.createUserGroup ( strName , orgId , secPKIConnection);
            Logger.logTrace ( "INIT: New usergroup with name '" + strName + "' for orgID " + orgId + " created." );
            // The audit entry is only written when a group was actually created.
            RequestContext.getInstance().getAuditLogger().logAction ( secPKIConnection , 2400L , "New usergroup with name '" + strName + "' for orgID " + orgId + " created." , orgId );
          }
          cmd.setDetail(strName);
          cmd.setDone ( true );
          cmd.setStatus ( "OK" );
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to create a user group: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          cmd.setStatus ( e.toString () );
        }
      }
      else if ( commandLine.toUpperCase ().startsWith ( "GRANT ACCESS" ) )
      {
        try
        {
          // For GRANT ACCESS "auditors","sign.invoice" the first token is auditors. After the
          // switch to quote delimiters the comma is consumed and sign.invoice is read; it is
          // trimmed only for the lookup.
          StringTokenizer st          = new StringTokenizer ( commandLine.substring(( "GRANT ACCESS" ).length () + 1).trim ().substring ( 1 ) , "\"," );
          String          strGroup    = st.nextToken ( ).trim ( );
          st.nextToken ( "\"" );
          String          strProcess  = st.nextToken ( );
          UserGroup       group       = null;
          DataProcess     process     = null;
          UserGroupDao    usrgrpDao   = new UserGroupDao ( RequestContext.getInstance() , session );
          UserGroup       usergroup   = new UserGroup ( );
          usergroup.setName ( strGroup );
          usergroup.setOrgId ( orgId );
          usergroup.setMaxBoNr ( 1L );
          List userGroupList = usrgrpDao.findByExample ( usergroup , secPKIConnection );
          // An unknown group, or further down an unknown process, changes nothing and still leaves
          // the command done with status OK.
          if ( ! userGroupList.isEmpty () )
          {
            group = (UserGroup)userGroupList.get(0);

            DataProcessService  dataProcess = new DataProcessService ( RequestContext.getInstance() , session );
            process = (DataProcess)dataProcess.getDataProcessByDotName ( strProcess.trim() , secPKIConnection );
            if ( process != null )
            {
              ProcessAccessDao     pmdao   = new ProcessAccessDao ( RequestContext.getInstance() , session );
              ProcessAccess  obj     = new ProcessAccess ( );
              obj.setDataProcessId ( process.getId () );
              obj.setUserGroupId ( group.getId () );
              obj.setActive ( true );
              // Counts access rows that match the process, the group and the active flag. A row is
              // inserted only when the count is zero, so repeating the command adds no duplicate.
              long                count   = pmdao.countBo ( obj , secPKIConnection );
              if ( 0L == count )
              {
                pmdao.insert ( obj , secPKIConnection );
                Logger.logTrace ( "INIT: New userrole between usergroup '" + strGroup + "' and process '" + strProcess + "' created." );
                RequestContext.getInstance().getAuditLogger().logAction ( secPKIConnection , 2000L , "New userrole between usergroup '" + strGroup + "' and process '" + strProcess + "' created." , orgId );
              }
              else
              {
                // Setting a status here stops the OK default below from replacing it, while the
                // command still counts as done.
                cmd.setStatus("Userrole between usergroup '" + strGroup + "' and process '" + strProcess + "'.");                
              }
            }
          }
          cmd.setDetail(strGroup);
          cmd.setDone ( true );
          // Fills in OK only when no branch above has set a status.
          if(cmd.getStatus() == null)
            cmd.setStatus ( "OK" );
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to grant access of a user group to a process: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          cmd.setStatus ( e.toString () );
        }
      }
      else if ( commandLine.toUpperCase ().startsWith ( "ADD TRUSTCENTER" ) )
      {
        try
        {
          // Trust center names are unquoted: everything after the keyword and one separator,
          // passed through StringUtil.trimSpaces.
          String sTrustCenterName = StringUtil.trimSpaces ( commandLine.substring ( "ADD TRUSTCENTER".length () + 1 ) );
          if ( ( null != sTrustCenterName ) && ( ! sTrustCenterName.isEmpty () ) )
          {
            // Get all available trust center names and IDs
            if ( null == mapTrustCenterNamesToIds )
            {
              if ( null == crlManager )
              {  crlManager = new TrustedCAManager ( RequestContext.getInstance() , session );  }
              // Maps each trust center name to its ID. Lookup is exact and case-sensitive, and
              // when two rows share a name the later one in the list wins.
              mapTrustCenterNamesToIds = new HashMap<String,Long>();
              List allTrustCenters = crlManager.readAllBos ( secPKIConnection );
              if ( null != allTrustCenters )
              {
                for ( TrustedCA trustCenter : (List<TrustedCA>)allTrustCenters )
                {  mapTrustCenterNamesToIds.put ( trustCenter.getName () , trustCenter.getId () );  }
              }
            }
            
            TrustedCAAccessDao    trustcaAccessDao    = null;
            if ( null == trustcaAccessDao )
            {  trustcaAccessDao = new TrustedCAAccessDao ( RequestContext.getInstance() , session );  }
            // A name missing from the map fails the command with a not-found message.
            Long              lTrustCenterId      = mapTrustCenterNamesToIds.get ( sTrustCenterName );
            if ( null == lTrustCenterId )
            {  throw new Exception ( "Trustcenter '" + sTrustCenterName + "' could not be found in SecPKI's data base." );  }
            
            trustcaAccessDao.grantAccessIfMissing ( lTrustCenterId , orgId , secPKIConnection );
            String message = "INIT: Added Trustcenter '" + sTrustCenterName + "' with ID '" + lTrustCenterId + "' to org " + orgId + ".";
            Logger.logTrace ( message );
            RequestContext.getInstance().getAuditLogger().logAction ( secPKIConnection , 3100L , message , orgId );
            cmd.setDone ( true );
            cmd.setStatus ( "OK" );
            
          }
          else
          {  throw new Exception ( "No trustcenter name given in request '" + commandLine + "'." );  }
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to add a trust center: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          // Prefers the bare exception message as the status and falls back to toString when the
          // message is null.
          cmd.setStatus ( e.getMessage () == null ? e.toString () : e.getMessage () );
        }
      }
      else if ( commandLine.toUpperCase ().startsWith ( "START CRL DOWNLOAD FOR" ) )
      {
        try
        {
          // Get the trust center name
          String sTrustCenterName = StringUtil.trimSpaces ( commandLine.substring ( "START CRL DOWNLOAD FOR".length () + 1 ) );
          if ( ( null != sTrustCenterName ) && ( ! sTrustCenterName.isEmpty () ) )
          {
            // The suffix is matched case-insensitively and is 13 characters long, counting its
            // leading space; Root CA and load crl becomes Root CA with bLoadAlso true.
            boolean bLoadAlso = sTrustCenterName.toUpperCase ().endsWith ( " AND LOAD CRL" );
            if ( bLoadAlso )
            {  sTrustCenterName = sTrustCenterName.substring ( 0 , sTrustCenterName.length () - 13 );  }
            if ( null == crlManager )
            {  crlManager = new TrustedCAManager ( RequestContext.getInstance() , session );  }
            // Get all available trust center names and IDs
            if ( null == mapTrustCenterNamesToIds )
            {
              mapTrustCenterNamesToIds = new HashMap<String,Long>();
              List allTrustCenters = crlManager.readAllBos ( secPKIConnection );
              if ( null != allTrustCenters )
              {
                for ( TrustedCA trustCenter : (List<TrustedCA>)allTrustCenters )
                {  mapTrustCenterNamesToIds.put ( trustCenter.getName () , trustCenter.getId () );  }
              }
            }
            Long              lTrustCenterId      = mapTrustCenterNamesToIds.get ( sTrustCenterName );
            if ( null == lTrustCenterId )
            {  throw new Exception ( "Trustcenter '" + sTrustCenterName + "' could not be found in SecPKI's data base." );  }
            // The ID is narrowed to int for the manager. bLoadAlso is passed through and also
            // selects the wording of the audit text.
            crlManager.startCrlDownload ( lTrustCenterId.intValue () , bLoadAlso , secPKIConnection );
            String message = "INIT: Started CRL download for Trustcenter '" + sTrustCenterName +
                             "' with ID '" + lTrustCenterId + ( bLoadAlso ? "' and loaded CRL." : "'." );
            Logger.logTrace ( message );
            RequestContext.getInstance().getAuditLogger().logAction ( secPKIConnection , 3100L , message , orgId );
            cmd.setDone ( true );
            cmd.setStatus ( "OK" );
          }
          else
          {  throw new Exception ( "No trustcenter name given in request '" + commandLine + "'." );  }
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to start a CRL download: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          cmd.setStatus ( e.getMessage () == null ? e.toString () : e.getMessage () );
        }
      }
      else if ( commandLine.toUpperCase ().startsWith ( "SET " ) )
      {
        // Numeric levels accepted by SET. General levels step by ten from 0 to 60; JDBC levels run
        // from 0 to 3.
        final int OFF = 0 , FATAL = 10 , ERROR = 20 , WARNING = 30 , INFO = 40 , DEBUG = 50 , TRACE = 60;
        int aiAllowedJdbcLevels[] = new int[]{ OFF , 1 , 2 , 3 };
        int aiAllowedLogLevels[]  = new int[]{ OFF , FATAL , ERROR , WARNING , INFO , DEBUG , TRACE };
        Integer iSetLevel = null;
        String sLevelString = "";

        try
        {
          // Get the parameter name
          String sParameterName = StringUtil.trimSpaces ( commandLine.substring ( "SET ".length () ) );
          if ( ( null != sParameterName ) && ( ! sParameterName.isEmpty () ) )
          {
            // The parameter is compared lower-cased, so SET LogLevel=40 and SET loglevel 40 both
            // reach the general branch. The lower-cased text is also what parseLogLevel parses.
            if ( sParameterName.toLowerCase ().startsWith ( "log.jdbc.debuglevel" ) || sParameterName.toLowerCase ().startsWith ( "jdbcloglevel" ) )
            {
              iSetLevel = parseLogLevel ( sParameterName.toLowerCase () , aiAllowedJdbcLevels ,  true , commandLine , secPKIConnection );
              sLevelString = "JDBCLOGLEVEL";
            }
            else if ( sParameterName.toLowerCase ().startsWith ( "log.maxlogtype" ) || sParameterName.toLowerCase ().startsWith ( "loglevel" ) )
            {
              iSetLevel = parseLogLevel ( sParameterName.toLowerCase () , aiAllowedLogLevels , false , commandLine , secPKIConnection );
              sLevelString = "LOGLEVEL";
            }
            else
            {  throw new Exception ( "Cannot evaluate request '" + commandLine + "'." );  }

            // iSetLevel is the validated value, returned only after the data base row was updated.
            String message = "INIT: SET " + sLevelString + " TO " + iSetLevel;
            Logger.logTrace ( message );
            RequestContext.getInstance().getAuditLogger().logAction ( secPKIConnection , 3100L , message , orgId );
            cmd.setDone ( true );
            cmd.setStatus ( "OK" );
          }
          else
          {  throw new Exception ( "No parameter name given in request '" + commandLine + "'." );  }
        }
        catch ( Exception e )
        {
          Logger.logError ( "Failed to set the log level: " + e.getMessage () );
          Logger.logException ( e );
          cmd.setDone ( false );
          cmd.setStatus ( e.getMessage () == null ? e.toString () : e.getMessage() );
        }
      }
      else
      {
        /* Unknown command */
        cmd.setDone ( false );
        // An unrecognised command is only marked not done; nothing is logged or thrown.
        cmd.setStatus ( "Unknown command '" + commandLine + "'" );
      }
    }
  }

  /**
   * Takes the number after the first '=' or, when there is none, after the first space, and checks
   * it against aiLevelList. It then stores the number as the JDBC or general level in the first
   * SecPKILogLevel row for this server and returns it. Every failure throws a SecSignerException
   * that quotes the command text.
   */
  private final Integer parseLogLevel ( String sParameterName , int[] aiLevelList , boolean bUseJdbcLevel , String commandLine , Connection secPKIConnection ) throws SQLException  , SecSignerException , BoException
  {
    Integer iSetLevel = null;
    int iEqualsPos = sParameterName.indexOf ( '=' );
    if ( iEqualsPos < 0 )
    {  iEqualsPos = sParameterName.indexOf ( ' ' );  }
    // Requires at least one character after the separator: loglevel=40 gives position 8 and the
    // text 40, while loglevel= throws. With no separator the position is -1, so the whole text is
    // parsed and fails as a number.
    if ( sParameterName.length () > ( iEqualsPos + 1 ) )
    {
      String sNumber = StringUtil.trimSpaces ( sParameterName.substring ( iEqualsPos + 1 ) );
      try
      {
        iSetLevel = Integer.valueOf ( sNumber );
      }
      catch ( NumberFormatException ex )
      {  throw new SecSignerException ( "Cannot evaluate value for " + ( bUseJdbcLevel ? "JDBC " : "" ) + "log level in request '" + commandLine + "'." );  }
      boolean bAllowed = false;
      // A linear membership test: for the JDBC list, 2 passes and 4 is rejected.
      for ( int iAllowed : aiLevelList )
      {  bAllowed |= iSetLevel.intValue () == iAllowed;  }
      if ( ! bAllowed )
      {  throw new SecSignerException ( "Value " + iSetLevel + " for " + ( bUseJdbcLevel ? "JDBC " : "" ) + "log level in request '" + commandLine + "' is not allowed." );  }
      // Without a RequestContext instance the server ID is -1, which switches from a lookup by
      // server ID to reading all rows.
      long                      lSecPKIServerId     = ( null == RequestContext.getInstance() ) ? -1L : RequestContext.getInstance().getServerId ();
      SecPKILogLevelStorage    logLevelAccessDao   = new SecPKILogLevelStorage ( RequestContext.getInstance() , session );
      SecPKILogLevel    secPKISelector      = new SecPKILogLevel ();
      List<SecPKILogLevel>   secPKILogLevelList  = null;
      if ( lSecPKIServerId >= 0 )
      {
        secPKISelector.setSecPKIServerId ( lSecPKIServerId );
        secPKILogLevelList = logLevelAccessDao.findByExample ( secPKISelector , secPKIConnection );
      }
      else
      {
        secPKILogLevelList = logLevelAccessDao.readAllBos ( secPKIConnection );
        if ( secPKILogLevelList == null )
          secPKILogLevelList = Collections.emptyList (); 
      }
      if ( ! secPKILogLevelList.isEmpty () )
      {
        // Only the first matching row is updated, and bUseJdbcLevel picks which of its two levels
        // is changed.
        secPKISelector = secPKILogLevelList.get(0);
        if ( bUseJdbcLevel )
          secPKISelector.setJdbcDebugLevel(iSetLevel);
        else
          secPKISelector.setMaxLogLevel(iSetLevel);
        logLevelAccessDao.update ( secPKISelector , secPKIConnection );
      }
      else
      {  throw new SecSignerException ( "Data base table 'SecPKILogLevel' " + ( lSecPKIServerId < 0 ? "is empty." : "has no entry for serverId " + lSecPKIServerId + "." ) );  }
      return iSetLevel;
    }
    else
    {  throw new SecSignerException ( "Cannot evaluate value for " + ( bUseJdbcLevel ? "JDBC " : "" ) + "log level in request '" + commandLine + "'." );  }
  }           /* parseLogLevel */
}
