/*
 * Carries the reply to an application auth session request: the inherited result code, then a
 * session ID, an expiration date, pass icon bytes, a user ID and an application ID, as one ASN.1
 * sequence. parse reads these fields in a fixed order after the elements the superclass consumes.
 * writeFields appends them in the same order, so a change to one method must be mirrored in the
 * other. Fields are filled either by parse or through the setters before writeFields runs.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class ApplicationAuthSessionResponseMsg extends PortalDesktopResultCodeMsg
{
  public ApplicationAuthSessionResponseMsg(int resultCode)
  {
    // Passes 3001 as the message ID and 1 as the version to the result-code base class, which
    // stores resultCode and writes it first in writeFields.
    super(3001, 1, resultCode);
  }

  private long authSessionId;
  private Date expirationDate;
  private byte[] passIcons;
  private String userId;
  private String applicationId;

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    // The superclass reads its own leading fields, ending with the result code, and returns the
    // index of the first element that belongs to this class.
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
    }
    // longValue keeps only the low 64 bits of the integer, so a value wider than a long is not
    // rejected here.
    this.authSessionId = ((AsnInteger)tmp).toBigInteger().longValue();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnTime))
    {
      throw new ParseException("Parameter 'expirationDate' is not of type ASNTime", 0);
    }
    this.expirationDate = ((AsnTime)tmp).getDate();

    tmp = sequence.getElement(i++);
    if (!(tmp instanceof OctetString))
    {
      throw new ParseException("Parameter 'passIcons' is not of type ASNOctetString", 0);
    }
    try
    {
      this.passIcons = ((OctetString)tmp).getValue();
    }
    catch (IOException e)
    {
      Logger.logException(e);
      // The IOException is logged and then rethrown as a ParseException with offset 0, so callers
      // deal with a single exception type.
      throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
    }

    tmp = sequence.getElement(i++);
    // userId and applicationId are taken from each element's toString form, and writeFields writes
    // both back as TeletexString elements.
    this.userId = tmp.toString();

    tmp = sequence.getElement(i++);
    this.applicationId = tmp.toString();

    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionId)));
    sequence.addElement(new AsnTime(this.expirationDate, true));
    sequence.addElement(new OctetString(this.passIcons));
    sequence.addElement(new TeletexString(this.userId));
    sequence.addElement(new TeletexString(this.applicationId));
  }

  public void setAuthSessionId(long authSessionId)
  {
    this.authSessionId = authSessionId;
  }

  public void setExpirationDate(Date expirationDate)
  {
    this.expirationDate = expirationDate;
  }

  public void setPassIcons(byte[] passIcons)
  {
    this.passIcons = passIcons;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public void setApplicationId(String applicationId)
  {
    this.applicationId = applicationId;
  }

}
