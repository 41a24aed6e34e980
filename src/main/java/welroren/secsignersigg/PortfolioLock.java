package welroren.secsignersigg;

/**
 * The portfolio lock that a user holds while editing, kept in the session under
 * "signaturePortalPortfolioLock" until it is released.
 */
public class PortfolioLock {

    /** The user id that holds the lock. */
    private final Long lockedBy;

    private final Long portfolioId;

    private final Long stepId;

    /**
     * The values are fixed at construction; another lock needs a new object.
     */
    public PortfolioLock(Long lockedBy, Long portfolioId, Long stepId) {
        this.lockedBy = lockedBy;
        this.portfolioId = portfolioId;
        this.stepId = stepId;
    }

    public Long getLockedBy() {
        return lockedBy;
    }
}
