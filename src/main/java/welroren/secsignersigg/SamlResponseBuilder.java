package welroren.secsignersigg;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SamlAttrSrvProv;
import welroren.mobile.bo.SamlRespAttrib;
import welroren.mobile.bo.SamlServiceProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserGroup;

public class SamlResponseBuilder {

	/**
	 * Maps the integer keys used by createStatusResponse to SAML 2.0 top level status code URIs; a
	 * key not in this map makes createStatusResponse throw IllegalArgumentException.
	 */
	private static Map<Integer, String> generateSamlResponse;
	static
	{
		generateSamlResponse=new HashMap<Integer,String>();

		generateSamlResponse.put( 0, "urn:oasis:names:tc:SAML:2.0:status:Success" );
		generateSamlResponse.put( 1, "urn:oasis:names:tc:SAML:2.0:status:Requester" );
		generateSamlResponse.put( 2, "urn:oasis:names:tc:SAML:2.0:status:Responder" );
		generateSamlResponse.put( 3, "urn:oasis:names:tc:SAML:2.0:status:AuthnFailed" );
		generateSamlResponse.put( 4, "urn:oasis:names:tc:SAML:2.0:status:RequestDenied" );
	}

	/**
	 * generate a new SamlResponse and signs it with a SoftSigner unit
	 *
	 * @param nameId Defines the NameID of a subject by specifying the name identifier in the SAML assertion.
	 * @param nameIdFormat Specifies constraints on the format of the NameID. may be null.
	 * @param attributes the attributes to put into the attribute statement of the assertion. may be null.
	 * @param inResponseTo the ID of the SAML authentication request. may be null.
	 * @param serviceProviderUrl URL of the service provider that will consume this response.
	 * @param identityProviderUrl URL of this service endpoint (the identity provider) that has accepted the login and generated this SAML response.
	 * @param authnContextClassRef Specifies the context in which authentication occurred. may be null.
	 * @param audienceRestriction Specifies that the assertion is addressed to the audience identified by this URI. may be null.
	 * @param signUnitId the ID of the sign-unit that shall be used to sign the SAML response before it is sent to the SAML SP's assertion consumer service URL.
	 * @param selectionMode the selection mode passed on to the signature.
	 * @param pseudonymAllowed set to true when no real identity but only a pseudonym is revealed to the SAML service provider.
	 * 
	 * @throws ServiceException if no sign-unit is given or the signature has failed 
	 */
 	public static String generateSamlResponse( String nameId, String nameIdFormat, SamlAttribute[] attributes,
 			String inResponseTo, String serviceProviderUrl, String identityProviderUrl, String authnContextClassRef,
 			String audienceRestriction, Long signUnitId, String selectionMode, boolean pseudonymAllowed, Connection conn ) throws ServiceException
    {
    	// nameId and both URLs are required, while every other string argument may be null and
    	// then only drops its optional element or attribute.
    	Objects.requireNonNull( nameId, "NameID to assert is null in generateSAMLResponse()" );
    	Objects.requireNonNull( serviceProviderUrl, "Service Provider URL is null in generateSAMLResponse()" );
    	Objects.requireNonNull( identityProviderUrl, "Identity Provider URL is null in generateSAMLResponse()" );
		
    	RequestContext sc = RequestContext.getInstance();
		// Status key 0 is Success; the assertion is then hung under this response node, so the
		// signed bytes cover response and assertion together.
		XmlElement responseNode = createStatusResponse( 0, null, null, inResponseTo, serviceProviderUrl, identityProviderUrl );
	    // SimpleDateFormat is not thread safe, so a fresh instance is made per call; GMT with a
	    // literal 'Z' gives UTC instants such as 2024-01-01T12:00:00.000Z.
	    SimpleDateFormat dateInFmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
	    dateInFmt.setTimeZone(TimeZone.getTimeZone( "GMT" ) );
	    Date currentTime = new Date();
	    String issueInstant = dateInFmt.format( currentTime );
 
		/* generate a random SAML assertion id: */
		byte[] randomID = new byte[ 32 ];
	    // The random bytes are hashed together with the current time, so two assertions get
	    // different IDs even if the random source repeats.
	    RequestContext.getRandom().nextBytes( randomID );
	    Sha256Digest hashAlgFac = new Sha256Digest();
	    hashAlgFac.update( randomID );
	    hashAlgFac.update( ArrayUtils.longToBytes( System.currentTimeMillis() ) );
	    String assertionId = "_" + HexUtil.toHex( hashAlgFac.doFinal() );
 	    // the '_' prefix keeps the ID a valid xs:NCName, which must not start with a digit

    	XmlElement assertionNode = new XmlElement( null, "Assertion" );
    	responseNode.addChild( assertionNode );
    	assertionNode.setNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion" );
    	assertionNode.setAttribute("ID", assertionId);
    	assertionNode.setAttribute("IssueInstant", issueInstant);
    	assertionNode.setAttribute("Version", "2.0");
    	
    	XmlElement issuerNode = new XmlElement( null, "Issuer");
    	issuerNode.addText( new XmlText( identityProviderUrl ) );
    	assertionNode.addChild( issuerNode );

    	XmlElement subjectNode = new XmlElement( null, "Subject" );
    	assertionNode.addChild( subjectNode );
    	
    	XmlElement nameIdNode = new XmlElement( null, "NameID" );
    	if( null != nameIdFormat )
    		nameIdNode.setAttribute( "Format", nameIdFormat );
    	subjectNode.addChild( nameIdNode );
    	nameIdNode.addText( new XmlText( nameId ) );
	    // 3600000 ms is one hour: the bearer confirmation expires one hour after IssueInstant.
	    Date notOnOrAfterDate = new Date( currentTime.getTime() + 3600000L );
	    String notOnOrAfterStr = dateInFmt.format( notOnOrAfterDate );
    	XmlElement subjectConfirmationNode = new XmlElement( null, "SubjectConfirmation" );
    	subjectNode.addChild( subjectConfirmationNode );
    	subjectConfirmationNode.setAttribute( "Method", "urn:oasis:names:tc:SAML:2.0:cm:bearer" );
    	XmlElement subjectConfirmationDataNode = new XmlElement( null, "SubjectConfirmationData" );
    	subjectConfirmationNode.addChild( subjectConfirmationDataNode );
    	if( null != inResponseTo )
    		subjectConfirmationDataNode.setAttribute( "InResponseTo", inResponseTo );
    	subjectConfirmationDataNode.setAttribute( "NotOnOrAfter", notOnOrAfterStr );
    	subjectConfirmationDataNode.setAttribute( "Recipient", serviceProviderUrl );
   	
	    // Conditions use the same one hour window as the subject confirmation, both counted from
	    // the same currentTime.
	    notOnOrAfterDate = new Date( currentTime.getTime() + 3600000L );
	    notOnOrAfterStr = dateInFmt.format( notOnOrAfterDate );    	
    	XmlElement conditionsNode = new XmlElement( null, "Conditions" );
    	assertionNode.addChild( conditionsNode );
    	// NotBefore equals IssueInstant, so a service provider whose clock runs behind may reject
    	// the assertion as not yet valid.
    	conditionsNode.setAttribute( "NotBefore", issueInstant );
    	conditionsNode.setAttribute( "NotOnOrAfter", notOnOrAfterStr );

    	if( null != audienceRestriction )
    	{
	    	XmlElement audienceRestrictionNode = new XmlElement( null, "AudienceRestriction" );
	    	conditionsNode.addChild( audienceRestrictionNode );
	    	XmlElement audeinceNode = new XmlElement( null, "Audience" );
	    	audienceRestrictionNode.addChild( audeinceNode );
	    	audeinceNode.addText( new XmlText( audienceRestriction ) );
    	}
    	
    	XmlElement authnStatementNode = new XmlElement( null, "AuthnStatement" );
    	assertionNode.addChild( authnStatementNode );
    	authnStatementNode.setAttribute( "AuthnInstant", issueInstant );
    	XmlElement authnContextNode = new XmlElement( null, "AuthnContext" );
    	authnStatementNode.addChild( authnContextNode );
    	XmlElement authnContextClassRefNode = new XmlElement( null, "AuthnContextClassRef" );
    	authnContextNode.addChild( authnContextClassRefNode );
    	// Without a configured class reference the mobile two factor context is asserted.
    	authnContextClassRefNode.addText( new XmlText( authnContextClassRef == null ? "urn:oasis:names:tc:SAML:2.0:ac:classes:MobileTwoFactorContract" : authnContextClassRef ) );

    	// The AttributeStatement element is always added, even when attributes is null or empty.
    	XmlElement attributeStatementNode = new XmlElement( null, "AttributeStatement" );
    	assertionNode.addChild( attributeStatementNode );
       	if( null != attributes )
       	{
       		for( SamlAttribute attr : attributes )
       		{
       			Logger.logTrace( "Adding attribute " + attr + " to the SAML response." );
       	    	XmlElement attributeNode = new XmlElement( null, "Attribute" );
       	    	attributeStatementNode.addChild( attributeNode  );
       	    	attributeNode.setAttribute( "Name", attr.getName() );
       	    	String nameFormat = attr.getNameFormat();
           	if( null != nameFormat )
            			attributeNode.setAttribute( "NameFormat", nameFormat );


           	// A single AttributeValue is written unless the attribute is multi-valued and its
           	// value holds a comma; getMultiValued is unboxed here, so a null flag throws
           	// NullPointerException.
           	if( (!attr.getMultiValued()) || (!attr.getValue().contains(",")) )
           	{
           		XmlElement attributeValueNode = new XmlElement( null, "AttributeValue" );
           		attributeNode.addChild( attributeValueNode );
           		attributeValueNode.addText( new XmlText( attr.getValue() ) );
           	}
           	else
           	{
               	// a multi-valued attribute gets one AttributeValue per comma separated value
               	for(String val : attr.getValue().split(","))
               	{
               		XmlElement attributeValueNode = new XmlElement( null, "AttributeValue" );
               		attributeNode.addChild( attributeValueNode );
               		attributeValueNode.addText( new XmlText( val ) );
               	}
           	}
       		}
       	}
        try 
        {
        	String alias = "ds";
            
    		// The response is serialized here, before signing; anything added to responseNode
    		// after this line is not signed.
    		SignableDocument toSign = new SignableDocument( responseNode.toBytes(), conn );

    		toSign.setPseudonymAllowed( pseudonymAllowed );
    		toSign.setSelectionMode( selectionMode );
    		toSign.setRetryCount( 4 );
    		toSign.setValidateCertificates( false );
    		toSign.setAnnotationsPrefix( alias );
    		// The parent path is an XPath to the Assertion, so the assertion element, whose ID is
    		// passed as suffix below, is what gets signed.
    		toSign.setParentPath( "/samlp:Response/Assertion" );
    		toSign.setPageNumber( 1 );
    		toSign.setSuffix( assertionId );
    		toSign.setSoftKeyAssigned( true );
    		
        	SignUnitManager sum = sc.getSignUnitManager();
        	
        	SignUnit signUnitToSign = null;
        	
 			// A missing sign unit ID is turned into a ServiceException, which the catch below
 			// wraps again with the "Could not sign" prefix.
 			if( null == signUnitId )
 				throw new ServiceException( "No sign-unit has been selected to sign SAML responses for the SAML SP." );
 			else
			{
				SoftSignUnitDao suDao = new SoftSignUnitDao( sc, null );
				SoftSignUnit filterUnit = new SoftSignUnit();
				filterUnit.setId( signUnitId );
				
				List<SoftSignUnit> foundUnits = suDao.findByExample( filterUnit, conn );
				int numFoundUnits = foundUnits.size();
				// Exactly one unit must match the ID; zero or several matches abort the signing.
				if( 1 != numFoundUnits )
					throw new TokenException( 2, false, "Found " + numFoundUnits + " sign units having the ID " + signUnitId + "." );
   			
 				signUnitToSign = sum.loadSoftSignUnit( foundUnits.get(0), false, conn );
			}
 			
            signUnitToSign.signRequest( toSign, null, true, null );
            
            Logger.logVerbose( "Closing the temporary sign unit " + signUnitToSign + " since the SAML response has been signed." );
            
            // close is skipped when sign throws, since it is not in a finally block.
            signUnitToSign.close();
            // The signed document is returned without its XML declaration so it can be embedded or
            // Base64 encoded as it is.
            return stripXmlHeader( toSign.getOcspData() );
        } 
        catch (Exception argh) 
        {
            // Every failure, including the two thrown above, leaves as a ServiceException that
            // keeps only the message of the cause.
            Logger.logException( argh );
            throw new ServiceException( "Could not sign the SAML 2.0 response: " + argh.getMessage() );
        }

    }
	
