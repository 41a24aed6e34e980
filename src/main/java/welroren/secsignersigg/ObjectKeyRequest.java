/*
 * Carries one object key string on top of the PortalDesktopResultCodeMsg fields. setObjectKey
 * fills it before writeFields appends it as a TeletexString, and parse reads it back from the
 * element after the base fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectKeyRequest extends PortalDesktopResultCodeMsg
{
 // Private members
  private String objectKey;


  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public ObjectKeyRequest(final int noException)
  {
    // The fixed values 2059 and 1 go to the base constructor along with the caller's flag.
    super(2059, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      // Only a TeletexString element is accepted; any other element throws before objectKey
      // changes.
      this.objectKey = object.toString();
    }
    else
      throw new ParseException( "Parameter 'objectKey' is not of type ASNUTF8String", 0 );
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new TeletexString(this.objectKey));
  }

  /**
   * Set objectKey
   * 
   * @param objectKey  ObjectKey to use
   */
  public void setObjectKey(final String objectKey )
  {
    this.objectKey = objectKey;
  }
}
