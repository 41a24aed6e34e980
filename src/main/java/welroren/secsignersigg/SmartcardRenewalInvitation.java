package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * This class generates and sends invitations to renew the certificates on Smartcards.
 */
public class SmartcardRenewalInvitation extends BaseDao<Smartcard> {
   /**
    * This class is the business logic for Smartcard objects, and it reaches the database through
    * the inherited find and update methods.
    */
   public SmartcardRenewalInvitation(RequestContext requestCtx, DaoConfig secAppServerThread) {
      super(requestCtx, secAppServerThread);
   }

   @Override
   protected Smartcard createBo() {
      return new Smartcard();
   }

   /**
    * Generates and stores parameters for a renewal invitation and sends the invitation via e-mail to
    * the owner of a Smartcard.
    * @param smartcardId the ID of the Smartcard for which to generate the invitation
	* @param requestCtx the context of the request
	* @param orgId the ID of the organisation
	* @param dbConn a DB connection from a connection pool
    * @throws SecResultException if the creation or sending the invitation failed
    * @throws SecSignerException if some problem occurred while the e-mail was sent
    */
   public void sendRenewalInvitation(Long smartcardId, RequestContext requestCtx, Long orgId, Connection dbConn) throws SecResultException, SecSignerException {
      Logger.logInfo("Sending a renewal invitation e-mail to the owner of the smartcard with ID " +
              smartcardId + ".");
      // Find the Smartcard with the given smartcardId:
      Smartcard smartcardFilter = new Smartcard();
      smartcardFilter.setId(smartcardId);
      List<Smartcard> foundSmartcards;
      try {
         foundSmartcards = findByExample(smartcardFilter, dbConn);
      } catch (Exception e) {
         throw new SecResultException(
                 "Cannot look up the smartcard with ID '" + smartcardId +
                         "' from the database to send a renewal invitation: " + e.getMessage(),
                 500);
      }
      int foundCount = foundSmartcards.size();
      // Anything other than exactly one match is reported as 404, including duplicate rows for the
      // same ID.
      if (foundCount != 1) {
         throw new SecResultException(
                 "Found " + foundCount + " instances of the smartcard with ID '" + smartcardId +
                         "' in the database to send a renewal invitation.",
                 404);
      }
      Smartcard smartcard = foundSmartcards.get(0);

      // Find the owner of the smartcard (by finding first a user ID from the database)
      SecSignIdBL secSignIdBL = new SecSignIdBL(requestCtx, null);
      SecSignID userId;
      try {
         userId = secSignIdBL.getSecSignIdForUserIdId(smartcard.getUserId(), dbConn);
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecResultException(
                 "Could not look up the SecSign ID of the smartcard with ID '" + smartcardId +
                         "' from the database to send a renewal invitation: " + e.getMessage(),
                 500);
      }

      // Get the user's e-mail address and language:
      IdProfile idProfile = new IdProfileDao(requestCtx, null).findByUserIdId(smartcard.getUserId(), dbConn);
      if (null == idProfile) {
         throw new SecResultException(
                 "There is no ID profiles for the userIdId " + smartcard.getUserId() + " in the database. " +
                         "Hence, cannot look-up the user's e-mail address for the smartcard renewal invitation.",
                 500);
      }
      String userLanguage = idProfile.getLanguage();
      String emailAddress = idProfile.getEmailAddress();

      // Check whether the user has validated his e-mail address already.
      boolean userEmailVerifd = idProfile.getEmailAddressVerifd();
      // The invitation carries an authorization code, so it is sent only to an address the user
      // has verified.
      if (! userEmailVerifd) {
         throw new SecResultException(
                 "The e-mail address of the userIdId " + smartcard.getUserId() + " in the database " +
                         "has not been verified yet. Hence, cannot send the smartcard renewal invitation.",
                 500);
      }

      // If no language is present in the database, then use the current invoking user's language:
      String language = (null != userLanguage) ? userLanguage : RequestContext.getInstance().getLocale().getLanguage();

      // Find the certificates of the smartcard to determine the smartcard's validity:
      List<UserCertificate> userCerts = findSmartcardCertificates(smartcardId, requestCtx, dbConn);

      // Look at all certificates on the smartcard:
      Date minNotAfter = null;
      // Keeps the earliest notAfter of all the certificates, so the days shown in the e-mail refer
      // to the first certificate that expires.
      for (UserCertificate validCert : userCerts) {
         X509Cert x509cert;
         try {
            x509cert = new X509Cert(validCert.getCertificate());
         } catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException(
                    "Cannot parse the certificate " + validCert.getHashCertificate() +
                            " belonging to the smartcard with ID " + smartcard.getUserId() +
                            " in the database. Hence, cannot send the smartcard renewal invitation.",
                    500);
         }

         Date notAfter = x509cert.getNotAfter();
         if (null == minNotAfter) {
            minNotAfter = notAfter;
         } else {
            minNotAfter = notAfter.before(minNotAfter) ? notAfter : minNotAfter;
         }
      }
      if (null == minNotAfter) {
         throw new SecResultException(
                 "There are no certificates belonging to the smartcard with ID " + smartcardId +
                         " in the database. Hence, cannot send the smartcard renewal invitation.",
                 500);
      }

