/*
 * Manages smartcard renewal tickets: it creates random ticket ids, resolves a ticket to a renewal
 * session, and revokes a ticket. initialize must run once before getInstance, which otherwise
 * fails with a NullPointerException; the only instance state is the ticket lifetime used by
 * lookUpTicket. lookUpTicket chains database lookups on the caller's connection (smartcard by
 * ticket, the owner's SecSign ID, the owner's ID profile) and throws SecResultException with an
 * HTTP-style status at the first step that fails. createTicketId and revokeTicket are static and
 * need no instance.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.ca.certmanage.bo.Smartcard;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class TokenGenerator {

  /**
   * Set once by initialize and never cleared here, so any second initialize call throws.
   */
  private static TokenGenerator instance;

  /**
   * Maximum ticket age in seconds, compared against the whole seconds elapsed since the ticket was
   * created.
   */
  private int ticketLifetimeSeconds;

  public static void initialize(int ticketLifetimeSeconds) throws SecSignerException {
    if (null != instance) {
      throw new SecSignerException("There can only be one instance of SmartcardRenewalStore.");
    } else {
      instance = new TokenGenerator(ticketLifetimeSeconds);
    }
  }

  /**
   * Get the single instance of the SmartcardRenewalStore,
   * which is expected to exist. Otherwise, an Exception is thrown.
   *
   * @return The instance of the SmartcardRenewalStore. Never null.
   */
  public static TokenGenerator getInstance() {
    Objects.requireNonNull(instance, "There is no SmartcardRenewalStore yet.");
    return instance;
  }

  private TokenGenerator(int ticketLifetimeSeconds) {
    this.ticketLifetimeSeconds = ticketLifetimeSeconds;
  }

  /**
   * Create a smartcard renewal ticket from 16 random bytes.
   * @return The smartcard renewal ticket. Never null.
   */
  public static String createTicketId() {
    // 16 random bytes give 128 bits, which Base64 turns into 22 characters before any padding; the
    // encoded bytes are then read as UTF-8 text.
    final byte[] idBytes = OidcTokenManager.generateRandomBytes(16);
    return new String(Base64Codec.encode(idBytes, false), StandardCharsets.UTF_8);
  }

  /**
   * Look up a smartcard renewal ticket and build the renewal session for it.
   * @param renewalTicket The smartcard renewal ticket.
   * @param connection The JDBC DB connection.
   * @return The smartcard renewal session. Never null.
   * @throws SecResultException If the smartcard renewal ticket is unknown or expired, the session could
   * not be built, or anything else goes wrong.
   */
  public SmartcardRenewalSession lookUpTicket(String renewalTicket, Connection connection) throws SecResultException {
    // The filter sets only the renewal ticket, so findByExample matches smartcards by ticket.
    SmartcardRenewalInvitation smartcardRenewalInvitation = new SmartcardRenewalInvitation(RequestContext.getInstance(), null);
    Smartcard smartcardFilter = new Smartcard();
    smartcardFilter.setRenewalTicket(renewalTicket);

    List invitedSmartcards;
    try {
      invitedSmartcards = smartcardRenewalInvitation.findByExample(smartcardFilter, connection);
    } catch (Exception e) {
      throw new SecResultException("Could not look up the smartcard renewal ticket '"
          + renewalTicket + "' in the database: " + e.getMessage(), 404);
    }

    // No match and more than one match are both reported as an unknown ticket with status 404.
    if (1 != invitedSmartcards.size()) {
      throw new SecResultException("The smartcard renewal ticket '"
          + renewalTicket + "' is unknown.", 404);
    }

    // The list is raw, so the element is cast to Smartcard.
    Smartcard smartcard = (Smartcard) invitedSmartcards.get(0);
    Date creationTime = smartcard.getRenewTicketCreated();
    if (null == creationTime) {
      throw new SecResultException("The creation time of the smartcard renewal ticket '"
          + renewalTicket + "' is unknown.", 500);
    }

    // Test if ticket has expired
    final long creationMillis = creationTime.getTime();
    final long nowMillis = System.currentTimeMillis();
    // Integer division drops the fraction: with a lifetime of 3600, a ticket 3600.9 seconds old
    // counts as 3600 and is accepted, while one 3601 seconds old is rejected. A creation time in
    // the future gives a negative age, which passes the check.
    final long ticketAgeSeconds = (nowMillis - creationMillis) / 1000L;
    Logger.logTrace("The smartcard renewal ticket '" + renewalTicket + "' is " + ticketAgeSeconds + " seconds old.");
    if (ticketAgeSeconds > this.ticketLifetimeSeconds) {
      throw new SecResultException("The presented smartcard renewal ticket '"
          + renewalTicket + "' has expired already.", 400);
    }

    // Look up the SecSign ID and the external LDAP directory ID of the owner
    SecSignIdBL secSignIdBL = new SecSignIdBL(RequestContext.getInstance(), null);
    SecSignID userIdBO;
    try {
      // The owner's user id from the smartcard row keys both this lookup and the profile lookup
      // below.
      userIdBO = secSignIdBL.getSecSignIdForUserIdId(smartcard.getUserId(), connection);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not look up the SecSign ID of the smartcard with ID '"
          + smartcard.getId() + "' from the database to initialize the smartcard renewal session: "
          + e.getMessage(), 500);
    }

    IdProfileDao idProfileBL = new IdProfileDao(RequestContext.getInstance(), null);
    List smartcardOwnerProfiles;
    try {
      IdProfile smartcardOwnerFilter = new IdProfile();
      smartcardOwnerFilter.setUserIdId(smartcard.getUserId());
      smartcardOwnerProfiles = idProfileBL.findByExample(smartcardOwnerFilter, connection);
    } catch (Exception e) {
      Logger.logException(e);
      throw new SecResultException("Could not look up the ID profile of the smartcard owner's userIdId "
        + smartcard.getUserId() + " from the database to initialize the smartcard renewal session.", 500);
    }

    final int nrOfSmartcardOwnerProfiles = smartcardOwnerProfiles.size();
    // Exactly one profile is required; with zero or several, the LDAP directory id cannot be taken
    // from a single profile, so this fails with 500.
    if (1 != nrOfSmartcardOwnerProfiles) {
      throw new SecResultException("There are "
          + nrOfSmartcardOwnerProfiles + " ID profiles instead of 1 for the userIdId "
          + smartcard.getUserId() + " in the database. Hence, "
          + "cannot look-up the user's e-mail address to initialize the smartcard renewal session.", 500);
    }

    Long extLdapDirId = ((IdProfile) smartcardOwnerProfiles.get(0)).getExtLdapDirId();
    // Without an external LDAP directory id there is no server to look up the owner at, so the
    // request fails with 400.
    if (null == extLdapDirId) {
      throw new SecResultException("The smartcard owner has not logged "
          + "in via LDAP. Hence, for the smarcard renewal of the smartcard owner '"
          + userIdBO.getUserName() + "' it is unknown at which LDAP server the smartcard owner should be looked up.", 400);
    }

    // The session gets the owner's user name, the smartcard id and serial number, the ticket, the
    // LDAP directory id and the smartcard's organization id.
    return new SmartcardRenewalSession(
        userIdBO.getUserName(), smartcard.getId(), smartcard.getSerialNumber(),
        renewalTicket, extLdapDirId, smartcard.getOrgId());
  }

  /**
   * Clears the ticket on the smartcard that holds it within the given organization; because the
   * organization id is part of the filter, a ticket held by a smartcard of another organization
   * matches no row and ends in the 404 below.
   */
  public static void revokeTicket(String renewalTicket, Long organizationId, Connection connection) throws SecResultException {
    SmartcardRenewalInvitation smartcardRenewalInvitation = new SmartcardRenewalInvitation(RequestContext.getInstance(), null);
    Smartcard smartcardFilter = new Smartcard();
    smartcardFilter.setRenewalTicket(renewalTicket);
    smartcardFilter.setOrgId(organizationId);

    Smartcard smartcardNull = new Smartcard();
    // Only renewalTicket is selected for the update, and smartcardNull never sets it, so the
    // update writes that one attribute from an otherwise empty object.
    smartcardNull.setSelectedAttributes(new String[]{"renewalTicket"});

    long nrOfRevokedSmartcards;
    try {
      nrOfRevokedSmartcards = smartcardRenewalInvitation.update(smartcardNull, smartcardFilter, connection);
    } catch (Exception e) {
      throw new SecResultException("Could not revoke the smartcard renewal "
          + "ticket " + renewalTicket + " in the database: " + e.getMessage(), 500);
    }

    // The update has already run when this check fails, so with a count above 1 the rows are
    // already changed on the connection; only the caller's transaction handling can undo that.
    if (1 != nrOfRevokedSmartcards) {
      throw new SecResultException("The smartcard renewal ticket to revoke '"
          + renewalTicket + "' was found " + nrOfRevokedSmartcards + " times in the database. "
          + "Maybe the existing smartcard does not belong to org " + organizationId + ".", 404);
    }
    Logger.logTrace("Smartcard renewal ticket " + renewalTicket + " revoked.");
  }

}
