/*
 * Wraps an Integer value together with a last-access time that every getValue call refreshes;
 * CacheCleaner reads that time to expire idle sessions.
 */
package welroren.secsignersigg;

class CookieSession
{

  /**
   * Time of the last access.
   */
  private long lastAccess;


  private Integer value;
  
  
  public CookieSession(Integer value)
  {
    this.value = value;
    this.lastAccess = System.currentTimeMillis();
  }


  public long getLastAccess()
  {
    return this.lastAccess;
  }


  public Integer getValue()
  {
    // Reading the value counts as use and pushes back expiry.
    this.lastAccess = System.currentTimeMillis();
    return this.value;
  }

}
