package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses and checks a SAML AttributeStatement, indexing attribute values by the Name attribute.
 */
public class SamlAttributeStatement {

    private XmlElement element;
    private Map<String, XmlElement[]> attributes = new HashMap<>();

    public SamlAttributeStatement(XmlElement element) throws CodedException2 {
    	
    	this.element = element;
    	
    	try {
    		validate();
    	}catch (Exception e) {
    		
    		String msg = "The SAML Identity Broker can't verify the SAML AttributeStatement.";
    		Logger.logExceptionWithMessage(e, msg);
			// Every validation failure is reported with code 7 and the same message; the cause is
			// only logged.
			throw new CodedException2(msg, 7);
			
    	}
    	
    }
    
    private final void validate() throws ParseException {
    	
    	/*
        <xsd:element ref="saml:Assertion" minOccurs="0" maxOccurs="unbounded"/>
        <xsd:element name="AuthnRequest" type="samlp:AuthnRequestType"/>
        <xsd:complexType name="AttributeStatementType">
            <xsd:complexContent>
                <xsd:extension base="saml:StatementAbstractType">
                    <xsd:choice maxOccurs="unbounded">
                        <xsd:element ref="saml:Attribute"/>
                        <xsd:element ref="saml:EncryptedAttribute"/>
                    </xsd:choice>
                </xsd:extension>
            </xsd:complexContent>
        </xsd:complexType>
        <xsd:element name="Attribute" type="saml:AttributeType"/>
        <xsd:complexType name="AttributeType">
            <xsd:sequence>
                <xsd:element ref="saml:AttributeValue" minOccurs="0" maxOccurs="unbounded"/>
            </xsd:sequence>
            <xsd:attribute name="Name" type="string" use="required"/>
            <xsd:attribute name="NameFormat" type="anyURI" use="optional"/>
            <xsd:attribute name="FriendlyName" type="string" use="optional"/>
            <xsd:anyAttribute namespace="##other" processContents="lax"/>
        </xsd:complexType>
         */
    	
    	final String emptyMsg = "SAML AttributeStatement does not contain required element \"Attribute\" or \"EncryptedAttribute\"";
    	
    	// At least one Attribute or EncryptedAttribute child is required; an empty statement is
    	// rejected.
    	if (!element.hasChild("Attribute") && !element.hasChild("EncryptedAttribute")) {
    		throw new ParseException(emptyMsg, 0);
    	} else if (element.hasChild("Attribute")) {
    		// A missing or empty Name rejects the whole statement.
    		for (XmlElement at : element.getChildrenNamed("Attribute")) {
    			
    			// name attribute
    			if (at.getAttributeNode("Name") == null || 
    					at.getAttributeNode("Name").getValue(false).isEmpty()) {
    				throw new ParseException("SAML Attribute does not contain required attribute \"Name\"", 0);
    			}
    			// nameFormat
    			if (at.getAttributeNode("NameFormat") != null) {

    				// We don't care at this point.
    			}
    			// friendlyName
    			if (at.getAttributeNode("FriendlyName") != null) {

    				// We don't care at this point.
    			}
    			// value(s)
    			if (at.hasChild("AttributeValue")) {
    				// A later Attribute with the same Name replaces the earlier one; attributes
    				// without values are not stored.
    				attributes.put(at.getAttributeNode("Name").getValue(false),
    						at.getChildrenNamed("AttributeValue"));
    			}
    		}
        }
    	// Encrypted attributes pass validation but are never added to the map.
    	if (element.hasChild("EncryptedAttribute")) {
    		// TODO: implement
    	}
    	
    }
    
    public String getAttributeValue(String attributeName) {

        final XmlElement[] v =  attributes.get(attributeName);
        // Only the first value is returned; null when the attribute is absent or has no values.
        return (v != null && v.length > 0) ? StringUtil.unescapeXmlEntities(v[0].getText()) : null;
    }

	public void fillMap(Map<String,String> attrMap) {

		for (Map.Entry<String, XmlElement[]> entry : attributes.entrySet()) {
			
            final String key = entry.getKey();
            
            final XmlElement[] val = entry.getValue();
            
            // only add the attribute's text if it contains exactly one value
            
            if (val.length == 1) {
            	
            	if (val[0].getText() != null) {
            		
            		attrMap.put(key, StringUtil.unescapeXmlEntities(val[0].getText()));
            		continue;
            		
            	} else {
            		
            		// no text: handled like an attribute with several values below
            		
            	}
            	
            }
            
            Logger.logTrace("SAML Response contains attribute with name '" + key + "' which has " + val.length 
            		+ " children and may not contain text, so we skip it in the test login view.");
            
            // replace attributes like this with an easily identifiable dummy string
            
            attrMap.put(key, "[SECSIGN-SAML-NOT-STRING]");
            
        }
		
	}

	/**
	 * Reads the children from the element again, including attributes that were not indexed
	 * because they had no values.
	 */
	public XmlElement[] getAttributeElements() {

		return element.getChildrenNamed("Attribute");
	}
    
}