      // Check that the user has been logged in via LDAP:
      Long extLdapDirId = idProfile.getExtLdapDirId();
      // The LDAP directory is taken from the owner's profile, and without it the account state
      // cannot be checked.
      if (null == extLdapDirId) {
         throw new SecResultException(
                 "Cannot generate a smarcard renewal invitation for the smartcard owner '" +
                         userId.getUserName() + "' since the current user has not been logged in via LDAP. " +
                         "Hence, it is unknown at which LDAP server the smartcard owner should be looked up.",
                 400);
      }

      // Check that the smartcard owner is not disabled in the Active Directory.
      ExtLdapDirService extLdapDirService = new ExtLdapDirService(RequestContext.getInstance(), null);
      ExtLdapUseCaseService extLdapUseCaseService = new ExtLdapUseCaseService(RequestContext.getInstance(), null);
      // Connect to the directory server and check whether it may read user profile data.
      LdapConnector ldapDirSrv;
      boolean suitableForUseCase;
      try {
         ldapDirSrv = extLdapDirService.getConnectorById(extLdapDirId,
                 orgId, true, dbConn);
         // The value 5 selects which use case the connector is checked against, here reading user
         // profile data.
         suitableForUseCase = extLdapUseCaseService.isSuitableForUseCase(
                 ldapDirSrv.getExtLdapDirId(), 5, dbConn);
      } catch (Exception e) {
         Logger.logException(e);
         throw new SecResultException(
                 "Cannot generate a smarcard renewal invitation for the smartcard owner '" + userId.getUserName() +
                         "' since no LDAP connectors could be established to get profile data: " + e.getMessage(),
                 500, e);
      }
      // The owner must be confirmed as not disabled before a ticket is created, so an invitation
      // is never stored for a disabled account.
      if (suitableForUseCase) {
         // Check the account state in the AD:
         boolean isValid = !(ldapDirSrv.isAccountDisabled(userId.getUserName()));
         if (! isValid) {
            throw new SecResultException(
                    "The smartcard owner cannot be invited to renew the certificates on his smartcard since " +
                            "the owner username '" + userId.getUserName() + "' is disabled in the Active Directory.",
                    500);
         }
         Logger.logInfo("The smartcard owner's username '" + userId.getUserName() +
                 "' is not disabled in the Active Directory. So an e-mail invitation for a certificate " +
                 "renewal can be sent.");
      } else {
         // The LDAP connector may not be used to read user profile data:
         throw new SecResultException(
                 "Cannot generate a smarcard renewal invitation for the smartcard owner '" +
                         userId.getUserName() +
                         "' since the LDAP connector is not configured to read user profile data.");
      }

