/*
 * Parses identity provider metadata XML, checks its structure, and extracts the signing
 * certificates, encryption certificates and HTTP-Redirect single sign-on URL. The constructor
 * parses the text, then calls parseIdpDescriptor, which may replace the root with a single wrapped
 * EntityDescriptor, fills the certificate lists and URL, and reports whether a Signature child is
 * present. Signatures are verified only after that, against the possibly replaced root. Unsigned
 * metadata is rejected when a non-empty trusted certificate list is given, and every failure is
 * logged and rethrown unchanged.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.util.LinkedList;
import java.util.List;

/**
 * Idp Metadata - Downloaded from the Metadata-URL configured in the SAML Identity Provider
 */
public class SamlIdpMetadata
{
  /**
   * Starts as the parsed root and becomes the inner EntityDescriptor when the metadata is wrapped
   * in an EntitiesDescriptor.
   */
  private XmlElement xmlDocument;

  /**
   * Filled only by parseIdpDescriptor; the getters return these lists themselves.
   */
  private List<X509Cert> signingCerts = new LinkedList<X509Cert>();

  private List<X509Cert> encryptionCerts = new LinkedList<X509Cert>();

  private String singleSignOnUrl;

  /**
   * With trustedCerts null, signed metadata only has to verify and any signer is accepted; with a
   * non-empty list, the document must be signed by a listed certificate; a non-null empty list
   * accepts only unsigned metadata.
   */
  public SamlIdpMetadata(String metadataXml, List<X509Cert> trustedCerts) throws ParseException, SecSignerException, IOException, VerificationException {
    try {
      Logger.trace("Parsing SAML Metadata: " + metadataXml);
      this.xmlDocument = XmlParser.parseDecoded(metadataXml, null, null, false);
    } catch (Exception e) {
      Logger.error(e, "The SAML Identity Broker can't parse the SAML metadata to xml.");
      throw e;
    }
    try {
      Logger.trace("Verifying SAML Metadata XML");

      // Must run first: it can swap xmlDocument for the inner EntityDescriptor, which
      // verifySignatures then reads.
      boolean isSigned = parseIdpDescriptor();

      if (isSigned) {
        Logger.trace("Verifying SAML Metadata Signature");

        verifySignatures(trustedCerts);
      } else if (trustedCerts != null && !trustedCerts.isEmpty()) {
        throw new SecSignerException("SAML Metadata is not signed, but trusted signer certificates are configured.");
      } else {
        Logger.trace("SAML Metadata is not signed");
      }
    } catch (Exception e) {
      Logger.error(e, "The SAML Identity Broker can't verify the SAML metadata.");
      throw e;
    }
  }

