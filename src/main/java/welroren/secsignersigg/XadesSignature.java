/*
 * Builds, reads and verifies XML-DSig signatures with XAdES qualifying properties over an
 * in-memory XML tree. When reading, a constructor takes an existing Signature element, and
 * loadSignature pulls out SignedInfo, SignatureValue, KeyInfo certificates and the XAdES signed
 * and unsigned properties. verifyWithResults then checks the signature value over canonicalized
 * SignedInfo and recomputes every Reference digest. When building, a constructor creates an empty
 * Signature skeleton that is filled in a fixed order: addReference, addSigningCertificate,
 * getSignedInfoDigest(true), setSignatureValue, and then optional unsigned properties. Parsed
 * certificates, the lazily built ID map, the reference list and the cached verification results
 * are shared instance state that these methods read and fill.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import welroren.xml.dsig.XPathTransformFilter;

public class XadesSignature {

  /** Hash algorithm of the SignatureMethod and whether it uses RSA-PSS (MGF1) padding. */
  class SignatureMethod {

    private HashAlgorithm hashAlgorithm;

    private boolean usesMgf1;

    public SignatureMethod(HashAlgorithm hashAlgorithm, boolean usesMgf1) {
      this.hashAlgorithm = hashAlgorithm;
      this.usesMgf1 = usesMgf1;
    }

    public HashAlgorithm getHashAlgorithm() {
      return this.hashAlgorithm;
    }

    private final boolean usesMgf1() {
      return this.usesMgf1;
    }
  }

  /**
   * Chosen by selectSignerCertificate when reading, or set directly by setSignatureValue or
   * addSigningCertificate when building; verification refuses to run while it is null.
   */
  private X509Cert signerCertificate;

  /**
   * The single X509SubjectName element found under any X509Data; selectSignerCertificate matches
   * its CN against the certificates when several are present.
   */
  private XmlElement x509SubjectName;

  private SignatureMethod signatureAlgorithm;

  /**
   * Decoded CertDigest value of the first Cert in SigningCertificate(V2), paired with
   * certDigestAlgorithm to find the signer among several KeyInfo certificates.
   */
  private byte[] signingCertificateDigest;

  private HashAlgorithm certDigestAlgorithm;

  private java.util.Date signingTime;

  private String signerProductionPlace;

  private String signerRoles;

  /**
   * Attribute certificates parsed from CertifiedRole(s); null when the signature has no
   * CertifiedRoles element.
   */
  private AltCertificateParser[] certifiedRoles;

  /**
   * Holds the KeyInfo certificates and the XAdES CertificateValues. It is a synchronized set, so
   * every iteration over it runs inside a synchronized block on the set itself.
   */
  private Set<X509Cert> caCertificates;

  /**
   * Parsed SignatureTimeStamp tokens, or null when there are none.
   */
  private ArchiveTimestamp[] signatureTimeStamps;

  private XmlElement signatureElement;

  /**
   * Optional context used to dereference references and to cache the depth-first node list of the
   * document between ID scans.
   */
  private VariableContext validationContext;

  /**
   * Receives each embedded OCSP response that can be matched to an embedded certificate, keyed by
   * that certificate's encoding.
   */
  private OcspCache revocationStore;

  private XmlElement signedInfo;

  private XmlElement qualifyingProperties;

  private XmlElement signatureValueElement;

  /**
   * Raw signature bytes: decoded from SignatureValue when reading, or given to setSignatureValue
   * when building.
   */
  private byte[] signatureValue;

  /**
   * Filled once by collectReferences, or grown by addReference; null means not yet collected.
   */
  private java.util.ArrayList<XmlDSigTypes> references;

  /**
   * Maps ID attribute values to elements. It is built on first use and never rescanned, so
   * elements added later are missing unless they are put in explicitly.
   */
  private java.util.HashMap<String, XmlElement> idMap;

  private String dsigPrefix;

  private String xadesPrefix;

  private String moreNamespacePrefix;

  private String xpathFilterPrefix;

  /**
   * Concatenation of the canonical bytes of every reference, in SignedInfo order, written during
   * verification.
   */
  private byte[] canonicalizedReferences;

  private String encoding;

  /**
   * Cached result entries of the first verification run; while it is non-null, later verify calls
   * replay it instead of recomputing.
   */
  private java.util.List<CertEntry> verificationResults;

  private boolean signatureValid;

  private boolean referencesValid;

  /**
   * Collects mismatches found between KeyValue and the signer certificate while loading; if it is
   * non-empty, verification fails at once.
   */
  private StringBuilder errors;

  /**
   * Per-prefix queues of generated IDs: they are recorded when replayIds is false and consumed in
   * order when it is true.
   */
  private java.util.Map<String, Queue<String>> idQueues;

  private boolean replayIds;

  /**
   * Shared base for the other constructors, setting the default prefixes, UTF-8 canonical output
   * and an empty synchronized certificate set.
   */
  private XadesSignature(VariableContext validationContext, OcspCache revocationStore) {
    this.xadesPrefix = "xades";
    this.moreNamespacePrefix = "ecdsa";
    this.xpathFilterPrefix = "dsig-xpath";
    this.encoding = "UTF-8";
    this.errors = new StringBuilder();
    this.caCertificates = Collections.synchronizedSet(new HashSet<X509Cert>());
    this.validationContext = validationContext;
    this.revocationStore = revocationStore;
  }

  public XadesSignature(XmlElement document, String xpath, VariableContext validationContext, OcspCache revocationStore) throws ParseException {
    this(validationContext, revocationStore);
    // The XPath must select the Signature element itself, since loadSignature expects SignedInfo,
    // SignatureValue and KeyInfo as its direct children.
    this.signatureElement = XPathParser.selectNode(document, xpath);
    if (null == this.signatureElement) throw new ParseException("The XPath \"" + xpath + "\" did not select any element node.", 0);
    loadSignature(this.signatureElement);
  }

  public XadesSignature(XmlElement signatureElement, VariableContext validationContext, OcspCache revocationStore) throws ParseException {
    this(validationContext, revocationStore);
    this.signatureElement = signatureElement;
    loadSignature(this.signatureElement);
  }

  public XadesSignature(String prefix, String signatureId, String referenceId, HashAlgorithm digest, boolean usePss, String keyType, java.util.Date signingDate, boolean xades, boolean useSigningCertificateV2) {
    // Delegates with no ID queues, so generated IDs are recorded rather than replayed.
    this(prefix, signatureId, referenceId, digest, usePss, keyType, signingDate, (Map<String, Queue<String>>) null, xades, useSigningCertificateV2);
  }

  public XadesSignature(String prefix, String signatureId, String referenceId, HashAlgorithm digest, boolean usePss, String keyType, java.util.Date signingDate, Map<String, Queue<String>> idQueues, boolean xades, boolean useSigningCertificateV2) {
    // The ID queues must be installed before any generateId call below, so that replay mode
    // already applies to the signature ID and the SignedProperties ID.
    this(null, null);
    setIdQueues(idQueues);
    // The DSig prefix is fixed before any element is created, since every later element, including
    // those inside QualifyingProperties, uses it.
    if (prefix == null) this.dsigPrefix = "dsig"; else this.dsigPrefix = prefix;
    this.signedInfo = new XmlElement(this.dsigPrefix, "SignedInfo");
    XmlElement vA1 = new XmlElement(this.dsigPrefix, "CanonicalizationMethod");
    vA1.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
    this.signedInfo.addChild(vA1);
    XmlElement vA2 = new XmlElement(this.dsigPrefix, "SignatureMethod");
    // For RSA keys, the URI comes from the digest's provider name when PSS is used and from its
    // Java name otherwise; for other key types, it comes from the digest's parameters.
    vA2.setAttribute("Algorithm", keyType.equalsIgnoreCase("rsa") ? (usePss ? digest.getProviderName() : digest.getJavaName()) : digest.getParameters());
    this.signedInfo.addChild(vA2);
    String vS = signatureId != null ? signatureId : generateId("XmlDSig");
    // QualifyingProperties is built before the Signature element because its Target attribute must
    // carry the signature ID chosen just above.
    if (xades) this.qualifyingProperties = buildQualifyingProperties(vS, referenceId, signingDate, useSigningCertificateV2);
    this.signatureElement = new XmlElement(this.dsigPrefix, "Signature");
    this.signatureElement.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    this.signatureElement.setNamespace(this.dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
    if (xades) {
      this.signatureElement.setNamespace(this.moreNamespacePrefix, "http://www.w3.org/2001/04/xmldsig-more#");
      this.signatureElement.setNamespace(this.xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
      this.signatureElement.setNamespace(this.xpathFilterPrefix, "http://www.w3.org/2002/06/xmldsig-filter2");
    }
    this.signatureElement.setAttribute("Id", vS);
    this.signatureElement.addChild(this.signedInfo);
    // SignatureValue and KeyInfo start empty and are filled later by setSignatureValue; the child
    // order is SignedInfo, SignatureValue, KeyInfo, then Object.
    XmlElement vK = new XmlElement(this.dsigPrefix, "SignatureValue");
    this.signatureElement.addChild(vK);
    XmlElement vL = new XmlElement(this.dsigPrefix, "KeyInfo");
    this.signatureElement.addChild(vL);
    if (xades) {
      XmlElement vM = new XmlElement(this.dsigPrefix, "Object");
      vM.addChild(this.qualifyingProperties);
      this.signatureElement.addChild(vM);
    }
  }

  /**
   * Rebuilds idMap from all descendants of root. When the validation context's function resolver
   * is this same root, the depth-first node list is taken from, or stored under, the
   * "DepthFirstList" variable, so repeated scans of one document reuse a single traversal.
   */
  private final void indexIdElements(XmlNodeBase root) {
    if (null == this.idMap) this.idMap = new java.util.HashMap<String, XmlElement>(); else this.idMap.clear();
    NodeSet vN = null;
    if (null != this.validationContext && this.validationContext.getFunctionResolver() == root) {
      vN = this.validationContext.getVariable("DepthFirstList");
      if (null == vN) {
        vN = root.getDescendants();
        this.validationContext.setVariable("DepthFirstList", vN);
      }
    }
    if (null == vN) vN = root.getDescendants();
    // Elements are visited in document order. When two elements share an ID, the ID maps to null,
    // so a reference to it is not resolved.
    for (XmlNode vX : vN) if (vX instanceof XmlElement) {
      XmlElement e = (XmlElement) vX;
      String vS1 = e.getAttribute("Id");
      // The ID is looked up under the spellings Id, ID, id, iD and then AssertionID, and the first
      // one present wins.
      String vS2 = null != vS1 ? vS1 : e.getAttribute("ID");
      String vS3 = null != vS2 ? vS2 : e.getAttribute("id");
      String vS4 = null != vS3 ? vS3 : e.getAttribute("iD");
      String vS5 = null != vS4 ? vS4 : e.getAttribute("AssertionID");
      // Once an ID is marked ambiguous it stays null, because containsKey remains true for any
      // further occurrence.
      if (null != vS5) this.idMap.put(vS5, this.idMap.containsKey(vS5) ? null : e);
    }
  }

  /**
   * Runs at most once: an empty list that was created earlier is kept even if required is true on
   * a later call. With required set, a SignedInfo without any Reference throws.
   */
  private final void collectReferences(boolean required) throws ParseException {
    if (null != this.references) return;
    this.references = new java.util.ArrayList<XmlDSigTypes>();
    XmlElement[] vS = this.signedInfo.getChildrenNamed("Reference");
    if (null == vS) {
      if (required) throw new ParseException("Reference not found in SignedInfo", 0);
    } else for (XmlElement c : vS) {
      XmlDSigTypes r = new XmlDSigTypes(c, getIdMap());
      this.references.add(r);
    }
  }

  /**
   * Loads fields in a fixed order. Certificates from KeyInfo and the XAdES properties must both be
   * parsed before selectSignerCertificate, because the signer is chosen using
   * SigningCertificate(V2) as well as X509SubjectName. A failure in the KeyValue cross-check is
   * recorded in errors instead of thrown.
   */
  private final void loadSignature(XmlElement signature) throws ParseException {
    this.signedInfo = signature.getChild("SignedInfo");
    if (null == this.signedInfo) throw new ParseException("SignedInfo not found in Signature", 0);
    this.dsigPrefix = this.signedInfo.getPrefix();
    XmlElement[] sO = signature.getChildrenNamed("Object");
    if (null != sO) {
      // With exactly one Object, its QualifyingProperties child is taken, or null if it has none.
      // With several Objects, the first one holding QualifyingProperties is used.
      if (sO.length != 1) {
        for (XmlElement c : sO) if (c.hasChild("QualifyingProperties")) {
          this.qualifyingProperties = c.getChild("QualifyingProperties");
          break;
        }
      } else this.qualifyingProperties = sO[0].getChild("QualifyingProperties");
    }
    this.signatureValueElement = signature.getChild("SignatureValue");
    if (null == this.signatureValueElement) throw new ParseException("SignatureValue not found in Signature", 0);
    String vS = this.signatureValueElement.getTextContent();
    if (null == vS) throw new ParseException("SignatureValue has no content", 0);
    this.signatureValue = decodeBase64(vS);
    XmlElement kIe = signature.getChild("KeyInfo");
    if (null == kIe) throw new ParseException("KeyInfo not found in Signature", 0);
    // When KeyInfo holds no X509Data, the certificate data is fetched by following
    // RetrievalMethod's URI, with a leading '#' removed, through the document ID map.
    if (!parseKeyInfo(kIe)) {
      XmlElement kI = kIe.getChild("RetrievalMethod");
      if (null == kI) throw new ParseException("Neither X509Data nor RetrievalMethod found in KeyInfo", 0);
      String vU = kI.getAttribute("URI");
      if (null == vU) throw new ParseException("No URI found in RetrievalMethod of KeyInfo", 0);
      if (vU.startsWith("#")) vU = vU.substring(1);
      XmlElement vE = getIdMap().get(vU);
      if (null == vE) throw new ParseException("No element node found with ID given in RetrievalMethod of KeyInfo " + vU, 0);
      if (!parseKeyInfo(vE)) throw new ParseException("No X509Data found in element node with ID " + vU + " given in RetrievalMethod of KeyInfo.", 0);
    }
    if (null != this.qualifyingProperties) {
      this.xadesPrefix = this.qualifyingProperties.getPrefix();
      parseQualifyingProperties();
    }
    this.signerCertificate = selectSignerCertificate();
    // Cross-check an optional KeyValue against the public key of the signer certificate.
    if (null != this.signerCertificate) {
      // In the KeyValue check, a missing element is only traced, while a value that is present but
      // differs from the certificate goes into errors.
      XmlElement kV = kIe.getChild("KeyValue");
      if (null == kV) {
        Logger.logTrace("KeyValue missing in KeyInfo");
        return;
      }
      XmlElement vM = kV.getChild("RSAKeyValue");
      if (null == vM) {
        XmlElement vU = kV.getChild("ECDSAKeyValue");
        if (null == vU) {
          Logger.logTrace("ECDSAKeyValue/RSAKeyValue missing in KeyValue");
          return;
        }
        XmlElement vE = vU.getChild("DomainParameters");
        if (null == vE) Logger.logTrace("DomainParameters missing in ECDSAKeyValue"); else {
          XmlElement nC = vE.getChild("NamedCurve");
          if (null == nC) {
            XmlElement eC = vE.getChild("ExplicitParams");
            if (null == eC) Logger.logTrace("NamedCurve/ExplicitParams missing in DomainParameters"); else Logger.logVerbose("Explicit parameters for ECDSA key will not be checked.");
          } else {
            PrefixedName vU2 = nC.getAttributeNode("URN");
            if (null == vU2) recordError("URN" + errorText(61010100) + "NamedCurve"); else {
              String vS2 = vU2.getValue(true);
              // Only the urn:oid: form is accepted; substring(8) drops those eight characters so
              // the dotted OID can be compared with the certificate curve's OID.
              if (null == vS2 || !vS2.toLowerCase().startsWith("urn:oid:")) recordError(errorText(61010105, "URN") + vS2); else {
                byte[] vO = this.signerCertificate.getEcPublicKey().getCurve().getOid();
                // A curve without an OID yields an empty string, which never equals a non-empty
                // URN suffix, so the check then reports a mismatch.
                String vO2 = null == vO ? "" : ObjectIdentifier.fromDer(vO).toDotString();
                if (!vO2.equals(vS2.substring(8))) recordError("URN" + errorText(61010101) + "NamedCurve" + errorText(61010104, "URN"));
              }
            }
          }
        }
        XmlElement vP = vU.getChild("PublicKey");
        if (null == vP) {
          Logger.logTrace("PublicKey missing in ECDSAKeyValue");
          return;
        }
        XmlElement vX = vP.getChild("X");
        if (null == vX) Logger.logTrace("X missing in PublicKey"); else {
          PrefixedName vX2 = vX.getAttributeNode("Value");
          if (null == vX2) recordError("Value" + errorText(61010100) + "X"); else {
            String vS3 = vX2.getValue(true);
            java.math.BigInteger vBI = null;
            try {
              // The X coordinate is read as a decimal integer; text that does not parse leaves vBI
              // null, and that case is recorded as an invalid value.
              if (null != vS3) vBI = new java.math.BigInteger(vS3);
            } catch (Exception e) {
            }
            if (null == vBI) recordError(errorText(61010105, "Value") + vS3); else if (vBI.compareTo(this.signerCertificate.getEcPublicKey().getX()) != 0) recordError("Value" + errorText(61010101) + "X" + errorText(61010104, "Value"));
          }
        }
        XmlElement vY = vP.getChild("Y");
        if (null == vY) {
          Logger.logTrace("Y missing in PublicKey");
          return;
        }
        PrefixedName vY2 = vY.getAttributeNode("Value");
        if (null == vY2) recordError("Value" + errorText(61010100) + "Y"); else {
          String vS4 = vY2.getValue(true);
          java.math.BigInteger vBI = null;
          try {
            // The Y coordinate follows the same decimal parse-and-compare rule as X above.
            if (null != vS4) vBI = new java.math.BigInteger(vS4);
          } catch (Exception e) {
          }
          if (null == vBI) recordError(errorText(61010105, "Value") + vS4); else if (vBI.compareTo(this.signerCertificate.getEcPublicKey().getY()) != 0) recordError("Value" + errorText(61010101) + "Y" + errorText(61010104, "Value"));
        }
        // An EC KeyValue ends the check here, so the RSA branch below runs only when an
        // RSAKeyValue was found.
        return;
      }
      XmlElement vQ = vM.getChild("Modulus");
      if (null == vQ) Logger.logTrace("Modulus missing in RSAKeyValue"); else {
        String modulusText = vQ.getTextContent();
        if (null == modulusText) Logger.logTrace("Modulus" + errorText(61010101) + "RSAKeyValue" + errorText(61010102)); else {
          byte[] vR = this.signerCertificate.getRsaModulus();
          // Leading zero bytes are stripped on both sides, so an encoding with an extra zero sign
          // byte still compares equal to the certificate modulus.
          if (null == vR) recordError("Modulus" + errorText(61010103)); else if (!java.util.Arrays.equals(ArrayUtils.stripLeadingZeros(decodeBase64(modulusText)), ArrayUtils.stripLeadingZeros(vR))) recordError("Modulus" + errorText(61010101) + "RSAKeyValue" + errorText(61010104, "modulus"));
        }
      }
      XmlElement vX = vM.getChild("Exponent");
      if (null == vX) {
        Logger.logTrace("Exponent missing in RSAKeyValue");
        return;
      }
      String exponentText = vX.getTextContent();
      if (null == exponentText) Logger.logTrace("Exponent" + errorText(61010101) + "RSAKeyValue" + errorText(61010102)); else {
        byte[] vE = this.signerCertificate.getRsaPublicExponent();
        // The exponent is compared with the same zero-stripping rule as the modulus.
        if (null == vE) recordError("Exponent" + errorText(61010103)); else if (!java.util.Arrays.equals(ArrayUtils.stripLeadingZeros(decodeBase64(exponentText)), ArrayUtils.stripLeadingZeros(vE))) recordError("Exponent" + errorText(61010101) + "RSAKeyValue" + errorText(61010104, "exponent"));
      }
    }
  }

  /**
   * Appends a message to errors, separated from earlier messages by a single space.
   */
  private final void recordError(String message) {
    if (null == this.errors) this.errors = new StringBuilder();
    if (this.errors.length() > 0) this.errors.append(" ");
    this.errors.append(message);
  }

  private final static String errorText(int code) {
    return CertificateMessages.getMessage(code);
  }

  private final static String errorText(int code, String argument) {
    return CertificateMessages.formatMessage(code, argument);
  }

  /**
   * Builds QualifyingProperties with a SignedProperties subtree: SigningTime, an empty
   * SigningCertificate(V2) that addSigningCertificate fills later, and a DataObjectFormat pointing
   * at referenceId with the MIME type text/xml.
   */
  private final XmlElement buildQualifyingProperties(String signatureId, String referenceId, java.util.Date signingDate, boolean useSigningCertificateV2) {
    XmlElement vP = new XmlElement(this.xadesPrefix, "SignedProperties");
    vP.setAttribute("Id", generateId("SignedProps"));
    XmlElement vQ = new XmlElement(this.xadesPrefix, "SignedSignatureProperties");
    XmlElement vST = new XmlElement(this.xadesPrefix, "SigningTime");
    // Formats in UTC with the numeric-offset pattern Z, which gives a trailing "+0000".
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    String vU = sdf.format(signingDate);
    // The last five characters "+0000" are replaced by "Z", so a result ending in ss+0000 becomes
    // ssZ.
    vU = vU.substring(0, vU.length() - 5) + "Z";
    vST.addText(new XmlText(vU));
    XmlElement vF = new XmlElement(this.xadesPrefix, "DataObjectFormat");
    XmlElement vF2 = new XmlElement(this.xadesPrefix, "MimeType");
    vF.addChild(vF2);
    vF2.addText(new XmlText("text/xml"));
    vF.setAttribute("ObjectReference", "#" + referenceId);
    XmlElement vS = new XmlElement(this.xadesPrefix, useSigningCertificateV2 ? "SigningCertificateV2" : "SigningCertificate");
    vQ.addChild(vST);
    vQ.addChild(vS);
    vP.addChild(vQ);
    XmlElement vO = new XmlElement(this.xadesPrefix, "SignedDataObjectProperties");
    vO.addChild(vF);
    vP.addChild(vO);
    XmlElement vP2 = new XmlElement(this.xadesPrefix, "QualifyingProperties");
    vP2.addChild(vP);
    vP2.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    vP2.setNamespace(this.xadesPrefix, "http://uri.etsi.org/01903/v1.3.2#");
    vP2.setNamespace(this.dsigPrefix, "http://www.w3.org/2000/09/xmldsig#");
    vP2.setNamespace(this.moreNamespacePrefix, "http://www.w3.org/2001/04/xmldsig-more#");
    // Target links the properties back to the enclosing Signature by its Id.
    vP2.setAttribute("Target", "#" + signatureId);
    return vP2;
  }

  /**
   * A non-empty target becomes a same-document fragment "#id"; an empty target stays "", which
   * refers to the whole document. The new reference is added both to the reference list and to
   * SignedInfo, so the two stay in the same order.
   */
  public void addReference(String targetId, String referenceId, String type, HashAlgorithm digest, XmlDSigTypes.ReferenceTransformType transformType, XPathTransformFilter[] filters) throws ParseException {
    if (!targetId.isEmpty()) targetId = "#" + targetId;
    XmlDSigTypes r = new XmlDSigTypes(this.signedInfo.getDocument(), referenceId, targetId, type, this.dsigPrefix, digest, transformType, filters, false, getIdMap());
    // Passing false allows this call to start an empty list while a signature is still being
    // built.
    java.util.List<XmlDSigTypes> vR = getReferences(false);
    vR.add(r);
    this.signedInfo.addChild(r.getReferenceElement());
  }

  public java.util.Map<String, XmlElement> getIdMap() {
    // The first call indexes the whole document that contains the signature; after that the cached
    // map is returned as it is.
    if (null == this.idMap) indexIdElements(this.signatureElement.getDocument());
    return this.idMap;
  }

  private final java.util.List<XmlDSigTypes> getReferences(boolean required) throws ParseException {
    if (null == this.references) collectReferences(required);
    return this.references;
  }

  private final java.util.Iterator<XmlDSigTypes> referenceIterator() throws ParseException {
    return getReferences(true).iterator();
  }

  /**
   * Returns the SignedInfo digest without recomputing reference digests, or null after logging
   * when the SignedInfo cannot be processed.
   */
  public byte[] getMessageDigest() {
    try {
      return getSignedInfoDigest(false);
    } catch (ParseException e) {
      Logger.logWarning("cannot extract message digest from xml-dsig signature : " + e.getMessage());
    }
    return null;
  }

  public byte[] getSignedInfoDigest(boolean computeReferences) throws ParseException {
    return computeDigest(computeReferences, null);
  }

  /**
   * With computeReferences, the SignedProperties reference is first added (always with SHA-256),
   * and each reference's DigestValue is computed and stored. After that, SignedInfo is
   * canonicalized and hashed with the given digest, or with the signature method's digest when
   * none is given. Building code calls this after all data references are added and before
   * signing.
   */
  private final byte[] computeDigest(boolean computeReferences, HashAlgorithm digest) throws ParseException {
    if (computeReferences) {
      if (null != this.qualifyingProperties) {
        XmlElement sP = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
        String vS = sP.getAttribute("Id");
        // Puts SignedProperties into the ID map directly, since a map indexed before the element
        // was in place would not contain it.
        getIdMap().put(vS, sP);
        addReference(vS, generateId("ref-id-sp"), "http://uri.etsi.org/01903#SignedProperties", new Sha256Digest(), XmlDSigTypes.ReferenceTransformType.NONE, null);
      }
      java.io.ByteArrayOutputStream vB = null;
      java.util.Iterator<XmlDSigTypes> hI = referenceIterator();
      while (hI.hasNext()) {
        XmlDSigTypes c = hI.next();
        NodeSet cB = c.getDereferencedNodes();
        if (cB.isEmpty()) throw new ParseException("The result of the transforms is an empty node set.", 0);
        c.setDigestValue(canonicalizeAndDigest(cB, c.getDigestMethod(), c.isInclusiveCanon(), vB));
      }
    }
    XmlElement cM = this.signedInfo.getChildNs("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
    if (null == cM) throw new ParseException("No canonicalization method found in SignedInfo", 0);
    // The CanonicalizationMethod decides inclusive or exclusive mode for SignedInfo; an
    // unrecognized algorithm throws rather than falling back to a default.
    Boolean cI = getCanonicalizationMode(cM);
    if (null == cI) throw new ParseException("Unknown canonicalization method algorithm found in SignedInfo: " + cM, 0);
    if (null == digest) digest = this.getSignatureAlgorithm().getHashAlgorithm();
    NodeSet nS = this.signedInfo.getDescendants();
    // The SignedInfo element is put first so that it is written itself, not only its descendants.
    nS.addFirst(this.signedInfo);
    return canonicalizeAndDigest(nS, digest, cI.booleanValue(), null);
  }

  public HashAlgorithm getDigestAlgorithm() throws ParseException {
    SignatureMethod method = getSignatureAlgorithm();
    if (null == method) throw new ParseException("XMLDSig hash algorithm not parsed yet.", 0);
    return method.getHashAlgorithm();
  }

  /**
   * Maps the exact SignatureMethod Algorithm URI to a hash and a PSS flag, and caches the result.
   * RSA and ECDSA URIs with the same hash give equal entries; only the 2007 MGF1 URIs set the PSS
   * flag. The cached HashAlgorithm instance is reused, which is why canonicalizeAndDigest resets
   * it before each use.
   */
  private final SignatureMethod getSignatureAlgorithm() throws ParseException {
    if (null != this.signatureAlgorithm) return this.signatureAlgorithm;
    XmlElement aM = this.signedInfo.getChildNs("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
    if (null == aM) throw new ParseException("No signature method found in SignedInfo", 0);
    String vS = aM.getAttribute("Algorithm");
    if (null == vS) throw new ParseException("No algorithm found in SignatureMethod in SignedInfo " + aM, 0);
    this.signatureAlgorithm = null;
    switch (vS) {
    case "http://www.w3.org/2000/09/xmldsig#rsa-sha1":
      this.signatureAlgorithm = new SignatureMethod(new DigestCalculator(), false);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256":
    case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256":
      this.signatureAlgorithm = new SignatureMethod(new Sha256Digest(), false);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384":
    case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384":
      this.signatureAlgorithm = new SignatureMethod(new Sha384Digest(), false);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512":
    case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512":
      this.signatureAlgorithm = new SignatureMethod(new Sha512Digest(), false);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224":
    case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224":
      this.signatureAlgorithm = new SignatureMethod(new Sha224Digest(), false);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160":
      this.signatureAlgorithm = new SignatureMethod(new Ripemd160Digest(), false);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new DigestCalculator(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha224Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha256Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha384Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha512Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha3-224-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha3224Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha3-256-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha3256Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha3-384-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha3384Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#sha3-512-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Sha3512Digest(), true);
      break;
    case "http://www.w3.org/2007/05/xmldsig-more#ripemd160-rsa-MGF1":
      this.signatureAlgorithm = new SignatureMethod(new Ripemd160Digest(), true);
      break;
    case "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1":
      this.signatureAlgorithm = new SignatureMethod(new DigestCalculator(), false);
      break;
    }
    if (null == this.signatureAlgorithm) throw new ParseException("Unknown signature algorithm found in SignedInfo: " + vS, 0);
    return this.signatureAlgorithm;
  }

  /** Returns TRUE for inclusive, FALSE for exclusive canonicalization and null for an unknown algorithm. */
  private final static Boolean getCanonicalizationMode(XmlElement method) throws ParseException {
    String vXC = method.getAttribute("Algorithm");
    if (null == vXC) throw new ParseException("No algorithm found in canonicalization or transform in SignedInfo " + method, 0);
    if (vXC.startsWith("http://www.w3.org/")) {
      if (vXC.indexOf("xml-exc-c14n") > 0) return Boolean.FALSE;
      if (vXC.indexOf("xml-c14n") > 0) return Boolean.TRUE;
    }
    return null;
  }

  /**
   * Fills the empty SignatureValue and KeyInfo placeholders built by the constructor. A
   * certificate is embedded as X509Data; without one, retrievalUri becomes a RetrievalMethod, and
   * when both are null the call throws.
   */
  public void setSignatureValue(byte[] value, X509Cert certificate, String retrievalUri) throws ParseException {
    if (null == value) throw new ParseException("Cannot set the XML signature value since the value is null.", 0);
    this.signatureValue = value;
    this.signerCertificate = certificate;
    XmlElement sK = this.signatureElement.getChildNs("http://www.w3.org/2000/09/xmldsig#", "SignatureValue");
    XmlElement sKI = this.signatureElement.getChildNs("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
    sK.addText(new XmlText(new String(Base64Codec.encode(this.signatureValue, true), StandardCharsets.UTF_8)));
    if (null != certificate) {
      XmlElement iD = new XmlElement(this.dsigPrefix, "X509Data");
      XmlElement iC = new XmlElement(this.dsigPrefix, "X509Certificate");
      iC.addText(new XmlText(new String(Base64Codec.encode(certificate.getEncoded(), true), StandardCharsets.UTF_8)));
      iD.addChild(iC);
      sKI.addChild(iD);
    } else if (null == retrievalUri) throw new ParseException("Cannot set the XML signature value since neither the signature certificate nor its retrieval URL are set.", 0); else {
      XmlElement kI = new XmlElement(this.dsigPrefix, "RetrievalMethod");
      kI.setAttribute("URI", retrievalUri);
      sKI.addChild(kI);
    }
  }

  /**
   * Drops the cached results so that the next verify call checks everything again.
   */
  public void clearVerificationResults() {
    this.verificationResults = null;
  }

  /**
   * Same as verifyWithResults.
   */
  public boolean verify(java.util.Date date, boolean strict, java.util.List<CertEntry> results) throws ParseException, VerificationException {
    return verifyWithResults(date, strict, results);
  }

  /**
   * Checks the signature value first and then every reference. The first call stores result
   * entries that later calls replay until clearVerificationResults. Errors from the KeyValue check
   * while loading fail at once with a single entry that holds the error text. Any reference whose
   * transforms give an empty node set throws instead of returning false.
   */
  public boolean verifyWithResults(java.util.Date date, boolean strict, java.util.List<CertEntry> results) throws ParseException, VerificationException {
    if (this.errors != null && this.errors.length() > 0) {
      if (null != results) results.add(new CertEntry(6042, this.errors.toString()));
      return false;
    }
    if (null == this.signerCertificate) throw new ParseException("Cannot verify, sig cert is null.", 0);
    if (null != this.verificationResults) {
      if (null != results) results.addAll(this.verificationResults);
      return this.signatureValid && this.referencesValid;
    }
    this.verificationResults = new ArrayList<CertEntry>();
    SignatureMethod sA = getSignatureAlgorithm();
    HashAlgorithm sH = sA.getHashAlgorithm();
    // SignedInfo is hashed with the signature method's digest; reference digests are not
    // recomputed here, only checked below.
    byte[] sDI = computeDigest(false, sH);
    EcParameters ecP = null;
    byte[] sigCertBuffer = this.signerCertificate.getRsaModulus();
    // The key type is taken from the certificate: an RSA modulus selects RSA, and otherwise an EC
    // key is required.
    if (null != sigCertBuffer) {
      int saltLength = 0;
      if (sA.usesMgf1()) {
        // For PSS the salt length equals the digest length, for example 32 bytes with SHA-256;
        // otherwise 0 is passed.
        saltLength = sH.getDigestLength();
        Logger.logTrace("Validating a XMLDSig RSA PSS signature with hash alg=" + sH.getName() + " and salt length=" + saltLength + ".");
      }
      RsaPublicKey pK = new RsaPublicKey(new java.math.BigInteger(1, sigCertBuffer), new java.math.BigInteger(1, this.signerCertificate.getRsaPublicExponent()));
      this.signatureValid = RsaSignatureAlgorithm.verify(this.signatureValue, sDI, saltLength, sH.getDigestOid(), pK);
    } else {
      ecP = this.signerCertificate.getEcPublicKey();
      if (null == ecP) throw new ParseException("XMLDSig currently only supported with RSA or ECDSA keys.", 0);
      // plain ECDSA signature value: r and s concatenated, each of field size
      int cLB = ((ecP.getFieldSize() + 7) / 8);
      if (2 * cLB != this.signatureValue.length) throw new ParseException("Plain ECDSA signature has wrong length " + HexUtil.toHex(this.signatureValue), 0);
      byte[] cMR = new byte[cLB];
      System.arraycopy(this.signatureValue, 0, cMR, 0, cLB);
      java.math.BigInteger cR = new java.math.BigInteger(1, cMR);
      byte[] cMS = new byte[cLB];
      System.arraycopy(this.signatureValue, cLB, cMS, 0, cLB);
      java.math.BigInteger cS = new java.math.BigInteger(1, cMS);
      EcdsaVerifier vA = new EcdsaVerifier(ecP.getCurve());
      this.signatureValid = vA.verifyRaw(cR, cS, sDI, ecP);
    }
    if (!this.signatureValid) Logger.logError("XML signature does not match SignedInfo (hash: " + HexUtil.toHex(sDI) + ").");
    java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
    java.util.Iterator<XmlDSigTypes> hI = referenceIterator();
    // Every reference is checked even after a mismatch, so each failing reference adds its own
    // entry, and referencesValid ends false if any one failed.
    this.referencesValid = true;
    while (true) {
      if (!hI.hasNext()) {
        this.canonicalizedReferences = byteStream.toByteArray();
        SignatureAlgorithm aK = null;
        if (null == ecP) aK = new RsaSignatureAlgorithm(); else aK = new EcdsaVerifier(ecP.getCurve());
        // The RSA key length is the modulus length in bytes shifted left by 3; for example, 256
        // bytes gives 2048 bits. For EC, the field size is used.
        int keyLength = null == ecP ? this.signerCertificate.getRsaModulusLength() << 3 : ecP.getFieldSize();
        int cB = null == ecP ? -1 : ecP.getCurve().getOrder().bitLength();
        // The summary entries are added in a fixed order: algorithm name, key length, then one
        // overall entry (53 when both checks passed, otherwise 6019), followed by the date checks
        // for the hash and then for the key algorithm.
        this.verificationResults.add(new CertEntry(51, aK.getName()));
        this.verificationResults.add(new CertEntry(52, Integer.toString(keyLength)));
        this.verificationResults.add(new CertEntry(this.signatureValid && this.referencesValid ? 53 : 6019));
        java.util.Date signingTime = getSigningTime();
        sH.checkAgainstDates(date, signingTime, -1, -1, strict, this.verificationResults);
        aK.checkAgainstDates(date, signingTime, keyLength, cB, strict, this.verificationResults);
        if (null != results) results.addAll(this.verificationResults);
        return this.signatureValid && this.referencesValid;
      }
      XmlDSigTypes re = hI.next();
      Logger.logDump("Verifying hash of reference for URI '" + re.getUri() + "', reference='" + re + "'");
      byte[] referenceDigest = re.getDigestValue();
      NodeSet referenceNodes = re.dereference(this.signatureElement, this.validationContext);
      if (referenceNodes.isEmpty()) throw new ParseException("The result of the transforms is an empty node set.", 0);
      // Canonical bytes of each reference are also appended to byteStream, which becomes
      // canonicalizedReferences once the loop ends.
      byte[] computedDigest = canonicalizeAndDigest(referenceNodes, re.getDigestMethod(), re.isInclusiveCanon(), byteStream);
      boolean referenceValidated = java.util.Arrays.equals(referenceDigest, computedDigest);
      Logger.logDump("XML DSig Reference digestValue " + HexUtil.toHex(referenceDigest) + " (" + Base64Codec.encode(referenceDigest) + ")");
      Logger.logDump("XML DSig Reference new hash    " + HexUtil.toHex(computedDigest));
      if (!referenceValidated) {
        Logger.logWarning("DigestValue " + HexUtil.toHex(referenceDigest) + " does not match object hash " + HexUtil.toHex(computedDigest) + " of referenced URI '" + re.getUri() + "'.");
        this.verificationResults.add(new CertEntry(6018));
        this.referencesValid = false;
      } else {
        Logger.logTrace("DigestValue of '" + re.getUri() + "' ok");
      }
    }
  }

  /**
   * A modulus length of zero means there is no RSA key, so the EC key parameters are used instead.
   * The range runs from the signature hash's creation date to the key algorithm's expiration date.
   */
  public DateRange getExpirationDates() throws ParseException {
    if (null == this.signerCertificate) throw new ParseException("Signer's cert missing, get XML-DSig expiration dates impossible", 0);
    SignatureAlgorithm algorithm = new RsaSignatureAlgorithm();
    int kL = this.signerCertificate.getRsaModulusLength() << 3;
    int cB = -1;
    if (kL == 0) {
      EcParameters e = this.signerCertificate.getEcPublicKey();
      algorithm = new EcdsaVerifier(e.getCurve());
      cB = e.getFieldSize();
      kL = e.getCurve().getOrder().bitLength();
    }
    return new DateRange(this.getSignatureAlgorithm().getHashAlgorithm().getCreationDate(), algorithm.getExpirationDate(kL, cB));
  }

  public ArchiveTimestamp[] getTimeStamps() {
    return this.signatureTimeStamps;
  }

  public X509Cert getSignerCertificate() {
    return this.signerCertificate;
  }

  /**
   * Adds CertifiedRoles (legacy) or CertifiedRolesV2 under the signer role, creating the role
   * element when no SignerRole exists. Legacy roles hold the Base64 text directly, while V2 wraps
   * it in X509AttributeCertificate. Null entries are skipped, and without XAdES properties the
   * call does nothing.
   */
  public void addCertifiedRoles(byte[][] attributeCertificates, boolean legacyFormat) {
    if (attributeCertificates == null || attributeCertificates.length == 0) return;
    if (null != this.qualifyingProperties) try {
      XmlElement sPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
      XmlElement sP = sPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties");
      XmlElement sR = sP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignerRole");
      if (null == sR) {
        sR = new XmlElement(xadesPrefix, legacyFormat ? "SignerRole" : "SignerRoleV2");
        sP.addChild(sR);
      }
      XmlElement cRE = new XmlElement(this.xadesPrefix, legacyFormat ? "CertifiedRoles" : "CertifiedRolesV2");
      for (byte[] eC : attributeCertificates) if (null != eC) {
        XmlElement cRE1 = new XmlElement(this.xadesPrefix, "CertifiedRole");
        XmlText eCT = new XmlText(new String(Base64Codec.encode(eC, false), StandardCharsets.UTF_8));
        if (legacyFormat) {
          cRE1.addText(eCT);
        } else {
          XmlElement aC = new XmlElement(this.xadesPrefix, "X509AttributeCertificate");
          cRE1.addChild(aC);
          aC.addText(eCT);
        }
        cRE.addChild(cRE1);
      }
      sR.addChild(cRE);
    } catch (ParseException pex) {
      Logger.logError("Unable to get SignedProperties: " + pex.getMessage());
    }
  }

  /**
   * Always records the certificate as signer. The digest entry is added only when the element for
   * the requested format already exists, so legacyFormat must match the inverse of the
   * constructor's useSigningCertificateV2 flag, or no Cert is written.
   */
  public void addSigningCertificate(X509Cert certificate, boolean legacyFormat) {
    this.signerCertificate = certificate;
    if (null == this.qualifyingProperties) return;
    try {
      XmlElement sPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
      XmlElement sP = sPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties");
      XmlElement sC = sP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", legacyFormat ? "SigningCertificate" : "SigningCertificateV2");
      if (sC != null) {
        XmlElement cE = new XmlElement(this.xadesPrefix, "Cert");
        XmlElement dM = new XmlElement(this.dsigPrefix, "DigestMethod");
        XmlElement dV = new XmlElement(this.dsigPrefix, "DigestValue");
        byte[] dC = certificate.getEncoded();
        // The certificate digest is always SHA-256 over the certificate's encoding, and its
        // DigestMethod URI comes from the same digest object.
        Sha256Digest dG = new Sha256Digest();
        dG.reset();
        dG.update(dC);
        dV.addText(new XmlText(new String(Base64Codec.encode(dG.doFinal(), false), StandardCharsets.UTF_8)));
        dM.setAttribute("Algorithm", dG.getXmlUri());
        XmlElement cD = new XmlElement(this.xadesPrefix, "CertDigest");
        cD.addChild(dM);
        cD.addChild(dV);
        cE.addChild(cD);
        // IssuerSerial, made of the issuer RDN string and the decimal serial number, is written
        // only in the legacy format.
        if (legacyFormat) {
          XmlElement isN = new XmlElement(this.dsigPrefix, "X509IssuerName");
          XmlElement sN = new XmlElement(this.dsigPrefix, "X509SerialNumber");
          isN.addText(new XmlText(certificate.getIssuer().getRdnString()));
          sN.addText(new XmlText(String.valueOf(certificate.getSerialNumber())));
          XmlElement isP = new XmlElement(this.xadesPrefix, "IssuerSerial");
          isP.addChild(isN);
          isP.addChild(sN);
          cE.addChild(isP);
        }
        sC.addChild(cE);
      }
    } catch (ParseException pex) {
      Logger.logError("Could not add XML signing cert: " + pex.getMessage());
      Logger.logException(pex);
    }
  }

  public XmlElement getSignatureElement() {
    return this.signatureElement;
  }

  /**
   * Decodes the text now present in the SignatureValue element, rather than returning the
   * signatureValue field.
   */
  public byte[] getSignatureValue() throws ParseException {
    XmlElement vS1 = this.getSignatureElement();
    XmlElement vS2 = vS1.getChild("SignatureValue");
    XmlText vS3 = vS2.getTextNode();
    String vSS = vS3.getText();
    return decodeBase64(vSS);
  }

  /** Creates a new id, or replays a previously recorded one for the same prefix when replaying ids. */
  public String generateId(String prefix) {
    if (null == this.idQueues) {
      this.idQueues = new java.util.HashMap<>();
      this.replayIds = false;
    }
    if (null == prefix) prefix = "XmlDSig";
    String id = generateUniqueId(prefix, null);
    Queue<String> vQ = this.idQueues.get(prefix);
    if (null != vQ) {
      if (this.replayIds) {
        if (!vQ.isEmpty()) id = vQ.poll();
      } else vQ.add(id);
    } else if (!this.replayIds) {
      vQ = new java.util.LinkedList<String>();
      vQ.add(id);
      this.idQueues.put(prefix, vQ);
    }
    return id;
  }

  /**
   * Joins the prefix, the hex of six random bytes and the time in milliseconds (from date, or the
   * current time) with hyphens.
   */
  public static String generateUniqueId(String prefix, java.util.Date date) {
    if (prefix == null) prefix = "XmlDSig";
    long vT = null != date ? date.getTime() : System.currentTimeMillis();
    java.util.Random vR = new java.util.Random();
    byte[] d2 = new byte[6];
    vR.nextBytes(d2);
    return prefix + "-" + HexUtil.toHex(d2) + "-" + vT;
  }

  /**
   * Writes the node set from the document root in canonical form (mode 2 inclusive, 3 exclusive)
   * into a UTF-8 buffer and hashes the bytes. The digest is reset first because HashAlgorithm
   * instances are reused, and any failure becomes a ParseException.
   */
  private final byte[] canonicalizeAndDigest(NodeSet nodes, HashAlgorithm digest, boolean inclusive, java.io.ByteArrayOutputStream output) throws ParseException {
    digest.reset();
    try {
      long startTime = System.currentTimeMillis();
      Logger.logTrace("Start calculating canonicalized Hash.");
      HashMap<String, String> vM = new java.util.HashMap<String, String>();
      java.io.ByteArrayOutputStream vB = new java.io.ByteArrayOutputStream();
      java.io.BufferedWriter vW = new java.io.BufferedWriter(new java.io.OutputStreamWriter(vB, this.encoding));
      this.signatureElement.getDocument().getElement().writeContent(vW, nodes, vM, inclusive ? 2 : 3);
      vW.close();
      byte[] dS = vB.toByteArray();
      Logger.logTrace("Getting Canonicalized Hash done in " + (System.currentTimeMillis() - startTime) + "ms.");
      startTime = System.currentTimeMillis();
      digest.update(dS);
      // When a stream is given, the same canonical bytes are also copied there, which is how
      // verification collects canonicalizedReferences.
      if (null != output) output.write(dS);
      Logger.logTrace("Calculating hash over canonicalized hash done in " + (System.currentTimeMillis() - startTime) + "ms.");
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("UTF-8 encoding for hash output failed: " + e.getMessage(), 0);
    }
    return digest.doFinal();
  }

  /**
   * Tries a direct decode first; on failure it normalizes the text and removes all whitespace,
   * such as the line breaks inside element text, and decodes again.
   */
  private final static byte[] decodeBase64(String s) {
    try {
      return Base64Codec.decode(s);
    } catch (IllegalArgumentException iae) {
      return Base64Codec.decode(StringUtil.normalize(s).replaceAll("\\s", ""));
    }
  }

  /**
   * Reads the signed properties (signing time, certificate digest, production place, claimed and
   * certified roles) and then the unsigned ones (time stamps, certificates, OCSP responses).
   * Missing optional elements are skipped. Present but malformed required parts throw, but an
   * unparseable signing time is only logged.
   */
  private final void parseQualifyingProperties() throws ParseException, SignatureDefectException {
    XmlElement sPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
    if (null != sPr) {
      XmlElement sPS = sPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties");
      if (null != sPS) {
        String stl = "SigningTime";
        XmlElement sigTimeElement = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", stl);
        if (null == sigTimeElement) Logger.logTrace("No " + stl + " found in XAdES QualifyingProperties"); else {
          String sT = sigTimeElement.getTextContent().trim();
          try {
            // builds a date pattern matching optional fractional seconds and time zone
            String fmt;
            // Index 19 is just after the yyyy-MM-ddTHH:mm:ss part; a leading '-' (a negative year)
            // moves every position one further.
            int p = (sT.charAt(0) == '-' ? 19 + 1 : 19);
            // Steps over the '.' and the fraction digits, leaving p on the first character after
            // them. The digits are then cut or padded to three, since 'S' reads a count of
            // milliseconds, and the pattern becomes ".SSS".
            if (sT.length() > p && sT.charAt(p) == '.') {
              fmt = "";
              int f = p + 1;
              do {
                p++;
                fmt += "S";
              } while (p < sT.length() && Character.isDigit(sT.charAt(p)));
              // The fraction is cut or padded to three digits: ".5" becomes ".500" and ".123456"
              // becomes ".123". p then points just past those three digits.
              sT = sT.substring(0, f) + (sT.substring(f, p) + "000").substring(0, 3) + sT.substring(p);
              p = f + 3;
              fmt = ".SSS";
            } else fmt = "";
            boolean ends = false;
            boolean offs = false;
            if (p < sT.length()) {
              // What follows the seconds must be nothing, a numeric offset, or a 'Z' that ends the
              // string; any other character throws.
              switch (sT.charAt(p)) {
              case '+':
              case '-':
                offs = true;
                break;
              case 'Z':
                ends = true;
                if (p != (sT.length() - 1)) throw new ParseException("Illegal time zone in " + sT, 0);
                break;
              default:
                throw new ParseException("Illegal character at time zone start index in " + sT, 0);
              }
            }
            String sT2 = null;
            if (offs) {
              // Removes the colon of the offset, so "+01:00" becomes "+0100", which the Z pattern
              // letter parses.
              sT2 = sT.substring(0, p + 3) + sT.substring(p + 3 + 1);
            } else if (ends) {
              // A trailing 'Z' is rewritten as "+0000" so that the same Z pattern parses it as
              // UTC.
              sT2 = sT.substring(0, p) + "+0000";
            } else sT2 = sT;
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + fmt + ((offs || ends) ? "Z" : ""));
            this.signingTime = sdf.parse(sT2);
          } catch (java.text.ParseException pex) {
            Logger.logWarning("XML signing time '" + sT + "' could not be parsed: " + pex.getMessage());
            Logger.logException(pex);
          }
        }
        XmlElement sCE = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SigningCertificateV2");
        // SigningCertificateV2 is preferred. Only the first Cert is read, and its digest is later
        // used to choose the signer certificate.
        if (null == sCE) sCE = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SigningCertificate");
        if (null != sCE) {
          XmlElement cEs[] = sCE.findChildren("http://uri.etsi.org/01903/v1.3.2#", "Cert");
          if (null != cEs && cEs.length > 0) {
            XmlElement cEl = cEs[0].getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CertDigest");
            if (null != cEl) {
              XmlElement dM1 = cEl.getChildNs("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
              if (null == dM1) throw new ParseException("DigestMethod missing in SigningCertificate(V2)", 0);
              String algStr = dM1.getAttribute("Algorithm");
              if (null == algStr) throw new ParseException("Algorithm attribute missing in digest method node in SigningCertificate(V2).", 0);
              XmlElement dV1 = cEl.getChildNs("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
              if (null == dV1) throw new ParseException("DigestValue missing in SigningCertificate(V2)", 0);
              String oBS = dV1.getText();
              if (null == oBS) throw new ParseException("Base64 digest value missing in SigningCertificate(V2).", 0);
              this.signingCertificateDigest = decodeBase64(oBS);
              this.certDigestAlgorithm = DigestFactory.forName(algStr);
            }
          }
        }
        XmlElement sPP = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignatureProductionPlaceV2");
        if (null != sPP) {
          XmlElement cY = sPP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "City");
          XmlElement sA = sPP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "StreetAddress");
          XmlElement oSP = sPP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "StateOrProvince");
          XmlElement pC = sPP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "PostalCode");
          XmlElement cN = sPP.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CountryName");
          // The production place is joined with ", " in the order country, postal code, city,
          // state or province, street; missing parts are skipped.
          StringBuilder b = new StringBuilder();
          if (null != cN) b.append(cN.getText());
          if (null != pC) {
            if (b.length() > 0) b.append(", ");
            b.append(pC.getText());
          }
          if (null != cY) {
            if (b.length() > 0) b.append(", ");
            b.append(cY.getText());
          }
          if (null != oSP) {
            if (b.length() > 0) b.append(", ");
            b.append(oSP.getText());
          }
          if (null != sA) {
            if (b.length() > 0) b.append(", ");
            b.append(sA.getText());
          }
          this.signerProductionPlace = b.toString();
        }
        XmlElement sR = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignerRoleV2");
        if (null == sR) sR = sPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "SignerRole");
        if (null != sR) {
          XmlElement cR = sR.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRoles");
          if (null != cR) {
            XmlElement cRE[] = cR.findChildren("http://uri.etsi.org/01903/v1.3.2#", "ClaimedRole");
            this.signerRoles = "";
            // Each claimed role's text is followed by one space, so the result ends with a
            // trailing space.
            for (XmlElement cRE1 : cRE) this.signerRoles += cRE1.getTextContent() + " ";
          }
          XmlElement cRE1 = sR.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CertifiedRolesV2");
          if (null == cRE1) cRE1 = sR.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CertifiedRoles");
          if (null != cRE1) {
            XmlElement cRE2[] = cRE1.findChildren("http://uri.etsi.org/01903/v1.3.2#", "CertifiedRole");
            java.util.List<AltCertificateParser> acL = new java.util.LinkedList<>();
            for (XmlElement cRE3 : cRE2) {
              String encoded = null;
              // A CertifiedRole holds either Base64 text directly (legacy) or exactly one
              // X509AttributeCertificate child (V2).
              java.util.Iterator<?> it1 = java.util.Arrays.asList(java.util.Objects.requireNonNullElse(cRE3.findChildren(null, null), new XmlElement[0])).iterator();
              if (!it1.hasNext()) {
                encoded = cRE3.getText();
                if (null == encoded) throw new ParseException("CertifiedRole in SignerRole(V2) is empty.", 0);
              } else {
                XmlElement cRE4 = (XmlElement) it1.next();
                if (!"X509AttributeCertificate".equals(cRE4.getLocalName())) throw new ParseException("CertifiedRole in SignerRole(V2) contains the unsupported " + cRE4.getLocalName(), 0);
                encoded = cRE4.getText();
              }
              // An attribute certificate that fails to parse is logged and left out, while the
              // structural checks around it still throw.
              if (null != encoded) try {
                acL.add(new AltCertificateParser(decodeBase64(encoded)));
              } catch (Exception ce) {
                Logger.logWarning("Unable to get attribute certificates from SignerRole: " + ce.getMessage());
                Logger.logException(ce);
              }
              // A second child is detected only after the first has been processed.
              if (it1.hasNext()) throw new ParseException("CertifiedRole in SignerRole(V2) has more than one child.", 0);
            }
            this.certifiedRoles = acL.toArray(new AltCertificateParser[0]);
          }
          XmlElement[] sA = sR.findChildren("http://uri.etsi.org/01903/v1.3.2#", "SignedAssertions");
          if (null != sA) throw new ParseException("signedAssertions not supported in SignerRole(V2)", 0);
        }
      }
    }
    XmlElement uPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
    if (null == uPr) return;
    XmlElement uPS = uPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
    if (null != uPS) {
      XmlElement sT[] = uPS.findChildren("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp");
      if (null != sT) {
        java.util.List<ArchiveTimestamp> stl = new java.util.LinkedList<ArchiveTimestamp>();
        for (XmlElement ts : sT) {
          XmlElement sT1 = ts.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp");
          if (null == sT1) throw new ParseException("EncapsulatedTimeStamp missing in SignatureTimeStamp", 0);
          String el = sT1.getText();
          // A time stamp with empty content is skipped, but its CanonicalizationMethod is still
          // checked below.
          if (null != el) {
            ArchiveTimestamp nt;
            try {
              Object ato = DerParser.parseDer(decodeBase64(el));
              nt = new ArchiveTimestamp((Sequence) ato);
            } catch (Exception e) {
              Logger.logException(e);
              throw new ParseException("Could not parse the SignatureTimeStamp: " + e.getMessage(), 0);
            }
            stl.add(nt);
          }
          XmlElement cM = ts.getChildNs("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
          boolean excl = true;
          if (null == cM) Logger.logWarning("CanonicalizationMethod missing in SignatureTimeStamp. Will try http://www.w3.org/TR/2001/REC-xml-c14n-20010315"); else {
            Boolean cI = getCanonicalizationMode(cM);
            if (null == cI) throw new ParseException("Unknown canonicalization method algorithm found in SignatureTimeStamp: " + cM, 0);
            excl = cI.booleanValue();
          }
          if (excl) Logger.logWarning("Exclusive canonicalization for timestamps not supported, but will try validation anyway.");
        }
        // With no readable time stamps, the field stays null instead of holding an empty array.
        this.signatureTimeStamps = stl.isEmpty() ? null : stl.toArray(new ArchiveTimestamp[0]);
      }
      XmlElement cV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CertificateValues");
      if (null != cV) parseCertificateValues(cV);
      cV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "AttrAuthoritiesCertValues");
      if (null != cV) parseCertificateValues(cV);
      XmlElement rV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "RevocationValues");
      if (null != rV) parseRevocationValues(rV);
      rV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "AttributeRevocationValues");
      if (null != rV) parseRevocationValues(rV);
    }
  }

  /**
   * Adds each embedded certificate to caCertificates, so it also becomes a candidate in signer
   * selection. Empty entries are skipped, while an undecodable one throws.
   */
  private final void parseCertificateValues(XmlElement certificateValues) throws ParseException {
    XmlElement sC[] = certificateValues.findChildren("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedX509Certificate");
    if (null == sC) return;
    for (XmlElement cl : sC) {
      String B64 = cl.getText();
      if (null == B64) continue;
      X509Cert s = null;
      try {
        Object ato = DerParser.parseDer(decodeBase64(B64));
        s = new X509Cert((Sequence) ato);
      } catch (Exception e) {
        Logger.logException(e);
        throw new ParseException("Could not parse a XAdES CA certificate " + e.getMessage(), 0);
      }
      this.caCertificates.add(s);
    }
  }

  /**
   * Only OCSP responses with exactly one single response are used. Each is matched first against
   * the CA certificates and then against the certified roles, stopping at the first match in each
   * group, and a matched response goes to revocationStore.
   */
  private final void parseRevocationValues(XmlElement revocationValues) throws ParseException {
    XmlElement oV = revocationValues.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "OCSPValues");
    if (null == oV) return;
    XmlElement oR[] = oV.findChildren("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedOCSPValue");
    if (null == oR) return;
    for (XmlElement ol : oR) {
      String B64 = ol.getText();
      if (null == B64) continue;
      OcspResponse r = null;
      try {
        Object ato = DerParser.parseDer(decodeBase64(B64));
        r = new OcspResponse((Sequence) ato, false);
      } catch (Exception e) {
        Logger.logException(e);
        throw new ParseException("Could not parse the OCSP response: " + e.getMessage(), 0);
      }
      CertStatus[] s = r.getSingleResponses();
      if (null == s) {
        Logger.logWarning("Ignoring OCSP response in XAdES since there is no cert status in it: " + r);
        continue;
      }
      if (s.length != 1) {
        Logger.logWarning("Ignoring OCSP response in XAdES since there are " + s.length + " cert status in it: " + r);
        continue;
      }
      if (null == this.caCertificates && null == this.certifiedRoles) {
        Logger.logWarning("Ignoring OCSP response in XAdES since there are no certificates to assign them to.");
        continue;
      }
      CertStatus c = s[0];
      synchronized (this.caCertificates) {
        for (X509Cert e : this.caCertificates) if (matchOcspToCertificate(c, r, e)) break;
      }
      if (null != this.certifiedRoles) for (AltCertificateParser e : this.certifiedRoles) if (matchOcspToCertificate(c, r, e)) break;
    }
  }

  /** Stores the OCSP response for the certificate if serial number and issuer name hash match. */
  private final boolean matchOcspToCertificate(CertStatus s, OcspResponse r, CertificateBase c) throws ParseException {
    OcspCertId oI = s.getCertId();
    if (oI.getSerialNumber().equals(c.getSerialNumber())) {
      HashAlgorithm dP;
      try {
        dP = DigestFactory.forOid(oI.getHashAlgorithm().getAlgorithm());
      } catch (SignatureDefectException e) {
        Logger.logWarning("Unsupported hash algorithm in OCSP response to assign to a base certificate.");
        Logger.logException(e);
        return false;
      }
      try {
        dP.update(c.getIssuer().getEncoded());
      } catch (Exception e) {
        Logger.logWarning("Ignoring OCSP response in XAdES due to issuer name error: " + e.getMessage());
      }
      if (java.util.Arrays.equals(dP.doFinal(), oI.getIssuerNameHash())) {
        this.revocationStore.putOcspResponse(c.getEncoded(), r.getEncoded());
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false only when keyInfo has no X509Data. Otherwise, every X509Certificate in every
   * X509Data is added to caCertificates, and an empty or unreadable one throws. More than one
   * X509SubjectName in total, counting earlier calls, also throws.
   */
  private final boolean parseKeyInfo(XmlElement keyInfo) throws ParseException {
    XmlElement iD[] = keyInfo.getChildrenNamed("X509Data");
    if (null == iD) return false;
    for (XmlElement id : iD) {
      XmlElement ic[] = id.getChildrenNamed("X509Certificate");
      if (null != ic) for (XmlElement ic2 : ic) {
        String B64 = ic2.getTextContent();
        if (null == B64) throw new ParseException("X509Certificate has no content", 0);
        byte[] d = decodeBase64(B64);
        X509Cert s = null;
        try {
          s = new X509Cert(d);
        } catch (Exception e) {
          Logger.logException(e);
          throw new ParseException("X509Cert is unreadable: " + e, 0);
        }
        this.caCertificates.add(s);
      }
      XmlElement isn[] = id.getChildrenNamed("X509SubjectName");
      if (null != isn && isn.length > 0) {
        if (null != this.x509SubjectName) throw new ParseException("Found several X509SubjectName in X509Data.", 0);
        this.x509SubjectName = isn[0];
      }
    }
    return true;
  }

  /** Picks the signer certificate by SigningCertificate digest or by the CN of the X509SubjectName. */
  private final X509Cert selectSignerCertificate() throws ParseException {
    // A single certificate is taken as the signer with no further check; with none, the call
    // throws.
    int n = this.caCertificates.size();
    if (n < 1) throw new ParseException("No X509Certificate found in any X509Data", 0);
    if (n == 1) {
      synchronized (this.caCertificates) {
        return this.caCertificates.iterator().next();
      }
    }
    if (null == this.x509SubjectName && null == this.signingCertificateDigest) throw new ParseException("Found several X509Certificate, but no X509SubjectName in any X509Data below KeyInfo nor a SigningCertificate(V2)", 0);
    X509Cert selected = null;
    synchronized (this.caCertificates) {
      for (X509Cert c : this.caCertificates) {
        // A certificate whose hash equals the SigningCertificate digest is returned at once, while
        // a CN match must be unique among all certificates.
        if (null != this.certDigestAlgorithm && null != this.signingCertificateDigest) {
          this.certDigestAlgorithm.reset();
          this.certDigestAlgorithm.update(c.getEncoded());
          byte[] dG = this.certDigestAlgorithm.doFinal();
          if (java.util.Arrays.equals(this.signingCertificateDigest, dG)) return c;
        }
        if (null != this.x509SubjectName) {
          String subjectCN = c.getSubject().getCommonName();
          // The subject name is split on commas. A token without '=' is joined back onto the
          // previous attribute, so "CN=a,b" gives the value "a,b". Surrounding quotes are removed
          // before the value is compared with the certificate CN.
          java.util.StringTokenizer st = new java.util.StringTokenizer(this.x509SubjectName.getTextValue(), ",");
          String lT = null;
          while (st.hasMoreTokens()) {
            String t = st.nextToken(), t2 = t.trim();
            int i = t2.indexOf('=');
            if (i < 0) {
              // token without '=' continues the value of the previous attribute
              t = lT + "," + t;
              t2 = t.trim();
              i = t2.indexOf('=');
            } else lT = t;
            if (i > 0 && i < (t2.length() - 1)) {
              String tt = t2.substring(0, i).trim(), tv = t2.substring(i + 1).trim();
              if (tv.startsWith("\"")) tv = tv.substring(1);
              if (tv.endsWith("\"") && tv.length() > 1) tv = tv.substring(0, tv.length() - 1);
              if (tt.equalsIgnoreCase("CN") && tv.equals(subjectCN)) {
                if (null != selected) throw new ParseException("Several of the X509Certificate match the X509SubjectName below KeyInfo", 0);
                selected = c;
              }
            }
          }
        }
      }
    }
    if (null == selected) throw new ParseException("None of the X509Certificate matches the X509SubjectName or the certificate hash below KeyInfo", 0);
    return selected;
  }

  /**
   * Builds a temporary XAdES signature under the element chosen by parentXPath, or the document
   * itself, with one enveloped-signature reference to the whole document (an empty URI). It
   * returns the first dereferenced node of each reference. The reference ID is used both as the
   * DataObjectFormat target and as the Reference ID. The new Signature element stays attached to
   * the document.
   */
  public static NodeSet getEnvelopedSignatureNodes(XmlElement document, String parentXPath, XPathTransformFilter[] filters, String hashAlgorithm, String keyType) throws ParseException, SignatureDefectException {
    XmlElement eN = null;
    if (null == parentXPath) eN = document; else {
      try {
        eN = XPathParser.selectNode(document, parentXPath);
      } catch (Exception e) {
        throw new ParseException("The XPath of the parent of the sig node \"" + parentXPath + "\" could not be evaluated.", 0);
      }
      if (null == eN) throw new ParseException("The XPath of the parent of the sig node \"" + parentXPath + "\" did not select any element node.", 0);
    }
    HashAlgorithm dP = DigestFactory.forName(hashAlgorithm);
    String uri = "";
    boolean usePss = false;
    boolean xades = true;
    boolean useV2 = true;
    java.util.Date now = new java.util.Date();
    String refId = generateUniqueId("ref-id", now);
    XadesSignature s = new XadesSignature(null, null, refId, dP, usePss, keyType, now, xades, useV2);
    eN.addChild(s.getSignatureElement());
    s.addReference(uri, refId, "", dP, XmlDSigTypes.ReferenceTransformType.ENVELOPED_SIG, filters);
    NodeSet rS = new NodeSet();
    java.util.Iterator<XmlDSigTypes> hI = s.referenceIterator();
    while (hI.hasNext()) {
      XmlDSigTypes re = hI.next();
      NodeSet rSS = re.getDereferencedNodes();
      if (rSS.isEmpty()) throw new ParseException("The result of the transforms is an empty node set.", 0);
      rS.add(rSS.get(0));
    }
    return rS;
  }

  /**
   * When needed, runs a verification without a date to fill canonicalizedReferences. It returns
   * null if that run fails, or if load errors made verification return early.
   */
  public byte[] getSignedXmlBytes() {
    if (null == this.canonicalizedReferences) {
      try {
        verifyWithResults(null, false, null);
      } catch (Exception e) {
        Logger.logError("Cannot get to be signed XML data: " + e.getMessage());
        Logger.logException(e);
      }
    }
    return this.canonicalizedReferences;
  }

  public String getSignatureId() {
    PrefixedName i = this.getSignatureElement().getAttributeNode("Id");
    if (i == null) return null;
    return i.getValue(false);
  }

  public java.util.Date getSigningTime() {
    return this.signingTime;
  }

  public String getSignerProductionPlace() {
    return this.signerProductionPlace;
  }

  public byte[] getCanonicalSignatureValue() throws ParseException {
    return canonicalizeSignatureValue(false);
  }

  /**
   * Writes only the SignatureValue element in canonical form (mode 2 inclusive, 3 exclusive) and
   * returns the UTF-8 bytes.
   */
  private final byte[] canonicalizeSignatureValue(boolean inclusive) throws ParseException {
    try {
      java.io.ByteArrayOutputStream vB = new java.io.ByteArrayOutputStream();
      java.io.BufferedWriter vW = new java.io.BufferedWriter(new java.io.OutputStreamWriter(vB, this.encoding));
      HashMap<String, String> vM = new java.util.HashMap<String, String>();
      this.signatureValueElement.writeContent(vW, null, vM, inclusive ? 2 : 3);
      vW.close();
      return vB.toByteArray();
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("Could not canonicalize the SignatureValue element to compute a SignatureTimeStamp: " + e.getMessage(), 0);
    }
  }

  /**
   * Needs XAdES properties. It creates UnsignedProperties, UnsignedSignatureProperties and
   * CertificateValues when they are missing, and appends one more encapsulated certificate on each
   * call.
   */
  protected void addCaCertificate(CertificateBase certificate) throws ParseException {
    XmlElement uPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
    if (null == uPr) {
      uPr = new XmlElement(this.xadesPrefix, "UnsignedProperties");
      this.qualifyingProperties.addChild(uPr);
    }
    XmlElement uPS = uPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
    if (null == uPS) {
      uPS = new XmlElement(this.xadesPrefix, "UnsignedSignatureProperties");
      uPr.addChild(uPS);
    }
    XmlElement cV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "CertificateValues");
    if (null == cV) {
      cV = new XmlElement(this.xadesPrefix, "CertificateValues");
      uPS.addChild(cV);
    }
    String B64 = null;
    try {
      B64 = new String(Base64Codec.encode(certificate.getEncoded(), false), StandardCharsets.UTF_8);
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("Could not encode the CA certificate to insert it into the XAdES signature: " + e.getMessage(), 0);
    }
    XmlElement oC = new XmlElement(this.xadesPrefix, "EncapsulatedX509Certificate");
    cV.addChild(oC);
    oC.addText(new XmlText(B64));
  }

  /**
   * Creates the RevocationValues/OCSPValues path on demand and appends the encoded response; each
   * call adds one entry.
   */
  protected void addOcspResponse(OcspResponse response) throws ParseException {
    XmlElement uPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
    if (null == uPr) {
      uPr = new XmlElement(this.xadesPrefix, "UnsignedProperties");
      this.qualifyingProperties.addChild(uPr);
    }
    XmlElement uPS = uPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
    if (null == uPS) {
      uPS = new XmlElement(this.xadesPrefix, "UnsignedSignatureProperties");
      uPr.addChild(uPS);
    }
    XmlElement rV = uPS.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "RevocationValues");
    if (null == rV) {
      rV = new XmlElement(this.xadesPrefix, "RevocationValues");
      uPS.addChild(rV);
    }
    XmlElement oV = rV.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "OCSPValues");
    if (null == oV) {
      oV = new XmlElement(this.xadesPrefix, "OCSPValues");
      rV.addChild(oV);
    }
    String B64 = null;
    try {
      B64 = new String(Base64Codec.encode(response.getEncoded(), false), StandardCharsets.UTF_8);
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("Could not encode the OCSP response to insert it into the XAdES signature: " + e.getMessage(), 0);
    }
    XmlElement oV2 = new XmlElement(this.xadesPrefix, "EncapsulatedOCSPValue");
    oV.addChild(oV2);
    oV2.addText(new XmlText(B64));
  }

  /**
   * Each call appends a new SignatureTimeStamp, which declares exclusive canonicalization for its
   * time-stamped data.
   */
  public void addTimeStamp(ArchiveTimestamp timeStamp) throws ParseException {
    XmlElement uPr = this.qualifyingProperties.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedProperties");
    if (null == uPr) {
      uPr = new XmlElement(this.xadesPrefix, "UnsignedProperties");
      this.qualifyingProperties.addChild(uPr);
    }
    XmlElement uPS = uPr.getChildNs("http://uri.etsi.org/01903/v1.3.2#", "UnsignedSignatureProperties");
    if (null == uPS) {
      uPS = new XmlElement(this.xadesPrefix, "UnsignedSignatureProperties");
      uPr.addChild(uPS);
    }
    XmlElement sST = new XmlElement(this.xadesPrefix, "SignatureTimeStamp");
    uPS.addChild(sST);
    String B64 = null;
    try {
      B64 = new String(Base64Codec.encode(timeStamp.getEncoded(), false), StandardCharsets.UTF_8);
    } catch (Exception e) {
      Logger.logException(e);
      throw new ParseException("Could not encode the time stamp to insert it into the XAdES signature: " + e.getMessage(), 0);
    }
    XmlElement eST = new XmlElement(this.xadesPrefix, "EncapsulatedTimeStamp");
    sST.addChild(eST);
    eST.addText(new XmlText(B64));
    XmlElement cM = new XmlElement(this.dsigPrefix, "CanonicalizationMethod");
    cM.setAttribute("Algorithm", "http://www.w3.org/2001/10/xml-exc-c14n#");
    sST.addChild(cM);
  }

  public java.util.List<AltCertificateParser> getCertifiedRolesFor(X509Cert holder) {
    java.util.List<AltCertificateParser> result = new java.util.ArrayList<AltCertificateParser>();
    // A null holder returns every certified role. Otherwise roles are matched by holder issuer
    // and serial number.
    if (null != this.certifiedRoles) for (AltCertificateParser ac : this.certifiedRoles) if (holder == null) result.add(ac); else if (holder.getSerialNumber().equals(ac.getBaseSerialNumber()) && holder.getIssuer().equals(ac.getBaseIssuer())) result.add(ac);
    return result;
  }

  /**
   * Copies the set to an array while holding its lock, as the synchronized set requires for
   * iteration.
   */
  public X509Cert[] getCaCertificates() {
    synchronized (this.caCertificates) {
      return this.caCertificates.toArray(new X509Cert[0]);
    }
  }

  public String getSignerRoles() {
    return this.signerRoles;
  }

  public java.util.Map<String, Queue<String>> getIdQueues() {
    return this.idQueues;
  }

  /**
   * A non-null map switches generateId to replay mode, while null turns replay off, and a fresh
   * map is then created on the next call.
   */
  public void setIdQueues(Map<String, Queue<String>> idQueues) {
    this.idQueues = idQueues;
    this.replayIds = this.idQueues != null;
  }

  public void release() {
    releaseResources(false);
  }

  /**
   * With dispose set, the XML elements held here are disposed as well. In every case the shared
   * state is cleared and set to null; afterwards the certificate set is null, so certificate
   * listing and signer selection can no longer run on this instance.
   */
  public void releaseResources(boolean dispose) {
    if (dispose) {
      if (this.x509SubjectName != null) this.x509SubjectName.dispose();
      if (this.signatureElement != null) this.signatureElement.dispose();
      if (this.signedInfo != null) this.signedInfo.dispose();
      if (this.qualifyingProperties != null) this.qualifyingProperties.dispose();
      if (this.signatureValueElement != null) this.signatureValueElement.dispose();
    }
    this.validationContext = null;
    this.revocationStore = null;
    this.signerCertificate = null;
    if (this.caCertificates != null) this.caCertificates.clear();
    this.caCertificates = null;
    this.signatureTimeStamps = null;
    if (this.references != null) this.references.clear();
    this.references = null;
    if (this.idMap != null) this.idMap.clear();
    this.idMap = null;
    if (this.verificationResults != null) this.verificationResults.clear();
    this.verificationResults = null;
  }
}
