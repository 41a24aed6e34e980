package welroren.secsignersigg;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is a cache for the result of permission checks on documents, messages and folders. A background thread
 * removes expired entries.
 */
public class FolderCache implements Runnable
{
   /**
    * Stores the document permission cache entries.
    */
   private HashMap<PermissionCacheEntry, PermissionCacheEntry> documentEntries;

   /**
    * Stores for each document ID the set of permission cache entries referring to this document.
    */
   private HashMap<Long, Set<PermissionCacheEntry>> documentEntriesById;

   /**
    * Stores the message permission cache entries.
    */
   private HashMap<PermissionCacheEntry, PermissionCacheEntry> messageEntries;

   /**
    * Stores for each message ID the set of permission cache entries referring to this message.
    */
   private HashMap<Long, Set<PermissionCacheEntry>> messageEntriesById;

   /**
    * Stores the folder permission cache entries.
    */
   private HashMap<PermissionCacheEntry, PermissionCacheEntry> folderEntries;

   /**
    * Stores for each folder ID the set of permission cache entries referring to this folder.
    */
   private HashMap<Long, Set<PermissionCacheEntry>> folderEntriesById;

   /**
    * The maximum permission entry age in seconds.
    */
   private int maxAgeSeconds;

   /**
    * Contructs a new permission cache.
    * 
    * @param maxAge The maximum age in seconds for permission cache entries. Older entries will be automatically removed
    *           from the cache.
    */
   public FolderCache( int maxAge )
   {
      // Each entry is stored as both key and value, so a lookup with an equal probe returns the
      // stored entry together with its allowed flag.
      documentEntries = new HashMap<>();
      // The by-ID index lets removeEntries drop every entry for one object without scanning the
      // whole map.
      documentEntriesById = new HashMap<>();

      messageEntries = new HashMap<>();
      messageEntriesById = new HashMap<>();

      folderEntries = new HashMap<>();
      folderEntriesById = new HashMap<>();
      
      // Expiry is measured against this many seconds, checked about every five seconds, so an
      // entry can outlive maxAge by up to that interval.
      maxAgeSeconds = maxAge;

      /*
       * Start the asynchronous process removing older permission cache entries.
       */
      Thread janitor = new Thread( this );
      janitor.setName( "PortalPermisCache-" + ThreadNameUtil.getThreadName( janitor ) );
      janitor.start();
   }

   /**
    * Caches the result of a query on permissions for a document.
    * 
    * @param documentId The unique object ID of the document for which this document permission applies.
    * @param requester The unique SecSign ID requesting permission.
    * @param shareLink Optional: A shared document link ID that must match the document sharing ID of the
    *           document and is otherwise irrelevant. If this parameter is present, the ID of the requesting
    *           user is typically null because permission is granted solely by knowledge of the shared link.
    * @param sharePwdHash Optional: A password hash that must be provided together with the shared link in
    *           order to get permission. If this parameter is null, only a valid shared link is required.
    * @param owned If true, the requesting user must be the owner of the document.
    * @param read If true, read access is requested and granted.
    * @param write If true, write access is requested and granted.
    * @param delete If true, delete access is requested and granted.
    * @param hasPermission If true, permission is granted, and denied otherwise.
    */
   public synchronized void addDocumentPermission( long documentId, String requester, String shareLink,
      String sharePwdHash, boolean owned, boolean read, boolean write, boolean delete, boolean hasPermission )
   {
      // Document entries always carry invite false, which has to match the probe built in
      // hasDocumentPermission.
      PermissionCacheEntry documentEntry = new PermissionCacheEntry( documentId, requester, shareLink, sharePwdHash, 
         owned, read, write, delete, false, hasPermission );

      Logger.logTrace( "Document permission cache ADD " + documentEntry );
      // Re-adding an equal entry replaces the map value, but the index set keeps its existing
      // equal element, so the two structures can hold different instances.
      documentEntries.put( documentEntry, documentEntry );
      // The cast widens the int-free long to its boxed form; the index key has to be a Long to
      // match the later get and remove calls.
      documentEntriesById.computeIfAbsent( documentId, k -> new HashSet<>() ).add( documentEntry );
   }

