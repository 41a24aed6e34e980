/*
 * Carries a request for an auth session that holds a single user ID string after the base request
 * fields. parse reads it with a type check, and writeFields writes it back in the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RequestAuthSessionMsg extends PortalRequestMessage
{

  public RequestAuthSessionMsg(int type, int version)
  {
    super(type, version);
  }

  private String userId;

  @Override
  public String getMessageName()
  {
    return "RequestAuthSessionMsg";
  }

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof TeletexString))
    {
      throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
    }
    this.userId = tmp.toString();

    // Returns the index just past the user ID.
    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new TeletexString(this.userId));
  }

  public String getUserId()
  {
    return this.userId;
  }

}
