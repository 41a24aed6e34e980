/*
 * Base of the transforms in an XML-DSig reference. parse maps a Transform element's Algorithm URI
 * to a subclass, each subclass filters a NodeSet in apply, and toElement rebuilds the element
 * under the stored prefix.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Base class of the transforms of an XML DSig reference.
 */
public abstract class Transform {
    private String prefix;

    public static Transform parse(XmlElement transformElement, String dSigPrefix) throws ParseException {
        String algorithmUri = transformElement.getAttribute("Algorithm");
        if(algorithmUri == null) {
            throw new ParseException("Algorithm attribute missing in DSig Transform " + transformElement, 0);
        } else if(algorithmUri.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature")) {
            return new EnvelopedSignatureTransform(transformElement, dSigPrefix);
        } else if(algorithmUri.equalsIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2")) {
            return new XPathFilter2Transform(transformElement, dSigPrefix);
        } else if(algorithmUri.equalsIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116")) {
            return new XPathTransform(transformElement, dSigPrefix);
        } else if(algorithmUri.startsWith("http://www.w3.org/") && algorithmUri.indexOf("xml-exc-c14n") > 0) {
            return new CanonicalizationTransform(false, dSigPrefix);
        } else if(algorithmUri.startsWith("http://www.w3.org/") && algorithmUri.indexOf("xml-c14n") > 0) {
            return new CanonicalizationTransform(true, dSigPrefix);
        } else {
            throw new ParseException("Unknown transform algorithm: " + algorithmUri, 0);
        }
    }

    protected Transform(String dSigPrefix) {
        this.prefix = dSigPrefix;
    }

    protected XmlElement toElement() throws ParseException {
        return new XmlElement(this.prefix, "Transform");
    }

    public abstract NodeSet apply(XmlDocument xmlDoc, NodeSet nodeSet, VariableContext varCtx) throws ParseException;

    public String getPrefix() {
        return this.prefix;
    }

    public abstract String getDescription();

    /**
     * XmlDSigTypes.dereference uses this code to choose the call; 0 marks the enveloped transform.
     */
    public abstract int getTypeCode();
}
