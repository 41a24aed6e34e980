/*
 * Holds the owner name, softkey ID, download ticket and organisation ID from which a softkey
 * download session answers its queries. All four are required at construction, so none of the
 * getters returns null.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A class to store data needed to initialize a {@link SoftkeyDownloadSession}.
 */
public class SoftkeyDownloadData {
    private String ownerUsername;
    private Long softkeyId;
    private String ticket;
    private Long orgId;
    private long creationTime;

    public SoftkeyDownloadData(String ownerUsername, Long softkeyId, String ticket, Long orgId) {
        this.creationTime = System.currentTimeMillis();
        // Each null argument fails fast with a NullPointerException that names the offending
        // field.
        this.ownerUsername = Objects.requireNonNull(ownerUsername, "ownerUsername to construct a SoftkeyDownloadSession is null.");
        this.softkeyId = Objects.requireNonNull(softkeyId, "softkeyId to construct a SoftkeyDownloadSession is null.");
        this.ticket = Objects.requireNonNull(ticket, "ticket to construct a SoftkeyDownloadSession is null.");
        this.orgId = Objects.requireNonNull(orgId, "orgId to construct a SoftkeyDownloadSession is null.");
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public Long getSoftkeyId() {
        return softkeyId;
    }

    public @NotNull String getTicket() {
        return ticket;
    }

    public Long getOrgId() {
        return orgId;
    }
}
