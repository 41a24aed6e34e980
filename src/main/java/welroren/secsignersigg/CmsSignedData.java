/*
 * Holds a CMS SignedData structure as an ASN.1 sequence, which it either builds from scratch or
 * parses, and keeps decoded views of its parts beside that sequence. Parsing fills a flat
 * signer-info array and maps each signer's issuer and serial to a matching X.509 certificate. It
 * also assigns embedded OCSP responses and signer-supplied CRLs to certificates in an OCSP cache.
 * The add methods change both the fields and the backing sequence. Verification looks up the
 * signer certificate, checks signing-certificate hashes and the message digest, then calls an
 * ECDSA or RSA verifier and records its findings in a result list.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Every encoding, length and content method delegates to sequence, so a change kept only in a
 * field, such as version, is not written out unless the matching element of sequence is replaced
 * too.
 */
public class CmsSignedData extends Asn1Object implements AsnMarker
{
  /* SignedData ::= SEQUENCE
  {
  version INTEGER(1..MAX),
  digestAlgorithms SET OF DigestAlgorithmIdentifier,
  contentInfo ContentInfo,
  certificates [0] IMPLICIT ExtendedCertificatesAndCertificates
  OPTIONAL,
  crls [1] IMPLICIT CertificateRevocationLists OPTIONAL,
  signerInfos SignerInfos }
  where
  SignerInfos ::= SET OF SignerInfo
  ExtendedCertificatesAndCertificates ::= SET OF
  ExtendedCertificateOrCertificate */
  private Sequence sequence;
  /**
   * Decoded version; parse reads it from element 0, and addOcspResponse raises it and writes it
   * back to element 0.
   */
  private int version;
  private AlgorithmIdentifierSequence digestAlgorithms;
  private ContentInfo contentInfo;
  /**
   * Taken from the content info by the building constructor, or from the caller when parsing, and
   * passed on to ContentInfo in parse.
   */
  private boolean useBer;
  /**
   * Null until a [0] element is parsed or addCertificate creates one; checkOcspResponse, checkCrl
   * and buildCertificateMap all skip their work while it is null.
   */
  private CertificateSet certificates;
  /**
   * Null unless a [1] element was parsed or addOcspResponse created one; getRevocationInfos then
   * returns null.
   */
  private Sequence revocationInfos;  // element type: OtherRevocationInfoFormat
  /**
   * Holds OCSP responses and CRLs keyed by the encoded certificate they were assigned to; the
   * public getters read from here rather than from revocationInfos.
   */
  private OcspCache ocspStore = new OcspCache();
  /**
   * The signer-info set, which stays the last element of sequence; parseSignerInfos rebuilds
   * signerInfos from it.
   */
  private Sequence signerInfoSequence;
  /**
   * Flattened view: each element of signerInfoSequence contributes every info returned by
   * getAllSignerInfos, so signer numbers index this array, not the sequence.
   */
  private CmsSignerInfo[] signerInfos;
  /**
   * Signer identifier to certificate; filled by buildCertificateMap, which replaces the whole
   * table, and by addSignerCertificate.
   */
  private Hashtable<IssuerSerial, CertificateBase> certificateMap = new Hashtable<IssuerSerial, CertificateBase>();

  /**
   * Builds a SignedData with version 1 and no certificates or revocation infos, adding version,
   * digest algorithms, content info and signer infos in that order; later inserts rely on the
   * signer infos staying last.
   */
  protected CmsSignedData(AlgorithmIdentifierSequence digestAlgorithms, ContentInfo contentInfo)
  {
    sequence = new Sequence(true);   // = SignedData
    version = 1;
    this.digestAlgorithms = digestAlgorithms;
    this.contentInfo = contentInfo;
    useBer = contentInfo.isBerEncoded();
    signerInfoSequence = new Sequence(false);
    signerInfos = new CmsSignerInfo[0];

    sequence.addElement(new AsnInteger(new BigInteger(""+version)));
    sequence.addElement(this.digestAlgorithms);
    sequence.addElement(this.contentInfo);
    sequence.addElement(signerInfoSequence);
  }

  /**
   * Wraps an already decoded sequence; parse throws ParseException on structure it does not
   * accept.
   */
  protected CmsSignedData(Sequence seqContent, boolean useBer) throws ParseException
  {
    initFrom(seqContent, useBer);
  }

  /**
   * sequence and useBer are set before parse because parse reads both.
   */
  private final void initFrom(Sequence seqContent, boolean useBer) throws ParseException
  {
    sequence = seqContent;
    this.useBer = useBer;
    parse();
  }

