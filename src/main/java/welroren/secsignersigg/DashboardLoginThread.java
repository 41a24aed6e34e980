/*
 * Runs as a daemon thread after a dashboard login. It refreshes the user's stored identity profile
 * and cleans up soft signing units, all on one database connection opened from the shared
 * RequestContext. run first resolves the session's LDAP/AD directory into a connector and drops
 * that connector when the directory is not suitable for the profile use case. If the user is in
 * the connector's required groups, the stored profile is updated from the LDAP profile. It then
 * deactivates soft signing units whose certificate has no ownership row, may queue a signature
 * image alert, ensures a sign unit and commits; any exception rolls everything back.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import welroren.mobile.bo.ExtLdapDir;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ActiveDirectoryUserProfile;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

/**
 * Retrieve the profile from LDAP and update the profile of the user's dashboard id.
 * 
 */
public class DashboardLoginThread extends Thread {
  /**
   * Session of the logged-in user. It supplies the LDAP directory, SecSign ID, group membership,
   * display name and client address, and it receives the messages shown on the dashboard.
   */
  private final ServerSession session;
  private final SecSignIdManager authContext;
  private final UserId userId;
  /**
   * Organisation scope used for the directory lookup, the soft signing unit query, the ownership
   * rows, the history entries and the workflow configuration.
   */
  private final Long orgId;
  
  public DashboardLoginThread(UserId userId, Long orgId, ServerSession session, SecSignIdManager authContext) {
    this.session = session;
    this.authContext = authContext;
    this.userId = userId;
    this.orgId = orgId;
    // The name joins a name derived from this thread with the creating thread's name, so log lines
    // can be tied to the request that started it. As a daemon, the thread does not keep the JVM
    // alive.
    setName("SecSignID-DashBoard-LoginThread-" + ThreadNameUtil.getThreadName(this) + ">" + ThreadNameUtil.getCurrentThreadName());
    setDaemon(true);
  }

