package welroren.secsignersigg;

/**
 * This class encapsulates the current quota information about a user.
 */
public class QuotaInfo
{
   private long used;
   private long quota;
   private long usedTraffic;
   private long maxMonthlyTraffic;
   /**
    * A boxed Long, so that null can mean there is no size limit.
    */
   private Long maxSize;
   private long storedDocuments;
   private long maxDocuments;
   private boolean isPremium;

   public QuotaInfo()
   {
   }

   /**
    * Sets the number of bytes used by the user's stored documents.
    */
   public void setUsedBytes( long value )
   {
      used = value;
   }

   /**
    * Returns the number of bytes used by the user's stored documents.
    */
   public long getUsedBytes()
   {
      return used;
   }

   /**
    * Sets the total reserved space for document storage.
    */
   public void setQuotaBytes( long value )
   {
      quota = value;
   }

   /**
    * Returns the total reserved space for document storage.
    */
   public long getQuotaBytes()
   {
      return quota;
   }

   /**
    * Sets the used upload traffic.
    */
   public void setUsedTraffic( long value )
   {
      usedTraffic = value;
   }

   /**
    * Returns the used upload traffic.
    */
   public long getUsedTraffic()
   {
      return usedTraffic;
   }

   /**
    * Sets the maximum amount of traffic that the user can upload.
    */
   public void setTrafficLimit( long value )
   {
      maxMonthlyTraffic = value;
   }

   /**
    * Returns the maximum amount of traffic that the user can upload.
    */
   public long getTrafficLimit()
   {
      return maxMonthlyTraffic;
   }

   /**
    * Sets the maximum size of a document, or null if there is no limit.
    */
   public void setMaxSize( Long value )
   {
      maxSize = value;
   }

   /**
    * Returns the maximum size of a document, or null if there is no limit.
    */
   public Long getMaxSize()
   {
      return maxSize;
   }

   /**
    * Returns the maximum document size as a string, using "unlimited" if and only if the object's {@link #maxSize}
    * field is NULL.
    */
   public String formatMaxSize()
   {
      return maxSize == null ? "unlimited" : maxSize.toString();
   }

   /**
    * Sets the actual number of documents currently stored.
    */
   public void setStoredDocuments( long value )
   {
      storedDocuments = value;
   }

   /**
    * Returns the actual number of documents currently stored.
    */
   public long getStoredDocuments()
   {
      return storedDocuments;
   }

   /**
    * Sets the maximum number of documents that the user can store.
    */
   public void setDocumentLimit( long value )
   {
      maxDocuments = value;
   }

   /**
    * Returns the maximum number of documents that the user can store.
    */
   public long getDocumentLimit()
   {
      return maxDocuments;
   }

   /**
    * Sets whether the user is premium or not.
    */
   public void setPremium( boolean value )
   {
      isPremium = value;
   }

   /**
    * Returns whether the user is premium or not.
    */
   public boolean isPremium()
   {
      return isPremium;
   }

   /**
    * Returns true if there is no maximum size, or if the given number of bytes is below the maximum size.
    * 
    * @param uploadBytes The number of bytes that the user wants to upload.
    */
   public boolean hasRemainingAfter( long uploadBytes )
   {
      // Without a limit any size is allowed.
      if ( maxSize == null )
         return true;
      else
         return maxSize - uploadBytes > 0;
   }

   private long uploadVolume;
   private long downloadVolume;

   /** Returns the number of bytes that can still be stored. */
   public long getAvailable()
   {
      return Math.max(0L, quota - used);
   }

   public long getUploadVolume()
   {
      return uploadVolume;
   }

   public void setUploadVolume( long value )
   {
      uploadVolume = value;
   }

   public long getDownloadVolume()
   {
      return downloadVolume;
   }

   public void setDownloadVolume( long value )
   {
      downloadVolume = value;
   }
}