	/**
	 * Creates a SAML response with the give status, which is sent back to the service provider.
	 * @param statusCode the key of the SAML status code URI to set as top level status code.
	 * @param subStatusCode the key of the SAML status code URI to set as 2nd level status code. may be null.
	 * @param statusMessage the status message of the response. may be null.
	 * @param inResponseTo the ID of the request this response answers. may be null.
	 * @param destinationUrl the URL to which the SAML response shall be sent (the SAML SP's AssertionConsumerServiceURL)
	 * @param issuer This value should directly correspond to the IdP identification.
	 * @return an XmlElement containing a <samlp:Response> SAML data structure that may be placed into an HTTP POST body.
	 */
	private static XmlElement createStatusResponse(int statusCode, Integer subStatusCode, String statusMessage, String inResponseTo, String destinationUrl, String issuer )
	{
		Logger.logTrace( "Creating a SAML resonse with issuer: " + issuer );

		SimpleDateFormat dateInFmt = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
		dateInFmt.setTimeZone(TimeZone.getTimeZone( "GMT" ) );
		String issueInstant = dateInFmt.format( new Date() );
		
		// generate a random SAML response ID:
		byte[] randomID = new byte[ 32 ];
		RequestContext.getRandom().nextBytes( randomID );
		Sha256Digest hashAlgFac = new Sha256Digest();
		hashAlgFac.update( randomID );
		hashAlgFac.update( ArrayUtils.longToBytes( System.currentTimeMillis() ) );
		// The same hash scheme as the assertion ID, so response and assertion get separate,
		// unrelated IDs.
		String responseId = "_" + HexUtil.toHex( hashAlgFac.doFinal() );
		// the '_' prefix keeps the ID a valid xs:NCName, which must not start with a digit

	    XmlElement xpathResults = new XmlElement( "samlp", "Response" );
        xpathResults.setNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol" );
        // The ds prefix is declared on the root so the signature added later can use it.
        xpathResults.setNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");
        xpathResults.setAttribute("ID", responseId);
        xpathResults.setAttribute("Version", "2.0");
        xpathResults.setAttribute("IssueInstant", issueInstant);
        xpathResults.setAttribute("Destination", destinationUrl);
        if( null != inResponseTo )
        	xpathResults.setAttribute("InResponseTo", inResponseTo);
        
        XmlElement issuerNode = new XmlElement( null, "Issuer" );
        // Issuer belongs to the assertion namespace, not samlp, so it is declared as the default
        // namespace on this element.
        issuerNode.setNamespace("", "urn:oasis:names:tc:SAML:2.0:assertion" );
        issuerNode.addText( new XmlText( issuer ) );
        xpathResults.addChild( issuerNode );

        String statusCodeValue = generateSamlResponse.get( statusCode );
        if( null == statusCodeValue )
        	throw new IllegalArgumentException( "SAML status code " + statusCode + " not defined." );
        XmlElement statusNode = new XmlElement( "samlp", "Status" );
        xpathResults.addChild( statusNode );
        XmlElement statusCodeNode = new XmlElement( "samlp", "StatusCode" );
        statusCodeNode.setAttribute("Value", statusCodeValue);
        statusNode.addChild( statusCodeNode );

        // The second level code uses the same key map and is nested inside the top level
        // StatusCode element.
        if( subStatusCode != null ) 
        {
        	String subCode = generateSamlResponse.get( subStatusCode );
        	if( null == subCode )
        		throw new IllegalArgumentException( "SAML 2nd level status code " + subStatusCode + " not defined." );
            XmlElement subStatusCodeNode = new XmlElement( "samlp", "StatusCode" );
            subStatusCodeNode.setAttribute( "Value", subCode );
            statusCodeNode.addChild( subStatusCodeNode );
        }

        if( null != statusMessage ) 
        {
            XmlElement statusMessageNode = new XmlElement( "samlp", "StatusMessage" );
            statusMessageNode.addText( new XmlText( statusMessage ) );
            statusNode.addChild( statusMessageNode );
        }
        return xpathResults;
	}