   /**
    * Checks if there is a cached permission for the given combination of document ID, requester, and means
    * of proof. If a permission cache entry is found, its permission must match the required typical ownership
    * and access permission so that a granting permission entry can satisfy the query.
    *
    * @param documentId The unique document ID to check.
    * @param requesterId Optional: The SecSign ID of the requesting user for which permission is to be
    *           tested.
    * @param sharingLink Optional: The document sharing link for which permission is to be granted.
    * @param shareHash Optional: The hash of a password that must be matched to access a document that has
    *           also been shared with an optional password for additional protection.
    * @param mustOwn If true, the requesting user shall only be granted permission if it is the owner of the
    *           document.
    * @param mustRead If true, the permission request refers to an actual read permission.
    * @param mustWrite If true, the permission request refers to an actual write permission.
    * @param mustDelete If true, the permission request refers to an actual delete permission.
    * @returns True if a granting permission cache entry was found, false if no entry was found.
    * @throws SecResultException If a denying permission cache entry was found.
    */
   public synchronized boolean hasDocumentPermission( long documentId, String requesterId, String sharingLink,
      String shareHash, boolean mustOwn, boolean mustRead, boolean mustWrite, boolean mustDelete )
   throws SecResultException
   {
      // The probe's allowed flag is false; it does not matter because equality and hashCode leave
      // out the allowed flag and the timestamp.
      PermissionCacheEntry entry = new PermissionCacheEntry( documentId, requesterId, sharingLink, shareHash, mustOwn, 
         mustRead, mustWrite, mustDelete, false, false );
      PermissionCacheEntry cached = documentEntries.get( entry );
      if ( cached == null )
      {
         Logger.logTrace( "Document permission cache MISS " + entry );
         return false;
      }
      else
      {
         Logger.logTrace( "Document permission cache HIT " + cached );
         // A cached denial is reported by exception rather than by false, so a false result means
         // only a cache miss.
         if ( !cached.isAllowed() )
            throw new SecResultException( "Denied the access to the document with ID " + documentId + 
               " due to a negative permission cache entry." );
         return true;
      }
   }

   /**
    * Caches the result of a query on permissions for a message.
    * 
    * @param messageId The unique object ID of the message for which this message permission applies.
    * @param requester The unique SecSign ID requesting permission.
    * @param shareLink Optional: A shared message link ID that must match the message sharing ID of the
    *           message and is otherwise irrelevant. If this parameter is present, the ID of the requesting
    *           user is typically null because permission is granted solely by knowledge of the shared link.
    * @param sharePwdHash Optional: A password hash that must be provided together with the shared link in
    *           order to get permission. If this parameter is null, only a valid shared link is required.
    * @param owned If true, the requesting user must be the owner of the message.
    * @param read If true, read access is requested and granted.
    * @param write If true, write access is requested and granted.
    * @param delete If true, delete access is requested and granted.
    * @param hasPermission If true, permission is granted, and denied otherwise.
    */
   public synchronized void addMessagePermission( long messageId, String requester, String shareLink,
      String sharePwdHash, boolean owned, boolean read, boolean write, boolean delete, boolean hasPermission )
   {
      // Message entries also force invite to false so that probes and stored entries compare
      // equal.
      PermissionCacheEntry messageEntry = new PermissionCacheEntry( messageId, requester, shareLink, sharePwdHash, 
         owned, read, write, delete, false, hasPermission );

      Logger.logTrace( "Message permission cache ADD " + messageEntry );
      messageEntries.put( messageEntry, messageEntry );
      messageEntriesById.computeIfAbsent( messageId, k -> new HashSet<>() ).add( messageEntry );
   }

