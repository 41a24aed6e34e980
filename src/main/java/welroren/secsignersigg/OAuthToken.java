/*
 * Base class for a token bound to an OAuthSession, holding its string value and its creation time
 * in milliseconds.
 */
package welroren.secsignersigg;

import java.util.Objects;

/**
 * Super-class for an OAuth2 token.
 */
public class OAuthToken {

    private OAuthSession session;
    private String value;
    /**
     * Set when the instance is created, before the constructor body runs.
     */
    private long createdAt = System.currentTimeMillis();

    public OAuthToken(OAuthSession session, String value) {
        this.session = session;
        // A null session or value throws a NullPointerException.
        Objects.requireNonNull(session, "oAuthSession to construct an OAuthToken is null.");
        this.value = value;
        Objects.requireNonNull(value, "value to construct an OAuthToken is null.");
    }

    public OAuthSession getSession() {
        return session;
    }

    public String getValue() {
        return value;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