	/**
	 * set the user's profile data as SAML attributes and bulid the SAML response
	 * 
	 * @param samlServiceProvName the name of the SAML service provider to load from the database.
	 * @param issuer the issuer of the SAML service provider to load from the database.
	 * @param inResponseTo the ID of the request this response answers. may be null.
	 * @param secSignId the authenticated SecSign ID.
	 * @param extLdapSrvProv not used.
	 * @param organizationId the user's organization ID
	 * @param isAnAttrName passed on to the attribute lookup.
	 * @return the base64 encoded SAML response, the relay state and the assertion consumer URL.
	 */
	@SuppressWarnings("unchecked")
		public String[] buildSamlLoginData(String samlServiceProvName, String issuer, final String inResponseTo, final String secSignId,
									   final ExtLdapDir extLdapSrvProv, Long organizationId,
									   boolean isAnAttrName, Connection conn)
			throws ServiceException, RestException
	{
		// Without an override, no empty shadow account is created during attribute lookup.
		return buildSamlLoginData(samlServiceProvName, issuer, inResponseTo, secSignId, extLdapSrvProv, organizationId, isAnAttrName, null, conn);
	}


	public String[] buildSamlLoginData(String samlServiceProvName, String issuer, final String inResponseTo, final String secSignId,
									   final ExtLdapDir extLdapSrvProv, Long organizationId,
									   boolean isAnAttrName, Boolean resolveLdapUserNameOverride, Connection conn)
			throws ServiceException, RestException
	{
		RequestContext sc = RequestContext.getInstance();
		SamlServiceProvDao samlServiceProvDao = new SamlServiceProvDao( sc, null );

		SamlServiceProv samlServiceProv = null;

		{
			/**
			 * find the SAML service provider in the data base by its name or issuer:
			 */
			try
			{
				samlServiceProv =  samlServiceProvDao.findByNameOrIssuer( samlServiceProvName, issuer, organizationId, conn );
			}
			catch( Exception e )
			{
				Logger.logException( e );
				throw new ServiceException( "Failed to retrieve the SAML service provider from the database: " + e.getMessage() );
			}			
		}
		// A null override counts as false.
		boolean createEmptyShadowAccount = Boolean.TRUE.equals( resolveLdapUserNameOverride );
		// Access is checked before any attribute is read; samlServiceProv is dereferenced here, so
		// a lookup that returns null throws NullPointerException.
		SamlAccessVerifier.verifyRequest( secSignId, organizationId, samlServiceProv.getId().longValue(), sc, conn, null );
        
		List<SamlAttribute> arrLstSamlAttributes = new LinkedList<SamlAttribute>();

		String nameIdFormat = null;


		Long nameIdFormatId = samlServiceProv.getNameIdFormatId();
		if( null != nameIdFormatId )
		{
			try
			{
				nameIdFormat = new SamlAttrFormatTypeDao( sc, null ).getFormatName( nameIdFormatId, conn );
			}
			catch( SecSignerException e )
			{
				throw new ServiceException( "Failed to retrieve the NameID format of the SAML service provider from the database: " + e.getMessage() );
			}
		}
        String assertConsumerUrl = samlServiceProv.getAssertConsumerUrl();
        String authnContextClassRef = samlServiceProv.getAuthnContextClsRef();
        String audienceRestrict = samlServiceProv.getAudienceRestrict();
    	String selectionMode = "SHA256";
    	boolean pseudonym = false;
		Long signUnitId = samlServiceProv.getSignUnitId();
		// The NameID is resolved with isUserName true, so a missing value throws instead of
		// yielding null; an array result is rejected because NameID must be a single value.
		AttributeValue attributeValue = resolveAttributeValue( samlServiceProv.getNameIdSrcAttrName(), null, samlServiceProv.getOrgId(), null, secSignId, false, true, isAnAttrName, createEmptyShadowAccount, conn );
		if( attributeValue.isArray() )
			throw new RestException( "The LDAP lookup of the attribute '" + samlServiceProv.getNameIdSrcAttrName() + "' has returned an array. Only a single value is supported as NameID in the SAML response." );

		String nameId = attributeValue.getSingle();;
		SamlAttrSrvProv filterAttrSrvProv = new SamlAttrSrvProv();
		filterAttrSrvProv.setSamlRespAttribId( Long.valueOf( 1 ) );
		SamlAttrSrvProv filterAttr = new SamlAttrSrvProv();
		filterAttr.setSamlServiceProvId( samlServiceProv.getId() );
		filterAttr.remove( filterAttrSrvProv );
		filterAttr.setName( "SamlAttrSrvProv" );
		SamlRespAttrib samlFltr = new SamlRespAttrib();
		SamlRespAttribDao samlDao = new SamlRespAttribDao( sc, null );
		List<SamlRespAttrib> dbSamlAttr = null;
		try 
		{
			// Selects the response attributes configured for this service provider through the
			// SamlAttrSrvProv join filter.
			samlFltr.addCondition( "SamlRespAttribId", 12, filterAttr );
			dbSamlAttr = samlDao.findByExample( samlFltr, conn );
		}
		catch( Exception e )
		{
			Logger.logException( e );
			throw new ServiceException( "Could not query the SAML attributes to add to SAML responses for the service provider with ID " + samlServiceProv.getId() + " from the database for IdP initiated SAML log-in: " + e.getMessage() );
		}

	if( 0 < dbSamlAttr.size() )
        {
        	SamlSettingsDao srvPrSettingsDao = new SamlSettingsDao( sc, null );
			// how a missing attribute value is handled: "die", "empty" or "none"
			String attrNotFoundFlag = "die";
			try
			{
				attrNotFoundFlag = srvPrSettingsDao.getResponseAttrNotFoundHandling( organizationId, conn );
			}
			catch( SQLException e )
			{
				Logger.logError( e.getMessage() );
				Logger.logException( e );				
			}
           	for( SamlRespAttrib iterAtt : dbSamlAttr ) 
           	{
           		String fixedAttributeValue = null;
           		String attrName = iterAtt.getName();
           		fixedAttributeValue = iterAtt.getFixedAttrValue();
           		String attrValue;
           		try
           		{
	           		// A fixed value from the configuration takes precedence over any lookup.
	           		if( null != fixedAttributeValue )
	           			attrValue = fixedAttributeValue;
	           		else
	           		{
	           			String sourceAttrName = iterAtt.getSourceAttrName();
	           			AttributeValue attributeValue2 = resolveAttributeValue(sourceAttrName, null, organizationId, null, secSignId, false, false, isAnAttrName, createEmptyShadowAccount, conn);
						if( null != attributeValue2 && attributeValue2.isArray() )
	           			{
	           				throw new RestException( "The LDAP lookup of the attribute '" + iterAtt.getSourceAttrName() + "' has returned an array. Only a single value is supported in a SAML response." );
	           			}
	           			attrValue = attributeValue2 == null ? null : attributeValue2.getSingle();
	               	}
          		}
          		catch( RestException aq )
          		{
          			// Only a lookup failure tagged SAML_ATTR_NOT_FOUND is tolerated, and only when
          			// the setting is not "die"; every other RestException is rethrown.
          			if( aq.getMessage().contains( "SAML_ATTR_NOT_FOUND: " ) && !"die".equals( attrNotFoundFlag ) )
          			{
						Logger.logWarning( "No value found for the attribute '" + iterAtt.getSourceAttrName() + "' for the user: \'" + secSignId + "'" );
						attrValue = null;
          			}
          			else
          				throw aq;
          		}
					// A null value is sent as an empty string under "empty" and omitted under
					// "none"; under "die" it is also omitted here, since only an LDAP failure
					// aborts.
					if( null == attrValue )
					{
						if( "empty".equals( attrNotFoundFlag ) )
						{
							Logger.logWarning( "No value found for the attribute '" + iterAtt.getSourceAttrName() + "' for the user: \'" + secSignId + "'! Will send an empty string as this attribute's value according to the SecSignID Server's settings." );
							arrLstSamlAttributes.add( new SamlAttribute( attrName, null, "" ) );
						}
						if( "none".equals( attrNotFoundFlag ) )
							Logger.logWarning( "No value found for the attribute '" + iterAtt.getSourceAttrName() + "' for the user: \'" + secSignId + "'! Will not include this attribute in the SAML Response following the SecSignID Server's settings." );
					}
            		else
            			arrLstSamlAttributes.add( new SamlAttribute( attrName, null, attrValue, iterAtt.getMultiValue() ) );
            }
	}
		SamlAttribute[] samlAttributes = arrLstSamlAttributes.toArray(new SamlAttribute[0] );

        String url = OrgConfigDao.getBaseUrl( organizationId );
        // A trailing slash is removed from the base URL so the issuer has one canonical form.
        if( ( null != url ) && !url.isEmpty() && ( url.charAt( url.length() - 1 ) == '/' ))
        	url = url.substring( 0, url.length() - 1 );
        
        // pseudonym is a primitive false, so the signature always reveals a real identity.
        String samlResponse = generateSamlResponse(nameId, nameIdFormat, samlAttributes, inResponseTo, samlServiceProv.getAssertConsumerUrl(), url, authnContextClassRef, audienceRestrict, signUnitId, selectionMode, Boolean.TRUE.equals( pseudonym ), conn);

		ServerConfig sc1 = sc.getSettings();
		if( sc1.isSamlCopyToDebugDir() )
        {
        	String debugDir = sc1.getDebugDir();
        	if( null == debugDir )
        		Logger.logWarning( "Cannot write the SAML response to the debug folder since no such folder was specified in the properties file." );
        	else
        	{
    			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss-SSS" );
        		// The debug file name contains the timestamp down to milliseconds and the SecSign
        		// ID, so each response gets its own file.
        		File respFile = new File( new File( debugDir ), "SAMLResponse-" + sdf.format( new Date() ) + "-" + secSignId + ".xml" );
	        	try
				{
	     			byte[] utf8SamlResponse = samlResponse.getBytes( StandardCharsets.UTF_8 );
					FileUtils.writeFile( respFile, utf8SamlResponse );
				}
				catch( Exception e1 )
				{
					Logger.logError( "Could not write the SAML response to the debug directory: " + e1.getMessage() );
				}
        	}
        }

		byte[] xmlBytes;
		xmlBytes = samlResponse.getBytes( StandardCharsets.UTF_8 );
		// The signed XML is UTF-8 encoded and then Base64 encoded, the form used as a SAMLResponse
		// POST parameter.
		samlResponse = Base64Codec.encode( xmlBytes );

		String relayState = samlServiceProv.getRelayStateIdpInit();
		return new String[]{ samlResponse, relayState, assertConsumerUrl };
	}

