/*
 * Carries the reply to an auth session request: the inherited result code, followed by a session
 * ID, an expiration date and pass icon bytes as ASN.1 elements. parse and writeFields handle these
 * three fields in the same fixed order after the base fields. An element added to one method must
 * therefore be added to the other at the same position.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class AuthSessionResponseMsg extends PortalDesktopResultCodeMsg
{
  public AuthSessionResponseMsg(int resultCode)
  {
    // Message ID 2001 and version 1 go to the base class, which keeps resultCode and writes it
    // before the fields of this class.
    super(2001, 1, resultCode);
  }

  private long authSessionId;
  private Date expirationDate;
  private byte[] passIcons;

  @Override
  public int parse(Sequence sequence) throws ParseException
  {
    int i = super.parse(sequence);

    Asn1Object tmp = sequence.getElement(i++);
    if (!(tmp instanceof AsnInteger))
    {
      throw new ParseException("Parameter 'authSessionID' is not of type ASNInteger", 0);
    }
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
      throw new ParseException("Could not read PassIcons value: " + e.getMessage(), 0);
    }

    // Returns the index just past passIcons, following the same contract as super.parse.
    return i;
  }

  @Override
  public void writeFields(Sequence sequence) throws ParseException
  {
    super.writeFields(sequence);
    sequence.addElement(new AsnInteger(BigInteger.valueOf(this.authSessionId)));
    sequence.addElement(new AsnTime(this.expirationDate, true));
    // passIcons is wrapped as the array currently held, and this code makes no copy of it.
    sequence.addElement(new OctetString(this.passIcons));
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

}
