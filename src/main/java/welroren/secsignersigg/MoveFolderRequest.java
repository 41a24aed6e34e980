/*
 * Counterpart carrying a folder ID and a new parent folder ID on top of the
 * PortalDesktopResultCodeMsg fields. The two setters fill the IDs before writeFields appends them
 * in order. parse reads them back from the two elements after the base fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class MoveFolderRequest extends PortalDesktopResultCodeMsg
{
  // Private members
  private long folderId;
  private long newParentFolderId;


  /**
   * Constructor
   *
   * @param noException  Don't raise exception
   */
  public MoveFolderRequest(final int noException)
  {
    // The fixed values 2020 and 1 are passed to the base constructor together with the caller's
    // exception flag.
    super(2020, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      this.folderId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'folderId' is not of type ASNInteger", 0);
    // Both elements are integers, so only their position distinguishes the moved folder from its
    // new parent.
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      this.newParentFolderId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'newParentFolderId' is not of type ASNInteger", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.newParentFolderId)));
  }

  /**
   * Set folderID
   * 
   * @param folderId  FolderID to use
   */
  public void setFolderId(final long folderId)
  {
    this.folderId = folderId;
  }

  /**
   * Set newParentFolderId
   * 
   * @param newParentFolderId  New parent folder id
   */
  public void setNewParentFolderId(final long newParentFolderId)
  {
    this.newParentFolderId = newParentFolderId;
  }
}
