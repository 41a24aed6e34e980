package welroren.secsignersigg;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.mail.SmtpHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.Person;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * Data access for the current user status record of a UserID; superseded records are copied into
 * the user status history.
 */
public class UserStatusDao extends BaseDao<UserStatus> {

	public UserStatusDao(RequestContext context,
				DaoConfig appServerTh) {
		super(context, appServerTh);
	}
	
	@Override
	protected UserStatus createBo() {
		return new UserStatus();
	}

	/**
	 * Retrieves the most recent user status as UserStatus object.
	 * 
	 * @return the representation of the most recent user status.
	 * @throws SecSignerException if no user status is found.
	 */
	public UserStatus getLastUserStatus(Connection db, Long userIdId) throws SQLException, SecSignerException {
		Objects.requireNonNull(userIdId,"UserID is null in getLastUserStatus");
		UserStatus result = null;
		UserStatus usrSt = new UserStatus();
		usrSt.setUserIdId(userIdId);
		// The example carries only the UserIdId, so every status row of that UserID matches and
		// the first one returned is taken.
		List<UserStatus> usrStList = findByExample(usrSt, db);
		if (!usrStList.isEmpty()) {
			result = usrStList.get(0);
		}
		// Never returns null: a UserID without a status row is treated as an error.
		if (null == result) {
			throw new SecSignerException("UserIdId "+userIdId+" has no UserStatus.");
		}
		return result;
	}
	
	/**
	 * change the user status as the user Id Service
	 * 
	 * @param pRequest	The request object containing data for the user status update.
	 * @return			ArchiveSignatureResponse
	 */
	public ArchiveSignatureResponse changeUserStatus(UpdateUserStatusRequest pRequest,
			Connection pDb) throws SQLException, SecSignerException,
			BoException, AttributeNotFoundException, DisallowedAttributeException {
		// Argument problems are reported through the response status code instead of an exception;
		// 105 marks missing request data.
		if (pRequest == null) {
			ArchiveSignatureResponse response = new ArchiveSignatureResponse();
			response.setStatusCode(105);
			response.setStatusMsg("Missing the object welroren.secpki.bo.ReqUpdateUserStatus in the request.");
			return response;
		}
		ArchiveSignatureResponse response = new ArchiveSignatureResponse();
		String justification = pRequest.getReason();
		if (justification == null) {
			response.setStatusCode(105);
			response.setStatusMsg("Missing the justification of the change in ReqUpdateUserStatus.");
			return response;
		}
		long userIdId = pRequest.getUserId();
		int newStatus = pRequest.getStatus();
		// Throws SecSignerException when the UserID has no status row at all, so that case never
		// reaches a response code.
		UserStatus oldUsrSt = getLastUserStatus(pDb, userIdId);
		// Status 3 is final: once set, no further change is accepted here, and applyUserStatus
		// enforces the same rule.
		if (3 == oldUsrSt.getUserStatusTypeId()) {
			response.setStatusCode(4209);
			response.setStatusMsg("Cannot change user status of an irrecoverably locked user.");
			return response;
		}
		// Requesting the current status again is answered with 1020 and changes nothing, so no
		// history row or log entry is written.
		if (newStatus == oldUsrSt.getUserStatusTypeId()) {
			response.setStatusCode(1020);
			response.setStatusMsg("The UserID "+userIdId+" has the requested state "+newStatus+" already.");
			return response;
		}
		// Status 0 can never be the target of a change; a user that left it can only be locked.
		if (0 == newStatus) {
			response.setStatusCode(1018);
			response.setStatusMsg("The UserID "+userIdId+" already has the state "+
					oldUsrSt+". It cannot be reverted to the not active state."+
					" It could only be locked instead.");
			return response;
		}
		// Only targets other than 2 and 3 count as an active UserID and go through the licence
		// check, which runs before anything is written.
		if (3 != newStatus    &&    2 != newStatus) {
			// a new active userID requires a check on the licence.
			UserIdService userIdService = new UserIdService(context, session);
			userIdService.checkLicenceLimit(pDb);
		}
		int logCode;
		String logString;
		// The status is written before the switch, so an unknown status value is already stored
		// when the default branch throws.
		applyUserStatus(pDb, oldUsrSt, newStatus, justification,
				pRequest.getStartTime(), pRequest.getEndTime());
		switch (newStatus) {
		case 1:
			logCode = 1001;
			logString = "Aktivierung UserID "+userIdId+": "+ justification;
			break;
		case 2:
			logCode = 1002;
			logString = "Sperrung UserID "+userIdId+": "+ justification;
			break;
		case 3:
			// Statuses 2 and 3 share log code 1002 and differ only in the log text.
			logCode = 1002;
			logString = "Unwiderrufliche Sperrung UserID "+userIdId+": "
								+ justification;
			break;
		case 4:
			logCode = 1010;
			logString = "UserID "+userIdId+" frozen: "+justification;
			break;
		case 5:
			logCode = 1011;
			logString = "UserID "+userIdId+" entitled: "+justification;
			break;
		case 6:
			logCode = 1012;
			logString = "UserID "+userIdId+" to be activated: "+justification;
			break;
		default:
			throw new SecSignerException("Illegal new user status type: "+newStatus);
		}
		// The log entry is written only after applyUserStatus returned without an exception.
		getSettings().logEvent(pDb, logCode, logString, userIdId, "userid", getSessionOrgId());
		response.setStatusCode(0);
		response.setStatusMsg("OK");
		return response;
	}
	
