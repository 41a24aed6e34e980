package welroren.secsignersigg;

import java.text.ParseException;

import welroren.user.bo.UserCertificate;

/**
 * Message for sending a result if a client have set the encryption certificate.
 * Version is given with it's version number.
 */
public class SetEncryptionCertificateResultMsg extends PortalDesktopResultCodeMsg
{
  /**
   * Certificate that will be set for logged in user.
   */
  private UserCertificate certificate;
  
  /**
   * Constructor.
   * @param sessionId session id on which this message is expected
   */
  public SetEncryptionCertificateResultMsg(int sessionId)
  {
    // Type code 2112 and version 1; this class overrides only writeFields, not parse.
    super(2112, 1, sessionId);
  }
  
  @Override
  public String getMessageName()
  {
    return "SetEncryptionCertificateResultMsg";
  }

  @Override
  public void writeFields(Sequence seq) throws ParseException
  {
    super.writeFields(seq);
    
    // The certificate is optional. When it is set it is written as an implicitly tagged element
    // with tag 0; when it is absent, nothing follows the base fields.
    if (null != this.certificate)
    {
      seq.addElement( new DERTaggedObject(encodeCertificate(this.certificate), 0, false));
    }
  }
  
  public void setCertificate(UserCertificate certificate)
  {
    this.certificate = certificate;
  }
}