  @Override
  public void run() {
    RequestContext ctx = RequestContext.getInstance();
    Connection connection = null;
    try {
      // This single connection carries every read and write below, so the profile update,
      // deactivations and history entries commit or roll back together.
      connection = ctx.openConnection();

      // Retrieve the profile from LDAP and update the profile of the user's dashboard id.
      LdapConnector ldapConnector = null;
      ExtLdapDir ldapDir = session.getLdapDir();
      if (null != ldapDir) {
        // Only a directory service with the session directory's ID is accepted, enabled with the
        // same value 5 that the suitability check below uses. A missing service throws, which
        // aborts the whole run through the catch block.
        ExtLdapDirDirectoryService directoryService = DirectoryServiceManager.create(session, orgId).
            enableServicesOfType(DirectoryServiceType.LDAP, Integer.valueOf(5)).
            findLdapServiceById(ldapDir.getId());
        if (directoryService == null) {
          throw new ServiceException("The LDAP/AD connector for ID " + ldapDir.getId() + " to get the user's profile does not exist.");
        }
        ldapConnector = directoryService.getConnector();
        ExtLdapUseCaseService extLdapUseCaseService = new ExtLdapUseCaseService(ctx, null);
        // Check whether the LDAP/AD connector is suitable for the service type GET_PROFILE_DATA
        if(!extLdapUseCaseService.isSuitableForUseCase(ldapDir.getId(), 5, connection)){
          // An unsuitable connector is discarded rather than treated as an error, so control
          // reaches the informational log branch below and the soft key check still runs.
          ldapConnector = null;
        }
      }

      String secSignId = session.getUserIdentity();
      // Both a usable connector and a SecSign ID are needed. If either is null, the run only logs
      // and moves on to the soft key check.
      if (ldapConnector != null && secSignId != null) {
        Logger.logInfo("Update IdProfile for existing SecSign ID  '" + secSignId + "' with data from the LDAP server at " + ldapConnector.getServerUrl() + ".");

        // Check if the user is a member of the allowed groups
        String[] ouAttributes = ldapConnector.getOuSearchAttributes();
        // Users outside the connector's OU search groups keep their stored profile unchanged; only
        // a log entry is written.
        if (session.isInLdapGroup(ldapConnector, ouAttributes)) {
          IdProfileDao idProfileDao = new IdProfileDao(ctx, null);

          // Carries nothing but the user ID and is passed to update alongside the LDAP profile.
          IdProfile activeIdProfile = new IdProfile();
          activeIdProfile.setUserIdId(userId.getId());

          IdProfile ldapIdProfile = null;
          ActiveDirectoryUserProfile adProfile = ldapConnector.getUserProfile(secSignId, connection);
          if(adProfile != null) {
            ldapIdProfile = adProfile.getIdProfile();
          }

          if (ldapIdProfile != null) {
            // The LDAP server is reliable.
            if (StringUtil.isNotEmpty(ldapIdProfile.getEmailAddress())) {
              // Directory values are treated as verified. An empty or null email or phone number
              // leaves its verified flag untouched.
              ldapIdProfile.setEmailAddressVerifd(Boolean.TRUE);
            }
            if (StringUtil.isNotEmpty(ldapIdProfile.getMobilPhoneNr())) {
              ldapIdProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
            }

            try {
              idProfileDao.update(ldapIdProfile, activeIdProfile, connection);
            }
            catch(Exception e) {
              Logger.logException(e);
              // The failure is rethrown with HTTP 500, so the outer catch rolls back the
              // transaction and reports it.
              throw new SecResultException("Cannot update id profile of SecSignID '" + secSignId + "' with data from LDAP: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }

          }
          else {
            Logger.logInfo("Cannot update id profile of SecSignID '" + secSignId + "' with data from LDAP because data from LDAP is null");
          }
        }
        else {
          Logger.logInfo("User is not allow to get profile data as the user is not in the required ldap user group " + Arrays.toString(ldapConnector.getOuSearchAttributes()));
        }
      }
      else {
        Logger.logInfo("Cannot update idprofile for existing secsignid '" + secSignId + "' with data from LDAP because no ldap directory specified for usecase GET_PROFILE_DATA.");
      }

      // Check if all soft key units have an entry in table userCrtBelongsTo! If not, mark them as revoked (active==false)!
      boolean active = false;
      String comment = null;
      SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(ctx, null);
      List<SoftSignUnit> softSignUnits = softSignUnitDao.findSoftSignUnits(false, userId.getId(), null, orgId, true, true, null, connection);
      // With no units returned, the loop is skipped and nothing is deactivated.
      if(CollectionUtils.isNotEmpty(softSignUnits)) {
        SoftSignUnit softSignUnit;

        UserCrtBelongsToDao userCrtBelongsToDao = new UserCrtBelongsToDao(ctx, null);
        for(Iterator<SoftSignUnit> iterator = softSignUnits.iterator(); iterator.hasNext();) {
          softSignUnit = iterator.next();

          byte[] softCert = softSignUnit.getCert();
          // Units without a certificate are never deactivated by this check.
          if(softCert != null) {
            // The soft key has a certificate. Check if it's in table UserCrtBelongsTo!
            UserCertificate cert = new UserCertificate();
            cert.setCertificate(softCert);
            cert.setCertificateTypeId(1L);

            // The ID is computed from the certificate bytes and type, then matched against the
            // hashCertificate column of the ownership rows.
            Long certId = PemUtils.computeCertificateId(cert);

            UserCrtBelongsTo userCrtBelongsTo = new UserCrtBelongsTo();
            userCrtBelongsTo.setOrgId(orgId);
            userCrtBelongsTo.setUserIdId(userId.getId());
            userCrtBelongsTo.setHashCertificate(certId);

            // countBo counts rows matching the organisation, user and certificate hash set above.
            // Zero means no row links this certificate to this user in this organisation.
            long numCerts = userCrtBelongsToDao.countBo(userCrtBelongsTo, connection);
            if(numCerts < 1L) {
              // We did not find an entry!
              comment = "Will deactivate the SoftSignUnit with ID " + softSignUnit.getSoftSignUnitId() + " since it does not have an entry in UserCrtBelongsTo to its userIdId " + userId.getId() + ".";
              Logger.logWarning(comment);
              active = false;

              // The status update and the history entry share the connection, so a history failure
              // also undoes this deactivation through the rollback.
              softSignUnitDao.updateStatus(softSignUnit.getSoftSignUnitId(), orgId, active, connection);
              // Store a revoke operation to the softkey event history.
              SoftSignUnitHistStore history = new SoftSignUnitHistStore(RequestContext.getInstance(), null);
              try {
                history.saveHistory(softSignUnit.getSoftSignUnitId(), orgId, userId.getId(), active, null, comment, connection);
              }
              catch(Exception e) {
                throw new SecResultException("Could not store the activation or revocation event in the softkey event history: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
              } 
            }              
          }
        }
      }
      
      IdProfileDao idProfileDao = new IdProfileDao(ctx, null);
      // Loaded after any LDAP update in the same transaction; here it only supplies the language
      // for the localized alert.
      IdProfile profile = idProfileDao.findByUserIdId(userId.getId(), connection);
      
      DateUtil2 licence = ctx.getLicence();
      // The check runs only when the licence enables the signature portal and the organisation's
      // workflow configuration sets fixed_signature_image_enabled. A missing configuration skips
      // it.
      if(licence.isSignaturePortalEnabled()) {
    	/**
    	 * check if the organization has the fixed signature image enabled
    	 */
    	WorkflowConf workflowConf = WorkflowConfService.findConfig(orgId, connection);
    	if(workflowConf != null && workflowConf.getBooleanSetting("fixed_signature_image_enabled")) {
    	  SigImgService sigImgService = new SigImgService(ctx, null);
          if(!sigImgService.hasFixedSignatureImage(userId.getId(), connection)) {
            String localizedFixedSignatureImageAlert = LocalizationUtil.getMessage("70004530", profile.getLanguage(), false);
            // The alert is queued on the session for display; the login itself is not failed.
            SecSignWebRequest.addMessage(session, localizedFixedSignatureImageAlert);
          }
    	}
      }
      
      // Flushing and binding the connection to the context come before ensureUserSignUnit, because
      // that call takes no connection argument.
      ctx.flush();
      ctx.bindConnection(Connection.class, connection);
      
      UserSignUnitChecker signUnitChecker = ctx.getSignUnitChecker();
      signUnitChecker.ensureUserSignUnit(orgId, session.getUserDisplayName(), userId.getId(), null, session, session.getClientAddress());

      // Reached only when every step above succeeded.
      ctx.commit(connection);
    }
    catch(Exception e) {
      // Only system administrators get the raw exception message on the dashboard. Other users'
      // failures appear only in the log.
      if(session.isSysAdmin(ctx, connection)) {
        SecSignWebRequest.addMessage(session, e.getMessage());
      }
      Logger.logException(e);
      ctx.rollback(connection, e);
    }
    finally {
      ctx.releaseConnection(connection);
      // Runs on every path, so LDAP connections opened by the connector lookup or group check are
      // closed even after failures.
      LdapConnector.closeAllConnections(); 
    }
  }
}
