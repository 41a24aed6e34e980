/*
 * Builds a SAML 2.0 AuthnRequest as an XmlElement tree from values set through chained setters.
 * The constructor fixes the issuer and creates the request ID once, so every build call on one
 * builder carries the same ID and getRequestId can report it after sending. Optional scalar values
 * that stay null, or Booleans that are not TRUE, leave their attribute or child out. Extensions
 * and the prefix/name pairs accumulate in lists that are created on the first add and are only
 * read by build.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class AuthnRequestBuilder {

  private String                     issuer;
  private String                     assertionConsumerUrl;
  private String                     destination;
  private Boolean                    forceAuthn;
  private Boolean                    isPassive;
  private String                     nameIdFormat;
  private RequestContext             settings;
  private String                     requestId;

  private List<XmlElement>           extensions;
  private List<Pair<String, String>> requestedAttributes;

  /**
   * Logs and throws NullPointerException when issuer is null, because the Issuer element written
   * by build is always required.
   */
  public AuthnRequestBuilder(String issuer) {
    if (issuer == null) {
      String msg = "No Issuer has been defined to build an AuthnRequest for SAML";
      Logger.error(msg);
      throw new NullPointerException(msg);
    }
    this.settings = RequestContext.getInstance();
    this.issuer = issuer;
    // Generated once per builder instance, not per build call, so repeated builds differ only in
    // IssueInstant.
    this.requestId = generateRequestId();
  }

  public AuthnRequestBuilder setAssertionConsumerUrl(String assertionConsumerUrl) {
    this.assertionConsumerUrl = assertionConsumerUrl;
    return this;
  }

  public AuthnRequestBuilder setDestination(String destination) {
    this.destination = destination;
    return this;
  }

  public AuthnRequestBuilder setForceAuthn(Boolean forceAuthn) {
    this.forceAuthn = forceAuthn;
    return this;
  }

  public AuthnRequestBuilder setIsPassive(Boolean isPassive) {
    this.isPassive = isPassive;
    return this;
  }

  public AuthnRequestBuilder setNameIdFormat(String nameIdFormat) {
    this.nameIdFormat = nameIdFormat;
    return this;
  }

  /**
   * Extensions are kept in insertion order and end up as children of one samlp:Extensions element.
   */
  public AuthnRequestBuilder addExtension(XmlElement extension) {
    if (this.extensions == null) {
      this.extensions = new LinkedList<XmlElement>();
    }

    this.extensions.add(extension);
    return this;
  }

  /**
   * The stored pair is not written as an attribute: build declares it as a namespace on the root
   * element, with the first value as prefix and the second as the namespace URI.
   */
  public AuthnRequestBuilder addRequestedAttribute(String nsPrefix, String name) {
    if (this.requestedAttributes == null) {
      this.requestedAttributes = new LinkedList<Pair<String, String>>();
    }
    this.requestedAttributes.add(new Pair<String, String>(nsPrefix, name));
    return this;
  }

  public XmlElement build() throws SamlException {
    String nsPrefix = "samlp";

    XmlElement authnRequest = new XmlElement(nsPrefix, "AuthnRequest");
    authnRequest.setNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
    authnRequest.setNamespace("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");

    // Runs before any attribute is set, so these declarations sit beside the fixed samlp and saml2
    // declarations on the root element.
    if (this.requestedAttributes != null) {
      for (Pair<String, String> reqAttr : this.requestedAttributes) {
        authnRequest.setNamespace(reqAttr.getKey(), reqAttr.getValue());
      }
    }

    authnRequest.setAttribute("ID", requestId);
    authnRequest.setAttribute("Version", "2.0");
    authnRequest.setAttribute("IssueInstant", formatIssueInstant());

    // Boolean.TRUE.equals treats null and false alike, so ForceAuthn is either written as "true"
    // or left out, never written as "false".
    if (Boolean.TRUE.equals(this.forceAuthn)) {
      authnRequest.setAttribute("ForceAuthn", "true");
    }

    if (Boolean.TRUE.equals(this.isPassive)) {
      authnRequest.setAttribute("IsPassive", "true");
    }

    if (this.assertionConsumerUrl != null) {
      authnRequest.setAttribute("AssertionConsumerServiceURL", this.assertionConsumerUrl);
    }

    if (this.destination != null) {
      authnRequest.setAttribute("Destination", this.destination);
    }

    // Children are added in a fixed order: Issuer first, then the optional NameIDPolicy, then the
    // optional Extensions.
    XmlElement issuerElement = new XmlElement("saml2", "Issuer");
    issuerElement.addText(new XmlText(this.issuer));
    authnRequest.addChild(issuerElement);

    if (this.nameIdFormat != null) {
      // The stored value is passed through SamlIdentityProvDao.toNameIdFormat, and its result
      // becomes the Format attribute of NameIDPolicy.
      String nameIdFormatString = SamlIdentityProvDao.toNameIdFormat(this.nameIdFormat);

      XmlElement nameIdFormatElement = new XmlElement(nsPrefix, "NameIDPolicy");
      nameIdFormatElement.setAttribute("Format", nameIdFormatString);
      authnRequest.addChild(nameIdFormatElement);
    }

    // A list that exists but is empty produces no Extensions element at all.
    if (this.extensions != null && !this.extensions.isEmpty()) {
      XmlElement extensionsElement = new XmlElement(nsPrefix, "Extensions");
      for (XmlElement extension : this.extensions) {
        extensionsElement.addChild(extension);
      }
      authnRequest.addChild(extensionsElement);
    }

    return authnRequest;
  }

  private static String formatIssueInstant() {
    // A new SimpleDateFormat per call avoids sharing this non-thread-safe class between threads.
    SimpleDateFormat issueInstantFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    // The 'Z' in the pattern is a literal, so the zone must be set to GMT here; otherwise local
    // time would be printed with a UTC marker.
    issueInstantFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return issueInstantFormat.format(new Date());
  }

  // The request ID is the hex encoded digest of random bytes and the current time.
  private static String generateRequestId() {
    // 32 random bytes from the shared RequestContext random source make each ID unpredictable; the
    // time only adds variation.
    byte[] rand = new byte[32];
    RequestContext.getRandom().nextBytes(rand);

    Sha256Digest dig = new Sha256Digest();
    dig.update(rand);
    dig.update(ArrayUtils.longToBytes(System.currentTimeMillis()));

    // SHA-256 yields 32 bytes, which is 64 hex characters, so the ID is 65 characters long; the
    // leading underscore keeps it a valid XML ID, which may not start with a digit.
    return "_" + HexUtil.toHex(dig.doFinal());
  }

  public String getRequestId() {
    return requestId;
  }
}
