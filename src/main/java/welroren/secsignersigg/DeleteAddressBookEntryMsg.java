/*
 * Message holding a single SecSignId string on top of the PortalRequestMessage base fields. parse
 * reads the string from the element right after those the base class consumed, and writeFields
 * appends it after the base fields, so both methods must keep the same element order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DeleteAddressBookEntryMsg extends PortalRequestMessage
{
  // Private members
  private String secSignId = null;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public DeleteAddressBookEntryMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "DeleteAddressBookEntryMsg";
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    // super.parse returns the index of the first element it did not use. Reading there and
    // post-incrementing lets this method return the position just past its own field.
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      // Only a TeletexString element is accepted; any other element type aborts the parse before
      // secSignId is set.
      this.secSignId = object.toString();
    }
    else
      throw new ParseException( "Parameter 'describedSecSignId' is not of type ASNUTF8String", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new TeletexString(this.secSignId));
  }

  /**
   * Get SecSignId
   *  
   * @return Current SecSignId
   */
  public String getSecSignId()
  {
    return this.secSignId;
  }
}