	/**
	 * Create an own record for user status with status change date and attributes.
	 * 
	 * @param pUserIdId        UserIdId of the affected SecSign ID.
	 * @param pUserStatusType  UserStatusType
	 * @param pStatusReason    Reason of changing status
	 * @param pModifiedBy      UserId that changed status
	 * 
	 * @return   The user status as UserStatus bean
	 */
	public UserStatus createUserStatus(Long pUserIdId, long pUserStatusType,
										String pStatusReason, UserId pModifiedBy, 
										Connection pDb)
			throws LengthLimitException, SecSignerException, SQLException {
										

		// Creates a new status row with the PIN error count at 0, unlike applyUserStatus which
		// carries the old count over.
		UserStatus usrStFinalMay = new UserStatus();
		usrStFinalMay.setUserIdId(pUserIdId);
		usrStFinalMay.setUserStatusTypeId(pUserStatusType);
		Date now = new Date();
		usrStFinalMay.setStatusChangeDate(now);
		usrStFinalMay.setStatusDescription(pStatusReason);
		usrStFinalMay.setPinErrorCount(0);
		// A null modifier leaves modifiedBy unset on the new row.
		if (null != pModifiedBy) {
			usrStFinalMay.setModifiedBy(pModifiedBy.getId());
		}

		// Saved as a new record; no existing status row is superseded and no history entry is
		// written.
		saveBoFlagged(usrStFinalMay, pDb, false);
		return usrStFinalMay;
	}

	/**
	 * Apply the new user status
	 * 
	 * @param pUserIdStatus	The current user status object        
	 * @param pUserStatus	The new user status
	 * @param pCommentary	A prover given reason / justification for the change.
	 * @param modifiedBy	Who modified the user status.
	 * @param confirmedBy	Who confirmed the change.
	 * @return the new user status 
	 */
	public UserStatus applyUserStatus(Connection pDb, UserStatus pUserIdStatus, long pUserStatus,
			String pCommentary, Long modifiedBy, Long confirmedBy) throws SQLException, SecSignerException, BoException {
		// Replaces the current status row and keeps the previous one in the history, then sends
		// mails and updates the licence data.
		Long userIdId = pUserIdStatus.getUserIdId();
		// Throws on status 3, so callers other than changeUserStatus are held to the same rule.
		if (3 == pUserIdStatus.getUserStatusTypeId()) {
			throw new SecSignerException("Cannot change the user status of user with userIdId '"+userIdId+"' because the user has status "+
					UserStatus.getUserStatusAsString(3)+" ("+3+") already");
		}
		// Condition for the update: every status row of this UserID.
		UserStatus condUsrSt = new UserStatus();
		condUsrSt.setUserIdId(userIdId);

		// add new user status, set date also
		UserStatus usrSt = new UserStatus();
		usrSt.setUserIdId(userIdId);
		usrSt.setUserStatusTypeId(pUserStatus);
		Date now = new Date();
		usrSt.setStatusChangeDate(now);
		usrSt.setStatusDescription(pCommentary);
		// The PIN error count is carried over so a status change does not reset failed PIN
		// attempts, except on activation below.
		usrSt.setPinErrorCount(pUserIdStatus.getPinErrorCount());
		usrSt.setModifiedBy(modifiedBy);
		usrSt.setConfirmedBy(confirmedBy);
		if (1L == pUserStatus) {
			// allow entry of PIN for user status active, therefore reset error count
			usrSt.setPinErrorCount(0);
		}
		
		// The history row is built from the old status object, so it keeps the state before this
		// change.
		updateUserStatusRecord(usrSt, condUsrSt, pDb);
		UserStatusHistoryDao usrStHistDao = new UserStatusHistoryDao(context, session);
		UserStatusHistory statusHist = copyValues(pUserIdStatus, new UserStatusHistory());
		usrStHistDao.saveBoFlagged(statusHist, pDb, false);

		// send the activation mail
		if (1L == pUserStatus) {
			// Mail failures are logged inside these calls and never abort the status change after
			// the row was written.
			sendActivationMailForUser(userIdId, pDb);
		}

		// send a mail to the administrator.
		sendUserStatusMailToAdmin(usrSt, pDb);

		SecSignID secSignId = (new SecSignIdBL(context, session)).getSecSignIdForUserIdId(userIdId, pDb);
		if (secSignId != null) {
			LicenceOldIdsDao licOlId = new LicenceOldIdsDao(context, session);

			// On activation the SecSign ID is only checked against the old ID list; every other
			// status resyncs the licence.
			if (1L == pUserStatus)
				licOlId.isOnOldIdList(secSignId, pDb);
			else
				licOlId.syncLicence(secSignId, pDb);
		}

		return usrSt;
	}

