/*
 * Contract for making sure a user has a suitable signing unit and creating one when needed; the
 * session and the client address may be null.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;

import org.jetbrains.annotations.Nullable;

public interface UserSignUnitChecker {

    void ensureUserSignUnit(Long orgId, String userId, Long id, Boolean onlySeal, @Nullable IdentifiedSession session, @Nullable InetAddress clientIp) throws SecSignerException, SQLException, SecResultException, AuthSessionException, SoftRejectException, IOException, ParseException, SecSignerCheckException;
}
