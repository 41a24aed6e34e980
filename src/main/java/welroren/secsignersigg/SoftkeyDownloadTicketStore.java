package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;

/**
 * A singleton class to generate softkey download tickets and to resolve a
 * ticket to the data of the corresponding {@link SoftSignUnit}.
 * <p/>
 * This class is initialised by a method call. There is exactly one 
 * instance for the resolution of a ticket and this is the instance 
 * returned by the static {@link #getInstance} method.
 */
public class SoftkeyDownloadTicketStore {
    private static SoftkeyDownloadTicketStore instance;

    private int validitySeconds;

    public static void initialize(int ticketValiditySeconds) throws SecSignerException {
        // A second initialisation is refused so there is only one store.
        if(instance != null)
            throw new SecSignerException("There can only be one instance of SoftkeyDownloadTicketStore.");
        instance = new SoftkeyDownloadTicketStore(ticketValiditySeconds);
    }

    public static SoftkeyDownloadTicketStore getInstance() {
        // Calling before initialize throws NullPointerException.
        Objects.requireNonNull(instance,"There is no SoftkeyDownloadTicketStore yet.");
        return instance;
    }

    private SoftkeyDownloadTicketStore(int ticketValiditySeconds) {
        this.validitySeconds = ticketValiditySeconds;
    }

    /**
     * @return a 128 bit download ticket, Base64 encoded without padding
     */
    public static String generateTicket() {
        final int size = 16;
        byte[] key = OidcTokenManager.generateRandomBytes(size);
        // 16 random bytes give 128 bits, 22 Base64 characters without padding.
        String ticketUrlNoPadding = new String(Base64Codec.encode(key, false), StandardCharsets.UTF_8);
        return ticketUrlNoPadding;
    }

    /**
     * Looks up the {@link SoftSignUnit} of the given ticket and returns the
     * data to initialise a {@link SoftkeyDownloadSession}. The exceptions
     * carry a HTTP result code.
     * @param ticket the string used to look up the database
     * @param conn JDBC connection
     * @return the data of the softkey download session
     * @throws SecResultException if some error takes place
     */
    public SoftkeyDownloadData resolveSession(String ticket, Connection conn)
        throws SecResultException {

        SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(RequestContext.getInstance(), null);
        SoftSignUnit softSignUnitCriteria = new SoftSignUnit();
        softSignUnitCriteria.setDownloadTicket(ticket);
        List<SoftSignUnit> softSignUnits = null;
        try {
            softSignUnits = softSignUnitDao.findByExample(softSignUnitCriteria, conn);
        } catch (Exception e) {
            throw new SecResultException("Could not look up the softkey download "
                                         + "ticket '" + ticket + "' in the database: " + e.getMessage(),
                                         404);
        }
        // Both no match and several matches are reported as unknown ticket with 404.
        if(softSignUnits.size() != 1)
            throw new SecResultException("The softkey download ticket "
                                         + "'" + ticket + "' is unknown.",
                                         404);

        SoftSignUnit softSignUnit = softSignUnits.get(0);
        Date ticketCreation = softSignUnit.getDwnldTicketCreated();
        if(null == ticketCreation)
            throw new SecResultException("The creation time of the "
                                         + "softkey download ticket '" + ticket + "' is unknown.",
                                         500);
        // Check that it is not too old, i.e., younger than validitySeconds.
        long ticketAgeSeconds = (System.currentTimeMillis() - ticketCreation.getTime()) / 1000;
        Logger.logTrace("The softkey download ticket "
                        + "is " + ticketAgeSeconds + " seconds old.");
        // A ticket exactly validitySeconds old is still accepted.
        if(ticketAgeSeconds > validitySeconds)
            throw new SecResultException("The presented softkey download ticket "
                                         + "'" + ticket + "' has expired already.",
                                         400);

        // Get SecSignID of the softSignUnit
        SecSignIdBL secSignIdBl = new SecSignIdBL(RequestContext.getInstance(), null);
        SecSignID secSignID;
        try {
            // The certificate profile ID is used as the user ID for the SecSign ID lookup.
            secSignID = secSignIdBl.getSecSignIdForUserIdId(softSignUnit.getCertProfileId(), conn);
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecResultException("Could not look up the SecSign ID "
                                         + "of the softSignUnit with ID '" + softSignUnit.getId()
                                         + "' from the database to initialize the "
                                         + "softkey download session: " + e.getMessage(),
                                         500);
        }
        return new SoftkeyDownloadData(secSignID.getUserName(), softSignUnit.getId(), ticket,
                softSignUnit.getOrgId());
    }
}
