/*
 * Message asking to move a folder under a new parent, with two IDs after the PortalRequestMessage
 * base fields. parse reads the folder ID and then the new parent ID as integers, and writeFields
 * appends them in that order. Swapping the two in one method alone would silently reverse the
 * move, because both elements have the same type and pass the check.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class MoveFolderMsg extends PortalRequestMessage
{
  // Private members
  private long folderId;
  private long newParentFolderId;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public MoveFolderMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "MoveFolderMsg";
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
   * Get newParentFolderId
   * 
   * @return Current newParentFolderId
   */
  public long getNewParentFolderId()
  {
    return this.newParentFolderId;
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // Both IDs are narrowed with longValue, which keeps the low 64 bits of integers outside the
      // long range.
      this.folderId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'folderId' is not of type ASNInteger", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // A wrong type here throws after folderId has already been replaced.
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
    // The folder ID is written first, then the new parent ID, matching parse.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.newParentFolderId)));
  }
}