      // Calculate the days remaining until the certificate expiry:
      int daysTillExpiry = (int)((minNotAfter.getTime() - System.currentTimeMillis())/86400000L);

      // Also, generate a certificate renewal authorization ticket:
      // (renewalTicket is stored in the database, renewalAuthCode is sent via e-mail to the smartcard owner)
      String renewalTicket = TokenGenerator.createTicketId();
      // Only the ticket is stored. The auth code is derived from it and goes out in the e-mail.
      String renewalAuthCode = Base64Codec.encodeUrlSafe(Base64Codec.decode(renewalTicket));

      // Store the renewal ticket and remember the renewal invitation timestamp in the database:
      Smartcard update = new Smartcard();
      update.setRenewTicketCreated(new Date());
      update.setRenewalTicket(renewalTicket);
      Smartcard filter = new Smartcard();
      filter.setId(smartcardId);
      long rowsUpdated;
      try {
         // The ticket is stored before the e-mail is sent, so a sending failure leaves a stored
         // ticket that was never delivered.
         rowsUpdated = update(update, filter, dbConn);
      } catch (Exception e) {
         throw new SecResultException(
                 "Could not save the renewal ticket of the smartcard with ID '" + smartcardId +
                         "' in the database to send a renewal invitation: " + e.getMessage(),
                 500);
      }
      // Zero or several updated rows abort the process before any e-mail is sent.
      if (1 != rowsUpdated) {
         throw new SecResultException(
                 "Changed " + rowsUpdated + " instances of the smartcard with ID '" + smartcardId +
                         "' in the database instead of 1. Cannot send a renewal invitation.",
                 500);
      }

      // Send an e-mail to the user:
      HashMap<String, String> emailDetails = new HashMap<String, String>();
      emailDetails.put("USER_NAME", userId.getUserName());
      emailDetails.put("DAYS_TO_EXPIRY", Integer.toString(daysTillExpiry));
      emailDetails.put("SMARTCARD_SERIAL_NUMBER", smartcard.getSerialNumber());
      emailDetails.put("RENEWAL_AUTH_CODE", renewalAuthCode);
      emailDetails.put("ID_SERVER_URL", OrgConfigDao.getBaseUrl(orgId));

      try {
         // The value 55 selects the e-mail pattern used for the invitation, and orgId selects the
         // organisation.
         EmailPatternUtils.create(55, orgId)
                 .addRecipient(userId)
                 .addParameters(emailDetails)
                 .setLanguage(language)
                 .send(dbConn);
      } catch (AuthSessionException e) {
         throw new SecResultException("Could not send an e-mail invitation to renew smartcard certificates: " + e.getMessage(),
                 500);
      } catch (SecSignerException e) {
         throw new SecResultException("Could not send an e-mail invitation to renew smartcard certificates: " + e.getMessage(),
                 500);
      }

