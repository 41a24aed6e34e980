/*
 * Message carrying a timestamp and a user-actions flag after the PortalRequestMessage base fields.
 * parse expects an AsnTime followed by an AsnBoolean, and writeFields appends them in that order.
 * Swapping the two in one method alone would make every parse fail on the type check.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

public class GetUserHistoryMsg extends PortalRequestMessage
{
  // Private members
  private Date timeStamp;
  private boolean userActions;

  /**
   * Constructor
   * 
   * @param nonExpectedCodeIndex  Non-expected code index
   * @param noException           Don't raise exception
   */
  public GetUserHistoryMsg(final int nonExpectedCodeIndex, final int noException)
  {
    super(nonExpectedCodeIndex, noException);
  }

  @Override
  public String getMessageName()
  {
    return "GetUserHistoryMsg";
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    // The timestamp is decoded first. A non-AsnTime element throws before userActions is touched.
    if (object instanceof AsnTime)
    {
      this.timeStamp = ((AsnTime)object).getDate();
    }
    else
      throw new ParseException( "Parameter 'timeStamp' is not of type ASNTime", 0);
    object = sequence.getElement(index++);
    if (object instanceof AsnBoolean)
    {
      // getValue supplies the primitive flag stored in userActions.
      this.userActions = ((AsnBoolean)object).getValue();
    }
    else
      throw new ParseException( "Parameter 'userActions' is not of type ASNBoolean", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    // The Date is passed to AsnTime together with a fixed true argument; the flag's effect is
    // defined by AsnTime.
    sequence.addElement(new AsnTime(this.timeStamp, true));
    sequence.addElement(AsnBoolean.valueOf(this.userActions));
  }

  /**
   * Get TimeStamp
   * 
   * @return Current TimeStamp
   */
  public Date getTimeStamp()
  {
    return this.timeStamp;
  }

  /**
   * Get UserActions
   * 
   * @return Current UserActions
   */
  public boolean getUserActions()
  {
    return this.userActions;
  }
}
