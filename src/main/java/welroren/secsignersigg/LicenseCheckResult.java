/*
 * The outcome of comparing one licence type's usage counter with its limit. LicenseType produces
 * it, and evaluate turns it into at most one user notification. Each subclass picks the kind of
 * notification; the type, and for two variants a count, is passed into it.
 */
package welroren.secsignersigg;

import java.util.Optional;

public abstract class LicenseCheckResult {

    protected final LicenseType type;

    protected LicenseCheckResult(LicenseType type) {
        this.type = type;
    }

    public LicenseType getType() { return this.type; }

    public abstract Optional<UserNotification> evaluate(Long userId, Long orgId);

    /**
     * Usage at or over the limit; count is the excess, or the raw usage when the limit is 1, as
     * LicenseType sets it.
     */
    public static final class LowLicenseCount extends LicenseCheckResult {
        private final long count;

        public LowLicenseCount(LicenseType type, long count) {
            super(type);
            this.count = count;
        }

        public long getCount() { return this.count; }

        @Override
        public Optional<UserNotification> evaluate(Long userId, Long orgId) {
            return Optional.of(new LimitExceededNotification(userId, orgId, getType(), getCount()));
        }
    }

    /**
     * Usage exactly at the limit, so no count is carried.
     */
    public static final class ExactLicenseCount extends LicenseCheckResult {

        public ExactLicenseCount(LicenseType type) {
            super(type);
        }

        @Override
        public Optional<UserNotification> evaluate(Long userId, Long orgId) {
            return Optional.of(new LimitReachedNotification(userId, orgId, getType()));
        }
    }

    /**
     * Usage inside the warning band below the limit; count is the number still remaining.
     */
    public static final class NearLicenseCount extends LicenseCheckResult {
        private final long count;

        public NearLicenseCount(LicenseType type, long count) {
            super(type);
            this.count = count;
        }

        public long getCount() { return this.count; }

        @Override
        public Optional<UserNotification> evaluate(Long userId, Long orgId) {
            return Optional.of(new RemainingQuotaNotification(userId, orgId, getType(), getCount()));
        }
    }

    /**
     * Covers both an unset limit and usage well below the limit; it yields no notification.
     */
    public static final class NoLicenseCheck extends LicenseCheckResult {

        public NoLicenseCheck(LicenseType type) {
            super(type);
        }

        @Override
        public Optional<UserNotification> evaluate(Long userId, Long orgId) {
            return Optional.empty();
        }
    }
}
