/*
 * Holds one grant of shared access: a secret, the DonorSecSignId, exactly one target (document,
 * message or folder), read, write and delete flags, and single-access, notify and retention
 * settings. validate() checks the required values, the length limits and the one-target rule, and
 * stops at the first failure by throwing a LengthLimitException. getSecretString() turns the
 * secret bytes into Base64 text and URL-encodes it. getRetentionMillis() converts the stored
 * minutes to milliseconds. The used flag, url, label2 and the description field have no entry in
 * attributeNames.
 */
package welroren.mobile.portal.bo;

import java.nio.charset.StandardCharsets;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.StringUtil;

/** Shared Access to an object. */
public class SharedAccess extends BusinessObject
{
   private static final long serialVersionUID = 20230816001L;

   /**
    * Raw secret bytes; validate requires them and caps them at 75 bytes, and getSecretString
    * renders them as text.
    */
   private ByteKey   secret;
   private String    label2;
   private String    donorSecSignId;
   /**
    * The three target ids; validate requires exactly one of sdeDocumentId, sdeMessageId and
    * folderId to be non-null.
    */
   private Long      sdeDocumentId;
   private Long      sdeMessageId;
   private Long      folderId;
   /**
    * Optional; when present, its bytes may be at most 75 long.
    */
   private ByteKey   passwordHash;
   private Boolean   singleAccessOnly;
   /**
    * Required by validate, which checks only that it is non-null.
    */
   private Integer   notifyDonorMode;
   /**
    * Retention in minutes; may be null, which getRetentionMillis treats as 0 and toString prints
    * as null.
    */
   private Integer   retentionPeriod;
   /**
    * Permission flags; validate requires all three to be non-null, and toString unboxes them.
    */
   private Boolean   canRead;
   private Boolean   canWrite;
   private Boolean   canDelete;
   private String    description6;

   /** Usage flag, not one of the persisted attributes. */
   private boolean used;

   //################################################################################################

   private static final String[] attributeNames =
   {
      "DateCreated",    "Secret",       "DonorSecSignId", "SdeDocumentId", "SdeMessageId",
      "folderId", "PasswordHash",   "canRead",
      "canWrite",          "canDelete",    "SingleAccessOnly", "NotifyDonorMode","RetentionPeriod"
   };
   /**
    * Every instance hands back the same static array.
    */
   @Override
   public String[] defAttributes(){ return attributeNames; }

   //################################################################################################

   /** SecSignId may have a length of up to 255 characters
    * Exactly one out of SdeDocumentId, SdeMessageId and folderId must have a value.
    */
   @Override
   public void validate() throws LengthLimitException
   {
      // Checks run in a fixed order and the first failure throws, so an object with several
      // problems reports only the earliest one.
      String secsignid = getDonorSecSignId();
      if(secsignid  == null)
         throw new LengthLimitException(this, "DonorSecSignId", BoErrorType.REQUIRED);
      // The limit counts String length in chars: a 256-char ID fails and a 255-char ID passes.
      if(secsignid.length() > 255)
         throw new LengthLimitException(this, "DonorSecSignId", BoErrorType.TOO_LONG);

      // The three permission flags and the two access settings are checked only for presence, not
      // for any particular value.
      if(getCanRead() == null)
         throw new LengthLimitException(this, "canRead", BoErrorType.REQUIRED);
      if(getCanWrite() == null)
         throw new LengthLimitException(this, "canWrite", BoErrorType.REQUIRED);
      if(getCanDelete() == null)
         throw new LengthLimitException(this, "canDelete", BoErrorType.REQUIRED);

      if(getSingleAccessOnly() == null)
         throw new LengthLimitException(this, "SingleAccessOnly", BoErrorType.REQUIRED);
      if(getNotifyDonorMode() == null)
         throw new LengthLimitException(this, "NotifyDonorMode", BoErrorType.REQUIRED);

      // A null hash is allowed, and so is a hash whose bytes are null; only a byte array longer
      // than 75 fails.
      ByteKey phString = getPasswordHash();
      if (phString != null)
      {
         byte[] ba = phString.getBytes();
         if(null != ba && ba.length > 75)
            throw new LengthLimitException(this, "PasswordHash", BoErrorType.TOO_LONG);
      }

      // Unlike the hash, the secret is required, and both the missing-bytes case and the over-75
      // case are reported under the name Buffer rather than Secret.
      ByteKey keyBS = getSecret();
      if(keyBS == null)
         throw new LengthLimitException(this, "Secret", BoErrorType.REQUIRED);

      byte[] ba = keyBS.getBytes();
      if(null == ba)
         throw new LengthLimitException(this, "Buffer", BoErrorType.REQUIRED);

      if(ba.length > 75)
         throw new LengthLimitException(this, "Buffer", BoErrorType.TOO_LONG);

      // Counts how many targets are set: folderId=7 alone gives nc=1 and passes, folderId=7 with
      // sdeDocumentId=3 gives nc=2 and throws, and none set gives 0 and throws.
      int nc = 0;
      if(null != getFolderId())
         ++nc;
      if(null != getSdeMessageId())
         ++nc;
      if(null != getSdeDocumentId())
         ++nc;
      if(nc != 1)
         throw new LengthLimitException(this, "Exactly one out of folderId, sdeDocumentId and sdeMessageId must have a value.", BoErrorType.REQUIRED);
   }

   //================================================================================

   public ByteKey getSecret()
   {
      return secret;
   }

