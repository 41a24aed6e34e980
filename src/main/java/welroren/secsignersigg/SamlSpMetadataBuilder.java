/*
 * Produces identity provider metadata XML for one configured SAML service provider. Using the
 * caller's connection, it reads the provider's sign unit ID, loads exactly one SoftSignUnit, and
 * puts its certificate into a signing KeyDescriptor. The descriptor also lists two name ID
 * formats, Redirect and POST single sign-on endpoints and three attribute declarations. The
 * entityID and both endpoint locations are the same login URL built for the provider's
 * organisation, and the result is returned as text with an XML declaration.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Builds the SAML identity provider meta data that is handed out to a SAML service provider.
 *
 */
public class SamlSpMetadataBuilder
{

	  /**
	   * The name space which is used by the assertion element.
	   * 
	   */
	  private final static String[] SAML_ASSERTION_NSBINDING =
			  { "saml", "urn:oasis:names:tc:SAML:2.0:assertion" };


  /**
   * Database errors in either lookup are logged and rethrown as SecSignerException with the
   * original message appended.
   */
  public static String buildMetadata( long serviceProviderId, Connection conn )
		  throws ParseException, IOException, SecSignerException
  {
    Logger.info( "Returning SAML meta data of the service provider with ID " + serviceProviderId + " " +
    	        "to the HTTP client." );

    SamlServiceProvDao samlSpDao = new SamlServiceProvDao( RequestContext.getInstance(), null );
    Long signUnitId;
    try
    {
      signUnitId = samlSpDao.findSingleId( serviceProviderId, conn );
    }
    catch ( Exception e )
    {
      Logger.error( e );
      throw new SecSignerException( "Failed to retrieve the sign unit ID of the SAML " +
    		  "service provider with ID " + serviceProviderId + " from the database: " + e.getMessage() );
    }

    // Runs before the null check below, so a provider without a sign unit still triggers this
    // lookup first.
    String entityId = SamlServerSession.buildLoginUrl( samlSpDao.findById( serviceProviderId, conn ).getOrgId() );

    if ( signUnitId == null )
    {
    	throw new SecSignerException( "Cannot retrieve SoftSignUnit of the SAML service " +
                "provider with ID " + serviceProviderId + ". The SAML service provider does not " +
                "have a signunit assigned. SignUnitId is null." );
    }

    // Holds exactly one certificate after the size check, so the loop further down writes a single
    // KeyDescriptor.
    LinkedList<byte[]> certs = new LinkedList<>();

    SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao( RequestContext.getInstance(), null );
    SoftSignUnit softSignUnit = new SoftSignUnit();
    // Only the ID is set on this example object, so the lookup filters by sign unit ID.
    softSignUnit.setSoftSignUnitId(signUnitId);
    List<SoftSignUnit> signUnits;
    try
    {
      signUnits = softSignUnitDao.findByExample(softSignUnit, conn);
    }
    catch ( Exception e )
    {
      Logger.error( e );
      throw new SecSignerException( "Failed to retrieve the SoftSignUnit of the SAML service " +
                  "provider with ID " + serviceProviderId + " from the database: " + e.getMessage() );
    }
    int size = signUnits.size();
    // Zero units and several units are both rejected; only exactly one is accepted.
    if ( 1 != size )
    {
    	throw new SecSignerException( "Found " + size + " SoftSignUnits of the " +
    			"SAML service provider with ID " + serviceProviderId + " in the database." );
    }
    certs.add( signUnits.get(0).getCert() );

    Logger.debug( certs.size() + " certificates will be included as possible signature certificates " +
    		"in the SAML meta data." );

    XmlElement attributeElement;
    // Namespaces are set as plain xmlns attributes, so unprefixed children fall into the metadata
    // namespace by default and the saml prefix is bound for the Attribute elements further down.
    XmlElement entityDescriptor = new XmlElement( null, "EntityDescriptor" );
    entityDescriptor.setAttribute("xmlns", "urn:oasis:names:tc:SAML:2.0:metadata");
    entityDescriptor.setAttribute("xmlns:saml", "urn:oasis:names:tc:SAML:2.0:assertion");
    entityDescriptor.setAttribute("entityID", entityId);

    XmlElement idPDescriptor  = new XmlElement( null, "IDPSSODescriptor" );
    entityDescriptor.addChild( idPDescriptor );
    idPDescriptor.setAttribute("protocolSupportEnumeration","urn:oasis:names:tc:SAML:2.0:protocol");

    for (byte[] cert : certs )
    {
    	XmlElement keyDescriptor = new XmlElement(null,"KeyDescriptor");
        idPDescriptor.addChild( keyDescriptor );
        keyDescriptor.setAttribute("use", "signing");
        XmlElement keyInfo = new XmlElement(null,"KeyInfo");
        keyDescriptor.addChild(keyInfo);
        // Overrides the default namespace for KeyInfo and its descendants, so X509Data and
        // X509Certificate end up in the XML signature namespace.
        keyInfo.setAttribute("xmlns", "http://www.w3.org/2000/09/xmldsig#");
        XmlElement x509Data = new XmlElement(null,"X509Data");
        keyInfo.addChild(x509Data);
        XmlElement x509Certificate = new XmlElement(null,"X509Certificate");
        x509Data.addChild(x509Certificate);
        x509Certificate.addText( new XmlText( Base64Codec.encode( cert ), true ) );
        // The certificate is parsed here only to log its subject.
        Logger.debug( "Signature certificate of " + new X509Cert(cert).getSubject().toDisplayString()
                    + " included in the SAML meta data." );
    }
    
    XmlElement nameIdFormat = new XmlElement( null, "NameIDFormat" );
    idPDescriptor.addChild( nameIdFormat );
    nameIdFormat.addText( new XmlText( "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress", true ) );
    XmlElement nameIdFormat2 = new XmlElement( null, "NameIDFormat" );
    idPDescriptor.addChild( nameIdFormat2 );
    nameIdFormat2.addText( new XmlText( "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", true ) );
    
    // Both bindings use the same location as the entityID, so service providers send Redirect and
    // POST requests to the login URL.
    XmlElement singleSignOnService = new XmlElement(null,"SingleSignOnService");
    idPDescriptor.addChild(singleSignOnService);
    singleSignOnService.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
    singleSignOnService.setAttribute("Location", entityId);
    
    XmlElement singleSignOnService2 = new XmlElement(null,"SingleSignOnService");
    idPDescriptor.addChild(singleSignOnService2);
    singleSignOnService2.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
    singleSignOnService2.setAttribute("Location", entityId);
    
    // Uses the saml prefix bound on the root element, so these elements are in the assertion
    // namespace.
    attributeElement = new XmlElement( SAML_ASSERTION_NSBINDING[0], "Attribute" );
    idPDescriptor.addChild(attributeElement);
    attributeElement.setAttribute("Name","http://schemas.xmlsoap.org/ws/2005/05/identity/claims/upn");
    attributeElement.setAttribute("NameFormat","urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
    attributeElement.setAttribute("FriendlyName","UPN");
    
    attributeElement = new XmlElement( SAML_ASSERTION_NSBINDING[0], "Attribute" );
    idPDescriptor.addChild(attributeElement);
    attributeElement.setAttribute("Name","http://schemas.xmlsoap.org/claims/CommonName");
    attributeElement.setAttribute("NameFormat","urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
    attributeElement.setAttribute("FriendlyName","Common Name");
    
    attributeElement = new XmlElement( SAML_ASSERTION_NSBINDING[0], "Attribute" );
    idPDescriptor.addChild(attributeElement);
    attributeElement.setAttribute("Name","http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress" );
    attributeElement.setAttribute("NameFormat","urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
    attributeElement.setAttribute("FriendlyName","E-Mail Address");

    // The declaration is followed by CRLF before the serialized tree.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" 
    		+ entityDescriptor.toXmlString();
  }
  
}