	/**
	 *  Retrieves the user's e-mail address from data base. If that is null, the address from
	 *  the user certificate is taken. Send an activation mail to the best available address.
	 * @param userIdId	The user's userIdId.
	 * @param db		Connection to the data base.
	 */
	public void sendActivationMailForUser(Long userIdId, Connection db) {
		// Lookup failures are swallowed and logged, so the status change that called this method
		// still completes.
		if ( ! context.getSettings().isUserActivationMailSend()) {
			return;
		}
		// Try to get the e-mail address from the user's data base record.
		UserIdService usrIdSrv = new UserIdService(context, session);
		String dbEmail = null;
		String certEmail = null;
		try {
			UserId user = usrIdSrv.findUserId(userIdId, db);
			if (null != user) {
				Person pers = user.getPerson();
				if (null != pers) {
					dbEmail = pers.getEmail();
				}
			}
			// The certificate is read only when the person record has no e-mail address.
			if (null == dbEmail) {
				// take an e-mail address from the certificate.
				UserCertificateManager usrCertDAO = new UserCertificateManager(context, session);
				List<UserCertificate> usrCertList = usrCertDAO.getUserCertificatesByUserId(db, userIdId);
				if (null != usrCertList) {
					Iterator<UserCertificate> it = usrCertList.iterator();
					// Stops at the first certificate of type 1 or 2 that yields an address; other
					// types and empty certificate bytes are skipped.
					while (it.hasNext()  &&  null == certEmail) {
						UserCertificate usrCert = it.next();
						byte[] certBin = usrCert.getCertificate();
						if (null != certBin) {
							long certTypeId = usrCert.getCertificateTypeId();
							if (1L == certTypeId   ||
									2L == certTypeId) {
								X509Cert cert = new X509Cert(certBin);
								DistinguishedName pDn = cert.getSubject();
								// A certificate whose subject is null yields no address and the
								// loop goes on to the next certificate.
								certEmail = (null == pDn  ?  null : pDn.getUserId());
							}
						}
					}
				}
			}
			// At most one of the two addresses is non-null at this point, since the certificate is
			// read only when dbEmail is null.
			sendActivationMail(certEmail, dbEmail);
		}
		catch (Exception exx) {
			Logger.logError("Could not retrieve user's e-mail address to send an activation mail.");
		}
	}

