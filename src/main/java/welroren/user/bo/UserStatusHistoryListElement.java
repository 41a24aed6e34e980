package welroren.user.bo;

/**
 * A row of the status history list that the admin client shows: a past status of a user.
 */
public class UserStatusHistoryListElement extends UserStatusHistory {

    /**
     * Adds no fields; serialized rows written with another version number fail to load.
     */
    private static final long serialVersionUID = 20190401003L;
}