      // Remember the sending of the e-mail invitation in the event history of the smartcard:
      SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao(RequestContext.getInstance(), null);
      try {
         // The value 3 is the history event type for a sent invitation. A failure here is raised
         // after the e-mail has already been sent.
         smartcardHistoryDao.saveSmartcardHistory(
                 smartcardId,
                 3,
                 orgId,
                 smartcard.getUserId(),
                 this.getUserId().getId(),
                 "Renewal ticket " + renewalAuthCode,
                 dbConn);
      } catch (Exception e) {
         throw new SecResultException(
         "Could not store the renewal e-mail link in the smartcard event history: " + e.getMessage(),
         500);
      }
   }

   /**
    * Returns a list with certificates owned by a smartcard
    * @param smartcardId the ID of the smartcard for which to find certificates
    * @param requestCtx the context of the request
	* @param dbConn a DB connection from a connection pool
    * @return a list of certificates owned by the smartcard
    * @throws SecResultException if the certificates cannot be looked up
    */
   @NotNull
   public static List<UserCertificate> findSmartcardCertificates(Long smartcardId, RequestContext requestCtx, Connection dbConn) throws SecResultException {
      // This sub-filter selects SmartcardUserCrt rows whose HASHCERTIFICATE values are used in the
      // IN condition on UserCertificate.
      SmartcardUserCrt suCative = new SmartcardUserCrt();
      suCative.setHashCertificate(Long.valueOf(1));
      SmartcardUserCrt suCert = new SmartcardUserCrt();
      suCert.setSmartcardId(smartcardId);
      suCert.setName("SmartcardUserCrt");
      suCert.remove(suCative);

      UserCertificate userCert = new UserCertificate();
      try {
         // The value 12 selects the condition type, which the error text below names an IN
         // condition.
         userCert.addCondition("HASHCERTIFICATE", 12, suCert);
      } catch (Exception e) {
         throw new SecResultException("Cannot add IN condition to read the certificates of the smartcard with ID '" + smartcardId +
                 "' from the database: " + e.getMessage(), 500);
      }
      UserCertificateManager userCertManager = new UserCertificateManager(requestCtx, null);
      List<UserCertificate> userCerts;
      try {
         userCerts = userCertManager.findByExample(userCert, dbConn);
      } catch (Exception e) {
         throw new SecResultException("Cannot read the certificates of the smartcard with ID '" + smartcardId +
                 "' from the database: " + e.getMessage(), 500);
      }

      return userCerts;
   }

   /**
    * Converts all UTF-8 smartcard serial numbers to hex representation.
    * @throws SQLException if some problem occurred while reading the smartcards from the database
    */
   public void convertSerialNumbersToHex(Connection dbConn) throws SQLException, SecSignerException, BoException {
      // Get all smartcards from the database:
      Smartcard smartcard = new Smartcard();
      smartcard.addSortAttributes(new String [] {"scmodel"});
      List<Smartcard> smartcards = findByExample(smartcard, dbConn);
      if (smartcards.isEmpty()) {
         return;
      }

      // Go through all smartcards and check the serial number's length. This check is not 100% accurate,
      // the serial number could consist of 16 "a" (without spaces) in UTF-8 also.
      for (Smartcard oneCard : smartcards) {
         String serialNumber = oneCard.getSerialNumber();
         // Only 16-character values are converted. Their hex form has at least 32 characters, so
         // running this again does not re-encode cards that were already converted.
         if ((null != serialNumber) && (serialNumber.length() == 16)) {
            Logger.logInfo("Will convert the smartcard ID " + oneCard.getId() +
                    ", serial number " + serialNumber + " to hex.");
            // Each UTF-8 byte becomes two hex characters, so the 16 characters of
            // "abcdefghabcdefgh" become 32 hex characters.
            String hexEncoded = HexUtil.toHex(serialNumber.getBytes(StandardCharsets.UTF_8));

            // Actually replace the serial number with the hex encoded serial number:
            Logger.logInfo("Converting the smartcard ID " + oneCard.getId() +
                    ", serial number " + serialNumber + " to hex " + hexEncoded + ".");
            Smartcard filter = new Smartcard();
            filter.setId(oneCard.getId());
            Smartcard update = new Smartcard();
            update.setSerialNumber(hexEncoded);
            long rowsUpdated = update(update, filter, dbConn);
            // Any row count other than 1 stops the loop, and cards before this one stay converted.
            if (1 != rowsUpdated) {
               throw new SecSignerException(
                       "The replacement of the smartcard ID " + oneCard.getId() +
                               ", serial number " + serialNumber + " to hex " + hexEncoded +
                               " has updated " + rowsUpdated + " rows instead of 1.");
            }
         }
      }

      Logger.logInfo("Finished the replacement of all UTF-8 smartcard serial numbers to hex encoding.");
   }
}
