/*
 * A cache key that pairs a required orgId with an optional typeId. Two keys are equal when both
 * ids match, and two null typeIds count as a match.
 */
package welroren.secsignersigg;

import java.util.Objects;

public class OrgCacheKey
  {
    private Long orgId;
    private Long typeId;

    public OrgCacheKey(Long orgId2, Long typeId)
    {
      this.orgId = Objects.requireNonNull(orgId2, "orgID in check type cache must not be null");
      this.typeId = typeId;
    }

    @Override
    public int hashCode()
    {
      // typeId's low bits, shifted up 16, are ORed over orgId, so orgId 5 and typeId 2 give
      // 0x20005; equal keys always hash alike.
      int result = orgId.intValue();
      if (null != typeId)
        result |= typeId.intValue() << 16;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
        return false;
      if (!(obj instanceof OrgCacheKey))
        return false;
      OrgCacheKey other = (OrgCacheKey) obj;
      if (other.typeId == null)
      {
        if (typeId != null)
          return false;
      }
      else
      {
        if (typeId == null)
          return false;
        if (!typeId.equals(other.typeId))
          return false;
      }
      
      return SoapUtils.equalsNullSafe(other.orgId, orgId);
    }
  }