  /**
   * Reads fixed elements 0 to 2, then walks the rest: tagged [0] is the certificate set, tagged
   * [1] the revocation infos, and any untagged element the signer infos. OCSP responses and CRLs
   * are only collected during the walk and assigned after it.
   */
  protected void parse() throws ParseException
  {
    List<OcspResponse> ocspResponses = new ArrayList<OcspResponse>();
    List<SignedRevocationList> crls = new ArrayList<SignedRevocationList>();
    // These casts assume the standard layout; a different element type at index 0, 1 or 2 throws
    // ClassCastException rather than ParseException.
    version = ((AsnInteger) sequence.getElement(0)).toBigInteger().intValue();
    digestAlgorithms = new AlgorithmIdentifierSequence((Sequence) sequence.getElement(1));
    contentInfo = new ContentInfo((Sequence) sequence.getElement(2), useBer);

    // Elements from index 3 onward are the optional certificates, the optional revocation infos
    // and the signer infos, handled in whatever order the loop meets them.
    for (int index = 3; index < getSequenceSize(); index++)
    {
      Asn1Object obj = sequence.getElement(index);
      if (obj instanceof DERTaggedObject)
      {
        DERTaggedObject taggedObj = (DERTaggedObject) obj;
        // Reads the implicitly tagged content as universal tag 16, a SEQUENCE, before the tag
        // number decides what it is.
        Asn1Object seqOrSet = taggedObj.asImplicit(16);
        switch (taggedObj.getTagNumber())
        {
          case 0:  // CertificateSet
          {
            // In the else branch, setContent makes the tagged element carry the new
            // CertificateSet, so the encoding and the field refer to one object that
            // addCertificate later extends.
            if ((seqOrSet instanceof CertificateSet))
              certificates = (CertificateSet) seqOrSet;
            else
            {
              // certificates given as a sequence are wrapped into a certificate set
              certificates = new CertificateSet((Sequence) seqOrSet);
              ((DERTaggedObject) obj).setContent(certificates);
            }
          }
          break;

          case 1:  // RevocationInfoChoice: CRLs and/OtherRevocationInfoFormat (like OCSP)
          {
            // Entries are walked in order: an untagged entry is a CRL, a [1] entry an
            // OtherRevocationInfoFormat, and any other tag aborts the whole parse.
            revocationInfos = (Sequence) seqOrSet;
            
            for (int index1 = 0; index1 < revocationInfos.size(); index1++)
            {
              Asn1Object obj1 = revocationInfos.getElement(index1);
              if (obj1 instanceof DERTaggedObject)
              {
                DERTaggedObject taggedObj1 = (DERTaggedObject) obj1;
  
                if (taggedObj1.getTagNumber() == 1)
                {
                  Sequence otherRevInfoFormat = (Sequence) taggedObj1.asImplicit(16);
                  ObjectIdentifier revInfoType = (ObjectIdentifier) otherRevInfoFormat.getElement(0);
                  // The log message names this identifier as the BasicOCSPResponse form, which is
                  // parsed with flag true; the next identifier is parsed with flag false. Other
                  // identifiers under [1] are skipped without a message.
                  if (revInfoType.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_1))
                  {
                    Logger.logTrace("OCSP response in SignedData has format BasicOCSPResponse. It should have type OCSPResponse.");
                    OcspResponse ocspResp = new OcspResponse((Sequence) otherRevInfoFormat.getElement(1), true);
                    ocspResponses.add(ocspResp);                    
                  }
                  else if (revInfoType.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_16_2))
                  {
                    OcspResponse ocspResp = new OcspResponse((Sequence) otherRevInfoFormat.getElement(1), false);
                    ocspResponses.add(ocspResp);
                  }
                }
                else
                {
                  throw new ParseException("revocationInfoChoice has tag " + taggedObj1.getTagNumber(), 0);
                }
              }
              else
              {
                // The CRL is decoded but not added to crls, so top-level CRLs never reach checkCrl
                // or the store.
                new SignedRevocationList((Sequence) obj1);
                Logger.logWarning("Ignoring CRL in SignedData.");
              }
             }
          }
          break;

          default:
            // Any tag other than 0 or 1 makes the whole SignedData unparsable.
            throw new ParseException("DER decoder cannot parse SignedDataObject", 0);
        }
      }
      else
      {
          // Any untagged element after the content info is taken as the signer infos; a second
          // such element would replace the first and parse again.
          signerInfoSequence = (Sequence) obj;
          parseSignerInfos(ocspResponses, crls);
      }
    }

    // buildCertificateMap runs here, once both the certificate set and the signer infos have been
    // read, whatever their order in the sequence.
    buildCertificateMap();
    for (OcspResponse ocspResponse: ocspResponses)
      checkOcspResponse(ocspResponse);
    for (SignedRevocationList crl: crls)
      checkCrl(crl);
  }

  /**
   * Assigns a single-status OCSP reply to the first certificate whose serial number and
   * issuer-name hash match its CertId, storing it under that certificate's encoding. Replies with
   * no status or with several, or with no certificates present, are logged and dropped; replies
   * that match no certificate are dropped without a message.
   */
  private final void checkOcspResponse(OcspResponse ocspResponse) throws ParseException, DetailedParseException
  {
    CertStatus[] certStatuses = ocspResponse.getSingleResponses();
    if (null == certStatuses)
    {
      Logger.logWarning("Ignoring OCSP response in SignedData since there is no cert status in it: " + ocspResponse);
      return;
    }
    if (certStatuses.length != 1)
    {
      Logger.logWarning("Ignoring OCSP response in SignedData since there are " + certStatuses.length + " cert status in it: " + ocspResponse);
      return;
    }
    if (null == certificates)
    {
      Logger.logWarning("Ignoring OCSP response in SignedData since there are no certificates to assign them to.");
      return;
    }
    
    CertStatus certStatus = certStatuses[0];

    for (int index = 0; index < certificates.size(); index++)
    {
      CertificateBase c = certificates.getCertificate(index);
      OcspCertId certId = certStatus.getCertId();
      if (certId.getSerialNumber().equals(c.getSerialNumber()))
      {
        // The issuer name is hashed with the algorithm named in the CertId, so the comparison
        // follows whatever hash the response used.
        HashAlgorithm digest = DigestFactory.forOid(certId.getHashAlgorithm().getAlgorithm());
        try
        {
          digest.update(c.getIssuer().getEncoded());
        }
        catch (Exception doNotOverwriteParseExceptionFromAboveHere)
        {
          Logger.logWarning("Ignoring OCSP response in SignedData due to issuer name error: " + doNotOverwriteParseExceptionFromAboveHere.getMessage());
        }
        byte[] issuerNameHash = digest.doFinal();

        // Serial numbers are only unique per issuer, so both the serial and the issuer-name hash
        // must match before storing.
        if (Arrays.equals(issuerNameHash, certId.getIssuerNameHash()))
        {
          // parse the encoded response again to check that it is readable
          try
          {
            // A failure here is only logged; the response is still stored below.
            new OcspResponse(ocspResponse.getEncoded());
          }
          catch (IOException e)
          {
            Logger.logException(e);
            Logger.logError("Could not parse the OCSP response in SignedData: " + e.getMessage());
          }

          ocspStore.putOcspResponse(c.getEncoded(), ocspResponse.getEncoded());
          // Stops at the first match, so one response is stored under at most one certificate.
          return;
        }
      }
    }
  }

  /**
   * Assigns the CRL to the first certificate whose issuer equals the CRL issuer. Without
   * certificates the CRL is ignored; parse only reaches this with CRLs taken from signer infos.
   */
  private final void checkCrl(SignedRevocationList crl) throws ParseException
  {
    if (null == certificates)
    {
      Logger.logWarning("Ignoring CRL in SignedData since there are no certificates to assign it to.");
      return;
    }
    // Compared with each certificate's issuer through DistinguishedName.equals, in set order.
    DistinguishedName crlIssuer = crl.getTbsList().getIssuer();

    for (int index = 0; index < certificates.size(); index++)
    {
      CertificateBase c = certificates.getCertificate(index);
      if (c.getIssuer().equals(crlIssuer))
      {
        ocspStore.putCrl(c.getEncoded(), crl);
        return;
      }
    }
  }

  /**
   * Rebuilds signerInfos from signerInfoSequence each time it runs. Elements that are already
   * CmsSignerInfo objects, as added by addSignerInfo, are used as they are; others are parsed from
   * their sequence. A null collection skips collecting that kind of reference, which is how
   * addSignerInfo calls it.
   */
  private final void parseSignerInfos(Collection<OcspResponse> ocspResponses, Collection<SignedRevocationList> crls) throws ParseException
  {
    List<CmsSignerInfo> signerInfoList = new LinkedList<CmsSignerInfo>();
    for (int i = 0; i < signerInfoSequence.size(); i++)
    {
      CmsSignerInfo signerInfo;

      Asn1Object signerInfoObj = signerInfoSequence.getElement(i);
      if (signerInfoObj instanceof CmsSignerInfo)
        signerInfo =  (CmsSignerInfo) signerInfoObj;
      else
        signerInfo = new CmsSignerInfo((Sequence) signerInfoSequence.getElement(i), false);

      // One sequence element can yield several infos: 2 elements returning 2 infos each give 4
      // entries, and signer numbers then run from 0 to 3.
      signerInfoList.addAll(Arrays.asList(signerInfo.getAllSignerInfos()));

      if (null != ocspResponses)  // collect OCSP responses from the signer info
      {
        // OCSP responses come from two getters on the signer info, and both go into the same list.
        List<OcspResponse> newOcspResps = signerInfo.getReferencedObjects();
        if (null != newOcspResps)
          ocspResponses.addAll(newOcspResps);

        newOcspResps = signerInfo.getOtherReferences();
        if (null != newOcspResps)
          ocspResponses.addAll(newOcspResps);
      }

      if (null != crls)   // collect CRLs from the signer info
      {
        List<SignedRevocationList> newCrls = signerInfo.getReferenceTypes();
        if (null != newCrls)
          crls.addAll(newCrls);
      }
    }

    signerInfos = signerInfoList.toArray(new CmsSignerInfo[0]);
  }

  /**
   * Only X509Cert instances can be mapped. If several certificates match one signer, the last
   * match wins.
   */
  private final void buildCertificateMap() throws ParseException
  {
    // A fresh table drops anything addSignerCertificate put in earlier, so a rebuild after
    // addSignerInfo keeps only certificates found in the set.
    certificateMap = new Hashtable<IssuerSerial, CertificateBase>();
    if (certificates != null)
      for (CmsSignerInfo signerInfo: signerInfos)
      {
        IssuerSerial is = signerInfo.getSignerIdentifier();
  
        for (int index = 0; index < certificates.size(); index++)
        {
          CertificateBase c = certificates.getCertificate(index);
          if (c instanceof X509Cert)
          {
            X509Cert cert = (X509Cert) c;
            IssuerSerial issSerCert = new IssuerSerial(cert.getIssuer(), cert.getSerialNumber());
            // The map key is the signer's identifier, not the IssuerSerial built from the
            // certificate.
            if (is.matches(issSerCert, true))
              certificateMap.put(is, cert);
          }
        }
      }
  }

  protected AlgorithmIdentifierSequence getDigestAlgorithms()
  {
    return digestAlgorithms;
  }

  public ContentInfo getContentInfo()
  {
    return contentInfo;
  }

  public CertificateSet getCertificates()
  {
    return certificates;
  }

  /**
   * Returns a new array on each call holding the same element objects; null when there are no
   * revocation infos, empty when the set is empty.
   */
  public Asn1Object[] getRevocationInfos()
  {
    if (null == revocationInfos)
      return null;

    Asn1Object[] asn1Objects = new Asn1Object[revocationInfos.size()];
    for (int index = 0; index < revocationInfos.size(); index++)
    {
      asn1Objects[index] = revocationInfos.getElement(index);
    }

    return asn1Objects;
  }

  /**
   * Creates the certificate set on first use and inserts it at index 3, right after version,
   * digest algorithms and content info, so it comes before any revocation infos and the signer
   * infos. certificateMap is not updated.
   */
  protected void addCertificate(CertificateBase cert) throws ParseException
  {
    if (null == certificates)
    {
      certificates = new CertificateSet();
      sequence.insertElement(new DERTaggedObject(certificates, 0, true), 3); 
    }
    
    certificates.addCertificate(cert);
  }

  protected void addOcspResponse(OcspResponse ocspResp)
  {
    if (null == revocationInfos)
    {
      revocationInfos = new Sequence(false);
      // size() - 1 places the new element just before the signer infos. With version, digest
      // algorithms, content info, certificates and signer infos present, size is 5 and the
      // revocation infos go to index 4.
      sequence.insertElement(new DERTaggedObject(revocationInfos, 1, true), sequence.size() - 1);
    }

    // Each response is wrapped as an OtherRevocationInfoFormat (type identifier, then the
    // response) under tag [1]; it is not put in ocspStore, so getOcspResponse and
    // getEncodedOcspResponses do not return it.
    Sequence ocspResponse = new Sequence(true);
    ocspResponse.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_16_2));
    ocspResponse.addElement(ocspResp);
    revocationInfos.addElement(new DERTaggedObject(ocspResponse, 1, true));
    // The version only rises: 1 becomes 5, and a higher value stays. The INTEGER in element 0 is
    // replaced too, since encoding reads the sequence, not the field.
    version = Math.max(version, 5);
    sequence.setElement(new AsnInteger(new BigInteger(""+version)), 0);    
  }

  /**
   * The key is the certificate's encoded bytes, as stored by checkOcspResponse.
   */
  public byte[] getOcspResponse(byte[] encodedSignerCert)
  {
    return ocspStore.getOcspResponse(encodedSignerCert);
  }

  public byte[][] getEncodedOcspResponses()
  {
    return ocspStore.getOcspResponses();
  }

  public SignedRevocationList[] getCrls()
  {
    return ocspStore.getCrls();
  }

  /**
   * The index must be a valid signer number into signerInfos, or ArrayIndexOutOfBoundsException is
   * thrown.
   */
  protected void addSignedAttribute(ArchiveTimestamp timeStampToken, int signerInfoIndex) throws ParseException
  {
    signerInfos[signerInfoIndex].addCertificate(timeStampToken);
  }

  protected void addUnsignedAttribute(ArchiveTimestamp timeStampToken, int signerInfoIndex) throws ParseException
  {
    signerInfos[signerInfoIndex].addTimestampCertificate(timeStampToken);
  }

  /**
   * Always targets the first signer info, so at least one must exist.
   */
  public void addSignerAttribute(AtsHashIndexAttribute hashIndexTable) throws ParseException
  {
    signerInfos[0].setArchiveTimestamp(hashIndexTable);
  }

  /**
   * Lets a certificate outside the certificate set be found for verification; the certificate is
   * not added to the set itself.
   */
  protected void addSignerCertificate(X509Cert certificate)
  {
    IssuerSerial is = new IssuerSerial(certificate.getIssuer(), certificate.getSerialNumber());
    certificateMap.put(is, certificate);
  }

  public CmsSignerInfo getSignerInfo(int signerNumber)
  {
      return signerInfos[signerNumber];
  }

  /**
   * The new info goes at the end of the signer-info set, then the flat array and the certificate
   * map are rebuilt; OCSP and CRL references in it are not collected.
   */
  protected void addSignerInfo(CmsSignerInfo signerInfo) throws ParseException
  {
    signerInfoSequence.addElement(signerInfo);
    parseSignerInfos(null, null);
    buildCertificateMap();
  }

  public int getSignerCount()
  {
    return signerInfos.length;
  }

  /**
   * The cast holds because only X509Cert values are put in the map; an unknown signer gives null.
   */
  protected X509Cert getCertificate(IssuerSerial signerId)
  {
    return (X509Cert) certificateMap.get(signerId);
  }

  /**
   * Throws ArrayIndexOutOfBoundsException for a number outside 0 to getSignerCount() - 1, and
   * returns null when no certificate matched.
   */
  public X509Cert getSignerCertificate(int signerNumber) throws ParseException
  {
    CmsSignerInfo signerInfo = signerInfos[signerNumber];

    return getCertificate(signerInfo.getSignerIdentifier());
  }

  protected AltCertificateParser[] getSignerAttributes(int signerNumber) throws ParseException
  {
    CmsSignerInfo signerInfo = signerInfos[signerNumber];

    return signerInfo.getAttributeCertificates();
  }

  /**
   * Digests the given content or stream with the signer's digest algorithm; only when both are
   * null is the digest argument passed on as the precomputed content digest. Any non-null digest
   * is then rejected by verifySignatureOver if the SignedData carries content of its own.
   */
  protected boolean verifySignatureWith(int signerNumber, byte[] content, StreamData streamData, byte[] digest, Date now, Date verifyTime, boolean archiveValidation, List<CertEntry> certChainVerifyResults) throws IOException, ParseException, VerificationException
  {
    CmsSignerInfo signerInfo = signerInfos[signerNumber];
    HashAlgorithm digestAlgorithm = signerInfo.getDigest();

    // digest parameter is the pre-calculated content digest
    if (null == content && null == streamData)
      digest = digest;
    else
      digest = computeDigest(digestAlgorithm, content, streamData);

    return verifySignatureOver(signerNumber, digest, now, verifyTime, archiveValidation, false, certChainVerifyResults);
  }

  /**
   * No external digest is passed, so the content must be inside the SignedData unless
   * omitVerifyCheckContentDigest lets signed attributes be checked without it.
   */
  public boolean verifySignature(int signerNumber, Date now, Date verifyTime, boolean archiveValidation, boolean omitVerifyCheckContentDigest, List<CertEntry> certChainVerifyResults) throws IOException, ParseException, VerificationException
  {
    return verifySignatureOver(signerNumber, null, now, verifyTime, archiveValidation, omitVerifyCheckContentDigest, certChainVerifyResults);
  }

  /**
   * Returns whether the signature verifies, and when certChainVerifyResults is not null adds
   * entries for the signature algorithm, padding, key length and result, followed by the date
   * checks. A missing signer certificate, a wrong signing-certificate hash, conflicting content
   * sources and unsupported algorithms throw instead.
   */
  protected boolean verifySignatureOver(int signerNumber, byte[] digest, Date now, Date verifyTime, boolean archiveValidation, boolean omitVerifyCheckContentDigest, List<CertEntry> certChainVerifyResults) throws IOException, ParseException, VerificationException, DetailedParseException
  {
    CmsSignerInfo signerInfo = signerInfos[signerNumber];
    IssuerSerial signerId = signerInfo.getSignerIdentifier();
    X509Cert signerCertificate = getCertificate(signerId);
    if (null == signerCertificate)
      throw new ParseException("Signer's cert missing, verify impossible", 0);
    checkSigningCertHash(signerInfo, signerCertificate);

    // An archive digest, when present, replaces the content as the data that is digested.
    byte[] content = signerInfo.hasArchiveDigest() ? signerInfo.getArchiveDigest() : getContentInfo().getContentBytes();
    // without content in the SignedData the given digest is used
    byte[] contentDigest;
    // Only one content source is allowed: embedded content and an external digest together throw,
    // and both absent leave contentDigest null.
    if (null == content)
      contentDigest = digest;
    else
    {
      contentDigest = computeDigest(signerInfo.getDigest(), content, null);
      if (null != digest)
        throw new ParseException("Cannot supply external content for verification if the Content field is not empty.", 0);
    }

    byte[] signedData = null;
    byte[] signedData1 = null;
    byte[] signedData2 = null;

    CmsAttributeSet signedAttributes = signerInfo.getSignedAttributes();
    // Without signed attributes the signature covers the content digest directly.
    if (null == signedAttributes)
    {
      signedData = contentDigest;
      if (null == signedData)
        throw new ParseException("Neither authenticated attributes nor content is present. Verify impossible.", 0);
    }
    else
    {
      // omitVerifyCheckContentDigest only lifts the need for content; when a digest exists it is
      // still compared with the message-digest attribute.
      if ((null == contentDigest) && !omitVerifyCheckContentDigest)
        throw new ParseException("No content is present. Signature verification impossible.", 0);

      if (null != contentDigest)    // compare Message-Digest from Signed Attributes with digest over Content
      {
        byte[] messageDigest = signerInfo.getMessageDigest();
        byte[] computedMessageDigest = contentDigest;
        if (! Arrays.equals(messageDigest, computedMessageDigest))
        {
          if (null != certChainVerifyResults)
            certChainVerifyResults.add(new CertEntry(6018));
          return false;
        }
      }

      // Three digests are taken over different byte forms of the signed attributes: their content,
      // their full encoding, and what writeTo writes with false. Each verifier below accepts the
      // signature if any one of them verifies, trying the full encoding first.
      byte[] signedAttributesData = signedAttributes.getContent();
      signedData = computeDigest(signerInfo.getDigest(), signedAttributesData, null);

      byte[] signedAttributesData2 = signedAttributes.getEncoded();
      signedData1 = computeDigest(signerInfo.getDigest(), signedAttributesData2, null);

      ByteArrayOutputStream signedAttrBOS = new ByteArrayOutputStream();
      signedAttributes.writeTo(signedAttrBOS, false);
      byte[] signedAttributesData3 = signedAttrBOS.toByteArray();
      signedData2 = computeDigest(signerInfo.getDigest(), signedAttributesData3, null);
    }
    byte[] signatureValue = signerInfo.getEncryptedDigest().getContent();

    AlgorithmIdentifier algID = signerInfo.getDigestEncryptionAlgorithm();
    ObjectIdentifier sigAlg = algID.getAlgorithm();
    if (null != certChainVerifyResults)
      certChainVerifyResults.add(new CertEntry(51, sigAlg.toString()));

    SignatureAlgorithm padding = null;
    boolean isRsaPss = sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10);
    if (isRsaPss)
      padding = new RsaPssAlgorithm();
    boolean isPkcs1 = sigAlg.matchesDer(ObjectIdentifier.RSA_ENCRYPTION) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4) || sigAlg.matchesDer(ObjectIdentifier.SHA1_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA256_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA384_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA512_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA512_224_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA);
    if (isPkcs1)
      padding = new Pkcs1v15Algorithm();
    if (null != padding)
      if (null != certChainVerifyResults)
        certChainVerifyResults.add(new CertEntry(54, padding.getName()));

    int keyBitLength = -1, primeBitLength = -1;
    boolean verified;
    SignatureAlgorithm verifyImpl;
    if (sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4) || sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10) || sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12))
    {   // ECDSA with X9.62 encoded signature value
      // The signature value must decode to a DER sequence; anything else throws ClassCastException
      // here, outside the try.
      Sequence asn1Sequence = (Sequence) DerParser.parseDer(signatureValue);
      // primeBitLength comes from the key's order bit length and keyBitLength from the curve
      // order; both are passed to the date checks below.
      primeBitLength = signerCertificate.getEcPublicKey().getOrderBitLength();
      keyBitLength = signerCertificate.getEcPublicKey().getCurve().getOrder().bitLength();
      try
      {
        verifyImpl = new EcdsaVerifier(signerCertificate.getEcPublicKey().getCurve());
        // Without signed attributes signedData1 and signedData2 are null, so only signedData is
        // tried.
        verified = null != signedData1  && ((EcdsaVerifier)verifyImpl).verify(asn1Sequence, signedData1, signerCertificate.getEcPublicKey());
        if (! verified)
        {
          verified = ((EcdsaVerifier)verifyImpl).verify(asn1Sequence, signedData, signerCertificate.getEcPublicKey());
          if (null != signedData2 && !verified)
            verified = ((EcdsaVerifier)verifyImpl).verify(asn1Sequence, signedData2, signerCertificate.getEcPublicKey());
        }
      }
      catch (Exception e)
      {
        throw new ParseException("ECDSA X9.62 verify: " + e, 0);
      }
    }
    else if (sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_1) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_2) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_3) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_4) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_5) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_8) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_9) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_10) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_11) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_6))
    {   // plain ECDSA: signature value is r and s, each of the order's byte length
      primeBitLength = signerCertificate.getEcPublicKey().getOrderBitLength();
      keyBitLength = signerCertificate.getEcPublicKey().getCurve().getOrder().bitLength();
      // Rounds the order length up to whole bytes: a 256-bit order gives 32 bytes and needs a
      // 64-byte value, and a 521-bit order gives 66 bytes and needs 132.
      int coordinateLength = (primeBitLength + 7) / 8;
      if (2 * coordinateLength != signatureValue.length)
        throw new ParseException("Plain ECDSA signature has wrong length " + HexUtil.toHex(signatureValue), 0);
      byte[] rBytes = new byte[coordinateLength];
      System.arraycopy(signatureValue, 0, rBytes, 0, coordinateLength);
      // Signum 1 reads each half as an unsigned big-endian number, so a leading byte above 0x7F
      // does not make r or s negative.
      BigInteger r = new BigInteger(1, rBytes);
      byte[] sBytes = new byte[coordinateLength];
      System.arraycopy(signatureValue, coordinateLength, sBytes, 0, coordinateLength);
      BigInteger s = new BigInteger(1, sBytes);
      try
      {
        verifyImpl = new EcdsaVerifier(signerCertificate.getEcPublicKey().getCurve());
        verified = null != signedData1 && ((EcdsaVerifier)verifyImpl).verifyRaw(r, s, signedData1, signerCertificate.getEcPublicKey());
        if (! verified)
        {
          verified = ((EcdsaVerifier)verifyImpl).verifyRaw(r, s, signedData, signerCertificate.getEcPublicKey());
          if (null != signedData2 && !verified)
            verified = ((EcdsaVerifier)verifyImpl).verifyRaw(r, s, signedData2, signerCertificate.getEcPublicKey());
        }
      }
      catch (Exception e)
      {
        throw new ParseException("ECDSA plain verify: " + e, 0);
      }
    }
    else
    {
      // Any algorithm that is in neither ECDSA group and in neither RSA list ends here.
      if (!isRsaPss && !isPkcs1)
        throw new DetailedParseException("Unsupported signature alg: " + algID.toString(), algID.toString());

      verifyImpl = new RsaSignatureAlgorithm();
      HashAlgorithm digestAlgorithm = signerInfo.getDigest();
      ObjectIdentifier hashAlgorithm = digestAlgorithm.getOid();
      // Stays 0 for PKCS#1 v1.5; only PSS reads a salt length, from the algorithm parameters
      // together with the signer's digest OID.
      int saltLength = 0;
      if (isRsaPss)
      {
        PssParameters pssParams = new PssParameters((Sequence) algID.getParameters(), hashAlgorithm);
        saltLength = pssParams.getSaltLength();
        Logger.logTrace("Validating a RSA PSS signature with hash alg=" + hashAlgorithm + " and salt length=" + saltLength + ".");
      }

      BigInteger modulus = new BigInteger(1, signerCertificate.getRsaModulus());
      BigInteger publicExponent = new BigInteger(1, signerCertificate.getRsaPublicExponent());
      RsaPublicKey publicKey = new RsaPublicKey(modulus, publicExponent);
      // The modulus length is in bytes, so shifting by 3 multiplies by 8: a 256-byte modulus gives
      // 2048 bits.
      keyBitLength = signerCertificate.getRsaModulusLength() << 3;
      primeBitLength = -1;
      verified = null != signedData1 && RsaSignatureAlgorithm.verify(signatureValue, signedData1, saltLength, hashAlgorithm, publicKey);
      if (! verified)
      {
        verified = RsaSignatureAlgorithm.verify(signatureValue, signedData, saltLength, hashAlgorithm, publicKey);
        if (null != signedData2 && !verified)
          verified = RsaSignatureAlgorithm.verify(signatureValue, signedData2, saltLength, hashAlgorithm, publicKey);
      }
    }

    if (null != certChainVerifyResults)
      certChainVerifyResults.add(new CertEntry(52, Integer.toString(keyBitLength)));
    if (null != certChainVerifyResults)
      certChainVerifyResults.add(new CertEntry((verified) ? 53 : 6019));

    // A non-null now overrides the signing time from the signer info for the date checks.
    Date signingTime = (null == now) ? signerInfo.getSigningTime() : now;
    // The digest, padding and signature algorithms are each checked against the dates; padding
    // only when one was identified, and only the signature implementation receives the key
    // lengths.
    signerInfo.getDigest().checkAgainstDates(verifyTime, signingTime, -1, -1, archiveValidation, certChainVerifyResults);
    if (null != padding)
      padding.checkAgainstDates(verifyTime, signingTime, -1, -1, archiveValidation, certChainVerifyResults);
    verifyImpl.checkAgainstDates(verifyTime, signingTime, keyBitLength, primeBitLength, archiveValidation, certChainVerifyResults);

    // The result is the signature check alone; the date checks add their findings to the list.
    return verified;
  }

  /**
   * Runs only when the signer info carries signing-certificate hashes. The encoded signer
   * certificate must then hash to at least one of them, each hash using the algorithm at the same
   * index in algOids, so algOids must be at least as long as the hash array.
   */
  private static void checkSigningCertHash(CmsSignerInfo signerInfo, X509Cert signerCertificate) throws ParseException, DetailedParseException
  {
    byte[] signingCertBytes = signerCertificate.getEncoded();
    byte[][] signingCertHashes = signerInfo.getCertificateHashes();
    if (null != signingCertHashes)
    {
      ObjectIdentifier[] algOids = signerInfo.getCertificateIssuerOids();
      boolean match = false;
      // The labelled break leaves the loop at the first match, so later hashes are not computed.
      digests: for (int i = 0; i < signingCertHashes.length; i++)
      {
        ObjectIdentifier algOid = (algOids == null) ? null : algOids[i];
        if (null == algOid)
          throw new ParseException("SigningCertHash!=null but algOid==null", 0);
        HashAlgorithm digestAlg = DigestFactory.forOid(algOid);
        digestAlg.update(signingCertBytes);
        byte[] thisDigest = digestAlg.doFinal();
        if (Arrays.equals(signingCertHashes[i], thisDigest))
        {
          match = true;
          break digests;
        }
      }
      if (!match)
        throw new ParseException("SigningCertHash wrong", 0);
    }
  }

  public static byte[] computeDigest(HashAlgorithm digestAlg, byte[] content, StreamData streamData) throws IOException
  {
    if (null == streamData)     // no use in synchronizing if there is no concurrent Stream access
      return digestWithCache(digestAlg, content, streamData);
    else
    {
      // Locking on streamData makes callers that share it take turns, so only one reads the stream
      // and the others get the cached digest.
      synchronized (streamData)
      {
        return digestWithCache(digestAlg, content, streamData);
      }
    }
  }

  /**
   * Content takes priority over the stream; with both null, streamData.getData() throws
   * NullPointerException.
   */
  private static byte[] digestWithCache(HashAlgorithm digestAlg, byte[] content, StreamData streamData) throws IOException
  {
    // Reset first because the HashAlgorithm object may carry state from an earlier use.
    digestAlg.reset();
    if (content != null)
    {
      digestAlg.update(content);
      return digestAlg.doFinal();
    }
    else    // if (content == null)
    {
      // The cached value is returned whatever digestAlg is passed, so it is the digest of
      // whichever algorithm first read the stream.
      byte[] cachedDigest = streamData.getData();
      if (null != cachedDigest)
        return cachedDigest;
      else
      {
        digestAlg.update(streamData.getStream());
        byte[] digest = digestAlg.doFinal();

        // Caching lets later calls skip the stream, which only the first call reads.
        streamData.setData(digest);
        return digest;
      }
    }
  }


  /**
   * Returns the range from the digest algorithm's creation date to the expiration date the
   * signature algorithm gives for this key size. The algorithm groups match those in
   * verifySignatureOver, but both ECDSA forms share one branch here because no signature value is
   * read.
   */
  public DateRange getExpirationDates(int signerNumber) throws ParseException, DetailedParseException
  {
    CmsSignerInfo signerInfo = signerInfos[signerNumber];
    IssuerSerial signerId = signerInfo.getSignerIdentifier();
    X509Cert signerCertificate = getCertificate(signerId);
    if (null == signerCertificate)
      throw new ParseException("Signer's cert missing, get sig expiration dates impossible", 0);

    AlgorithmIdentifier algID = signerInfo.getDigestEncryptionAlgorithm();
    ObjectIdentifier sigAlg = algID.getAlgorithm();

    int keyBitLength = -1, primeBitLength = -1;
    SignatureAlgorithm verifyImpl;
    if (sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4) || sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10) || sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_1) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_2) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_3) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_4) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_5) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_8) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_9) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_10) || sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_11) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_6))
    {   // all ECDSA algorithm identifiers

      primeBitLength = signerCertificate.getEcPublicKey().getOrderBitLength();
      keyBitLength = signerCertificate.getEcPublicKey().getCurve().getOrder().bitLength();
      try
      {
        verifyImpl = new EcdsaVerifier(signerCertificate.getEcPublicKey().getCurve());
      }
      catch (Exception e)
      {
        throw new ParseException("ECDSA get expiration dates: " + e, 0);
      }
    }
    else if (sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10) ||
        sigAlg.matchesDer(ObjectIdentifier.RSA_ENCRYPTION) || sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4) || sigAlg.matchesDer(ObjectIdentifier.SHA1_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2) || sigAlg.matchesDer(ObjectIdentifier.SHA256_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA384_WITH_RSA) || sigAlg.matchesDer(ObjectIdentifier.SHA512_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15) ||
        sigAlg.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA512_224_WITH_RSA) ||
        sigAlg.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA))
    {
      verifyImpl = new RsaSignatureAlgorithm();
      // primeBitLength stays -1 for RSA, as in verification.
      keyBitLength = signerCertificate.getRsaModulusLength() << 3;
    }
    else
    {
      throw new DetailedParseException("Unsupported signature algorithm in expiration date check: " + signerInfo.getDigestEncryptionAlgorithm().toString(), signerInfo.getDigestEncryptionAlgorithm().toString());
    }

    HashAlgorithm digestAlgorithm = signerInfo.getDigest();
    return new DateRange(digestAlgorithm.getCreationDate(), verifyImpl.getExpirationDate(keyBitLength, primeBitLength));
  }

  protected int getSequenceSize()
  {
    return sequence.size();
  }

  @Override
  public byte[] getContent()
  {
    return sequence.getContent();
  }

  @Override
  public void encodeTo(OutputStream out) throws IOException
  {
    sequence.encodeTo(out);
  }

  @Override
  public long getContentLength()
  {
    return sequence.getContentLength();
  }

  @Override
  public long getEncodedLength()
  {
    return sequence.getEncodedLength();
  }

  @Override
  public String toIndentedString(String linePrefix, boolean isInSequence) throws ParseException
  {
    // Always formats the encapsulated content info as well.
    return formatWithOptions(linePrefix, isInSequence, true);
  }

  /**
   * Nested parts are indented four spaces deeper than linePrefix, and the optional certificates
   * and revocation infos appear only when present.
   */
  public String formatWithOptions(String linePrefix, boolean isInSequence, boolean formatEncapContentInfo) throws ParseException
  {
    String linePrefixSub = linePrefix + "    ";
    StringBuilder sb = new StringBuilder();
    if (isInSequence)
      sb.append(linePrefix);
    sb.append("{\n");
    sb.append(linePrefixSub + "version = " + version + '\n');
    sb.append(linePrefixSub + "digest algorithm identifiers =\n");
    sb.append(getDigestAlgorithms().toIndentedString(linePrefixSub, true) + '\n');
    sb.append(linePrefixSub + "content info =\n");
    sb.append(getContentInfo().format(linePrefixSub, true, formatEncapContentInfo) + '\n');
    if (getCertificates() != null)
    {
      sb.append(linePrefixSub + "[extended certificates and certificates]\n");
      sb.append(getCertificates().toIndentedString(linePrefixSub, true) + '\n');
    }
    if (revocationInfos != null)
    {
      sb.append(linePrefixSub + "[revocation infos]\n");
      sb.append(revocationInfos.toIndentedString(linePrefixSub, true) + '\n');
    }
    sb.append(linePrefixSub + "signer infos =\n");
    // Signer infos that carry an archive digest are left out of the text.
    for (CmsSignerInfo signerInfo:  signerInfos)
      if (!signerInfo.hasArchiveDigest())
        sb.append(signerInfo.toIndentedString(linePrefixSub, true) + '\n');
    sb.append(linePrefix);
    sb.append("}");

    return sb.toString();
  }
}
