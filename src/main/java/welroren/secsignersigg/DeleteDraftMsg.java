/*
 * Message holding one draft ID after the PortalRequestMessage base fields. parse reads it as an
 * ASN.1 integer from the first element after the base fields, and writeFields appends it in the
 * same position, so a write followed by a parse round-trips the ID.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteDraftMsg extends PortalRequestMessage
{
  // Private members
  private long draftId;


  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public DeleteDraftMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "DeleteDraftMsg";
  }

  /**
   * Get DraftID
   * 
   * @return Current DraftID
   */
  public long getDraftId()
  {
    return this.draftId;
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnInteger)
    {
      // BigInteger.longValue keeps only the low 64 bits, so an encoded ID outside the long range
      // would come back with a different value instead of raising an error.
      this.draftId = ((AsnInteger)object).toBigInteger().longValue();
    }
    else
      throw new ParseException( "Parameter 'draftID' is not of type ASNInteger", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    // The long is widened to a BigInteger, so every long value encodes exactly and parses back
    // unchanged.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.draftId)));
  }
}
