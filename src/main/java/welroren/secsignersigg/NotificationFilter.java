/*
 * Immutable holder for notification query criteria: an optional type, optional acknowledged and
 * archived flags, and a sort order. It only carries these values and applies none of them itself.
 */
package welroren.secsignersigg;

import java.util.Optional;

public class NotificationFilter {
    final Optional<UserNotificationType> type;
    final Optional<Boolean> acknowledged;
    final Optional<Boolean> archived;
    final NotificationFilter.SortOrder sortOrder;

    public NotificationFilter(Optional<UserNotificationType> type, Optional<Boolean> acknowledged, Optional<Boolean> archived, NotificationFilter.SortOrder sortOrder) {
        this.type = type;
        this.acknowledged = acknowledged;
        this.archived = archived;
        this.sortOrder = sortOrder;
    }

    public Optional<UserNotificationType> getType() {
        return this.type;
    }

    public Optional<Boolean> getArchived() {
        return this.archived;
    }

    public Optional<Boolean> getAcknowledged() {
        return this.acknowledged;
    }

    public NotificationFilter.SortOrder getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Each constant carries a comma-separated column and direction string. DEFAULT orders by
     * requiredAction descending, then dateCreated descending, so entries with equal requiredAction
     * come newest first.
     */
    public static enum SortOrder {
        DEFAULT("requiredAction DESC, dateCreated DESC"),
        BY_ARCHIVED_AT_DESC("archivedAt DESC"),
        BY_DATE_CREATED_ASC("dateCreated ASC"),
        BY_DATE_CREATED_DESC("dateCreated DESC"),
        BY_REQUIRED_ACTION_ASC("requiredAction ASC"),
        BY_REQUIRED_ACTION_DESC("requiredAction DESC");

        private final String orderClause;

        private SortOrder(String orderClause) {
            this.orderClause = orderClause;
        }

        public String getOrderClause() {
            return this.orderClause;
        }
    }
}
