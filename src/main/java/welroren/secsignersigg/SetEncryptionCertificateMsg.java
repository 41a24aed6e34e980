/*
 * Carries one encryption certificate as raw bytes in an OctetString after the PortalRequestMessage
 * fields; parse reads it and writeFields appends it.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

/**
 * Message for setting the encryption certificate.
 */
public class SetEncryptionCertificateMsg extends PortalRequestMessage
{
  /**
   * Encryption certificate in bytes to be set.
   */
  private byte[] encryptionCertificate;

  public SetEncryptionCertificateMsg(int typeCode, int version)
  {
    super(typeCode, version);
  }

  @Override
  public String getMessageName()
  {
    return "SetEncryptionCertificateMsg";
  }

  @Override
  public int parse(Sequence seq) throws ParseException
  {
    int index = super.parse(seq);
    Asn1Object param;

    param = seq.getElement(index++);
    if (param instanceof OctetString)
    {
      // If reading the octet value throws IOException, the error is logged and parse still returns
      // the advanced index, leaving encryptionCertificate at its previous value, which is null on
      // a fresh message.
      try
      {
        this.encryptionCertificate = ((OctetString)param).getValue();
      }
      catch (IOException e)
      {
        Logger.logException(e);
      }
    }
    else
    {
      throw new ParseException("Parameter 'param' is not of type ASNOctetString", 0);
    }
    return index;
  }

  @Override
  public void writeFields(Sequence seq) throws ParseException
  {
    super.writeFields(seq);

    seq.addElement(new OctetString(this.encryptionCertificate));
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getEncryptionCertificate()
  {
    return this.encryptionCertificate;
  }

}
