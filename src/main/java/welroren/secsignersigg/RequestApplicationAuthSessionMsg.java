/*
 * Carries a request for an application auth session: the user ID, application ID and application
 * name, each a string element following the base request fields. parse type-checks and reads the
 * three strings in that order, and writeFields appends them in the same order. The getters return
 * what was read, and the caller supplies the message type and version.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RequestApplicationAuthSessionMsg extends PortalRequestMessage
{

  public RequestApplicationAuthSessionMsg(int type, int version)
  {
    super(type, version);
  }

  private String userId;
  private String applicationId;
  private String applicationName;

  @Override
  public String getMessageName()
  {
    return "RequestApplicationAuthSessionMsg";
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
    // Each of the three strings must be a TeletexString element; any other type aborts parsing
    // with a ParseException at offset 0.
    this.userId = tmp.toString();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof TeletexString))
    {
      throw new ParseException("Parameter 'applicationID' is not of type ASNUTF8String", 0);
    }
    this.applicationId = tmp.toString();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof TeletexString))
    {
      throw new ParseException("Parameter 'applicationName' is not of type ASNUTF8String", 0);
    }
    this.applicationName = tmp.toString();

    // Returns the index three elements past the base fields, just after applicationName.
    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new TeletexString(this.userId));
    sequence.addElement(new TeletexString(this.applicationId));
    sequence.addElement(new TeletexString(this.applicationName));
  }

  public String getUserId()
  {
    return this.userId;
  }

  public String getApplicationId()
  {
    return this.applicationId;
  }

  public String getApplicationName()
  {
    return this.applicationName;
  }

}
