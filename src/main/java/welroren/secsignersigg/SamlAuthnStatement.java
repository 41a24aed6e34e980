package welroren.secsignersigg;

import java.text.ParseException;
import java.time.Instant;

/**
 * Parses and checks a SAML AuthnStatement; only AuthnInstant and the AuthnContext child are
 * enforced.
 */
public class SamlAuthnStatement {

    private XmlElement element;

    public SamlAuthnStatement(XmlElement element) throws CodedException2 {
    	
    	this.element = element;
    	
    	try {
    		validate();
    	}catch (Exception e) {
    		
    		String msg = "The SAML Identity Broker can't verify the SAML AuthnStatement.";
    		Logger.logExceptionWithMessage(e, msg);
			// Every validation failure is reported with code 7; the cause is only logged.
			throw new CodedException2(msg, 7);
			
    	}
    	
    }
    
    private final void validate() throws ParseException {
    	
    	/*
        <xsd:element ref="saml:Assertion" minOccurs="0" maxOccurs="unbounded"/>
        <xsd:element name="AuthnRequest" type="samlp:AuthnRequestType"/>
        <xsd:complexType name="AuthnStatementType">
            <xsd:complexContent>
                <xsd:extension base="saml:StatementAbstractType">
                    <xsd:sequence>
                        <xsd:element ref="saml:SubjectLocality" minOccurs="0"/>
                        <xsd:element ref="saml:AuthnContext"/>
                    </xsd:sequence>
                    <xsd:attribute name="AuthnInstant" type="dateTime" use="required"/>
                    <xsd:attribute name="SessionIndex" type="string" use="optional"/>
                    <xsd:attribute name="SessionNotOnOrAfter" type="dateTime" use="optional"/>
                </xsd:extension>
            </xsd:complexContent>
        </xsd:complexType>
        <xsd:element name="SubjectLocality" type="saml:SubjectLocalityType"/>
        <xsd:complexType name="SubjectLocalityType">
            <xsd:attribute name="Address" type="string" use="optional"/>
            <xsd:attribute name="DNSName" type="string" use="optional"/>
        </xsd:complexType>   
        <xsd:element name="AuthnContext" type="saml:AuthnContextType"/>
        <xsd:complexType name="AuthnContextType">
            <xsd:sequence>
                <xsd:choice>
                    <xsd:sequence>
                        <xsd:element ref="saml:AuthnContextClassRef"/>
                        <xsd:element ref="saml:AuthnContextDecl" minOccurs="0"/>
                    </xsd:sequence>
                    <xsd:element ref="saml:AuthnContextDeclRef"/>
                    <xsd:element ref="saml:AuthnContextDecl"/>
                </xsd:choice>
                <xsd:element ref="saml:AuthenticatingAuthority" minOccurs="0" maxOccurs="unbounded"/>
            </xsd:sequence>
        </xsd:complexType>
        </xsd:schema>
         */
    	
    	if (element.getAttributeNode("AuthnInstant") == null ||
				element.getAttributeNode("AuthnInstant").getValue(false).isEmpty()) {
    		throw new ParseException("SAML AuthnStatement does not contain required attribute \"AuthnInstant\"", 0);
    	} else {
    		// Instant.parse accepts only ISO-8601 instants; other formats throw a
    		// DateTimeParseException, which the constructor also converts.
    		Instant issueInstant = Instant.parse(element.getAttributeNode("AuthnInstant").getValue(false));
    		// A clock skew of 180 seconds is tolerated, so an instant 3 minutes ahead passes and 3
    		// minutes and 1 second ahead fails; past instants are never rejected.
    		if (issueInstant.isAfter(Instant.now().plusSeconds(180L))) {
    			
    			throw new ParseException("SAML AuthnStatement attribute \"AuthnInstant\" is after the current date", 0);
    			
    		}
    	}
    	// AuthnContext must be present, but its content is not checked.
    	if (!element.hasChild("AuthnContext")) {
    		throw new ParseException("SAML AuthnStatement does not contain required element \"AuthnContext\"", 0);
    	} else {
    		
    		// AuthnContextClassRef
    		if (element.getChild("AuthnContext").hasChild("AuthnContextClassRef")) {
    			
    			// We don't care at this point.
    			
    		}
    		// AuthnContextDecl
    		if (element.getChild("AuthnContext").hasChild("AuthnContextDecl")) {
    			
    			// We don't care at this point.
    			
    		}
    		// AuthnContextDeclRef
    		if (element.getChild("AuthnContext").hasChild("AuthnContextDeclRef")) {
    			
    			// We don't care at this point.
    			
    		}
    		// AuthenticatingAuthority
    		if (element.getChild("AuthnContext").hasChild("AuthenticatingAuthority")) {
    			
    			// We don't care at this point.
    			
    		}
    	}
    	// optionals
    	if (element.getAttributeNode("SessionIndex") != null) {
    		
    		// We don't care at this point.
    		
		}
    	// SessionNotOnOrAfter is not enforced, so expired sessions pass validation.
    	if (element.getAttributeNode("SessionNotOnOrAfter") != null) {
    		
    		// We don't care at this point.
    		
		}
    	// SubjectLocality is optional, and its Address and DNSName are not checked.
    	if (element.hasChild("SubjectLocality")) {
    		
    		// Address
    		if (element.getChild("SubjectLocality").getAttributeNode("Address") != null) {
    			
    			// We don't care at this point.
				
			}
    		// DNSName
    		if (element.getChild("SubjectLocality").getAttributeNode("DNSName") != null) {
    			
    			// We don't care at this point.
				
			}
    	}
    	
    }

}
