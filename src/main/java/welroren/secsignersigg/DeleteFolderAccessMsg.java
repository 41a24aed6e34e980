/*
 * Message naming a folder, a SecSignId to remove from it and a group ID, carried after the
 * PortalRequestMessage base fields. parse and writeFields handle the three values in the same
 * fixed order (folder ID, SecSignId string, group ID), and the getters expose what parse decoded.
 * Changing the order in one method without the other breaks round-tripping.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteFolderAccessMsg extends PortalRequestMessage
{
  // Private member  
  private long folderId;
  private String secSignIdToRemove;
  private long secSignIdGroupId;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public DeleteFolderAccessMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "DeleteFolderAccessMsg";
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    // Each field is checked and assigned in turn. If a later element has the wrong type, the
    // fields already read keep their new values, so a failed parse can leave the object partly
    // updated.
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
    // The third element must again be an integer. For example, elements [7, "id", 3] after the
    // base fields give folderId 7 and secSignIdGroupId 3, and the method returns an index three
    // past where the base class stopped.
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
    // Elements are appended in the exact order parse expects them; both IDs are widened to
    // BigInteger so no long value is lost.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.folderId)));
    sequence.addElement(new TeletexString(this.secSignIdToRemove));
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.secSignIdGroupId)));
  }

  /**
   * Get folderID
   * 
   * @return Current folderID
   */
  public long getFolderId()
  {
    return this.folderId;
  }

  /**
   * Get secSignIdToRemove
   * 
   * @return Current secSignIdToRemove
   */
  public String getSecSignIdToRemove()
  {
    return this.secSignIdToRemove;
  }

  /**
   * Get secSignIdGroupId
   * 
   * @return Current secSignIdGroupId
   */
  public long getSecSignIdGroupId()
  {
    return this.secSignIdGroupId;
  }
}
