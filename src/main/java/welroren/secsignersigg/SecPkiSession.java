/*
 * Bundles an API handle with a name, a type and a creation time supplied by the caller. The
 * last-access time is tracked separately. getApi and getCreatedAt refresh it, while getName and
 * getType leave it untouched.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIApi;

class SecPkiSession
{

  /**
   * Time of the last access.
   */
  private long lastAccess;
  
  /**
   * Creation time as passed by the caller.
   */
  private long createdAt;
  
  private SecPKIApi api;
  
  private String name;
  
  private int type;

  public SecPkiSession(long createdAt, SecPKIApi api, String name, int type)
  {
    this.createdAt = createdAt;
    this.api       = api;
    this.name      = name;
    this.type      = type;
    // Last access starts at construction time, independently of the createdAt value passed in.
    lastAccess     = System.currentTimeMillis();
  }


  public SecPKIApi getApi()
  {
    this.lastAccess = System.currentTimeMillis();
    return api;
  }


  public long getCreatedAt()
  {
    this.lastAccess = System.currentTimeMillis();
    // Even reading the creation time counts as an access.
    return this.createdAt;
  }

  public String getName()
  {
    return this.name;
  }


  public int getType()
  {
    return this.type;
  }

}
