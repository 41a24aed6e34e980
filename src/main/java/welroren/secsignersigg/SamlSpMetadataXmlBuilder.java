/*
 * Builds service provider metadata for this server acting as a relying party of one identity
 * provider, as an XmlElement tree. The entityID is baseUrl, and one HTTP-POST assertion consumer
 * endpoint is derived from the provider name. The name ID format comes from the provider
 * configuration. An AttributeConsumingService lists a RequestedAttribute for every configured,
 * non-empty attribute mapping.
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.SamlIdentityProv;

public class SamlSpMetadataXmlBuilder {
  public static XmlElement buildEntityDescriptor(String baseUrl, SamlIdentityProv samlIdentityProvider, String itemName) throws SamlException {
    XmlElement entityDescriptor = new XmlElement("md", "EntityDescriptor");
    entityDescriptor.setAttribute("entityID", baseUrl);
    entityDescriptor.setNamespace("md", "urn:oasis:names:tc:SAML:2.0:metadata");
    
    XmlElement spDescriptor = new XmlElement("md","SPSSODescriptor");
    spDescriptor.setAttribute("WantAssertionsSigned", "true");
    spDescriptor.setAttribute("protocolSupportEnumeration", "urn:oasis:names:tc:SAML:2.0:protocol");
        
    XmlElement nameIdFormat = new XmlElement("md", "NameIDFormat");
    // The stored name ID policy is passed through SamlIdentityProvDao.toNameIdFormat, the same
    // conversion AuthnRequestBuilder applies for NameIDPolicy.
    nameIdFormat.addText(new XmlText(SamlIdentityProvDao.toNameIdFormat(samlIdentityProvider.getNameIdPolicy())));
    spDescriptor.addChild(nameIdFormat);
        
    XmlElement acs1 = new XmlElement("md", "AssertionConsumerService");
    acs1.setAttribute("index", "1");
    acs1.setAttribute("Binding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
    // Base URL B and provider name N give B/SamlIdentityBrokerLogin/N, so a B ending in '/' yields
    // a double slash.
    acs1.setAttribute("Location", baseUrl + "/" + "SamlIdentityBrokerLogin/" + samlIdentityProvider.getName());
    spDescriptor.addChild(acs1);
    
    XmlElement acs = new XmlElement("md","AttributeConsumingService");
    acs.setAttribute("index", "1");
    
    XmlElement serviceName = new XmlElement("md","ServiceName");
    serviceName.setAttribute("xml:lang", "en");
    serviceName.addText(new XmlText(itemName));
    acs.addChild(serviceName);
    
    // HashMap iteration order is unspecified, so the RequestedAttribute elements need not appear
    // in the order they are put here.
    Map<String, String> requestedAttributes = new HashMap<>();
    requestedAttributes.put("username",samlIdentityProvider.getAttrForUsername());
    requestedAttributes.put("lastName",samlIdentityProvider.getAttrForLastName());
    requestedAttributes.put("firstName",samlIdentityProvider.getAttrForFirstName());
    requestedAttributes.put("email",samlIdentityProvider.getAttrForEmail());
    requestedAttributes.put("country",samlIdentityProvider.getAttrForCountry());
    requestedAttributes.put("state",samlIdentityProvider.getAttrForState());
    requestedAttributes.put("location",samlIdentityProvider.getAttrForLocation());
    requestedAttributes.put("department",samlIdentityProvider.getAttrForDepartmnt());
    requestedAttributes.put("company",samlIdentityProvider.getAttrForCompany());
    requestedAttributes.put("position",samlIdentityProvider.getAttrForPosition());
    requestedAttributes.put("userPrincipalName", samlIdentityProvider.getAttrForUpn());
    requestedAttributes.put("guid", samlIdentityProvider.getAttrForAdGuid());
    requestedAttributes.put("sid", samlIdentityProvider.getAttrForAdSid());
    requestedAttributes.forEach((friendlyName, attrName) -> {
      // Null or empty mappings are skipped. Example: with only email and username configured, two
      // RequestedAttribute elements appear, with FriendlyName "email" and "username" and the
      // configured names as Name.
      if(attrName != null && !attrName.isEmpty()) {
        XmlElement reqAttr = new XmlElement("md","RequestedAttribute");
        reqAttr.setAttribute("NameFormat", "urn:oasis:names:tc:SAML:2.0:attrname-format:basic");
        reqAttr.setAttribute("Name", attrName);
        reqAttr.setAttribute("FriendlyName", friendlyName);
        acs.addChild(reqAttr);
      }
    });
    
    // Added even when no mapping is configured, in which case it holds only ServiceName.
    spDescriptor.addChild(acs);
    
    // Child order follows the addChild calls: NameIDFormat, AssertionConsumerService, then
    // AttributeConsumingService.
    entityDescriptor.addChild(spDescriptor);
    
    return entityDescriptor;
  }
}
