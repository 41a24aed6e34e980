/*
 * Carries one object key string on top of the PortalDesktopResultCodeMsg fields. Its layout
 * matches ObjectKeyRequest, but the base constructor receives 2050 instead of 2059. setObjectKey
 * fills the key before writeFields appends it; parse reads it from the element after the base
 * fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectKeyResponse extends PortalDesktopResultCodeMsg
{
  // Private members
  private String objectKey;


  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public ObjectKeyResponse(final int noException)
  {
    super(2050, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof TeletexString)
    {
      // A non-TeletexString element throws, leaving any earlier key in place.
      this.objectKey = object.toString();
    }
    else
      throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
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
   * @param objectKey  ObjectKey to set
   */
  public void setObjectKey(final String objectKey)
  {
    this.objectKey = objectKey;
  }
}
