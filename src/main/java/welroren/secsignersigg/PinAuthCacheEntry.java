/*
 * Pairs a user id with the moment the entry was constructed, which PinAuthCacheCleaner compares
 * against its lifetime.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.user.bo.UserId;

/******************************************************************************************************************/
public class PinAuthCacheEntry
{
  private UserId userId;
  /**
   * Set when the object is constructed and never changed by this class.
   */
  private Date created = new Date(); // create present time
/*****************************************************************************************************************/
  public PinAuthCacheEntry (UserId userId)
  {
    this.userId = userId;
  } // PinAuthCacheEntry
/*****************************************************************************************************************/
  public UserId getUserId()
  {
    try
    {
      // Hands out a clone so callers cannot change the cached id; if cloning is not supported, it
      // logs and returns null, so callers must handle null.
      return (UserId) this.userId.clone();
    }
    catch (CloneNotSupportedException E)
    {
      Logger.logError ("UserID cannot be cloned.");
      return null;
    }
  } // getUserId
/*****************************************************************************************************************/
  public Date getCreated()
  {
    // Returns the stored Date itself, not a copy.
    return this.created;
  } // getCreated
} // PinAuthCacheEntry
