package welroren.secsignersigg;

/**
 * This interface gives access to the TLS session cache and the supported TLS version range.
 */
public interface TlsSessionCacheHolder
{
 /**
  * This may return null if no cache is used.
  */
 TlsClientSessionCache getSessionCache();
 /**
  * The minimum and maximum versions bound the supported TLS version range.
  */
 int               getMinVersion();
 int               getMaxVersion();
} // TlsSessionCacheHolder
