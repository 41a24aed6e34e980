package welroren.secsignersigg;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * Information about sent e-mail address confirmation tickets are kept in this object.
 */
public class EmailValidationTicketManager extends Thread
{
    /**
     * Tickets keyed by the secret from the confirmation link; every read and write of both maps
     * holds the lock on this map, so the two stay consistent.
     */
    private final Map<String, EmailValidationTicket> tickets = new HashMap<String, EmailValidationTicket>();
    /**
     * Reverse index from ticketKey(name, orgId) to the secret, allowing at most one live ticket
     * per SecSign ID and organisation.
     */
    private final Map<String, String> secretsByKey = new HashMap<String, String>();
    private SecSignIdManager idManager;
    /**
     * Read once at construction; later config changes do not affect tickets created by this
     * instance.
     */
    private final int ticketTimeoutSeconds;

    /**
     * Constructor
     *
     * @param requestContext
     * @param idManager
     */
    public EmailValidationTicketManager(RequestContext requestContext, SecSignIdManager idManager)
    {
        setName("EmailAddrVali-" + ThreadNameUtil.getThreadName(this));
        this.idManager = idManager;
        this.ticketTimeoutSeconds = requestContext.getSettings().getEmailConfirmTicketTimeoutSeconds();
    }

    /**
     * Creates a ticket for the given SecSign ID and sends an e-mail to the given e-mail address
     * in order to confirm that address. Returns true if the ticket was successfully created and
     * stored in the ticket manager's ticket map and if the e-mail was delivered. Returns false if
     * the e-mail could not be sent.
     *
     * @param emailAddress e-mail address
     * @param secSignId
     * @return true if the ticket was successfully created and an e-mail was sent, false otherwise.
     * @throws SecSignerException
     */
    final boolean createTicket(String emailAddress, SecSignID secSignId, Connection con)
            throws SecSignerException
    {
        if (secSignId == null)
        {
            throw new SecSignerException("Cannot create an email validation ticket because secsign id is null");
        }

        Long orgId = secSignId.getOrgId();
        // Lower-cased so the same ID in different case maps to the same ticket key.
        String secSignIdName = secSignId.getUserName().toLowerCase();
        synchronized (tickets)
        {
            // A duplicate request for the same address reuses the pending ticket instead of
            // sending another mail; any other existing ticket is dropped first.
            if (secretsByKey.containsKey(ticketKey(secSignIdName, orgId)))
            {
                String secret = secretsByKey.get(ticketKey(secSignIdName, orgId));
                EmailValidationTicket ticket = tickets.get(secret);

                // An expired ticket is removed so a fresh one is created below; the nested lock is
                // reentrant and re-acquiring it has no effect.
                if (ticket.isExpired())
                {
                    //remove expired ticket
                    synchronized (tickets)
                    {
                        tickets.remove(secret);
                        secretsByKey.remove(ticketKey(secSignIdName, orgId));
                    }
                }
                else if (ticket.getEmailAddress().equals(emailAddress))
                {
                    Logger.logInfo("There already exists a validating ticket to validate the e-mail address '"
                            + emailAddress + "' of SecSign ID '" + secSignIdName + "'.");
                    // No new mail is sent, so the user must still use the link from the earlier
                    // mail.
                    return true;
                }
                else
                {
                    //remove ticket for another e-mail address
                    tickets.remove(secret);
                    // Removing the old ticket invalidates its link, so only the most recently
                    // requested address can be confirmed.
                    secretsByKey.remove(ticketKey(secSignIdName, orgId));
                }
            }
        }

        //we are now sure that we didn't generate a ticket for that e-mail address -> create a new ticket
        Logger.logInfo("Creating a secret ticket to validate the e-mail address '"
                + emailAddress + "' of SecSign ID '" + secSignIdName + "'.");

        // Human-readable timeout for the mail text, e.g. 5400 s gives "1 hour", 10800 s gives "3
        // hours", 1800 s gives "30 minutes".
        String ticketTimeoutStr;
        if (ticketTimeoutSeconds > 3600)
        {
            String hourStr = Long.toString(TimeUnit.SECONDS.toHours(ticketTimeoutSeconds));
            // Hours are truncated, so 7000 s shows as "1 hour" and 7300 s as "2 hours" (with
            // plural suffix since above 7200).
            ticketTimeoutStr = ticketTimeoutSeconds > 7200 ? hourStr + " hours" : hourStr + " hour";
        }
        else
        {
            ticketTimeoutStr = TimeUnit.SECONDS.toMinutes(ticketTimeoutSeconds) + " minutes";
        }
        //generate the secret
        byte[] secretBytes = OidcTokenManager.generateRandomBytes(33);
        //convert to BASE64
        String secret = new String(Base64Codec.encode(secretBytes, false), StandardCharsets.UTF_8);
        //URL encode the secret
        secret = StringUtil.urlEncodeUtf8(secret);

        //construct the confirmation link
        UrlBuilder urlBuilder = UrlBuilder.forOrg(orgId);
        // The URL-encoded secret is the last path segment and is also the map key that checkTicket
        // looks up.
        urlBuilder.appendPath("/rest/v1/Ticket").appendPath("EmailConfirmation")
                .appendPath("V").appendPath(secret);

        //fill parameters map
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("EMAIL_ADDRESS", emailAddress);
        parameters.put("SECSIGNID", secSignIdName);
        parameters.put("USER_NAME", secSignIdName);
        parameters.put("CONFIRMATION_LINK", urlBuilder.build());
        parameters.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", ticketTimeoutStr);

        //send e-mail
        Logger.logInfo("Sending an e-mail to '" + emailAddress + "' in order to have the address confirmed" +
                " by SecSign ID '" + secSignIdName + "'.");
        boolean mailSent;
        try
        {
            // Pattern type 1 selects the e-mail template; the recipient is given the explicit
            // address rather than the one stored in the profile.
            mailSent = EmailPatternUtils.create(1, secSignId.getOrgId())
                    .addRecipient(secSignId, emailAddress)
                    .addParameters(parameters)
                    .send(con);
        }
        catch (Exception e)
        {
            String message = "Could not sent email with email address confirmation link: " + e.getMessage();
            Logger.logError(message);
            Logger.logExceptionWithMessage(e, message);
            // Any sending failure becomes a SecSignerException and no ticket is stored.
            throw new SecSignerException(e.getMessage());
        }

        //success if mail was sent
        if (mailSent)
        {
            // The ticket is stored only after a successful send, so a link that was never
            // delivered never becomes valid.
            EmailValidationTicket newTicket =
                    new EmailValidationTicket(secSignIdName, orgId, emailAddress, ticketTimeoutSeconds);
            // Another request may have stored a ticket for the same key since the first lock was
            // released; put then replaces the index entry.
            synchronized (tickets)
            {
                tickets.put(secret, newTicket);
                secretsByKey.put(ticketKey(secSignIdName, orgId), secret);
            }
        }
        // False when the mail was not sent; in that case no ticket exists.
        return mailSent;
    }

