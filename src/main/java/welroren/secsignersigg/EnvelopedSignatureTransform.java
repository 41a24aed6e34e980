/*
 * Removes the nodes of an enclosing Signature element from a reference's node set. When no
 * signature element is passed in, applyTo finds it by evaluating
 * here()/ancestor::prefix:Signature[1], with this transform's own element as the here() node.
 * toElement supplies that element: either the parsed one or one built on first use and cached.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Implement the Xmldsig enveloped signature transformation: the nodes of the
 * enclosing Signature element are removed from the node set.
 */
public class EnvelopedSignatureTransform extends Transform {
    private XmlElement element;

    public EnvelopedSignatureTransform(XmlElement transformElement, String dSigPrefix) {
        super(dSigPrefix);
        this.element = transformElement;
    }

    protected EnvelopedSignatureTransform(String dSigPrefix) {
        super(dSigPrefix);
    }

    @Override
    public NodeSet apply(XmlDocument xmlDoc, NodeSet nodeSet, VariableContext varCtx) throws ParseException {
        // Passing null makes applyTo locate the Signature through XPath.
        return this.applyTo(xmlDoc, null, nodeSet, varCtx);
    }

    public NodeSet applyTo(XmlDocument xmlDoc, XmlNode parentElement, NodeSet nodeSet, VariableContext varCtx) throws ParseException {
        String dSigPrefix = this.getPrefix();
        // With prefix "ds" the step becomes ancestor::ds:Signature[1]; with a null or empty prefix
        // it becomes ancestor::Signature[1].
        String dSigPrefixWithColon = dSigPrefix != null && !dSigPrefix.isEmpty()?dSigPrefix + ":":"";
        if(parentElement == null) {
            NamespaceContext namespaces = new NamespaceContext();
            namespaces.put(dSigPrefix, "http://www.w3.org/2000/09/xmldsig#");
            namespaces.put("xades", "http://uri.etsi.org/01903/v1.3.2#");
            String exprStr = "here()/ancestor::" + dSigPrefixWithColon + "Signature[1]";

            OrExpr expr = XPathParser.parseExpression(exprStr);

            // Find the Signature element enclosing this transform
            XPathContext ctx = new XPathContext(xmlDoc, 1, 1, this.toElement(), namespaces);
            XPathValue val = expr.evaluate(ctx);
            NodeSet ns = val.toNodeSet();

            // Assumes the expression matched; the nearest ancestor Signature is the first node.
            parentElement = ns.get(0);
        }

        NodeSet signatureNodes = parentElement.getAxis(6);
        NodeSet result = new NodeSet();
        result.replaceAll(nodeSet);

        for(int i = 0; i < signatureNodes.size(); ++i) {
            // Only nodes on the signature's axis 6 are taken out of the result.
            result.remove((Object)signatureNodes.get(i));
        }

        return result;
    }

    @Override
    public XmlElement toElement() throws ParseException {
        // Built only once. An element passed to the public constructor is returned as it is and
        // gains no Algorithm attribute here.
        if(null == this.element) {
            this.element = super.toElement();
            this.element.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        }

        return this.element;
    }

    @Override
    public String getDescription() { return "Enveloped Signature with dSigNameSpacePrefix \"" + this.getPrefix() + "\""; }

    @Override
    public int getTypeCode() {
        // XmlDSigTypes.dereference treats code 0 as this class and casts to it to call applyTo, so
        // no other transform may return 0.
        return 0;
    }
}
