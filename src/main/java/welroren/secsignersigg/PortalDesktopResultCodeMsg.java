package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Base class for portal responses. It adds a mandatory result code and an optional server message
 * with a message type.
 */
public class PortalDesktopResultCodeMsg extends PortalRequestMessage
{

  public PortalDesktopResultCodeMsg(int resultCode)
  {
    // With only a result code, this uses message id 2008, version 1. Subclasses pass their own id
    // and version.
    this(2008, 1, resultCode);
  }
  
  protected PortalDesktopResultCodeMsg(int messageId, int version, int resultCode)
  {
    super(messageId, version);
    
    this.resultCode = resultCode; 
  }
  
  /**
   * The result state of the request.
   */
  private int resultCode;
  
  /**
   * A message from the server that may be shown to the user 
   * along with the result code.
   */
  private String serverMessage;
  
  /**
   * The type of the server message.
   */
  private int serverMessageType = 0;

  @Override
  public String getMessageName()
  {
    return "PortalDesktopResultCodeMsg";
  }

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    // The result code is the first field after the superclass fields, and subclasses read their
    // own fields from the returned position.
    int pos = super.parse(sequence);
    
    Asn1Object tmp = sequence.getElement(pos++);
    if (tmp instanceof AsnInteger)
    {
      this.resultCode = ((AsnInteger)tmp).toBigInteger().intValue();
    }
    else
    {
      throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
    }
    
    return pos;
  }

  @Override
  public void applyTagged(DERTaggedObject tagged) throws ParseException
  {
    // Tag 100 carries the server message and tag 101 its type. All other tags go to the
    // superclass.
    switch (tagged.getTagNumber())
    {
      case 100:
      {
        // 12 is the universal tag of a UTF8 string
        TeletexString tmp = (TeletexString)tagged.asImplicit(12);
        // A tag that cannot be decoded is logged and skipped rather than failing the whole parse,
        // so the fields keep their previous values.
        if (tmp != null)
        {
          this.serverMessage = tmp.toString();
        }
        else
        {
          Logger.logError("Could not parse parameter tagged as 'serverMessage'.");
        }
        
        break;
      }
      case 101:
      {
        // 10 is the universal tag of an enumerated value
        AsnEnumerated tmp = (AsnEnumerated)tagged.asImplicit(10);
        if (tmp != null)
        {
          this.serverMessageType = tmp.toBigInteger().intValue();
        }
        else
        {
          Logger.logError("Could not parse parameter tagged as 'serverMessageType'.");
        }
        
        break;
      }
      default:
      {
        super.applyTagged(tagged);
      }
    }
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.resultCode)));
  }

  
  /**
   * {@inheritDoc}
   */
  @Override
  public void writeOptionalFields(Sequence sequence)
  {
    super.writeOptionalFields(sequence);
    
    // The message type is written only together with a server message. A type without a message is
    // dropped, and the receiver then keeps its default of 0.
    if (this.serverMessage != null)
    {
      sequence.addElement(new DERTaggedObject(
          new TeletexString(this.serverMessage), 
          100, true));
      sequence.addElement(new DERTaggedObject(
          new AsnEnumerated(BigInteger.valueOf(this.serverMessageType)), 
          101, true));
    }
  }

  
  /**
   * @param resultCode The result code to set for this message.
   */
  public void setResultCode(int resultCode)
  {
    this.resultCode = resultCode;
  }

  
  /**
   * @param serverMessage The server message to set for this message.
   */
  public void setServerMessage(String serverMessage)
  {
    this.serverMessage = serverMessage;
  }

  
  /**
   * @param serverMessageType The server message type to set for this message.
   */
  public void setServerMessageType(int serverMessageType)
  {
    this.serverMessageType = serverMessageType;
  }
  
}