    /**
     * Checks validity of given ticket. Updates the e-mail address validation status of the
     * SecSign ID that asked for validation of its current e-mail address.
     *
     * @param secret           the secret given as a URL parameter in order to verify an e-mail address validation ticket
     * @param orgId
     * @param coreServerIP
     * @param restServerName
     * @param forwardedAddress
     * @param createSecSignID
     * @throws SecSignerException   if the ticket is unknown, expired or does not match the current e-mail address
     * @throws AuthSessionException if the validation status of the SecSign ID could not be updated
     */
    final void checkTicket(String secret, Long orgId, InetAddress coreServerIP, String restServerName, InetAddress forwardedAddress,
                           boolean createSecSignID, Connection con) throws SecSignerException, AuthSessionException
    {
        Objects.requireNonNull(secret, "Cannot check email confirmation ticket. Email confirmation ticket is null.");
        Objects.requireNonNull(orgId, "Cannot check email confirmation ticket. OrgId is null.");

        EmailValidationTicket ticket;
        synchronized (tickets)
        {
            // The lock covers only the lookup; the ticket itself is read and marked outside it.
            ticket = tickets.get(secret);
        }
        if (ticket == null)
        {
            throw new SecSignerException("There is no e-mail-address validation ticket with the secret " + secret);
        }

        String ticketSecSignId = ticket.getSecSignId();
        if (ticket.isConfirmed())
        {
            // Repeated clicks on an already confirmed link succeed silently, even after expiry.
            return; //ticket already confirmed
        }

        SecSignID currentSecSignId;
        IdProfile currentIdProfile;
        try
        {
            currentSecSignId = idManager.loadSecSignId(ticketSecSignId, orgId, true, con);
            currentIdProfile = idManager.getIdProfile(currentSecSignId, con);
        }
        catch (AuthSessionException e)
        {
            String message = "Cannot get SecSign ID or IdProfile from SecSign ID server database: "
                    + e.getMessage();
            Logger.logExceptionWithMessage(e, message);
            throw new SecSignerException(message);
        }

        if (currentIdProfile == null)
        {
            throw new SecSignerException("No profile entry exists for the SecSign ID '" + ticketSecSignId
                    + "' whereas the received validation ticket tries to confirm the e-mail-address '"
                    + ticket.getEmailAddress() + "'.");
        }

        //check that the e-mail address stored in the profile of the SecSign ID is still the same as the one in the ticket
        String currentEmailAddress = currentIdProfile.getEmailAddress();
        // Rejects the ticket if the profile's address changed after the mail was sent.
        if (!ticket.getEmailAddress().equals(currentEmailAddress))
        {
            throw new SecSignerException("The current e-mail address of the SecSign ID '" + ticketSecSignId
                    + "' is '" + currentEmailAddress
                    + "' whereas the received validation ticket tries to confirm the e-mail-address '"
                    + ticket.getEmailAddress() + "'.");
        }
        Logger.logVerbose("Received a confirmation ticket for the e-mail address '" + currentEmailAddress
                + "' of SecSign ID '" + ticketSecSignId + "'.");

        //check that the ticket is not expired
        if (ticket.isExpired())
        {
            throw new SecSignerException("The confirmation ticket for the e-mail address '" + currentEmailAddress
                    + "' of SecSign ID '" + ticketSecSignId + "' has expired already.");
        }
        idManager.updateEmailAddressVerified(currentSecSignId, true, coreServerIP, restServerName, forwardedAddress,
                createSecSignID, con);
        // Marked only after the database update succeeds; on failure the ticket stays unconfirmed
        // and may be retried.
        ticket.markConfirmed();
    }

