/*
 * Counterpart carrying a draft ID on top of the PortalDesktopResultCodeMsg fields. The caller sets
 * it with setDraftId before calling writeFields, which appends it as an ASN.1 integer; parse reads
 * the integer from the element after the base fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteDraftRequest extends PortalDesktopResultCodeMsg
{
  // Private members
  private long draftId;


  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public DeleteDraftRequest(final int noException)
  {
    super(2072, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // The integer is narrowed with longValue, which keeps the low 64 bits of values that do not
      // fit in a long.
      this.draftId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'draftId' is not of type ASNInteger", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.draftId)));
  }

  /**
   * Set draftId
   * 
   * @param draftId  DraftId to use
   */
  public void setDraftId(final long draftId)
  {
    this.draftId = draftId;
  }
}
