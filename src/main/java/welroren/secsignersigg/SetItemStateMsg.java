package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for sending to set a item state to another state
 */
public class SetItemStateMsg extends PortalDesktopResultCodeMsg
{
  /**
   * The item(message etc.) to be deleted or undeleted.
   */
  private long itemId;

  /**
   * The new state flag of the item.
   */
  private boolean flag;
  
  /**
   * The type of the item that shall be set to a flag
   */
  private int type;

  /**
   * Constructor.
   * @param sessionId session id on which this message is expected
   */
  public SetItemStateMsg(int sessionId)
  {
    // Type code 2024 and version 1. The fields after the base header are item id, flag and type,
    // in that order.
    super(2024, 1, sessionId);
  }

  @Override
  public int parse(Sequence seq) throws ParseException
  {
    int index = super.parse(seq);
    Asn1Object param;
    // Each field must have the expected element type, or the whole message is rejected.
    param = seq.getElement(index++);
    if (param instanceof AsnInteger)
    {
      this.itemId = ((AsnInteger)param).toBigInteger().longValue();
    }
    else
    {
      throw new ParseException("Parameter 'itemId' is not of type ASNInteger", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof AsnBoolean)
    {
      this.flag = ((AsnBoolean)param).getValue();
    }
    else
    {
      throw new ParseException("Parameter 'newName' is not of type ASNBoolean", 0);
    }

    param = seq.getElement(index++);
    if (param instanceof AsnInteger)
    {
      // The item type is narrowed with intValue, so only the low 32 bits are kept.
      this.type = ((AsnInteger)param).toBigInteger().intValue();
    }
    else
    {
      throw new ParseException("Parameter 'type' is not of type ASNInteger", 0);
    }
    
    return index;
  }

  @Override
  public void writeFields(Sequence seq) throws ParseException
  {
    super.writeFields(seq);
    // This layout matches SetDeletedFlagMsg: an integer, a boolean, then an integer.
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.itemId)));
    seq.addElement(AsnBoolean.valueOf(this.flag));
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.type)));
  }

  /**
   * @param itemId the itemId to set
   */
  public void setItemId(long itemId)
  {
    this.itemId = itemId;
  }

  /**
   * @param flag the flag to set
   */
  public void setFlag(boolean flag)
  {
    this.flag = flag;
  }
  
  /**
   * @param type the type to set
   */
  public void setType(int type)
  {
    this.type = type;
  }
}