   /**
    * Checks if there is a cached permission for the given combination of message ID, requester, and means
    * of proof. If a permission cache entry is found, its permission must match the required typical ownership
    * and access permission so that a granting permission entry can satisfy the query.
    *
    * @param messageId The unique message ID to check.
    * @param requesterId Optional: The SecSign ID of the requesting user for which permission is to be
    *           tested.
    * @param sharingLink Optional: The message sharing link for which permission is to be granted.
    * @param shareHash Optional: The hash of a password that must be matched to access a message that has
    *           also been shared with an optional password for additional protection.
    * @param mustOwn If true, the requesting user shall only be granted permission if it is the owner of the
    *           message.
    * @param mustRead If true, the permission request refers to an actual read permission.
    * @param mustWrite If true, the permission request refers to an actual write permission.
    * @param mustDelete If true, the permission request refers to an actual delete permission.
    * @returns True if a granting permission cache entry was found, false if no entry was found.
    * @throws SecResultException If a denying permission cache entry was found.
    */
   public synchronized boolean hasMessagePermission( long messageId, String requesterId, String sharingLink,
      String shareHash, boolean mustOwn, boolean mustRead, boolean mustWrite, boolean mustDelete )
   throws SecResultException
   {
      PermissionCacheEntry entry = new PermissionCacheEntry( messageId, requesterId, sharingLink, shareHash, mustOwn, 
         mustRead, mustWrite, mustDelete, false, false );
      PermissionCacheEntry cached = messageEntries.get( entry );
      if ( cached == null )
      {
         Logger.logTrace( "Message permission cache MISS " + entry );
         return false;
      }
      else
      {
         Logger.logTrace( "Message permission cache HIT " + cached );
         if ( !cached.isAllowed() )
            throw new SecResultException( "Denied the access to the message with ID " + messageId + 
               " due to a negative permission cache entry." );
         return true;
      }
   }

   /**
    * Caches the result of a query on permissions for a folder.
    * 
    * @param folderId The unique object ID of the folder for which this folder permission applies.
    * @param requester The unique SecSign ID requesting permission.
    * @param shareLink A shared folder link ID that must match the folder sharing ID of the
    *           folder and is otherwise irrelevant. If this parameter is present, the ID of the requesting
    *           user is typically null because permission is granted solely by knowledge of the shared link.
    * @param sharePwdHash Optional: A password hash that must be provided together with the shared link in
    *           order to get permission. If this parameter is null, only a valid shared link is required.
    * @param read If true, read access is requested and granted.
    * @param write If true, write access is requested and granted.
    * @param delete If true, delete access is requested and granted.
    * @param invite If true, permission to create shared links is requested and granted.
    * @param hasPermission If true, permission is granted, and denied otherwise.
    */
   public synchronized void addFolderPermission( long folderId, String requester, String shareLink,
      String sharePwdHash, boolean read, boolean write, boolean delete, boolean invite, boolean hasPermission )
   {
      // Folder entries always carry owner false; the invite flag takes its place in the key.
      PermissionCacheEntry folderEntry = new PermissionCacheEntry( folderId, requester, shareLink, sharePwdHash, 
         false, read, write, delete, invite, hasPermission );

      Logger.logTrace( "Folder permission cache ADD " + folderEntry );
      folderEntries.put( folderEntry, folderEntry );
      folderEntriesById.computeIfAbsent( folderId, k -> new HashSet<>() ).add( folderEntry );
   }

   /**
    * Checks if there is a cached permission to access a folder.
    *
    * @param folderId The unique folder ID to check.
    * @param requesterId Optional: The SecSign ID of the requesting user for which permission is to be
    *           tested.
    * @param sharingLink Optional: The folder sharing link for which permission is to be granted.
    * @param shareHash Optional: The hash of a password that must be matched to access a folder that has
    *           also been shared with an optional password for additional protection.
    * @param mustRead If true, the permission request refers to an actual read permission.
    * @param mustWrite If true, the permission request refers to an actual write permission.
    * @param mustDelete If true, the permission request refers to an actual delete permission.
    * @param mustInvite If true, the permission request refers to an actual invite permission.
    * @returns True if a granting permission cache entry was found, false if no entry was found.
    * @throws SecResultException If a denying permission cache entry was found.
    */
   public synchronized boolean hasFolderPermission( long folderId, String requesterId, String sharingLink,
      String shareHash, boolean mustRead, boolean mustWrite, boolean mustDelete, boolean mustInvite )
   throws SecResultException
   {
      // Lookups need every flag to match exactly, so a cached read-and-write grant does not
      // satisfy a read-only query.
      PermissionCacheEntry entry = new PermissionCacheEntry( folderId, requesterId, sharingLink, shareHash, false, 
         mustRead, mustWrite, mustDelete, mustInvite, false );
      PermissionCacheEntry cached = folderEntries.get( entry );
      if ( cached == null )
      {
         Logger.logTrace( "Folder permission cache MISS " + entry );
         return false;
      }
      else
      {
         Logger.logTrace( "Folder permission cache HIT " + cached );
         if ( !cached.isAllowed() )
            throw new SecResultException( "Denied the access to the folder with ID " + folderId + 
               " due to a negative permission cache entry.", 5000001 );
         return true;
      }
   }


