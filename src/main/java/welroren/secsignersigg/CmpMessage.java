/*
 * Builds and reads CMP PKIMessages. Both composing constructors share a private constructor that
 * fills the header and an extraCerts element holding the sender certificate. Each then inserts its
 * body at index 1 and stores a SHA-256 hash of header plus body. The caller signs that hash,
 * passes the result to setSignature, and encodes the message through the Asn1Object methods, which
 * all delegate to pkiMessage. The parsing constructors read the DER, accept only known header,
 * body and trailer tags, and record waiting, modification, key ID and certificate results. They
 * throw ParseException unless the signature verifies against the first extra certificate.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;

/**
   This class composes and parses messages conforming to RFC 4210:
   X509Cert Management Protocol, aka CMP.
   Composing both certificate requests and poll requests is supported.
*/
public class CmpMessage
  extends Asn1Object
  implements AsnMarker
{

  /**
     The contents of this message.
  */
  private Sequence pkiMessage;

  /**
   * The single element of pkiMessage: header at index 0, body at 1, then the protection and
   * extraCerts elements; the index-based inserts and the parser depend on this order.
   */
  private Sequence protectedPart;

  /**
   * Kept as a field so the composing constructors can hash it together with the body once that
   * body is built.
   */
  private Sequence pkiHeader;

  /**
   * SHA-256 of header plus body, set only by the composing constructors; the parsing constructors
   * leave it null.
   */
  private byte[] hash;

  /**
     Parsed content of the PKIBody.
  */
  private X509Cert[] certificates;

  /**
   * Set when a parsed cp reports status 3 or when a pollRep is parsed.
   */
  private boolean waiting;

  /**
   * Set when any CertResponse of a parsed cp reports status 1.
   */
  private boolean grantedWithMods;

  /**
   * Put into the header as senderKID (tag 4) when composing a poll request, or read from that
   * element when parsing; null when absent.
   */
  private byte[] senderKeyId;

  /**
     Constructor used to create a new certificate request (cr) by
     composing its content.

  @param senderCert X509Cert of the sender. Its subject is used as sender
  of the message and its public key is placed into the controls of the request.

  @param subjectTitleValue Pseudonym of the subject of the certificate to request.

  @param serNum Value used as certReqId of the request.

  @param issuerDname Issuer's distinguished name of the certificate to request.

  @param referenceValue reference value

  @param secret Used together with <code>referenceValue</code>.

  @param registrationInfo Registration information placed into the extensions.

  @param sigKey RSA public key of the certificate to request.

  @param notifyText Text placed into the extensions.

  @param senderInfoXml Sender information placed into the extensions.
  */
  public CmpMessage
  (X509Cert senderCert,
   String subjectTitleValue, BigInteger serNum,
   DistinguishedName issuerDname, String referenceValue, String secret,
   String[] registrationInfo,
   RsaPublicKey sigKey, String notifyText, String senderInfoXml)
  {
    // Header and extraCerts are built first; passing no key ID leaves senderKID out of this
    // request's header.
    this(senderCert, null);

    // pkiBody: cr
    Sequence pkiBodySeq = new Sequence(true);
    // Tag 2 marks the body as a certificate request; the parser dispatches on this same number.
    DERTaggedObject pkiBody = new DERTaggedObject(pkiBodySeq, 2, false);
    // Index 1 puts the body between the header and the extraCerts element added by the private
    // constructor, the order that computeHash and the parser expect.
    protectedPart.insertElement(pkiBody, 1);

    // certReqMsg
    Sequence certReqMsgSeq = new Sequence(true);
    pkiBodySeq.addElement(certReqMsgSeq);

    // certReq
    Sequence certReqSeq = new Sequence(true);
    certReqMsgSeq.addElement(certReqSeq);

    // certReqId
    AsnInteger certReqId = new AsnInteger(serNum);
    // serNum becomes the certReqId, the value a poll request built with the other constructor
    // carries to name this request.
    certReqSeq.addElement(certReqId);

    // certTemplate
    Sequence certTemplateSeq = new Sequence(true);
    certReqSeq.addElement(certTemplateSeq);

    // signingAlg
    AlgorithmIdentifier aid = new AlgorithmIdentifier
      (ObjectIdentifier.fromDer(ObjectIdentifier.SHA256_WITH_RSA), null);
    // Template tag 2 holds the requested signature algorithm; the parser accepts template tags 2,
    // 3, 5, 6 and 9 and rejects any other.
    certTemplateSeq.addElement(new DERTaggedObject(aid, 2, true));

    // issuer
    certTemplateSeq.addElement(new DERTaggedObject(issuerDname, 3, false));

    // subject
    DistinguishedName subjectDname = new DistinguishedName();
    subjectDname.setPseudonym(subjectTitleValue);
    // The subject name carries only the pseudonym given as subjectTitleValue.
    certTemplateSeq.addElement(new DERTaggedObject(subjectDname, 5, false));

    // publicKey
    Sequence keySeq = new Sequence(true);
    keySeq.addElement(new AlgorithmIdentifier
                      (ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION), AsnNull.INSTANCE));
    Sequence rsaKeySeq = new Sequence(true);
    rsaKeySeq.addElement(new AsnInteger(sigKey.getModulus()));
    rsaKeySeq.addElement(new AsnInteger(sigKey.getPublicExponent()));
    // The requested key is the DER of a sequence of modulus and public exponent, wrapped in
    // AsnOctetStringWithTag and placed after an RSA_ENCRYPTION identifier with a NULL parameter.
    keySeq.addElement(new AsnOctetStringWithTag((byte) 0, rsaKeySeq.getEncoded()));

    certTemplateSeq.
      addElement(new DERTaggedObject(keySeq, 6, true));

    // extensions
    Sequence extensionsSeq = new Sequence(true);
    // The extensions hold registration info, free text and sender info, in that order; the parser
    // hands each one to CertificateExtension.decodeExtension.
    certTemplateSeq.
      addElement(new DERTaggedObject(extensionsSeq, 9, true));
    // No certificates are passed to the registration info extension.
    byte[][] certs = null;
    extensionsSeq.addElement
      (new CmpRegistrationInfo(registrationInfo, certs,
                               referenceValue, secret));
    extensionsSeq.addElement(new CmpFreeText(notifyText));
    extensionsSeq.addElement(new CmpSenderInfo(senderInfoXml));


    // controls: the public key of the sender certificate
    Sequence signAsnSeq = new Sequence(true);
    // This control pairs the identifier with the sender certificate's public key, wrapped the same
    // way as the requested key.
    signAsnSeq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_5_1_6));
    Sequence signAsnKeySeq = new Sequence(true);
    signAsnSeq.addElement(signAsnKeySeq);
    signAsnKeySeq.addElement
      (new AlgorithmIdentifier
       (ObjectIdentifier.fromDer(ObjectIdentifier.RSA_ENCRYPTION), AsnNull.INSTANCE));
    signAsnKeySeq.addElement(new AsnOctetStringWithTag((byte) 0, senderCert.getEncodedPublicKey()));
    Sequence signAsnKeyInfoSeq = new Sequence(true);
    signAsnKeyInfoSeq.addElement(signAsnSeq);
    // Appended as the third certReq element; the parser reads controls only when certReq has more
    // than two elements.
    certReqSeq.addElement(signAsnKeyInfoSeq);

    // popo
    certReqMsgSeq.addElement(new DERTaggedObject(AsnNull.INSTANCE, 0, false));


    // Computed last because the hash covers the finished header and body; a change to either
    // afterwards would no longer match the signature given to setSignature.
    this.hash = computeHash(pkiHeader, pkiBody);

  } // constructor


  // ----------------------------------------------------------------------


  /**
     Constructor used to create a poll request (pollReq) for the
     certificate request having the given certReqId.
  */
  public CmpMessage
    (X509Cert senderCert,
     BigInteger serNum,
     byte[] senderKeyId)
  {
    // The key ID is passed on, so the header gains a senderKID element whenever it is non-null.
    this(senderCert, senderKeyId);

    // pkiBody: pollReq
    Sequence pkiBodySeq = new Sequence(true);
    // Tag 25 marks a poll request; the parser itself accepts only body tags 2, 3, 23 and 26.
    DERTaggedObject pkiBody = new DERTaggedObject(pkiBodySeq, 25, false);
    protectedPart.insertElement(pkiBody, 1);

    // certReqId
    Sequence pollReqSeq = new Sequence(true);
    pkiBodySeq.addElement(pollReqSeq);
    // The body is a sequence with one entry that holds only the certReqId of the request being
    // polled.
    pollReqSeq.addElement(new AsnInteger(serNum));

    // As in the request constructor, the hash is taken only after the body is in place.
    this.hash = computeHash(pkiHeader, pkiBody);

  } // constructor(senderCert, serNum, senderKeyId)


  // ----------------------------------------------------------------------


  private CmpMessage(X509Cert senderCert, byte[] senderKeyId)
  {
    // pkiMessage
    pkiMessage = new Sequence(true);
    // pkiMessage wraps protectedPart as its only element, so all later inserts go into
    // protectedPart.
    protectedPart = new Sequence(true);
    pkiMessage.addElement(protectedPart);

    // pkiHeader
    pkiHeader = new Sequence(true);
    protectedPart.addElement(pkiHeader);

    // pvno
    AsnInteger pvno = new AsnInteger(BigInteger.valueOf(2));
    // pvno 2; the parser does not read element 0 back.
    pkiHeader.addElement(pvno);

    // sender
    pkiHeader.addElement(new GeneralName(senderCert.getSubject()));

    // recipient
    pkiHeader.addElement(new GeneralName(new DistinguishedName()));

    // protectionAlg
    AlgorithmIdentifier protectionAlg = new AlgorithmIdentifier
      (ObjectIdentifier.fromDer(ObjectIdentifier.SHA256_WITH_RSA), null);
    // Header tag 1 names SHA-256 with RSA, the same algorithm the parser verifies with.
    pkiHeader.addElement
      (new DERTaggedObject(protectionAlg, 1, false));

    // senderKID
    if (null != senderKeyId)
    {
      // senderKID goes under tag 4 only when a key ID is given, so certificate request headers
      // lack it.
      pkiHeader.addElement
        (new DERTaggedObject(new OctetString(senderKeyId), 4, false));
      this.senderKeyId = senderKeyId;
    }

    // generalInfo
    Sequence polSeq = new Sequence(true);
    // generalInfo (tag 8) holds one sequence containing just this identifier and no value.
    polSeq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_4_13));
    Sequence polSeqSeq = new Sequence(true);
    polSeqSeq.addElement(polSeq);
    pkiHeader.addElement
      (new DERTaggedObject(polSeqSeq, 8, false));

    // extraCerts
    Sequence sigSeq = new Sequence(true);
    // extraCerts is tag 1 and holds the sender certificate; when parsing, the first certificate of
    // this element is the one whose key verifies the signature.
    protectedPart.addElement(new DERTaggedObject(sigSeq, 1, false));
    sigSeq.addElement(senderCert);

  } // constructor(senderCert, senderKeyId)


  // ----------------------------------------------------------------------


  public byte[] getHash()
  {
    // The digest to be signed for setSignature; null for a parsed message.
    return hash;
  }


  // ----------------------------------------------------------------------


  public void setSignature(byte[] signature)
  {
    // PKIProtection
    protectedPart.insertElement(new DERTaggedObject
                                (new AsnOctetStringWithTag((byte) 0, signature),
                                 0, false), 2);
  }


  // ----------------------------------------------------------------------


  /**
     Constructor used for parsing a message.

  @param encoded
  Set this argument to the DER encoding of the message.

  @exception ParseException
  This exception is thrown in the case of finding an unexpected element
  within the message.
  */
  public
  CmpMessage
    (byte[] encoded)
       throws ParseException, IOException
  {
    // Wraps the bytes in a stream and parses exactly as the stream constructor does.
    this(new ByteArrayInputStream(encoded));
  }


  // ----------------------------------------------------------------------


  /**
     Constructor used for parsing a message.

  @param inputStream
  The stream from which the DER encoding of the message is read.

  @exception ParseException
  This exception is thrown in the case of finding an unexpected element
  within the message.
  */
  public
  CmpMessage
    (InputStream inputStream)
       throws ParseException, IOException
  {
    // pkiMessage
    pkiMessage = (Sequence) DerParser.readDerObject(inputStream);

    // The message must be a sequence whose first element is the header, body, protection and
    // extraCerts sequence; other shapes fail with ClassCastException rather than ParseException.
    protectedPart = (Sequence) pkiMessage.getElement(0);
    pkiHeader = (Sequence) protectedPart.getElement(0);
    DERTaggedObject pkiBody = (DERTaggedObject) protectedPart.getElement(1);
    // The hash comes from the re-encoded header and body, so verification succeeds only if the
    // parsed objects encode back to the bytes that were signed.
    byte[] protectedHash = computeHash(pkiHeader, pkiBody);

    // pvno = 2

    // sender
    GeneralName sender = new GeneralName
      ((DERTaggedObject) pkiHeader.getElement(1));

    // recipient
    GeneralName recipient = new GeneralName
      ((DERTaggedObject) pkiHeader.getElement(2));

    // Elements from index 3 are optional header fields; tags 1, 4 and 8 are accepted, and any
    // other, e.g. a tag 2 element, throws 'Found a component with tag 2 in the PKIHeader.'
    for (int i = 3; i < pkiHeader.size(); i++)
    {
      DERTaggedObject header =
        (DERTaggedObject) pkiHeader.getElement(i);
      int tag = header.getTagNumber();
      switch(tag)
      {

      case 1: // protectionAlg
        header.asImplicit(16);
        break;

      case 4: // senderKID
        OctetString senderKID = (OctetString) header.asImplicit(4);
        // Kept so getSenderKeyId returns the key ID of the parsed message.
        this.senderKeyId = senderKID.getValue();
        break;

      case 8: // generalInfo
        header.asImplicit(16);
        break;

      default:
        throw new ParseException
          ("Found a component with tag " + tag
           + " in the PKIHeader.", 0);
      }
    }


    // Handled body tags are 2 (cr), 3 (cp), 23 (error) and 26 (pollRep); any other tag throws
    // after the header has been checked.
    int tag = pkiBody.getTagNumber();
    switch(tag)
    {

    case 2: // cr - certificate request
      Sequence crSeq = (Sequence) pkiBody.asExplicit();

      // Every certReqMsg is walked; element 0 of its certReq is the ID and element 1 the template.
      for (int i = 0; i < crSeq.size(); i++)
      {
        Sequence certReqMsgSeq = (Sequence) crSeq.getElement(i);
        Sequence certReqSeq = (Sequence) certReqMsgSeq.getElement(0);
        AsnInteger certReqId = (AsnInteger) certReqSeq.getElement(0);
        BigInteger certReqIdi = certReqId.toBigInteger();
        Sequence certTemplateSeq = (Sequence) certReqSeq.getElement(1);
        // Each template entry must be a tagged object with tag 2, 3, 5, 6 or 9.
        for (int j = 0; j < certTemplateSeq.size(); j++)
        {
          DERTaggedObject certTemplate =
            (DERTaggedObject) certTemplateSeq.getElement(j);
          tag = certTemplate.getTagNumber();
          switch(tag)
          {
          case 2: // signingAlg
            certTemplate.asImplicit(16);
            break;

          case 3: // subject
            DERTaggedObject subjectDerObject = certTemplate;
            DistinguishedName subject =
              new DistinguishedName((Sequence) subjectDerObject.asExplicit());
            break;

          case 5: // issuer
            DERTaggedObject issuerDerObject = certTemplate;
            DistinguishedName issuer =
              new DistinguishedName((Sequence) issuerDerObject.asExplicit());
            break;

          case 6: // publicKey
            certTemplate.asImplicit(16);
            break;

          case 9: // extensions
             Sequence extensionSeq = (Sequence) certTemplate.asImplicit(16);
             for (int k = 0; k < extensionSeq.size(); k++)
             {
               CertificateExtension.decodeExtension
                 ((Sequence) extensionSeq.getElement(k));
             }
            break;

          default:
            throw new ParseException
              ("Found a certificate template with tag "
               + tag + " in the PKIMessage.", 0);
          }
        }

        // controls
        if (certReqSeq.size() > 2)
        {
          // Controls exist only when certReq has a third element; each control is a sequence that
          // starts with an identifier.
          Sequence controlsSeq = (Sequence) certReqSeq.getElement(2);
          for (int k = 0; k < controlsSeq.size(); k++)
          {
            Sequence controlSeq = (Sequence) controlsSeq.getElement(k);
            if (((ObjectIdentifier) controlSeq.getElement(0)).matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_5_1_6))
            {
              controlSeq.getElement(1);
            }
          }
        }
      }
      break;

    case 3: // cp - certificate response
      Sequence cpSeq = (Sequence) pkiBody.asExplicit();
      ArrayList certArrayList = new ArrayList();

      // A cp of two elements has caPubs first, which must carry tag 1; with one element only the
      // response list is present.
      if (cpSeq.size() == 2)
      {
        DERTaggedObject caPubsTaggedObject = (DERTaggedObject) cpSeq.getElement(0);
        if (caPubsTaggedObject.getTagNumber() != 1)
        {
          throw new ParseException("caPubs in the CertRepMessage has the tag "
                                      + caPubsTaggedObject.getTagNumber()
                                      + " instead of 1.", 0);
        }
        Sequence caPubsSeq = (Sequence) caPubsTaggedObject.asExplicit();
        // CA certificates are added first; issued certificates are later inserted in front of
        // them.
        for (int j = 0; j < caPubsSeq.size(); j++)
        {
          Sequence certSeq = (Sequence) caPubsSeq.getElement(j);
          X509Cert cert = new X509Cert(certSeq);
          certArrayList.add(cert);
        }
      }

      // The response list is taken from the last element, whether or not caPubs was present.
      Sequence responseSeq =
        (Sequence) cpSeq.getElement(cpSeq.size() - 1);
      for (int j = 0; j < responseSeq.size(); j++)
      {
        Sequence certResponseSeq = (Sequence) responseSeq.getElement(j);

        int status;
        try
        {
          // Element 1 is the status info; parseStatus returns 0, 1 or 3 and throws for other
          // codes. For example, status 2 with failure bit 2 set ends as 'The received CertResponse
          // contains the error message: rejection, badRequest'.
          status = parseStatus((Sequence) certResponseSeq.getElement(1));
        }
        catch (ParseException pe)
        {
          throw new ParseException("The received CertResponse contains the "
                                  + "error message: " + pe.getMessage(), 0);
        }
        // 3: waiting, 1: granted with mods
        if (3 == status)
        {
          // Status 3 marks the request as pending and status 1 as granted with modifications;
          // status 0 sets neither flag.
          waiting = true;
        } else if (1 == status) {
          grantedWithMods = true;
        }

        // Elements from index 2 follow the status, and only sequences are treated as a
        // CertifiedKeyPair. Element 0 of that pair must be tag 0, since tag 1 and any other tag
        // throw.
        for (int k = 2; k < certResponseSeq.size(); k++)
        {
          Asn1Object certResponseElement = certResponseSeq.getElement(k);
          if (!(certResponseElement instanceof Sequence))
          {
            // only a CertifiedKeyPair is parsed
            continue;
          }
          Sequence certifiedKeyPairSeq = (Sequence) certResponseElement;
          DERTaggedObject certDerObject =
            (DERTaggedObject) certifiedKeyPairSeq.getElement(0);
          int certTag = certDerObject.getTagNumber();
          switch(certTag)
          {
          case 0: // certificate
            X509Cert cert =
              new X509Cert((Sequence) certDerObject.asExplicit());
            // Inserting at index 0 puts the issued certificate before the caPubs certificates;
            // with several responses, the last one parsed comes first.
            certArrayList.add(0, cert);
            break;

          case 1: // encryptedCert
            Sequence encryptedCert =
              (Sequence) certDerObject.asExplicit();
            throw new ParseException
              ("Received encryptedCert. This CSM option is not suported. "
               + encryptedCert, 0);

          default:
            throw new ParseException("The received CertifiedKeyPair "
                                    + "has the unsupported tag " + certTag, 0);
          }
          // Rebuilt after each certificate so the array reflects the list so far, issued
          // certificates first.
          certificates = (X509Cert[]) (certArrayList.toArray(new X509Cert[0]));
        } // cert
      } // status
      break;

    case 23: // error
      // An error body always ends in a ParseException; its first element is the status info.
      Sequence errorSeq = (Sequence) pkiBody.asExplicit();
      Sequence pkiStatusInfoSeq = (Sequence) errorSeq.getElement(0);

      String errorMessage;
      try
      {
        // Catching Exception also covers the IllegalArgumentException that statusText throws
        // outside 0 to 6; accepted statuses yield an empty text before the extras are appended.
        parseStatus(pkiStatusInfoSeq);
        errorMessage = "";
      }
      catch (Exception pe)
      {
        errorMessage = pe.getMessage();
      }
      // Further elements add their text: sequence entries one by one, and anything else is cast to
      // an integer and appended as ', errorCode=' followed by that value.
      for (int i = 1; i < errorSeq.size(); i++)
      {
        Asn1Object errorElement = errorSeq.getElement(i);
        if (errorElement instanceof Sequence)
        {
          Sequence errorElementSeq = (Sequence) errorElement;
          for (int k = 0; k < errorElementSeq.size(); k++)
          {
            String errorElementStr = errorElementSeq.getElement(k).toString();
            errorMessage += ", " + errorElementStr;
          }
        }
        else
        {
          AsnInteger errorElementInt = (AsnInteger) errorElement;

          errorMessage += ", errorCode=" + errorElementInt;
        }
      }
      throw new ParseException
        ("The received PKIMessage contains the error message: "
         + errorMessage, 0);

    case 26: // pollRep
      // Receiving a pollRep sets waiting before the body is read.
      waiting = true;

      Sequence pollRepSeq = (Sequence) pkiBody.asExplicit();
      Sequence pollRepSeqItemSeq = (Sequence) pollRepSeq.getElement(0);
      // checkAfter is element 1 of the first entry; intValue keeps only the low 32 bits, and the
      // value is only logged, not stored.
      AsnInteger checkAfter = (AsnInteger) pollRepSeqItemSeq.getElement(1);
      int checkAfterSeconds = checkAfter.toBigInteger().intValue();
      Logger.logTrace("The D-Trust CSM wants us to poll again in " + checkAfterSeconds + " seconds.");

      // An optional third entry gives the reason, which is also only logged.
      if (pollRepSeqItemSeq.size() > 2)
      {
        String reasonSeq = pollRepSeqItemSeq.getElement(2).toString();
        Logger.logTrace("Reason to poll CSM: " + reasonSeq);
      }
      break;

    default:

    throw new ParseException("Found the unspupported body type " + tag + "  in the PKIMessage.", 0);
    }

    // PKIProtection and extraCerts
    X509Cert csmCert = null;

    byte[] signature = null;
    // The protection (tag 0) and extraCerts (tag 1) follow the body from index 2 on; any other tag
    // throws.
    for (int i = 2; i < protectedPart.size(); i++)
    {
      DERTaggedObject derObject =
        (DERTaggedObject) protectedPart.getElement(i);
      int elementTag = derObject.getTagNumber();
      switch(elementTag)
      {
      case 0:
        AsnOctetStringWithTag signatureObject =
          (AsnOctetStringWithTag) derObject.asExplicit();
        // The signature bytes come from getBitOctets of the tag-0 element, the counterpart of the
        // wrapper that setSignature builds.
        signature = signatureObject.getBitOctets();
        break;

      case 1:
        Sequence certificateSeq = (Sequence) derObject.asExplicit();
        for (int j = 0; j < certificateSeq.size(); j++)
        {
          // Only the first certificate is taken as the signer; later ones are passed over.
          if (0 == j)
          {
            csmCert = new X509Cert((Sequence) certificateSeq.getElement(j));
          }
        }
        break;

      default:
        throw new ParseException
          ("Found an element with tag " + elementTag + " in the PKIMessage.", 0);
      }
    }
    // A missing protection or a missing extraCerts element fails parsing before any verification.
    if (null == signature)
    {
      throw new ParseException("The CSM response message lacks a signature.", 0);
    }
    if (null == csmCert)
    {
      throw new ParseException("The signature of the CSM response message was not validated since no signing certificate is known.", 0);
    }
    // Signum 1 keeps modulus and exponent positive even when the certificate's bytes start with a
    // high bit.
    RsaPublicKey csmKey =
      new RsaPublicKey(new BigInteger(1, csmCert.getRsaModulus()),
                       new BigInteger(1, csmCert.getRsaPublicExponent()));
    // The signature is checked against the SHA-256 hash of header plus body computed at the start,
    // using the SHA-256 identifier.
    if (!RsaSignatureAlgorithm.verify(signature, protectedHash, 0, new Sha256Digest().getOid(),
                               csmKey))
    {
      throw new ParseException("The signature of the CSM response is not valid.", 0);
    }
    // Only the signature is checked here; the signer certificate's chain is not validated, as the
    // trace states.
    Logger.logTrace("The CSM response message has a valid signature of '" + csmCert.getSubjectShortName()
                    + "'. However, no certificate chain validation for it has been performed.");

  } // CmpMessage(InputStream)


  // ----------------------------------------------------------------------


  private static byte[] computeHash(Sequence pkiHeader, DERTaggedObject pkiBody)
  {
    // A temporary sequence of just header and body is encoded, so protection and extraCerts never
    // affect the hash; composing and parsing both call this, so the two sides hash the same
    // structure.
    Sequence protectedPart = new Sequence(true);
    protectedPart.addElement(pkiHeader);
    protectedPart.addElement(pkiBody);
    byte[] protectedBytes = protectedPart.getEncoded();
    Sha256Digest sha256 = new Sha256Digest();
    sha256.update(protectedBytes);
    return sha256.doFinal();
  }


  // ----------------------------------------------------------------------


  /**
     All status codes other than accepted (0), granted with mods (1)
     and waiting (3) force us to throw an exception and do not reach
     the caller's return statement.
  */
  private static int parseStatus(Sequence pkiStatusInfoSeq)
    throws ParseException
  {
    // Element 0 is the status number; codes 0, 1 and 3 return at once without reading the rest.
    AsnInteger failInfoElement = (AsnInteger) pkiStatusInfoSeq.getElement(0);
    int errorCode = failInfoElement.toBigInteger().intValue();
    String errorMessage = "";
    if (   (0 != errorCode)
           && (1 != errorCode)
           && (3 != errorCode)    )
    {
      errorMessage = statusText(errorCode);
      // Later elements extend the text: a sequence adds each of its entries, and anything else is
      // read as the failure bit field.
      for (int i = 1; i < pkiStatusInfoSeq.size(); i++)
      {
        Asn1Object errorElement = pkiStatusInfoSeq.getElement(i);
        if (errorElement instanceof Sequence)
        {
          Sequence errorElementSeq = (Sequence) errorElement;
          for (int k = 0; k < errorElementSeq.size(); k++)
          {
            String errorElementStr = errorElementSeq.getElement(k).toString();
            errorMessage += ", " + errorElementStr;
          }
        }
        else
        {
          AsnOctetStringWithTag errorElementStr =
            (AsnOctetStringWithTag) errorElement;
          // Bits 0 to 26 are tested, exactly the indexes failureText knows, so failureText never
          // throws here; e.g. bits 1 and 9 set append ', badMessageCheck, badPOP'.
          for (int k = 0; k < 27; k++)
          {
            if (errorElementStr.getBit(k))
            {
              errorMessage += ", " + failureText(k);
            }
          }
        }
      }
      // The thrown text starts with the status name, e.g. 'rejection, badPOP' for status 2 with
      // bit 9 set.
      throw new ParseException(errorMessage, 0);
    }
    return errorCode;
  }


  // ----------------------------------------------------------------------


  public X509Cert[] getCertificates()
  {
    // Null until a cp with a certificate has been parsed; issued certificates come first, then
    // caPubs.
    return certificates;
  }


  // ----------------------------------------------------------------------


  public boolean isWaiting()
  {
    // True after a cp with status 3 or a pollRep; false for composed messages.
    return waiting;
  }


  // ----------------------------------------------------------------------


  public boolean isGrantedWithMods()
  {
    // True when any CertResponse of a parsed cp had status 1.
    return grantedWithMods;
  }


  // ----------------------------------------------------------------------


  public byte[] getSenderKeyId()
  {
    // Set from the poll constructor's argument or from the parsed header's tag 4 element; null
    // otherwise.
    return senderKeyId;
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public byte[] getContent()
  {
    // All encoding methods delegate to pkiMessage, so the output contains the protection only
    // after setSignature has run.
    return pkiMessage.getContent();
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public void encodeTo(OutputStream outputStream)
    throws IOException
  {
    pkiMessage.encodeTo(outputStream);
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public byte[] getEncoded()
  {
    return pkiMessage.getEncoded();
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public long getContentLength()
  {
    return pkiMessage.getContentLength();
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public long getEncodedLength()
  {
    return pkiMessage.getEncodedLength();
  }


  // ----------------------------------------------------------------------


  // overriding Asn1Object methods
  @Override
  public String toIndentedString(String indent, boolean printEncodedLength)
    throws ParseException
  {
    // Printing delegates likewise and passes on any ParseException from the nested objects.
    return pkiMessage.toIndentedString(indent, printEncodedLength);
  }


  // ----------------------------------------------------------------------


  public static String statusText(int errorCode)
  {
    // Maps PKIStatus 0 to 6 to its name. parseStatus calls it for every code other than 0, 1 and
    // 3, so 2, 4, 5 and 6 give a name and any code outside 0 to 6 throws IllegalArgumentException.
    String errorMessage = "";
    switch(errorCode)
    {
    case 0:
      errorMessage = "accepted";
      break;

    case 1:
      errorMessage = "granted with mods";
      break;

    case 2:
      errorMessage = "rejection";
      break;

    case 3:
      errorMessage = "waiting";
      break;

    case 4:
      errorMessage = "revocation warning";
      break;

    case 5:
      errorMessage = "revocation notification";
      break;

    case 6:
      errorMessage = "key update warning";
      break;

    default:
      throw new IllegalArgumentException("CMP PKIStatus " + errorCode + " is undefined.");
    }
    return errorMessage;
  }


  // ----------------------------------------------------------------------


  public static String failureText(int errorBitIndex)
  {
    // Maps a PKIFailureInfo bit index from 0 to 26 to its name; other indexes throw
    // IllegalArgumentException.
    String errorMessage = "";
    switch(errorBitIndex)
    {
    case 0:
      errorMessage = "badAlg";
      break;

    case 1:
      errorMessage = "badMessageCheck";
      break;

    case 2:
      errorMessage = "badRequest";
      break;

    case 3:
      errorMessage = "badTime";
      break;

    case 4:
      errorMessage = "badCertId";
      break;

    case 5:
      errorMessage = "badDataFormat";
      break;

    case 6:
      errorMessage = "wrongAuthority";
      break;

    case 7:
      errorMessage = "incorrectData";
      break;

    case 8:
      errorMessage = "missingTimeStamp";
      break;

    case 9:
      errorMessage = "badPOP";
      break;

    case 10:
      errorMessage = "certRevoked";
      break;

    case 11:
      errorMessage = "certConfirmed";
      break;

    case 12:
      errorMessage = "wrongIntegrity";
      break;

    case 13:
      errorMessage = "badRecipientNonce";
      break;

    case 14:
      errorMessage = "timeNotAvailable";
      break;

    case 15:
      errorMessage = "unacceptedPolicy";
      break;

    case 16:
      errorMessage = "unacceptedExtension";
      break;

    case 17:
      errorMessage = "addInfoNotAvailable";
      break;

    case 18:
      errorMessage = "badSenderNonce";
      break;

    case 19:
      errorMessage = "badCertTemplate";
      break;

    case 20:
      errorMessage = "signerNotTrusted";
      break;

    case 21:
      errorMessage = "transactionIdInUse";
      break;

    case 22:
      errorMessage = "unsupportedVersion";
      break;

    case 23:
      errorMessage = "notAuthorized";
      break;

    case 24:
      errorMessage = "systemUnavail";
      break;

    case 25:
      errorMessage = "systemFailure";
      break;

    case 26:
      errorMessage = "duplicateCertReq";
      break;

    default:
      throw new IllegalArgumentException("CMP PKIFailureInfo bit index " + errorBitIndex + " is undefined.");
    }
    return errorMessage;
  }


} // CmpMessage
