package welroren.secsignersigg;

import java.text.ParseException;

public class IsisReqCert extends CertificateExtension
{
  private X509Cert publicKeyCertificate;
  private AltCertificateParser attributeCertificate;
  

  /**
   * Tag [0] carries a public key certificate, [1] an attribute certificate, each as DER bytes
   * inside an OCTET STRING; other tags throw.
   */
  public IsisReqCert(ObjectIdentifier oid, boolean critical, Asn1Object value)
    throws ParseException, java.io.IOException
  {
    this.oid = oid;
    this.critical = critical;
    this.value = value;

    if (value instanceof DERTaggedObject)
    {
      DERTaggedObject pTagged = (DERTaggedObject)value;
      int certType = pTagged.getTagNumber();
      if ((certType < 0) || (certType > 1))
      {
        // The tag number is also used as the error offset.
        throw new ParseException("Unknown tag in isis-req-cert: " + certType, certType); 
      }
      byte[] cert = ((OctetString)pTagged.asExplicit()).getContent();
      switch (certType)
      {
        case 0:
          publicKeyCertificate = new X509Cert(cert);
          break;
        case 1:
          attributeCertificate = new AltCertificateParser(cert);
          break;
      } // switch
    }
    else
    {
      // incorrect encoding
      publicKeyCertificate = new X509Cert((Sequence)value);
    }
  } // constructor


  /**
   * Builds a non-critical extension from a certificate; the tag follows the runtime type, so
   * exactly one certificate field is set.
   */
  public IsisReqCert(CertificateBase cert)
    throws ParseException
  {
    this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_10);
    this.critical = false;
    byte[] certBytes = cert.getEncoded();
    OctetString octetString = new OctetString(certBytes);
    if (cert instanceof X509Cert)
    {
      // 0: X509 certificate
      value = new DERTaggedObject(octetString, 0, false);
      publicKeyCertificate = (X509Cert)cert;
    }
    else if (cert instanceof AltCertificateParser)
    {
      // 1: ACert certificate
      value = new DERTaggedObject(octetString, 1, false);
      attributeCertificate = (AltCertificateParser)cert;
    }
    else
    {
      throw new ParseException("certType " + cert.getClass().getName(), 0);
    }
  } // constructor


  /**
   * certType 1 maps to tag [0] and 2 to tag [1], both with an empty OCTET STRING; neither
   * certificate field is set, so toIndentedString prints no certificate.
   */
  public IsisReqCert(int certType)
    throws ParseException
  {
    this.oid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_10);
    this.critical = false;
    OctetString octetString = new OctetString(new byte[0]);
    switch (certType)
    {
      case 1:
        // 0: X509 certificate
        value = new DERTaggedObject(octetString, 0, false);
        break;
      case 2:
        value = new DERTaggedObject(octetString, 1, false);
        break;
      default:
        throw new ParseException("certType " + certType, 0);
    }
  } // constructor


  /** get the public key certificate (null if attributeCertificate is not null).
   * 
   */
  public X509Cert getPublicKeyCertificate()
  {
    return publicKeyCertificate;
  } // getPublicKeyCertificate



  /** output extension to string.
   * 
   * @param indent string to prepend to each line
   */
  @Override
  public String toIndentedString(String indent, boolean withIndent)
    throws java.text.ParseException
  {
    final String indent2 = indent + "    ";
    StringBuilder sb = new StringBuilder();
    if (withIndent)
    {
      sb.append(indent);
    }
    sb.append("{\n");
    // Either certificate field may be unset; an unset field is not printed.
    if (null != publicKeyCertificate)
    {
      sb.append(indent2 + "publicKeyCertificate = " + publicKeyCertificate.toIndentedString(indent2, true) + '\n');
    }
    else if (null != attributeCertificate)
    {
      sb.append(indent2 + "attributeCertificate = " + attributeCertificate.toIndentedString(indent2, true) + '\n');
    }
    sb.append(indent + "}");
    return sb.toString();
  } // toIndentedString
  
}
