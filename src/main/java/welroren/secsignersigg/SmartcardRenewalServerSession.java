/*
 * Server session for smartcard renewal that takes its description, organisation and user names
 * from the SmartcardRenewalSession it wraps, not from the base session. It uses its own cookie
 * name and an 1800-second timeout, does nothing in afterLogin, and returns a new empty map as
 * last-login info.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SmartcardRenewalServerSession extends ServerSession {

    private final SmartcardRenewalSession cardInfo;
    private final Long sessionKey;

    public SmartcardRenewalServerSession(String sessionId, SmartcardRenewalSession cardInfo, InetAddress ipAddress, String userAgent, Long orgId) {
        super(sessionId, null, ipAddress, userAgent, orgId);
        this.cardInfo = cardInfo;
        this.timeoutSeconds = 1800L;
        // Derived from the creation time: shifted right 4 bits, cut to int, then negated. Example:
        // a creation time of 160 gives 10 and a key of -10.
        this.sessionKey = (long) (-1 * (int)(getCreationTime() >> 4));

    }

    @Override
    public int getSessionType() {
        return 13;
    }

    @Override
    protected String getSessionCookieName() {
        return "secsign-server-smartcard-renewal-session-id";
    }

    @Override
    protected void afterLogin(Connection connection) {

    }

    @Override
    public Map<String, Object> getLastLoginInfo(RequestContext context, Connection connection) {
        return new HashMap<>();
    }


    public final @NotNull String getLabel() {
        return cardInfo.getTicket();
    }

    @Override
    public @NotNull String getSessionDescription() {
        return getLabel();
    }

    @Override
    public Long getOrgId() {
        // Returns the card info's organisation, not the orgId passed to the constructor and the
        // base class.
        return cardInfo.getOrgId();
    }

    @Override
    public String getLoginName() {
        return cardInfo.getOwnerUsername();
    }

    @Override
    public String getUserDisplayName() {
        return cardInfo.getOwnerUsername();
    }

    public SmartcardRenewalSession getCardInfo() {
        return cardInfo;
    }
}