	/**
	 * Caches LDAP connectors by directory ID for the lifetime of this builder; entries are never
	 * refreshed or removed.
	 */
	private HashMap<Long, LdapConnector> ldapCache = new HashMap<Long, LdapConnector>();

	/**
	 * Returns the value of the given attribute for a SecSign ID, either from the SecSign ID Server's database or,
	 * when an LDAP directory ID is given, from that external LDAP.
	 *
	 * @param attributeName the name of the attribute to look up.
	 * @param srcPersDataTypeId the ID of the person data type to read from the database. may be null.
	 * @param organizationId the organization ID to query the organization specific values.
	 * @param ldapDirId the ID of the external LDAP to query. if this is null, the value is read from the SecSign ID Server's database.
	 * @param secSignId the identifer that uniquely identifies the user.
	 * @param acceptCachedValues selects the LDAP connector's lookup instead of the first value of the queried attribute.
	 * @param isUserName true when the value is used as NameID, in which case a missing value is an error.
	 * @param isAnAttrName not used.
	 * @param resolveName true to map the SecSign ID to the stored LDAP user name before querying the LDAP.
	 * @return the attribute value or null when no value was found in the database.
	 */
	public AttributeValue resolveAttributeValue(String attributeName, Long srcPersDataTypeId, Long organizationId, Long ldapDirId, String secSignId, boolean acceptCachedValues, boolean isUserName, boolean isAnAttrName, boolean resolveName, Connection conn)
				throws RestException
	{
		RequestContext sc = RequestContext.getInstance();
		ExtLdapDirService ldapDao = null;

		AttributeValue attrValue = null;
		if( null == ldapDirId )
		{
			String strValue = null;
			// The SecSign ID itself is returned directly, matched case-insensitively, without a
			// database lookup.
			if( "secSignID".equalsIgnoreCase( attributeName ) )
			{
				return new AttributeValue( secSignId );
			}
			else
			{
				IdProfile idProfile = null;
				SecSignID loadedSecSignId;
				SecSignIdManager secSignIDAuthSessionService = sc.getSecSignIdManager();
				try
				{
					loadedSecSignId = secSignIDAuthSessionService.loadSecSignId( secSignId, organizationId, true, conn );
					idProfile = secSignIDAuthSessionService.getIdProfile( loadedSecSignId, conn );
				}

				catch( AuthSessionException aqf )
				{
			 		Logger.logException( aqf );
					throw new RestException( "Could not find the authenticated SecSign ID in the database for IdP initiated SAML: " + aqf.getMessage(), 500 );
				}
				// A person data type ID takes precedence over the attribute name.
				if( null != srcPersDataTypeId )
				{
					SecSignIdBL secSignIdDao = new SecSignIdBL( sc, null );
					ExtPersonData epd = null;
					try
					{
						epd = secSignIdDao.getExtPersonDataForSecSignId( secSignId, organizationId, srcPersDataTypeId.longValue(), conn );
					}
					catch( Exception db )
					{
						Logger.logException( db );
						throw new RestException( "Could not get the ExtPersonData value of type " + srcPersDataTypeId + " SecSign ID " + secSignId + " from the SecSign ID Server's data base: " + db.getMessage(), 500 );
					}
					strValue = epd != null ? epd.getContent() : null;
				}
				else if( "email".equalsIgnoreCase( attributeName ) )
				{
					// only a verified e-mail address is passed on
					strValue = null == idProfile ? null : idProfile.getEmailAddressVerifd() == null ? null : idProfile.getEmailAddressVerifd().booleanValue() ? idProfile.getEmailAddress() : null;
					if( null != idProfile )
						if( null != idProfile.getEmailAddress() && Boolean.FALSE.equals( idProfile.getEmailAddressVerifd() ) )
						  Logger.logWarning("The user has an e-mail address set but it will not be included into the SAML response or OAuth token because it has not been verified yet." );
				}
				else if( "firstName".equalsIgnoreCase( attributeName ) )
				{
					strValue = null == idProfile ? null : idProfile.getFirstName();
				}
				else if( "lastName".equalsIgnoreCase( attributeName ) )
				{
					strValue = null == idProfile ? null : idProfile.getLastName();
				}
				else if( "group".equalsIgnoreCase( attributeName ) )
				{
					Logger.logInfo("Get user groups of secsign id '" + secSignId + "'" );
					StringBuilder groups = new StringBuilder();
					UserGroupDao usergroupDao = new UserGroupDao( sc, null );

					try {
						// Groups are joined with a trailing comma each, e.g. "admins,users,"; the
						// last comma is cut below.
						List<UserGroup> listGroups = usergroupDao.findByUserIdWithOptions(loadedSecSignId.getUserIdId(),  false, true, conn);
						
						if( !listGroups.isEmpty() )
						{
							for( UserGroup group : listGroups )
							{
								groups.append( group.getName() + "," );
							}
						}
					}
	                catch ( SQLException | SecSignerException se)
	                {
	                	Logger.logException( se );
						throw new RestException( "Could not get the usergroups of '" + secSignId + "': " + se.getMessage(), 500 );
	                }

					//get the group from the ldap
					ldapDao = new ExtLdapDirService( sc, null );
					try
					{
						List<LdapConnector> connectors = ldapDao.listConnectors(organizationId, conn);
						if(connectors != null) {
							for(LdapConnector connector: connectors) {
								// Each LDAP group is added by name, followed by every internal
								// group mapped to it, so names may repeat.
								for( String usergroup : connector.queryUserGroupMemberships( secSignId ) ) {
									groups.append(usergroup);
									groups.append(',');

									//GET the groupId in the db
									ExtUserGroupService extUserGroupDao = new ExtUserGroupService( sc, null );
									ExtUserGroup extUserGroup = extUserGroupDao.findByName(usergroup, organizationId, conn);
									
									if ( extUserGroup != null ) {
										UserGroupExtGroupMapDao genericUserGroupDao = new UserGroupExtGroupMapDao( sc, null );
										List<UserGroup> mappedUserGroups = genericUserGroupDao.findMappedUserGroups( extUserGroup.getId(), organizationId, conn);
											
										if ( !mappedUserGroups.isEmpty() ) {
											for (UserGroup mappedUserGroup : mappedUserGroups) {
												groups.append( mappedUserGroup.getName(  ));
												groups.append(',');
											}
										}
									}
								}
							}
						}
					}
					catch( SecSignerException aj )
					{
						Logger.logException( aj );
						throw new RestException( "SecExceptionCommunication on search for attribute name '" + attributeName + "' for SecSign ID Server's data base.", 500 );
					}
					catch ( SQLException e )
					{
						Logger.logException( e );
						throw new RestException( "SQLException on search for attribute name '" + attributeName + "' for SecSign ID Server's data base.", 500 );
					}
					finally
				    {
				       // All directory connections are closed even when the group query fails.
				       LdapConnector.closeAllConnections();
				    }
					
					// strip the trailing comma; no groups at all means no value
					strValue = groups.length() == 0 ? null : groups.substring( 0, groups.length() - 1 );
				}
				else
					throw new RestException( "Illegal SAML nameID source attribute name '" + attributeName + "' for SecSign ID Server's data base.", 500 );
			}
			// Only a NameID lookup turns a missing value into an error; other attributes just log
			// it and yield null.
			if( null == strValue )
			{
				if( isUserName )
					throw new RestException( "Cannot generate a SAML response for SecSign ID '" + secSignId + "' because the '" + attributeName + "', srcPersDataTypeId=" + srcPersDataTypeId + " shall be used as NameID in the SAML reponse but no such value for this user is stored in the database of the SecSign ID Server.", 500 );
				else
					Logger.logWarning( "Cannot include the SAML response source attribute '" + attributeName + "', srcPersDataTypeId=" + srcPersDataTypeId + " for SecSign ID '" + secSignId + "' since no value for this attribute is stored in the database of the SecSign ID Server for this user." );
			}
			return strValue == null ? null : new AttributeValue( strValue );
		}
		else
		{
   			ExtLdapDirService directoryDao = new ExtLdapDirService( sc, null );
   			LdapConnector extLdapSrvProv;
   			try
   			{
   				// A connector that failed to load is not cached, so the next call tries the
   				// database again.
   				extLdapSrvProv = ldapCache.get( ldapDirId );
   				if( null == extLdapSrvProv )
   				{
	   	   			extLdapSrvProv = directoryDao.getConnector( ldapDirId, organizationId, conn );
	   	   			ldapCache.put( ldapDirId, extLdapSrvProv );
   				}
   			}
   			catch( SQLException | SecSignerException db )
   			{
   				throw new RestException( "Did not find a external LDAP server having ID " + ldapDirId + " in the database: " + db.getMessage(), 500, db );
   			}
           
			SamlSettingsDao samlDao = new SamlSettingsDao( sc, null );
			String accountNameAttr = null;
			try
			{
				accountNameAttr = samlDao.getEnrollmentAccountNameAttr( organizationId, conn );
			}
			catch( SQLException e )
			{
				Logger.logException( e );
				throw new RestException( "Could not query the account name attribute for '" + secSignId + "' at the LDAP at '" + extLdapSrvProv.getServerUrl() + "': " + e.getMessage(), 500 );
			}
   			// Users are looked up by sAMAccountName unless the organization configures another
   			// account name attribute.
   			if( null == accountNameAttr )
   				accountNameAttr = "sAMAccountName";
			   			
   			if (resolveName)
   			{
   				// replace the SecSign ID by the LDAP user name stored for it, if any
   	   			String userLabel = LdapSamlSettingsHandler.EXT_LDAP_USER_LABEL;   	   			
	   			PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao( sc, null );
	   			SecSignIdBL secSignIdDao = new SecSignIdBL( sc, null );

	   			Long personDataTypeId = personDataTypeDao.findIdByDescription(conn, userLabel);

	   			if( true == ( personDataTypeId != null ) )
	   			{
	   				try
					{
	   					// extPersonData is dereferenced without a null check, so a user without a
	   					// stored label throws NullPointerException here.
	   					ExtPersonData extPersonData = secSignIdDao.getExtPersonDataForSecSignId( secSignId, organizationId, (long) personDataTypeId.intValue(), conn );
	   					String label = extPersonData.getContent();
	   					if( null != label )
	   					{
	   						secSignId = label;
	   					}
					}
	   				catch( BoException | SQLException e )
	   				{
	   					Logger.logException( e );
						throw new RestException( "Could not find an LDAP user for the SecSignID: " + secSignId, 500 );
					}
	   			}
   			}

   			try
   			{
   				OAuthUserData result = extLdapSrvProv.queryUser( accountNameAttr, secSignId, attributeName );
   				
   				// An attribute absent from the LDAP entry, or a failed query, ends in the
   				// SAML_ATTR_NOT_FOUND exception below, which callers may tolerate.
   				List<String> attArray = result.getClaims().get( attributeName );
   			    String value = LdapConnector.firstAttribute( attArray, attributeName );
   			    // When acceptCachedValues is set, the value comes from getGroupsOfUser instead of
   			    // the first value of the queried attribute.
   			    if( acceptCachedValues )
   			    	attrValue =  new AttributeValue( extLdapSrvProv.getGroupsOfUser( attributeName, secSignId ) );
   			    else
					attrValue =  new AttributeValue( value ); 
   			}
   			catch( Exception ldap )
   			{

   				Logger.logException( ldap );
				throw new RestException( "SAML_ATTR_NOT_FOUND: Could not query the attribute '" + attributeName + "' at the LDAP at '" + extLdapSrvProv.getServerUrl() + "' for the user '" + secSignId + "' with the attribute name '" + accountNameAttr + "': " + ldap.getMessage(), 500 );
   			}
            Logger.logTrace( "The LDAP user having SecSign ID '" + secSignId + "' has '" + attributeName + "'='" + attrValue + "'." );
			return attrValue;
		}
	}

	private static String stripXmlHeader( byte[] dataBytes ) throws ServiceException
	{
	    // The bytes are decoded as UTF-8, matching the XML declaration.
	    String dataStr = new String( dataBytes, StandardCharsets.UTF_8 );
	    // Only this exact declaration, followed by CRLF, is accepted; any other form is an error.
	    String xmlPrefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
	    if( !dataStr.startsWith( xmlPrefix ) )
	    	throw new ServiceException( "XML prefix not found in the generated signature: " + dataStr );
	    return dataStr.substring( xmlPrefix.length() );
	}

}
