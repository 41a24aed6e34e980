/*
 * Holds one pending challenge. The session ID, parameters and creation time are fixed in the
 * constructor, the hash key and signature arrive later through setKeys, and either a result (name,
 * value, code) or an error message is recorded last. Equality and hash code depend only on the
 * contents of the hash key, so entries with equal key bytes are equal whatever their session or
 * params. The creation time is what CacheCleaner uses to expire the entry.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Map;

class ChallengeCacheEntry
{

  private byte[] hashKey; // primary entry hash

  private byte[] signature;
  
  private long createdAt;
  
  private String sessionId;
  
  private Map<String, String> params;
  
  private String name;

  private String value;
  
  private Integer code;

  private String message = "";


  /**
   * @param sessionId                the session ID
   * @param params                   the parameters of the entry
   */
  public ChallengeCacheEntry(String sessionId, Map<String, String> params)
  {
    // Read by CacheCleaner: once now minus this exceeds the challenge TTL, the entry is removed.
    this.createdAt = System.currentTimeMillis();
    this.sessionId = sessionId;  
    this.params = params; 
  }


  /**
   * Sets the hash key and the signature of the entry.
   * 
   * @param hashKey
   * @param signature
   */
  public void setKeys(byte[] hashKey, byte[] signature)
  {
    this.hashKey = hashKey;
    this.signature = signature;
  }


  public long getCreatedAt()
  {
    return createdAt;
  }


  public String getSessionId()
  {
    return sessionId;
  }

  
  public Map<String, String> getParams() 
  {
		return params;
  }

  
  @Override
  public int hashCode()
  {
    // Arrays.hashCode gives 0 for a null key, so entries before setKeys or after resetWithMessage
    // all share that hash.
    return Arrays.hashCode(this.hashKey);
  }


  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ChallengeCacheEntry))
    {
      return false;
    }
    byte[] otherKey =
      ((ChallengeCacheEntry)obj).hashKey;

    // Arrays.equals treats two null arrays as equal, so two entries without keys compare equal.
    return Arrays.equals(this.hashKey, otherKey);
  }


  public void setResult(String cookie, String value, Integer status)
  {
    this.name = cookie;
    this.value = value;
    this.code = status;
  }
  
  
  public String getName()
  {
    return this.name;
  }

  
  public String getValue()
  {
    return this.value;
  }
  
  
  public Integer getCode()
  {
    return this.code;
  }


  public byte[] getSignature()
  {
    return this.signature;
  }

  
  public byte[] getHashKey()
  {
    return this.hashKey;
  }
  
  
  public void resetWithMessage(String message)
  {
    // Clearing key, signature and result leaves only the message and the creation data, and from
    // here on hashCode and equals see a null key.
    this.message = message;

    this.hashKey = null;
    this.signature = null;

    this.name = null;
    this.value = null;
    this.code = null;
  }
  
  
  public String getMessage()
  {
    return this.message;
  }

}