    /**
     * A thread that runs every 5 minutes and removes the expired tickets from the map
     */
    @Override
    public void run()
    {
        while (true)
        {
            try
            {
                // Sweeps every 300000 ms (5 minutes); an interrupt only logs and the loop
                // continues.
                Thread.sleep(300000);
            }
            catch (InterruptedException e)
            {
                Logger.logError("EmailAddressValidationTicketManager cleanup "
                        + "thread interrupted during sleep: " + e.getMessage());
            }
            int removedTicketsCount = 0;
            // Expired tickets, confirmed or not, are removed together with their index entry.
            synchronized (tickets)
            {
                Iterator<Map.Entry<String, EmailValidationTicket>> ticketIterator =
                        tickets.entrySet().iterator();
                EmailValidationTicket ticketEntry;
                while (ticketIterator.hasNext())
                {
                    ticketEntry = ticketIterator.next().getValue();
                    if (ticketEntry.isExpired())
                    {
                        // Removing through the iterator avoids ConcurrentModificationException
                        // while iterating.
                        ticketIterator.remove();
                        removedTicketsCount++;
                        secretsByKey.remove(ticketKey(ticketEntry.getSecSignId(), ticketEntry.getOrgId()));
                    }
                }
            }
            if (removedTicketsCount > 0)
            {
                Logger.logTrace("Removed " + removedTicketsCount
                        + " expired e-mail address validation tickets from the map.");
            }
        }
    }

    /**
     * A private inner class to keep information about sent e-mail address confirmation tickets.
     */
    private class EmailValidationTicket
    {
        private Date expiry;
        private String secSignId;
        private String emailAddress;
        private boolean confirmed;
        private Long orgId;

        /**
         * Expiry is fixed at construction: now plus the configured timeout in seconds.
         */
        public EmailValidationTicket(String secSignId, Long orgId, String emailAddress, int ticketTimeoutSeconds)
        {
            Objects.requireNonNull(secSignId, "secSignId in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(emailAddress, "emailAddress in EmailAddressValidationTicket constructor is null.");
            Objects.requireNonNull(orgId, "orgId in EmailAddressValidationTicket constructor is null.");
            this.secSignId = secSignId;
            this.emailAddress = emailAddress;
            this.orgId = orgId;
            expiry = DateUtils.secondsFromNow(ticketTimeoutSeconds);
        }

        public boolean isExpired()
        {
            // Strictly after: a ticket is still valid exactly at its expiry instant.
            return new Date().after(expiry);
        }

        public String getSecSignId()
        {
            return secSignId;
        }

        public String getEmailAddress()
        {
            return emailAddress;
        }

        public void markConfirmed()
        {
            confirmed = true;
        }

        public boolean isConfirmed()
        {
            return confirmed;
        }

        public Long getOrgId()
        {
            return orgId;
        }
    }

    private static String ticketKey(String secSignId, Long orgId)
    {
        // Name and orgId joined with a space, e.g. "alice 42"; the name is lower-cased by callers
        // that build tickets.
        return secSignId + " " + orgId;
    }
}