   /**
    * Removes all cached document permission entries referring to the given document.
    * 
    * @param documentId The unique document ID for which the permission entries must be deleted.
    */
   public synchronized void removeDocumentEntries( long documentId )
   {
      removeEntries( documentId, documentEntries, documentEntriesById, "document" );
   }

   /**
    * Removes all cached message permission entries referring to the given message.
    * 
    * @param messageId The unique message ID for which the permission entries must be deleted.
    */
   public synchronized void removeMessageEntries( long messageId )
   {
      removeEntries( messageId, messageEntries, messageEntriesById, "message" );
   }

   /**
    * Removes all cached folder permission entries referring to the given folder.
    * 
    * @param folderId The unique folder ID for which the permission entries must be deleted.
    */
   public synchronized void removeFolderEntries( long folderId )
   {
      removeEntries( folderId, folderEntries, folderEntriesById, "folder" );
   }


   /**
    * Callers must hold the cache monitor, because this helper is static and does not synchronize
    * itself.
    */
   private static void removeEntries( long id, Map<PermissionCacheEntry, PermissionCacheEntry> entries, 
         Map<Long, Set<PermissionCacheEntry>> entriesById, String objectType )
   {
      int removeCount = 0;
      Set<PermissionCacheEntry> objectEntries = entriesById.get( id );
      if ( null != objectEntries )
      {
         for ( PermissionCacheEntry documentEntry : objectEntries )
         {
            if ( null == entries.remove( documentEntry ) )
            {
               Logger.logWarning( "Could not remove the " + objectType + " permission cache entry: " + 
                  documentEntry );
            }
            else
            {
               removeCount++;
            }
         }
      }
      // The index set is dropped even when no entries were found for the ID.
      entriesById.remove( id );

      Logger.logTrace( "Removed " + removeCount + " permission cache entries referring to the " + 
         objectType + " with ID " + id );
   }


   /**
    * Tries to continuously remove aged entries from this cache. This method never returns normally.
    */
   @Override
   public void run()
   {
      while ( true )
      {
         try
         {
            // An interrupt is logged and the loop simply carries on, so this thread cannot be
            // stopped by interrupting it.
            Thread.sleep( 5000 );
         }
         catch ( InterruptedException iex )
         {
            Logger.logError( "Permission cache clean-up thread interrupted during sleep: " + iex.getMessage() );
         }

         // Multiplying an int by 1000 overflows above about 2.1 million seconds, roughly 24 days.
         // For example, 3600 seconds gives a cutoff one hour back.
         long maxAge = System.currentTimeMillis() - maxAgeSeconds * 1000;
         removeExpired( documentEntries, documentEntriesById, maxAge, "document" );
         removeExpired( messageEntries, messageEntriesById, maxAge, "message" );
         removeExpired( folderEntries, folderEntriesById, maxAge, "folder" );
      }
   }


   /**
    * Synchronized on the cache, so each of the three sweeps locks out lookups only while it scans
    * its own map.
    */
   public synchronized void removeExpired( Map<PermissionCacheEntry, PermissionCacheEntry> entries, 
      Map<Long, Set<PermissionCacheEntry>> entriesById, long maxAge, String objectType )
   {
      Iterator<PermissionCacheEntry> iterator = entries.keySet().iterator();
      int keepCount = 0;
      int removeCount = 0;
      while ( iterator.hasNext() )
      {
         PermissionCacheEntry entry = iterator.next();
         if ( entry.isOlderThan( maxAge ) )
         {
            iterator.remove();
            removeCount++;
            // Index sets emptied by expiry are removed from the by-ID map as well.
            Set<PermissionCacheEntry> objectEntries = entriesById.get( entry.getId() );
            if ( null == objectEntries )
            {
               Logger.logWarning( "Did not find the list of " + objectType + " permission cache entries for " + entry );
            }
            else
            {
               if ( ! objectEntries.remove( entry ) )
                  Logger.logWarning( "Did not find the expired " + objectType + " permission cache entry " + entry );
               if ( objectEntries.isEmpty() )
                  entriesById.remove( entry.getId() );
            }
         }
         else
         {
            keepCount++;
         }
      }
      if ( removeCount > 0 )
         Logger.logTrace( "Removed " + removeCount + " entries from the " + 
            objectType + " permission cache and kept " + keepCount + " entries." );
   }
}
