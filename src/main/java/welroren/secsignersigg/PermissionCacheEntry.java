package welroren.secsignersigg;

/**
 * A cached result of a permission check on a document, message or folder.
 */
public class PermissionCacheEntry
{
   /**
    * Every field except cachedAt and allowed is part of equality and the hash, so an instance
    * serves as a lookup key as well as a stored result.
    */
   private long     id;
   private String   requesterId;
   private String   sharedLink;
   private String   sharedPasswordHash;
   private boolean  owner;
   private boolean  read;
   private boolean  write;
   private boolean  delete;
   private boolean  invite;
   private long     cachedAt;
   private boolean  allowed;

   /**
    * Constructs a new permission cache entry.
    * 
    * @param objectId The unique object ID of the document, message or folder for which this permission applies.
    * @param requester The unique SecSign ID requesting permission.
    * @param shareLink Optional: A shared link ID that must match the sharing ID of the object and is otherwise
    *           irrelevant. If this parameter is present, the ID of the requesting user is typically null because
    *           permission is granted solely by knowledge of the shared link.
    * @param hashedPassword Optional: A password hash that must be provided together with the shared link in
    *           order to get permission. If this parameter is null, only a valid shared link is required.
    * @param owner If true, the requesting user must be the owner of the object. 
    * @param read If true, read access is requested and granted.
    * @param write If true, write access is requested and granted.
    * @param delete If true, delete access is requested and granted.
    * @param invite If true, inviting access is requested and granted.
    * @param allowed If true, permission is granted, and denied otherwise.
    */
   public PermissionCacheEntry( long objectId, String requester, String shareLink, String hashedPassword, 
         boolean owner, boolean read, boolean write, boolean delete, boolean invite, boolean allowed )
   {
      id                = objectId;
      requesterId       = requester;
      sharedLink        = shareLink;
      sharedPasswordHash = hashedPassword;
      this.owner        = owner;
      this.read         = read;
      this.write        = write;
      this.delete       = delete;
      this.invite       = invite;
      this.allowed      = allowed;

      // The timestamp comes from creation time, so re-adding an entry refreshes its age.
      cachedAt          = System.currentTimeMillis();
   }

   /**
    * Returns true if access is granted, and false if it is denied.
    */
   public boolean isAllowed()
   {
      return allowed;
   }

   /**
    * Returns if this cache entry is older than the given cutoff.
    * 
    * @param cutoff The earliest time for which a cache entry can still be valid.
    * @return True if this entry is no longer valid at the given time.
    */
   public boolean isOlderThan( long cutoff )
   {
      // A strict comparison, so an entry cached exactly at the cutoff is kept.
      return cachedAt < cutoff;
   }

   /**
    * Returns the unique ID of the object in this cache entry.
    */
   public long getId()
   {
      return id;
   }

   /**
    * Tests the equality of this permission key against the given key.
    */
   @Override
   public boolean equals( Object o )
   {
      // Assumes the other object is of the same class; a null or a different type throws instead
      // of returning false.
      PermissionCacheEntry key = (PermissionCacheEntry) o;
      if ( id != key.id )
         return false;
      if ( owner != key.owner )
         return false;
      if ( read != key.read )
         return false;
      if ( write != key.write )
         return false;
      if ( delete != key.delete )
         return false;
      if ( invite != key.invite )
         return false;

      // Two null values count as equal; null never equals a non-null value.
      if ( requesterId == null )
      {
         if ( key.requesterId != null )
            return false;
      }
      else
      {
         if ( key.requesterId == null )
            return false;
         if ( !requesterId.equals( key.requesterId ) )
            return false;
      }

      if ( sharedLink == null )
      {
         if ( key.sharedLink != null )
            return false;
      }
      else
      {
         if ( key.sharedLink == null )
            return false;
         if ( !sharedLink.equals( key.sharedLink ) )
            return false;
      }

      if ( sharedPasswordHash == null )
      {
         return key.sharedPasswordHash == null;
      }
      else
      {
         if ( key.sharedPasswordHash == null )
            return false;

         return sharedPasswordHash.equals( key.sharedPasswordHash );
      }
   }

   /**
    * Returns a hash code for this permission key.
    */
   @Override
   public int hashCode()
   {
      /*
       * Start with the 4 least significant bytes of the ID and mix in the flags.
       */
      int hash = (int) id;
      if ( owner )
         hash ^= 0x000000ff;
      if ( read )
         hash ^= 0x0000ff00;
      if ( write )
         hash ^= 0x00ff0000;
      if ( delete )
         hash ^= 0x0f000000;
      if ( invite )
         hash ^= 0xf0000000;

      /*
       * Add hash values of the textual fields. They can be null.
       */
      if ( null != requesterId )
         hash ^= requesterId.hashCode();
      if ( null != sharedLink )
         hash ^= sharedLink.hashCode();
      if ( null != sharedPasswordHash )
         hash ^= sharedPasswordHash.hashCode();

      return hash;
   }

   /*
    * For easier display in the log file.
    */
   @Override
   public String toString()
   {
      return "ID=" + id + ", must be owner=" + owner + ", read=" + read + ", write=" + write + ", delete=" + delete + 
         ", invite=" + invite + ", requester SecSign ID=" + requesterId + ", shared link=" + sharedLink + 
         ", shared pwd hashcode=" + ( ( sharedPasswordHash == null ) ? "null" : Integer.toString( sharedPasswordHash.hashCode() ) ) + 
         ", allowed=" + allowed;
   }
}
