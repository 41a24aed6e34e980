/*
 * Contract for a check that yields notifications for one org and user.
 */
package welroren.secsignersigg;

import java.util.List;

public interface Checker {

    List<UserNotification> check(Long orgId, Long userId);

}
