package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * This message contains the draft ID.
 */
public class DraftIdMsg extends PortalDesktopResultCodeMsg
{
  /**
   * The draft ID that was created.
   */
  private long draftId;
  
  /**
   * Constructor.
   * @param resultCode The result code for this message. 
   */
  public DraftIdMsg(int resultCode)
  {
    // Message id 2070, version 1. The draft ID follows the result code fields of the superclass.
    super(2070, 1, resultCode);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int pos = super.parse(sequence);
    
    Asn1Object tmp = sequence.getElement(pos++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'draftId' is not of type ASNInteger", 0);
    }
    // Values that do not fit into a long are truncated by longValue() without any error.
    this.draftId = ((AsnInteger)tmp).toBigInteger().longValue();
    
    return pos;
  }
  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    // The draft ID is written in the same position that parse() reads it from.
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.draftId)));
  }


  /**
   * @param draftId the draftId to set
   */
  public void setDraftId(long draftId)
  {
    this.draftId = draftId;
  }

}
