package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Message for setting the deleted flag of an item.<br>
 * The message contains the following parameters:<br>
 * 1. param 'itemId': item id that shall be deleted or undeleted<br>
 * 2. param 'flag': flag that indicates whether to delete or undelete<br>
 * 3. param 'type': type of the item
 */
public class SetDeletedFlagMsg extends PortalRequestMessage
{
  /**
   * Item id as read from the message; a value too large for a long is truncated by longValue.
   */
  private long itemId;

  private boolean flag;

  private int type;

  public SetDeletedFlagMsg(int typeCode, int version)
  {
    super(typeCode, version);
  }

  @Override
  public String getMessageName()
  {
    return "SetDeletedFlagMsg";
  }

  @Override
  public int parse(Sequence seq) throws ParseException
  {
    int index = super.parse(seq);
    Asn1Object param;
    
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
    // The error text names 'newName', but this check is for the delete or undelete flag.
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
      // intValue keeps only the low 32 bits of the type.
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
    // The fields are written in the order item id, flag, type. Parse depends on this order.
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.itemId)));
    seq.addElement(AsnBoolean.valueOf(this.flag));
    seq.addElement(new AsnInteger(BigInteger.valueOf(this.type)));
  }

  public long getItemId()
  {
    return this.itemId;
  }

  public boolean getFlag()
  {
    return this.flag;
  }
  public int getType()
  {
    return this.type;
  }
}
