package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class AuthnRequestExtensionBuilder {
    /**
     * Generate the AuthnRequestExtension XML.
     * <p>
     * The attributes are taken from the AuthnRequest passed to this method.
     *
     * @param authRequest The authentication request to get the attributes from
     * @return XML String of the AuthnRequestExtension message
     */
    public static String generateAuthnRequestExtension(AuthRequestBuilder authRequest) throws RestException {
        // The root element carries Version 2 and declares the eid, saml2 and xsi prefixes, so the
        // requested attribute nodes added below can use those prefixes without declaring them
        // again.
        XmlElement eidAuthnRequestExtension = new XmlElement("eid", "AuthnRequestExtension");
        eidAuthnRequestExtension.setAttribute("Version", "2");
        eidAuthnRequestExtension.setNamespace("eid", "http://bsi.bund.de/eID/");
        eidAuthnRequestExtension.setNamespace("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
        eidAuthnRequestExtension.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        {
            eidAuthnRequestExtension.addChild(authRequest.buildRequestedAttributes());
        }
        String xmlString;
        try {
            // The XML declaration is put in front by hand, because toXmlString returns only the
            // element tree; a ParseException from it is rethrown as a RestException.
            xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + eidAuthnRequestExtension.toXmlString();
        } catch (ParseException e) {
            Logger.logError("Can't generate AuthnRequestExtension: " + e);
            throw new RestException("Can't generate AuthnRequestExtension", e);
        }
        // Trace logging writes the whole unencrypted document, including every requested
        // attribute.
        Logger.logTrace("Generated unencrypted AuthnRequestExtension: " + xmlString);
        return xmlString;
    }

    /**
     * Encrypt the AuthnRequestExtension XML.
     *
     * @param unencryptedAuthnRequestExtensionString The XML from {@link #generateAuthnRequestExtension(AuthRequestBuilder)}
     *                                               to encrypt.
     * @param demvidsMasterCert                      The certificate to use for the encryption
     * @return XML node containing the EncryptedAuthnRequestExtension message
     */
    public static XmlElement encryptAuthnRequestExtension(String unencryptedAuthnRequestExtensionString, byte[] demvidsMasterCert) throws RestException {
        try {
            // The plain XML is encrypted for the holder of the given certificate, with "ds" and
            // "xenc" as the prefixes of the generated nodes.
            EncryptedDataElement encryptedData = new EncryptedDataElement(unencryptedAuthnRequestExtensionString, new X509Cert(demvidsMasterCert), "ds", "xenc", false);
            XmlElement node = new XmlElement("eid", "EncryptedAuthnRequestExtension");
            {
                // The encrypted data nodes become the children of the
                // eid:EncryptedAuthnRequestExtension wrapper, which is the only thing returned.
                node.addChild(encryptedData.getEncryptedData());
            }
            return node;
        } catch (ParseException | SecSignerCheckException | IOException e) {
            Logger.logError("Can't encrypt xml data: " + e);
            throw new RestException("Can't encrypt the AuthnRequestExtension XML data",e);
        }
    }
}
