/*
 * Key for caching a permission result per data process name, user and grant flag. The user is held
 * as its Long ID, and equals and hashCode compare only these three values.
 */
package welroren.secsignersigg;

import java.util.Objects;

import welroren.user.bo.UserId;

public class PermissionCacheKey
{
    private String processName;
    /**
     * Null when the key was built without a UserId.
     */
    private Long userId;
    private boolean granted;

    public PermissionCacheKey(String processName, UserId userId, boolean granted)
    {
        Objects.requireNonNull(processName, "Data process name in permission cache must not be null");
        this.processName = processName;
        this.userId = userId == null ? null : userId.getId();
        this.granted = granted;
    }

    @Override
    public int hashCode()
    {
        // Only the lower 32 bits of the user ID are used
        int hash = processName.length()<<16;

        if(null != userId)
            hash |= userId.intValue();

        if(!granted)
            hash |= 0x80000000;

        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        PermissionCacheKey other;

        if(obj == null || !(obj instanceof PermissionCacheKey))
            return false;

        other = (PermissionCacheKey) obj;

        // Two null user IDs count as equal; a null and a non-null ID never do.
        if(other.userId == null)
        {
            if(this.userId != null)
                return false;
        }
        else
        {
            if(this.userId == null)
                return false;
            if(!this.userId.equals(other.userId))
                return false;
        }

        if(!this.processName.equals(other.processName))
            return false;

        return other.granted == this.granted;
    }

    public Long getUserId()
    {
        return userId;
    }
}
