/*
 * Response carrying a user-actions flag and a list of status history entries on top of the
 * PortalDesktopResultCodeMsg fields. writeFields appends the flag, then one nested sequence
 * holding one encoded element per entry; parse reads the flag, then rebuilds the list from that
 * nested sequence. Entry encoding and decoding are delegated to encodeStatusHistory and
 * decodeStatusHistory.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.StatusHstry;

public class GetUserHistoryResponse extends PortalDesktopResultCodeMsg
{
  // Private members
  private List<StatusHstry> statusHistory = new LinkedList<StatusHstry>();
  private boolean userActions;


  /**
   * Constructor
   * 
   * @param noException  Don't raise exception
   */
  public GetUserHistoryResponse(final int noException)
  {
    super(2106, 1, noException);
  }

  @Override
  public int parse(final Sequence sequence) throws ParseException
  {
    int index = super.parse(sequence);
    Asn1Object object = sequence.getElement(index++);
    if (object instanceof AsnBoolean)
    {
      this.userActions = ((AsnBoolean)object).getValue();
    }
    else
      throw new ParseException("Parameter 'userActions' is not of type ASNBoolean", 0);
    object = sequence.getElement(index++);
    if (object instanceof Sequence)
    {
      Sequence seq = (Sequence) object;
      // Clearing first means a repeated parse replaces the entries instead of appending to them.
      // If a later entry fails, the list keeps only the entries decoded before the failure.
      this.statusHistory.clear();
      for (int i = 0; i < seq.size(); i++)
      {
        Object object2 = seq.getElement(i);
        // Every entry must itself be a nested sequence; any other element aborts the whole parse.
        if (object2 instanceof Sequence)
        {
          Sequence seqParam = (Sequence)object2;
          this.statusHistory.add(decodeStatusHistory(seqParam));
        }
        else
          throw new ParseException("Parameter 'seqParam' is not of type ASNSequenceOrSet", 0);
      }
    }
    else
      throw new ParseException("Parameter 'seq' is not of type ASNSequenceOrSet", 0);
    return index;
  }

  @Override
  public void writeFields(final Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(AsnBoolean.valueOf(this.userActions));
    // One nested sequence holds all entries, matching the single element that parse reads after
    // the flag. With three entries, the outer sequence gains exactly two elements: the flag and
    // this sequence.
    Sequence sHistory = new Sequence(true);
    sequence.addElement(sHistory);
    for (StatusHstry entry : this.statusHistory)
    {
      sHistory.addElement(encodeStatusHistory(entry));
    }
  }

  /**
   * Set StatusHistory
   * 
   * @param statusHistory  Status history to set
   */
  public void setStatusHistory(final List<StatusHstry> statusHistory)
  {
    // The caller's list object itself is stored, so a later parse clears and refills that same
    // list.
    this.statusHistory = statusHistory;
  }

  /**
   * Set UserActions
   * 
   * @param userActions  User actions to set
   */
  public void setUserActions(final boolean userActions)
  {
    this.userActions = userActions;
  }
}