   public void setSecret(ByteKey aSecret)
   {
      secret = aSecret;
   }

   /** Get the secret in string form for inclusion in shared access urls. */
   public String getSecretString()
   {
      // Needs a non-null secret, since getBytes is called on it directly; the Base64 output bytes
      // are read as UTF-8 into a String before URL encoding.
      byte[] k = Base64Codec.encode(getSecret().getBytes(), false);
      return StringUtil.urlEncodeUtf8(new String(k, StandardCharsets.UTF_8));
   }

   //================================================================================

   public String getLabel2()
   {
      return label2;
   }

   public void setLabel2(String aLabel2)
   {
      label2 = aLabel2;
   }

   //================================================================================

   public String getDonorSecSignId()
   {
      return donorSecSignId;
   }

   public void setDonorSecSignId(String aDonorSecSignId)
   {
      donorSecSignId = aDonorSecSignId;
   }

   //================================================================================

   public Long getSdeDocumentId()
   {
      return sdeDocumentId;
   }

   public void setSdeDocumentId(Long aDocumentId)
   {
      sdeDocumentId = aDocumentId;
   }

   //================================================================================

   public Long getSdeMessageId()
   {
      return sdeMessageId;
   }

   public void setSdeMessageId(Long aSdeMessageId)
   {
      sdeMessageId = aSdeMessageId;
   }

   //================================================================================

   public Long getFolderId()
   {
      return folderId;
   }

   public void setFolderId(Long aFolderId)
   {
      folderId = aFolderId;
   }

   //================================================================================

   public String getDescription3()
   {
      // Reads the same field that setDescription4 writes.
      return description6;
   }

   public void setDescription4(String aDescription)
   {
      description6 = aDescription;
   }

   //================================================================================

   public ByteKey getPasswordHash()
   {
      return passwordHash;
   }

   public void setPasswordHash(ByteKey aPasswordHash)
   {
      passwordHash = aPasswordHash;
   }

   //================================================================================

   public Boolean getSingleAccessOnly()
   {
      return singleAccessOnly;
   }

   public void setSingleAccessOnly(Boolean aSingleAccessOnly)
   {
      singleAccessOnly = aSingleAccessOnly;
   }

   //================================================================================

   public Boolean getCanRead()
   {
      return canRead;
   }

   public void setCanRead(Boolean aCanRead)
   {
      canRead = aCanRead;
   }

   public Boolean getCanWrite()
   {
      return canWrite;
   }

   public void setCanWrite(Boolean aCanWrite)
   {
      canWrite = aCanWrite;
   }

   //================================================================================

   public Boolean getCanDelete()
   {
      return canDelete;
   }

   public void setCanDelete(Boolean aCanDelete)
   {
      canDelete = aCanDelete;
   }

   //================================================================================

   public Integer getNotifyDonorMode()
   {
      return notifyDonorMode;
   }

   public void setNotifyDonorMode(Integer aNotifyDonorMode)
   {
      notifyDonorMode = aNotifyDonorMode;
   }

   //================================================================================

   public Integer getRetentionPeriod() {return retentionPeriod;}

   /** get the retention period converted from integer minutes to long millis. */
   public long getRetentionMillis()
   {
      // Null means no retention and yields 0.
      if (retentionPeriod == null)
         return 0L;

      // The cast to long happens before the multiply, so large minute counts do not overflow int:
      // 1440 minutes gives 1440 * 60000 = 86,400,000 ms.
      return (long)retentionPeriod * (60L*1000L);
   }

   public void setRetentionPeriod(Integer retention){retentionPeriod = retention;}

   //================================================================================

   public boolean isUsed()
   {
      return used;
   }

   public void setUsed(boolean aUsed)
   {
      used = aUsed;
   }

   //================================================================================

   @Override
   public String toString()
   {
      // Each target id that is set is appended straight after the donor part. singleAccessOnly and
      // the three permission flags are unboxed here, so they must be non-null, as validate
      // demands.
      StringBuilder sbs = new StringBuilder("Shared access ID=").append(this.getId()).append(" of ")
         .append(this.getStartDate()).append(" granted by SecSign ID \"").append(donorSecSignId).append("\" ");

      if(null != sdeDocumentId)
         sbs.append("for docID=").append(sdeDocumentId);

      if(null != sdeMessageId)
         sbs.append("for msgID=").append(sdeMessageId);

      if(null != folderId)
         sbs.append("for folderID=").append(folderId);

      sbs.append(" for ").append(singleAccessOnly ? "single" : "multiple").append(" access to");

      sbs.append(canRead ? " read" : "").append(canWrite ? " write" : "").append(canDelete ? " delete" : "");

      sbs.append(" with retention period=").append(retentionPeriod).append(" mins");

      return sbs.toString();
   }

   /** The link that opens the shared content, set by the portal service; not stored. */
   private String url;

   public String getUrl()
   {
      return url;
   }

   public void setUrl(String url)
   {
      this.url = url;
   }

   /** The content is listed to whoever may read it; a link that only lets others write is an upload box. */
   public boolean isListContent()
   {
      // Boolean.TRUE.equals makes a null canRead count as false.
      return Boolean.TRUE.equals(getCanRead());
   }

   /** When the object was created (attribute "DateCreated"). */
   private java.util.Date dateCreated;

   public java.util.Date getDateCreated() {
      return dateCreated;
   }

   public void setDateCreated(java.util.Date dateCreated) {
      this.dateCreated = dateCreated;
   }
}// end of SharedAccess
