/*
 * Holds a random token string together with the moment it stops being valid, which is fixed at
 * construction from a time-to-live in seconds. Callers read the value and poll isExpired.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class ExpiringValue {
    private String value;
    private Date expiry;

    /**
     * Create a random value that will expire after the given time.
     * @param ttl the number of seconds until expiry
     */
    public ExpiringValue(int ttl) {
        // Draws 33 fresh random bytes per instance, then turns them into Base64 text and
        // URL-encodes that text, so the value can travel inside a URL.
        final byte[] valueBytes = OidcTokenManager.generateRandomBytes(33);
        value = StringUtil.urlEncodeUtf8(new String(Base64Codec.encode(valueBytes,
                false), StandardCharsets.UTF_8));
        expiry = DateUtils.secondsFromNow(ttl);
    }

    public boolean isExpired()
    {
        // The comparison is strict, so at the exact expiry instant the value still counts as live.
        return expiry.before(new Date());
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public int hashCode() {
        // Hashes only the value while equals also compares expiry; equal objects have equal
        // values, so their hash codes still agree.
        return value.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null)
            return false;

        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        final ExpiringValue perm = (ExpiringValue) obj;

        if (!value.equals(perm.value))
            return false;

        return expiry.equals(perm.expiry);
    }

}