  /**
   * Runs a fixed sequence of checks and throws at the first one that fails; certificates found
   * before a later check fails stay in the lists of this instance.
   */
  private final boolean parseIdpDescriptor() throws ParseException, SecSignerException, IOException {
    boolean isSigned = false;

    if(this.xmlDocument.getLocalName().equals("EntitiesDescriptor")){
      // A missing child list or any count other than exactly one EntityDescriptor is rejected; the
      // single child then becomes the document root.
      if(this.xmlDocument.getChildrenNamed("EntityDescriptor")==null 
          || this.xmlDocument.getChildrenNamed("EntityDescriptor").length!=1)
      {
        throw new SecSignerException("SAML Metadata contains more than one EntityDescriptor. "
                + "This is currently not supported");
      }
      Logger.trace( "There is a EntitiesDescriptor with one EntityDescriptor child in the SAML "
              + "Metadata. Using this child");
      this.xmlDocument=this.xmlDocument.getChild("EntityDescriptor");
    }
    
    // Check Document
    if (!(this.xmlDocument.getLocalName().equals("EntityDescriptor"))) {
      throw new SecSignerException("SAML Metadata contains no EntityDescriptor root element.");
    }

    // Check for attribute EntityId
    if (this.xmlDocument.getAttributeNode("entityID") == null
            || this.xmlDocument.getAttributeNode("entityID").getValue(false).isEmpty()) {
      throw new ParseException("SAML Metadata does not contain required attribute \"entityID\"", 0);
    }

    // Check ValidUntil
    if (!isNotExpired()) {
      throw new SecSignerException("SAML Metadata is not valid anymore");
    }

    // Only a Signature that is a direct child of the EntityDescriptor marks the metadata as
    // signed.
    if (this.xmlDocument.hasChild("Signature")) {
      isSigned = true;
    }

    // Check IDPSSODescriptor
    if (!this.xmlDocument.hasChild("IDPSSODescriptor")) {
      throw new SecSignerException("SAML Metadata contains no IDPSSODescriptor element.");
    }

    if (this.xmlDocument.getChildrenNamed("IDPSSODescriptor").length != 1) {
      throw new SecSignerException("SAML Metadata contains more than one IDPSSODescriptor element.");
    }

    // Check KeyDescriptor
    if (!this.xmlDocument.getChild("IDPSSODescriptor").hasChild("KeyDescriptor")) {
      throw new SecSignerException("SAML Metadata contains no KeyDescriptor element");
    }

    boolean foundSigningKeyDescriptor = false;
    // When there is only one KeyDescriptor, it is treated as the signing key whatever its use
    // attribute says. With several, use="signing" goes to signingCerts, use="encryption" to
    // encryptionCerts, and any other or missing use is skipped. Example: one descriptor without
    // use plus one with use="encryption" gives one encryption certificate, no signing one, and the
    // check below throws.
    for (XmlElement keyDescriptorElement : this.xmlDocument.getChild("IDPSSODescriptor").getChildrenNamed("KeyDescriptor")) {
      if ((this.xmlDocument.getChild("IDPSSODescriptor").getChildrenNamed("KeyDescriptor").length == 1)
              || (!(keyDescriptorElement.getAttributeNode("use") == null)
              && keyDescriptorElement.getAttributeNode("use").getValue(false).equals("signing"))) {
        foundSigningKeyDescriptor = true;
        // Check KeyInfo
        if (!keyDescriptorElement.hasChild("KeyInfo")) {
          throw new SecSignerException("SAML Metadata contains no KeyInfo element in the KeyDescriptor for the signing of the SAML response.");
        }

        // Check X509Data
        if (!keyDescriptorElement.getChild("KeyInfo").hasChild("X509Data")) {
          throw new SecSignerException("SAML Metadata contains no X509Data element in the KeyInfo for the signing of the SAML response.");
        }

        // Check X509Certificate
        if (!keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").hasChild("X509Certificate")) {
          throw new SecSignerException("SAML Metadata contains no X509Certificate element in the KeyInfo for the signing of the SAML response.");
        }

        // Every X509Certificate under the X509Data is Base64-decoded and parsed, so one descriptor
        // can add several certificates.
        for (XmlElement certificateNode : keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").getChildrenNamed("X509Certificate")) {
          X509Cert cert = new X509Cert(Base64Codec.decode(certificateNode.getTextContent()));
          signingCerts.add(cert);
        }

      } else if ((this.xmlDocument.getChild("IDPSSODescriptor").getChildrenNamed("KeyDescriptor").length == 1)
              || (!(keyDescriptorElement.getAttributeNode("use") == null)
              && keyDescriptorElement.getAttributeNode("use").getValue(false).equals("encryption"))) {

        // Check KeyInfo
        if (!keyDescriptorElement.hasChild("KeyInfo")) {
          throw new SecSignerException("SAML Metadata contains no KeyInfo element in the KeyDescriptor for the encryption of the SAML request.");
        }

        // Check X509Data
        if (!keyDescriptorElement.getChild("KeyInfo").hasChild("X509Data")) {
          throw new SecSignerException("SAML Metadata contains no X509Data element in the KeyInfo for the encryption of the SAML request.");
        }

        // Check X509Certificate
        if (!keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").hasChild("X509Certificate")) {
          throw new SecSignerException("SAML Metadata contains no X509Certificate element in the KeyInfo for the encryption of the SAML request.");
        }

        for (XmlElement certificateNode : keyDescriptorElement.getChild("KeyInfo").getChild("X509Data").getChildrenNamed("X509Certificate")) {
          X509Cert cert = new X509Cert(Base64Codec.decode(certificateNode.getTextContent()));
          encryptionCerts.add(cert);
        }
      }
    }

    if (!foundSigningKeyDescriptor) {
      throw new SecSignerException("SAML Metadata contains no signing certificate.");

    }

    // Check SingleSignOnService
    if (!this.xmlDocument.getChild("IDPSSODescriptor").hasChild("SingleSignOnService")) {
      throw new SecSignerException("SAML Metadata contains no SingleSignOnService element");
    }

    boolean foundSso = false;
    // Every SingleSignOnService must carry both Binding and Location, even those with other
    // bindings; when several use HTTP-Redirect, the last one's Location is kept.
    for (XmlElement singleSignOnService : this.xmlDocument.getChild("IDPSSODescriptor").getChildrenNamed("SingleSignOnService")) {
      if ((singleSignOnService.getAttributeNode("Binding") == null)
            || (singleSignOnService.getAttributeNode("Location") == null)) {
        throw new SecSignerException("SAML Metadata contains SingleSignOnService element without Binding and Location attribute.");
      }
      
      if (singleSignOnService.getAttributeNode("Binding").getValue(false).equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
        foundSso = true;
        this.singleSignOnUrl = singleSignOnService.getAttributeNode("Location").getValue(false);
      }
    }

    if (!foundSso) {
      throw new SecSignerException("SAML Metadata contains no Single Sign On Service URL for the HTTP-Redirect-Binding");
    }

    return isSigned;
  }

