/*
 * Message announcing an upload: it carries a filename, a file size, a target folder, an attachment
 * identifier, a part count and an optional base document ID after the PortalRequestMessage base
 * fields. parse reads five required elements in wire order, then the optional one only if the
 * sequence has more elements. writeFields always appends all six in the same order. The getters
 * are declared in a different order from the wire layout, so the layout must be checked against
 * parse and writeFields, not against the getters.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class InitiateUploadMsg extends PortalRequestMessage
{
  // Private members
  private String filename;
  private long filesize;
  private long folderId;
  /**
   * Stays at 0 on a fresh object when the optional element is absent. On a reused object it keeps
   * the value from an earlier parse.
   */
  private long baseSdeDocumentId;
  private int noOfParts;
  private String msgAttachmentIdentifier;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public InitiateUploadMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "InitiateUploadMsg";
  }

  /**
   * Get Filename
   * 
   * @return Current Filename
   */
  public String getFilename()
  {
    return this.filename;
  }

  /**
   * Get Filesize
   * 
   * @return Current Filesize
   */
  public long getFilesize()
  {
    return this.filesize;
  }

  /**
   * Get FolderId
   * 
   * @return Current FolderId
   */
  public long getFolderId()
  {
    return this.folderId;
  }

  /**
   * Get BaseSdeDocumentId
   * 
   * @return Current BaseSdeDocumentId
   */
  public long getBaseSdeDocumentId()
  {
    return this.baseSdeDocumentId;
  }

  /**
   * Get NoOfParts
   * 
   * @return Current NoOfParts
   */
  public int getNoOfParts()
  {
    return this.noOfParts;
  }

  /**
   * Get MsgAttachmentIdentifier
   * 
   * @return Current MsgAttachmentIdentifier
   */
  public String getMsgAttachmentIdentifier()
  {
    return this.msgAttachmentIdentifier;
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    // Required order on the wire is filename, filesize, folderId, msgAttachmentIdentifier,
    // noOfParts. Any type mismatch throws, and fields set before the mismatch keep their new
    // values.
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      this.filename = object.toString();
    }
    else
      throw new ParseException( "Parameter 'filename' is not of type ASNUTF8String", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      this.filesize = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'filesize' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      this.folderId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'folderId' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      this.msgAttachmentIdentifier = ((TeletexString)object).toString();
    }
    else
      throw new ParseException( "Parameter 'msgAttachmentIdentifier' is not of type ASNUTF8String", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // The part count uses intValue, so only the low 32 bits of the encoded integer survive.
      this.noOfParts = ((AsnInteger)object).toBigInteger().intValue();
    }
    else
      throw new ParseException( "Parameter 'noOfParts' is not of type ASNInteger", 0);
    //optional parameters
    if (sequence.size() > index)
    {
      // The optional element is read only when elements remain. For example, if the base fields
      // end at index 4 and the size is 9, all five required elements are used and nothing more is
      // read; a size of 10 also reads baseSdeDocumentId.
      object = sequence.getElement(index++);
      if (object instanceof AsnInteger)
      {
        this.baseSdeDocumentId = ((AsnInteger)object).toBigInteger().longValue();
      }
      else
        throw new ParseException( "Parameter 'baseSdeDocumentId' is not of type ASNInteger", 0);
    }
    // The returned index points past the optional element only when that element was present.
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new TeletexString(this.filename));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.filesize)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    // The attachment identifier goes fourth, before the part count, matching the order parse
    // expects.
    sequence.addElement(new TeletexString(this.msgAttachmentIdentifier));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.noOfParts)));
    //optional parameters
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.baseSdeDocumentId)));
  }
}
