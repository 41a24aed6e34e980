/*
 * Counterpart carrying one SecSignId on top of the PortalDesktopResultCodeMsg fields. A sender
 * calls setSecSignId and then writeFields, which appends the string after the base fields; parse
 * reads it back from the element following those fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DeleteAddressBookEntryRequest extends PortalDesktopResultCodeMsg
{
  // Private members
  private String secSignId = null;


  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public DeleteAddressBookEntryRequest(final int noException)
  {
    // The fixed values 2084 and 1 are handed to the base constructor together with the caller's
    // exception flag.
    super(2084, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      // A non-TeletexString element throws, leaving any earlier secSignId in place.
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
   * Set secSignId
   * 
   * @param secSignId  SecSignId to use
   */
  public void setSecSignId(final String secSignId)
  {
    this.secSignId = secSignId;
  }
}
