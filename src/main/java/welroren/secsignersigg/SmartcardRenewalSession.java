/*
 * Records one smartcard renewal: the owner's username, the card's serial number and id, a ticket,
 * an organization id and an extLdapDirId, plus the creation time in epoch milliseconds. Values are
 * set only in the constructor and read through getters. Unlike the transfer objects here, it is
 * not Serializable.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SmartcardRenewalSession {

    @NotNull
    private String ownerUsername;

    @NotNull
    private String smartcardSerialNumber;

    @NotNull
    private Long smartcardId;

    @NotNull
    private String ticket;

    @NotNull
    private Long orgId;

    @NotNull
    private Long extLdapDirId;

    private long createdAt;

    /**
     * Argument order differs from field order: smartcardId comes before the serial string, and
     * extLdapDirId before orgId. Swapping two of the three String arguments still compiles.
     */
    public SmartcardRenewalSession(final String ownerUsername, final Long smartcardId, final String scSerialNum, final String ticket, final Long extLdapDirId, final Long orgId) {
        super();
        // Fixed once here; nothing else in the class changes it.
        this.createdAt = System.currentTimeMillis();
        // Each requireNonNull throws NullPointerException carrying the given message, so a failure
        // names the missing argument.
        this.ownerUsername = Objects.requireNonNull(ownerUsername, "ownerUsername to construct a SmartcardRenewalSession is null.");
        this.smartcardSerialNumber = Objects.requireNonNull(scSerialNum, "scSerialNum to construct a SmartcardRenewalSession is null.");
        this.smartcardId = Objects.requireNonNull(smartcardId, "smartcardId to construct a SmartcardRenewalSession is null.");
        this.ticket = Objects.requireNonNull(ticket, "ticket to construct a SmartcardRenewalSession is null.");
        this.extLdapDirId = Objects.requireNonNull(extLdapDirId, "extLdapDirId to construct a SmartcardRenewalSession is null.");
        this.orgId = Objects.requireNonNull(orgId, "orgId to construct a SmartcardRenewalSession is null.");
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public String getSmartcardSerialNumber() {
        return smartcardSerialNumber;
    }

    public Long getSmartcardId() {
        return smartcardId;
    }

    @NotNull
    public String getTicket() {
        return ticket;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getExtLdapDirId() {
        return extLdapDirId;
    }

}