  /**
   * Verifies each signature index from 0 up to the count reported by PdfSignatureData, and with
   * trustedCerts given, checks each signer certificate with List.contains, so it uses equals. A
   * count of zero passes without any check.
   */
  public void verifySignatures(List<X509Cert> trustedCerts) throws ParseException, VerificationException {
    PdfSignatureData sigData = new PdfSignatureData(this.xmlDocument);

    int signatureCount = sigData.getSignatureCount();
    CertificateChainValidator certValidator = null;

    for (int i = 0; i < signatureCount; i++) {
      boolean validSignature = sigData.verifySignature(i, null, certValidator, false, false, null);
      if (!validSignature) {
        throw new ParseException("SAML Metadata Signature (" + i + ") is not valid.", 0);
      }

      X509Cert signerCert = sigData.getCertificate(i);

      if (trustedCerts != null) {
        if (!trustedCerts.contains(signerCert)) {
          throw new ParseException("SAML Metadata Signature (" + i + ") Signer is unknown: " + signerCert, 0);
        }
      }
    }
  }

  /**
   * Metadata without validUntil never counts as expired. Instant.parse throws
   * DateTimeParseException for a value it cannot read.
   */
  public boolean isNotExpired() {
    if (this.xmlDocument.getAttributeNode("validUntil") == null) {
      return true;
    }

    Instant validUntil = Instant.parse(this.xmlDocument.getAttributeNode("validUntil").getValue(false));
    // Allows 180 seconds of slack: a validUntil 100 seconds in the past still counts as valid, one
    // 200 seconds in the past does not.
    return !(validUntil.isBefore(Instant.now().minusSeconds(180)));
  }

  public List<X509Cert> getSigningCerts() {
    return signingCerts;
  }

  public List<X509Cert> getEncryptionCerts() {
    return encryptionCerts;
  }

  public String getSingleSignOnUrl() {
    return singleSignOnUrl;
  }
}
