/*
 * Counterpart carrying a folder ID, a SecSignId to remove and a group ID on top of the
 * PortalDesktopResultCodeMsg fields. The three setters fill the values before writeFields appends
 * them as integer, string and integer. parse reads them back in that same order from the elements
 * after the base fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteFolderAccessRequest extends PortalDesktopResultCodeMsg
{
  // Private member
  private long folderId;
  private String secSignIdToRemove;
  private long secSignIdGroupId;


  /**
   * Constructor
   *
   * @param noException  Don't raise exception
   */
  public DeleteFolderAccessRequest(final int noException)
  {
    // The fixed values 2040 and 1 go to the base constructor along with the caller's exception
    // flag.
    super(2040, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    // A wrong element type at any of the three positions throws immediately. Values assigned
    // before the failure stay in the object.
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      this.folderId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'folderId' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      this.secSignIdToRemove = ((TeletexString)object).toString();
    }
    else
      throw new ParseException( "Parameter 'secSignIdToRemove' is not of type ASNUTF8String", 0);
    object = sequence.getElement(index++); 
    if (object instanceof AsnInteger)
    {
      this.secSignIdGroupId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'secSignIdGroupId' is not of type ASNInteger", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    // The write order must match parse: folder ID, then SecSignId string, then group ID.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new TeletexString(this.secSignIdToRemove));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.secSignIdGroupId)));
  }

  /**
   * Set folderID
   * 
   * @param folderId  FolderID to set
   */
  public void setFolderId(final long folderId)
  {
    this.folderId = folderId;
  }

  /**
   * Set secSignIdToRemove
   * 
   * @param secSignIdToRemove  SecSignIdToRemove to set
   */
  public void setSecSignIdToRemove(final String secSignIdToRemove)
  {
    this.secSignIdToRemove = secSignIdToRemove;
  }

  /**
   * Set secSignIdGroupId
   * 
   * @param secSignIdGroupId  SecSignIdGroupId to set
   */
  public void setSecSignIdGroupId(final long secSignIdGroupId)
  {
    this.secSignIdGroupId = secSignIdGroupId;
  }
}
