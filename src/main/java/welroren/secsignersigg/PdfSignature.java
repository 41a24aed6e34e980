/*
 * Holds one parsed PDF signature and verifies it against the signed byte ranges of the file. The
 * constructor takes the whole file bytes, the two byte ranges and the SignedData, plus
 * certificates and OCSP responses from the Document Security Store. It merges the embedded and DSS
 * certificates into one array and stores each matching OCSP response under its certificate. Most
 * accessors branch on the subfilter: for adbe.x509.rsa_sha1 they return null or an empty result,
 * and for other subfilters they read signer 0 of the SignedData. verify chooses the check by
 * subfilter, and clear drops the held data once the object is no longer needed.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PdfSignature
{
  /**
   * Entire file bytes; the range fields below are offsets into this array.
   */
  private byte[] contents;
  /**
   * Two byte ranges that getSignedDataRange joins into the signed data; the bytes between
   * rangeStart1 + rangeLength1 and rangeStart2 are not part of it.
   */
  private int rangeStart1;
  private int rangeLength1;
  private int rangeStart2;
  private int rangeLength2;
  private SignedData signatureInfo;
  /**
   * Signer 0's certificates from the SignedData followed by the certificates passed in, built once
   * in the constructor.
   */
  private X509Cert[] certificates;
  /**
   * OCSP responses from the DSS, keyed by the encoded certificate each one was matched to.
   */
  private OcspCache ocspHolder = new OcspCache();
  private SignedRevocationList[] extraTimestamps;
  private PdfDictionary signatureDictionary;
  private byte[] signatureBytes;
  private byte[] certBytes;
  /**
   * Set only for the ETSI.RFC3161 subfilter; isRfc3161 tests it for null.
   */
  private byte[] timestampToken;
  private Date signDate;
  private String subfilter;
  private int signatureNumber;
  private boolean coversWholeFile;
  private int revision;
  private int pageNumber;
  
  public PdfSignature(byte[] contents, int rangeStart1, int rangeLength1, int rangeStart2, int rangeLength2, SignedData sigInfo, byte[] sigBytes, byte[] certBytes, X509Cert[] certificates, OcspResponse[] ocsps, SignedRevocationList[] extraTimestamps, int number, Date signDate, String subfilter, PdfDictionary signatureDictionary, int revision, boolean coversWholeFile)
    throws ParseException, DetailedParseException
  {
    this.contents = contents;
    this.rangeStart1 = rangeStart1;
    this.rangeLength1 = rangeLength1;
    this.rangeStart2 = rangeStart2;
    this.rangeLength2 = rangeLength2;
    this.certBytes = certBytes;
    signatureInfo = sigInfo;
    this.signDate = signDate;
    signatureNumber = number;
    signatureBytes = sigBytes;
    this.signatureDictionary = signatureDictionary;
    this.coversWholeFile = coversWholeFile;
    this.revision = revision;
    pageNumber = signatureDictionary.getReferenceNumber("Prop_Page");
    // A null or empty subfilter falls back to adbe.pkcs7.detached, so subfilter is never null and
    // the string switches on it cannot fail on null.
    if ((subfilter != null) && (!subfilter.isEmpty())) {
      this.subfilter = subfilter;
    } else {
      this.subfilter = "adbe.pkcs7.detached";
    }
    // For a document timestamp the signature bytes are the token itself, which getSignedData and
    // verify parse again on each call.
    if (this.subfilter.equals("ETSI.RFC3161")) {
      timestampToken = signatureBytes;
    }
    // Embedded certificates go first and passed ones after them; if both sources are null the
    // result is an empty array, not null.
    X509Cert[] signedCertificates = sigInfo.getCertificates(0);
    int n1 = signedCertificates == null ? 0 : signedCertificates.length;
    int n2 = certificates == null ? 0 : certificates.length;
    this.certificates = new X509Cert[n1 + n2];
    if (null != signedCertificates) {
      System.arraycopy(signedCertificates, 0, this.certificates, 0, n1);
    }
    if (null != certificates) {
      System.arraycopy(certificates, 0, this.certificates, n1, n2);
    }
    // A DSS response is kept only if it holds exactly one single response. It is then stored under
    // a certificate whose serial number matches and whose issuer name, hashed with the algorithm
    // named in the cert ID, equals the cert ID's issuer name hash.
    if (ocsps != null) {
      for (OcspResponse ocsp : ocsps)
      {
        CertStatus[] oneResponse = ocsp.getSingleResponses();
        if (null == oneResponse)
        {
          Logger.logWarning(
            "Ignoring OCSP response from PDF's Document Security Store since there is no cert status in it: " + ocsp);
        }
        else if (oneResponse.length != 1)
        {
          Logger.logWarning(
            "Ignoring OCSP response from PDF's Document Security Store since there are " + oneResponse.length + 
            " cert status in it: " + ocsp);
        }
        else
        {
          CertStatus signleResponse = oneResponse[0];
          for (X509Cert cert : this.certificates)
          {
            // Serial numbers alone can repeat across issuers, so the issuer name hash decides: two
            // certificates with serial 5 from different issuers give different hashes, and only
            // one matches.
            OcspCertId certId = signleResponse.getCertId();
            if (certId.getSerialNumber().equals(cert.getSerialNumber()))
            {
              HashAlgorithm digest = DigestFactory.forOid(certId.getHashAlgorithm().getAlgorithm());
              try
              {
                digest.update(cert.getIssuer().getEncoded());
              }
              catch (Exception e)
              {
                Logger.logWarning(
                  "Ignoring OCSP response from PDF's Document Security Store due to issuer name error: " + e.getMessage());
              }
              if (Arrays.equals(digest.doFinal(), certId.getIssuerNameHash()))
              {
                Logger.logTrace(
                  "Assigned the OCSP response produced at " + ocsp.getProducedAt() + " from the PDF's DSS to the certificate of '" + 
                  cert.getSubject().toDisplayString() + "', SN=" + cert.getSerialNumber());
                
                ocspHolder.putOcspResponse(cert.getEncoded(), ocsp.getEncoded());
                // Stops at the first match, so each response is stored under at most one
                // certificate.
                break;
              }
            }
          }
        }
      }
    }
    this.extraTimestamps = extraTimestamps;
  }
  
  /**
   * Null for adbe.x509.rsa_sha1; otherwise signer 0's signed bytes from the SignedData.
   */
  public byte[] getSignatureBytes()
    throws IOException, ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getSignedBytes(0);
  }
  
  /**
   * Copies the file from offset 0 up to the end of the second range, gap included: with
   * rangeStart2 = 5000 and rangeLength2 = 300 the result is the first 5300 bytes.
   */
  public byte[] getSignedBytes()
  {
    int size = rangeStart2 + rangeLength2;
    byte[] bytesInSig = new byte[size];
    System.arraycopy(contents, 0, bytesInSig, 0, size);
    return bytesInSig;
  }
  
  /**
   * Joins the two ranges and leaves out the bytes between them: ranges (0, 1000) and (1500, 200)
   * give 1200 bytes, without bytes 1000 to 1499. verify hashes or streams this array.
   */
  public byte[] getSignedDataRange()
  {
    byte[] rangeBytes = new byte[rangeLength1 + rangeLength2];
    System.arraycopy(contents, rangeStart1, rangeBytes, 0, rangeLength1);
    System.arraycopy(contents, rangeStart2, rangeBytes, rangeLength1, rangeLength2);
    return rangeBytes;
  }
  
  public int getRangeLength1()
  {
    return rangeLength1;
  }
  
  public int getRangeStart2()
  {
    return rangeStart2;
  }
  
  public int getRangeLength2()
  {
    return rangeLength2;
  }
  
  public SignedData getSignatureInfo()
  {
    return signatureInfo;
  }
  
  /**
   * Hex strings and text objects are decoded with the named charset, and any other object is
   * returned through toString. Null only when the entry is absent. Errors are logged and returned
   * as a message text instead of thrown, so a non-null result may be an error description.
   */
  public String getDictString(String label, String encoding)
  {
    try
    {
      PdfObjectBase o = signatureDictionary.getEntry(label);
      if (null == o) {
        return null;
      }
      if ((o instanceof PdfHexString)) {
        return ((PdfHexString)o).decodeText(true, encoding);
      }
      if ((o instanceof PdfTextObject)) {
        return ((PdfTextObject)o).decode(Charset.forName(encoding));
      }
      return o.toString();
    }
    catch (Exception e)
    {
      Logger.logException(e);
      return "PDF dictionary entry " + label + " error: " + e.getMessage();
    }
  }
  
  public boolean hasDictKey(String key)
  {
    return signatureDictionary.hasEntry(key);
  }
  
  public Date getSignDate()
  {
    return signDate;
  }
  
  public CmsSignerInfo getVerificationInfo()
  {
    return signatureInfo.getSignerInfo(0);
  }
  
  /**
   * For adbe.x509.rsa_sha1 the certificate is parsed from certBytes on each call, with an
   * IOException turned into a ParseException at offset 0; otherwise signer 0's certificate from
   * the SignedData.
   */
  public X509Cert getSignerCert()
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      try
      {
        return new X509Cert(certBytes);
      }
      catch (IOException e)
      {
        throw new ParseException("PDF.getSignersCert: " + e, 0);
      }
    }
    return signatureInfo.getCertificate(0);
  }
  
  /**
   * Like the accessors that follow, returns null for adbe.x509.rsa_sha1 and otherwise returns what
   * the SignedData reports for signer 0.
   */
  public String getSignerName()
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getDigestAlgorithmName(0);
  }
  
  public String getReason()
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getSubjectName(0);
  }
  
  public String getLocation()
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getIssuerName(0);
  }
  
  /**
   * For adbe.x509.rsa_sha1 the names are collected from the certificate in certBytes with an empty
   * extra list; a parsing failure is logged and yields null.
   */
  public String[] getSubjectNames()
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      try
      {
        return SignedData.collectRoles(new X509Cert(certBytes), Collections.emptyList());
      }
      catch (Exception e)
      {
        Logger.logException(e);
        return null;
      }
    }
    return signatureInfo.getPolicyIds(0);
  }
  
  public String getTimestampPolicy()
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getFilterName(0);
  }
  
  public ArchiveTimestamp[] getFieldLocks()
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getCrls(0);
  }
  
  public ArchiveTimestamp[] getFieldLocksExtra()
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return null;
    }
    return signatureInfo.getOcsps(0);
  }
  
  /**
   * The DSS cache is checked first, keyed by the encoded certificate stored in the constructor;
   * only when it has no entry does the SignedData's transformBytes produce the result for iid and
   * mode.
   */
  public byte[] getRevocationResponse(byte[] iid, int mode)
  {
    byte[] found = ocspHolder.getOcspResponse(iid);
    if (found != null) {
      return found;
    }
    return signatureInfo.transformBytes(iid, mode);
  }
  
  /**
   * Returns a new array of the DSS OCSP responses followed by the byte arrays the SignedData holds
   * for index; empty when both are null.
   */
  public byte[][] getCertificatesAt(int index)
  {
    ArrayList<byte[]> certificateDatas = new ArrayList();
    
    byte[][] ocspFromDSS = ocspHolder.getOcspResponses();
    if (null != ocspFromDSS) {
      certificateDatas.addAll(Arrays.asList(ocspFromDSS));
    }
    byte[][] oldData = signatureInfo.getCertificateBytes(index);
    if (null != oldData) {
      certificateDatas.addAll(Arrays.asList(oldData));
    }
    return certificateDatas.toArray(new byte[0][]);
  }
  
  /**
   * Timestamps passed to the constructor come first, then those the SignedData reports for number;
   * the result is a new array, possibly empty.
   */
  public SignedRevocationList[] getTimestamps(int number)
  {
    ArrayList<SignedRevocationList> timestamps = new ArrayList();
    if (null != extraTimestamps) {
      timestamps.addAll(Arrays.asList(extraTimestamps));
    }
    SignedRevocationList[] oldTimestamps = signatureInfo.getTimestampInfos(number);
    if (null != oldTimestamps) {
      timestamps.addAll(Arrays.asList(oldTimestamps));
    }
    return timestamps.toArray(new SignedRevocationList[0]);
  }
  
  /**
   * Empty list for adbe.x509.rsa_sha1; otherwise the chain the SignedData builds from certificate
   * for signer 0.
   */
  public List<AltCertificateParser> getCertChainArray(X509Cert certificate)
    throws ParseException
  {
    if (getSubfilter().equals("adbe.x509.rsa_sha1")) {
      return Collections.emptyList();
    }
    return signatureInfo.getCertificateChain(certificate, 0);
  }
  
  public X509Cert[] getCertificates()
  {
    return certificates;
  }
  
  /**
   * Picks the digest algorithm by subfilter. Both detached subfilters and adbe.pkcs7.sha1 use
   * signer 0's digest, RFC 3161 uses the token's digest OID, and adbe.x509.rsa_sha1 recovers it
   * from the raw RSA signature. IOExceptions are logged and rethrown as ParseException at offset
   * 0.
   */
  public HashAlgorithm getSignedData()
    throws ParseException, DetailedParseException
  {
    try
    {
      switch (getSubfilter())
      {
      case "adbe.pkcs7.detached": 
      case "ETSI.CAdES.detached": 
        return getVerificationInfo().getDigest();
      case "ETSI.RFC3161": 
        TimeStampToken tst = new TimeStampToken(new ByteArrayInputStream(
          timestampToken));
        return DigestFactory.forOid(tst.getDigestAlgorithm().getAlgorithm());
      case "adbe.pkcs7.sha1": 
        return getVerificationInfo().getDigest();
      case "adbe.x509.rsa_sha1": 
        X509Cert cert = new X509Cert(certBytes);
        Asn1Object asn1;
        try
        {
          asn1 = DerParser.parseDer(signatureBytes);
        }
        catch (Exception e)
        {
          throw new ParseException("Signature in signature dictionary with number " + signatureNumber + 
            " using subfilter " + getSubfilter() + " is not DER encoded: " + e.getMessage(), 0);
        }
        if (!(asn1 instanceof OctetString)) {
          throw new ParseException("DER encoded signature in signature dictionary with number " + signatureNumber + 
            " using subfilter " + getSubfilter() + " is not an octet string but " + asn1.getClass().getName(), 0);
        }
        byte[] rawData = ((OctetString)asn1).getValue();
        
        // Raw RSA recovery: the signature, read as an unsigned integer and raised to the public
        // exponent modulo the modulus, gives the padded digest block. toByteArray returns the
        // minimal big-endian form, so leading zero bytes of the block are not in the array.
        byte[] decryptedDigest = new BigInteger(1, rawData).modPow(new BigInteger(1, cert.getRsaPublicExponent()), 
          new BigInteger(1, cert.getRsaModulus())).toByteArray();
        
        // The hash OID comes from the parsed PKCS#1 type 1 block and is mapped back to a digest
        // algorithm.
        return DigestFactory.forOid(RsaPadding.parsePkcs1Type1(decryptedDigest, true, null).getOid());
      }
      // Reached only for a subfilter that none of the cases name.
      throw new ParseException("Signature in signature dictionary with number " + signatureNumber + 
        " uses unknown subfilter " + getSubfilter() + ".", 0);
    }
    catch (IOException e)
    {
      Logger.logException(e);
      throw new ParseException("IOException in verify: " + e, 0);
    }
  }
  
  public String getSubfilter()
  {
    return subfilter;
  }
  
  public PdfDictionary getSignatureDictionary()
  {
    return signatureDictionary;
  }
  
  /**
   * Null when Prop_Formfield is absent; getRectFromDict accepts that null.
   */
  public PdfDictionary getFormField()
  {
    return (PdfDictionary)signatureDictionary.getEntry("Prop_Formfield");
  }
  
  @Override
  public String toString()
  {
    if (signatureInfo != null) {
      return signatureInfo.toString();
    }
    return "PDF signature";
  }
  
  public boolean isCoversWholeFile()
  {
    return coversWholeFile;
  }
  
  public int getRevision()
  {
    return revision;
  }
  
  /**
   * Verifies the joined byte ranges with the method the subfilter selects and returns that check's
   * result. An unknown subfilter throws ParseException, and IOExceptions are logged and rethrown
   * as ParseException.
   */
  public boolean verify(Date timestamp, CertificateChainValidator ctx, boolean isTest, List<CertEntry> trustPoints)
    throws ParseException, VerificationException, DetailedParseException
  {
    try
    {
      byte[] signedBytes = getSignedDataRange();
      switch (getSubfilter())
      {
      case "adbe.pkcs7.detached": 
      case "ETSI.CAdES.detached": 
        // Detached CMS signatures stream the range bytes through signer 0 and pass both the
        // dictionary's sign date and the given timestamp.
        return signatureInfo.verifyStreamed(0, signedBytes, null, null, signDate, timestamp, isTest, trustPoints);
      
      case "ETSI.RFC3161": 
        TimeStampToken tst = new TimeStampToken(new ByteArrayInputStream(
          timestampToken));
        // Hashes the ranges with the algorithm named in the token and passes that digest to the
        // token's verify.
        HashAlgorithm messageDigest = DigestFactory.forOid(tst.getDigestAlgorithm().getAlgorithm());
        messageDigest.update(signedBytes);
        return tst.verify(null, messageDigest.doFinal(), timestamp, ctx, null, null, null, trustPoints, 60L, true, isTest);
      
      case "adbe.pkcs7.sha1": 
        // The SHA-1 of the ranges is compared with the content bytes the SignedData returns from
        // getContent3.
        DigestCalculator sha1Digest = new DigestCalculator();
        sha1Digest.update(signedBytes);
        byte[] digestBytes = sha1Digest.doFinal();
        // non-short-circuit: the signature is always verified, even on a digest mismatch
        return Arrays.equals(digestBytes, signatureInfo.getContent3()) & signatureInfo.verifySignature(0, timestamp, ctx, isTest, false, trustPoints);
      
      case "adbe.x509.rsa_sha1": 
        // Builds a signer entry around the raw RSA signature so that the general verifySignature
        // can check it; addTimestamp, addCertificate and addSignature modify signatureInfo on
        // every call.
        X509Cert cert = new X509Cert(certBytes);
        
        signatureInfo.addTimestamp(cert, 0);
        signatureInfo.addCertificate(cert);
        Asn1Object asn1;
        try
        {
          asn1 = DerParser.parseDer(signatureBytes);
        }
        catch (Exception e)
        {
          throw new ParseException("Signature in signature dictionary with number " + signatureNumber + 
            " using subfilter " + getSubfilter() + " is not DER encoded: " + e.getMessage(), 0);
        }
        if (!(asn1 instanceof OctetString)) {
          throw new ParseException("DER encoded signature in signature dictionary with number " + signatureNumber + 
            " using subfilter " + getSubfilter() + " is not an octet string but " + asn1.getClass().getName(), 0);
        }
        byte[] signature = ((OctetString)asn1).getValue();
        
        // getSignedData parses the DER signature again to read the digest algorithm from the RSA
        // block.
        HashAlgorithm digest = getSignedData();
        CmsSignerInfo signerInfo = signatureInfo.createSignerInfo(true, null, digest, false, cert, null, null, null, null);
        
        signatureInfo.addSignature(signerInfo, signature);
        return signatureInfo.verifySignature(0, timestamp, ctx, isTest, false, trustPoints);
      }
      throw new ParseException("Signature in signature dictionary with number " + signatureNumber + 
        " uses unknown subfilter " + getSubfilter() + ".", 0);
    }
    catch (IOException e)
    {
      Logger.logException(e);
      throw new ParseException("IOException in verify: " + e, 0);
    }
  }
  
  /**
   * True only for the ETSI.RFC3161 subfilter, and false after clear.
   */
  public boolean isRfc3161()
  {
    return null != timestampToken;
  }
  
  public DateRange getTimestampInfo()
    throws ParseException
  {
    return signatureInfo.getValidityPeriod(0);
  }
  
  public int getPageNumber()
  {
    return pageNumber;
  }
  
  /**
   * Looks in the signature dictionary first, then in the form field; null when neither has Rect or
   * Prop_Rect.
   */
  public float[] getRect()
  {
    float[] result = getRectFromDict(signatureDictionary);
    if (result == null) {
      result = getRectFromDict(getFormField());
    }
    return result;
  }
  
  public int getPdfLength()
  {
    return getSignatureDictionary().getObjectNumber();
  }
  
  /**
   * Releases the dictionary's resources and then drops the file bytes, parsed structures and
   * certificates. After this, calls that use signatureInfo or signatureDictionary throw
   * NullPointerException. The DSS cache, extra timestamps and subfilter are kept.
   */
  public void clear()
  {
    contents = null;
    if (signatureDictionary != null) {
      signatureDictionary.releaseResources(true);
    }
    signatureDictionary = null;
    certificates = null;
    signatureInfo = null;
    signatureBytes = null;
    certBytes = null;
    timestampToken = null;
    signDate = null;
  }
  
  /**
   * A dictionary is a signature field when its FT entry is the name Sig; anything else, null
   * included, gives false.
   */
  public static boolean isSignatureField(PdfObjectBase obj)
  {
    if (!(obj instanceof PdfDictionary)) {
      return false;
    }
    return ((PdfDictionary)obj).hasNameEntry("FT", "Sig");
  }
  
  /**
   * True when the signature key token occurs anywhere in data.
   */
  public static boolean containsSignatureMarker(byte[] data)
  {
    return ArrayUtils.indexOf(PdfTokens.sigKey, data) >= 0;
  }
  
  /**
   * Rect wins over Prop_Rect. A ParseException while resolving either one is logged and yields
   * null, as does a null dictionary.
   */
  private static float[] getRectFromDict(PdfDictionary dict)
  {
    if (dict == null) {
      return null;
    }
    try
    {
      if (dict.hasEntry("Rect")) {
        return ((PdfArray)dict.resolveEntry("Rect")).toFloatArray();
      }
      if (!dict.hasEntry("Prop_Rect")) {
        return null;
      }
      return ((PdfArray)dict.resolveEntry("Prop_Rect")).toFloatArray();
    }
    catch (ParseException e)
    {
      Logger.logException(e);
    }
    return null;
  }
}