	/**
	 * Inform the administrator about the user status change.
	 * 
	 * @param  usrSt   Insights about the user and the change.
	 * @param  db      Connection to the data base.
	 */
	public void sendUserStatusMailToAdmin(UserStatus usrSt, Connection db) {
		if ( ! context.getSettings().isUserStatusMailSend()) {
			return;
		}
		MailSettings mailSets = context.getComponentHolder().getMailSettings();
		SmtpHostPort hostPort = mailSets.getHostPort();
		String password = mailSets.getFromAddress();
		String smtpUserId = mailSets.getToAddress();
		// Without SMTP host or user name the admin mail is skipped silently; a null password is
		// still passed on.
		if (null == hostPort  ||  null == smtpUserId) {
			return;
		}
		String mailRcpt = context.getSettings().getMailAdminTo();
		String subjMailTxt = context.getSettings().getUserStatusMailSubject();

		int usrStTypeId = usrSt.getUserStatusTypeId().intValue();
		String usrStTxt = UserStatus.getUserStatusAsString(usrStTypeId);
		// Quote characters are stripped from the configured recipient and subject text.
		mailRcpt = StringUtil.stripChar(mailRcpt, '"');
		// The configured subject text starts the mail body, followed by "<userIdId>: <status
		// name>".
		StringBuilder mailText = new StringBuilder(StringUtil.stripChar(subjMailTxt, '"'));

		mailText.append(usrSt.getUserIdId()).append(": ");
		mailText.append(usrStTxt);

        // mark user status types that are not known by this version.
		if (! UserStatus.userStatusIsKnown(usrStTypeId)) {
			// Status values this version does not know are marked, so an administrator can tell
			// the name may not match.
			mailText.append(" (to sendUserStatusMailToAdmin)");
		}
		mailText.append("\r\n\r\n");
		mailText.append(usrSt.getStatusDescription());
		mailText.append("\r\n\r\n");
		try {
			// The server's mail settings carry host, user and password; the body begins with the
			// subject text, so the mail has no separate subject.
			context.sendEmail(mailRcpt, null, mailText.toString(), null, null);
		} catch (SecSignerException ssex) {
			Logger.logError("Could not send an e-mail about a user status change to the administrator: " + ssex.getMessage());
			Logger.logException(ssex);
		}
	}

	/**
	 * Send the activation mail if certEmail or dbEmail are not null.
	 * 
	 * @param certEmail	E-mail address from the user certificate, may be null.
	 * @param dbEmail	E-mail address from the data base, may be null.
	 */
	public void sendActivationMail(String certEmail, String dbEmail) {
		if ( ! context.getSettings().isUserActivationMailSend()) {
			return;
		}
		String subject = context.getSettings().getUserActivationMailSubject();
		String body  =  context.getSettings().getUserActivationMailMessage();
		// A certificate address is tried first; the database address also gets a mail when it
		// differs from it, ignoring case.
		if (null != certEmail) {
			Logger.logVerbose("Send activation mail to address '"+certEmail+"' from the certificate with subject '"+subject+"'.");
			try {
				// Each send failure is logged on its own, so a failed first mail does not stop the
				// second.
				context.sendEmail(certEmail, subject, body, null, null);
			} catch (SecSignerException ssex) {
				Logger.logError("Could not send an activation e-mail to the address from the certificate: "+ssex.getMessage());
				Logger.logException(ssex);
			}
			if (null != dbEmail  &&  ! dbEmail.equalsIgnoreCase(certEmail)) {
				Logger.logVerbose("Send activation mail to address '"+dbEmail+"' from data base with subject '"+subject+"'.");
				try {
					context.sendEmail(dbEmail, subject, body, null, null);
				} catch (SecSignerException ssex) {
					Logger.logError("Could not send an activation e-mail to the address from the data base: "+ssex.getMessage());
					Logger.logException(ssex);
				}
			}
		} else if (null != dbEmail) {
			Logger.logVerbose("Send activation mail to the user's address '"+dbEmail+"' from data base with subject '"+subject+"'.");
			try {
				context.sendEmail(dbEmail, subject, body, null, null);
			} catch (SecSignerException ssex) {
				Logger.logError("Could not send an activation e-mail to the user's address from the data base: "+ssex.getMessage());
				Logger.logException(ssex);
			}
		}
	}

	/**
	 * Replaces the user status rows that match the condition with the new status.
	 */
	private void updateUserStatusRecord(UserStatus newStatus, UserStatus condition, Connection db)
							throws SQLException, SecSignerException, BoException {
		try {
			update(newStatus, condition, db);
		} catch (DatabaseException e) {
			throw new ServiceException("Cannot update the user status of userIdId '" + condition.getUserIdId() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Record the user status and the reason of change into user's status history, and
	 * create a new recent status.
	 * 
	 * @param db               used connection to the data base
	 * @param usrSt            the user's actual user status record.
	 * @param reason           the new reason to keep.
	 * @param modifiedBy       who initiated the status change (UserID.id)
	 * @param setErrCntToZero  set to true if the status change shall reset an error counter too
	 */
	public void recordUserStatus(Connection db, UserStatus usrSt, String reason, Long modifiedBy,
							boolean setErrCntToZero)
							throws SQLException, SecSignerException, BoException {
		// Writes a new current status with the same status type, a new reason, and either 0 or the
		// old PIN error count plus one.
		UserStatus condUsrSt = new UserStatus();
		condUsrSt.setUserIdId(usrSt.getUserIdId());

		// add new user status, set date also
		UserStatus usrStNew = new UserStatus();
		usrStNew.setUserIdId(usrSt.getUserIdId());
		usrStNew.setUserStatusTypeId(usrSt.getUserStatusTypeId());
		Date now = new Date();
		usrStNew.setStatusChangeDate(now);
		usrStNew.setStatusDescription(reason);
		usrStNew.setModifiedBy(modifiedBy);
		if (setErrCntToZero) {
			// reset the PIN error count
			usrStNew.setPinErrorCount(0);
		}
		else {
			// Each call without a reset adds one failed PIN attempt, e.g. a count of 2 becomes 3.
			usrStNew.setPinErrorCount(usrSt.getPinErrorCount() + 1);
		}
		
		updateUserStatusRecord(usrStNew, condUsrSt, db);
		UserStatusHistoryDao usrStHistDao = new UserStatusHistoryDao(context, session);
		// The previous status is kept in the history before it is replaced.
		UserStatusHistory statusHist = copyValues(usrSt, new UserStatusHistory());
		usrStHistDao.saveBoFlagged(statusHist, db, false);
	}

	/**
	 * Determine whether the UserID shall be locked (true) or not (false)
	 * if according to the information from the certificate indicated by
	 * the certProfileId, the user certificate becomes invalid.
	 * 
	 * @param certProfileId  	references the certificate profile that contains the attribute lockUserIfCrtInval
	 * @return					true if the UserID shall be locked, false if it shall not be locked
	 */
	public boolean isLockRequired(Long certProfileId, Connection db)
														{
		// Every doubt ends in locking: no profile, a failed query or a profile count other than
		// one all return true.
		if (null == certProfileId) {
			Logger.logVerbose("The UserId will be locked since no certificate profile has been assigned to this user certificate. Only a certificate profile could determine to not lock the UserID.");
			return true;
		}
		CertProfile certProf = new CertProfile();
		certProf.setId(certProfileId);
		CertProfileDao certProfDAO = new CertProfileDao(context, session);
		List<CertProfile> resultList;
		try {
			resultList = certProfDAO.findByExample(certProf, db);
		} catch (Exception exx) {
			Logger.logException(exx);
			Logger.logWarning("Could not query the certificate profile "+certProfileId+" from the database to determine if the UserID assigned to the invalid user certificate shall be locked. Hence, the UserID will be locked.");
			return true;
		}
		int size = resultList.size();
		// Both zero and duplicate profiles for this ID count as a lookup failure.
		if (1 != size) {
			Logger.logError("Found "+size+" certificate profiles with ID "+certProfileId+" in the database to to determine if the UserID assigned to the invalid user certificate shall be locked. Hence, the UserID will be locked.");
			return true;
		}
		certProf = resultList.get(0);
		boolean result = certProf.getLockUserIfCrtInval();
		Logger.logInfo("The certificate profile "+certProf.getId()+" determines that the UserID assigned to the invalid user certificate will "+(result ? "" : "not ")+" be locked.");
		return result;
	}

	/**
	 * finds only active SecSign ID.
	 * @return the only active SecSign ID, or null if there is none or more than one
	 */
	public SecSignID findActiveSecSignId(SecSignID[] secSignIds,
										 Connection db) throws SQLException, SecSignerException {
		SecSignID result = null;
		// Meant for callers holding several SecSign IDs; an empty array returns null and logs that
		// none is active.
		Logger.logTrace("Found more than one SecSign ID. Will use the one with the active userstatus.");

		for (SecSignID secSignID : secSignIds) {
			// Throws if one of the IDs has no status row, so a single broken ID fails the whole
			// search.
			UserStatus usrSt = getLastUserStatus(db, secSignID.getUserIdId());
			Logger.logTrace("SecSign ID '" + secSignID.getUserName() + "' has userstatus " + UserStatus.getUserStatusAsString(usrSt));
			if (usrSt.getUserStatusTypeId().intValue() == 1) {
				if (result != null) {
					Logger.logError("There are more than one active SecSign IDs. 1: " + result.getUserName() + " 2: "
							+ secSignID.getUserName());
					// Ambiguity returns null, the same result as no active ID at all.
					return null; // more than one secsignID active
				} else {
					result = secSignID;
				}

			}
		}
		if (result == null)
			Logger.logError("None of the SecSign IDs is active");
		return result;
	}
}
