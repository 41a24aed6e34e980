/*
 * Models one Reference of an XML-DSig signature, either parsed from an existing Reference element
 * or built for a new signature. Both paths resolve the URI to a root node through the id map, keep
 * an ordered Transform array and a digest algorithm, and set the canonicalization flag.
 * dereference turns the root node into a NodeSet and runs the transforms over it in order, sharing
 * a cached depth-first list through the VariableContext. For new references, setDigestValue
 * appends the DigestValue once the digest is known.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.xml.XmlNameSpaceDef;
import welroren.xml.dsig.XPathTransformFilter;

/**
 * A reference inside an XML DSig Signature object.
 */
public class XmlDSigTypes {
    private XmlNodeBase rootNode;
    private XmlElement referenceElement;
    private String uri;
    private Transform[] transforms;
    private boolean inclusiveCanon;
    private HashAlgorithm digestMethod;
    private byte[] digestValue;
    /**
     * NONE adds no leading transform, ENVELOPED_SIG adds an enveloped transform, and
     * XPATH_EXCLUDE_ALL_SIGS adds an XPath filter that drops every Signature subtree.
     */
    public enum ReferenceTransformType {NONE, XPATH_EXCLUDE_ALL_SIGS, ENVELOPED_SIG }

    public XmlDSigTypes(XmlElement reference, Map<String, XmlElement> nodeSetById) throws ParseException {
        this.referenceElement = reference;
        this.uri = reference.getAttribute("URI");
        this.rootNode = resolveReference(this.uri, nodeSetById, reference.getDocument());
        // Stays null until a canonicalization transform is seen, so a second one can be detected
        // and a default applied when none appears.
        Boolean canonMetCount = null;

        try {
            XmlElement transformsElement = reference.getChildNs("http://www.w3.org/2000/09/xmldsig#", "Transforms");
            if(transformsElement != null) {
                XmlElement[] transformsChildren = transformsElement.findChildren("http://www.w3.org/2000/09/xmldsig#", "Transform");
                // A Transforms element with no Transform children is an error, not an empty list.
                if(null == transformsChildren) {
                    throw new ParseException("No transform children found in transforms " + transformsElement, 0);
                }
                this.transforms = new Transform[transformsChildren.length];

                for(int i = 0; i < transformsChildren.length; ++i) {
                    this.transforms[i] = Transform.parse(transformsChildren[i], "http://www.w3.org/2000/09/xmldsig#");
                    if(this.transforms[i] instanceof CanonicalizationTransform) {
                        if(null != canonMetCount) {
                            throw new ParseException("Duplicate canonicalization method.", 0);
                        }

                        // The flag comes from the transform itself; for example, an xml-exc-c14n
                        // Algorithm gives false.
                        canonMetCount = ((CanonicalizationTransform)this.transforms[i]).isInclusive();
                    }
                }
            }
        } catch (ParseException ex) {
            Logger.logException(ex);
            // Each block logs its ParseException and rethrows it with a prefix naming the part
            // that failed.
            throw new ParseException("Could not get Transforms from DSig Reference: " + ex.getMessage(), 0);
        }

        // Inclusive canonicalization unless a transform says otherwise
        if(null == canonMetCount) {
            canonMetCount = Boolean.TRUE;
        }

        this.inclusiveCanon = canonMetCount.booleanValue();

        try {
            XmlElement digestMethodElement = reference.getChildNs("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
            if(null == digestMethodElement) {
                throw new ParseException("No digest method found in reference node " + reference, 0);
            }

            String e = digestMethodElement.getAttribute("Algorithm");
            if(e == null) {
                throw new ParseException("Algorithm attribute missing in digest method node " + digestMethodElement, 0);
            }

            this.digestMethod = DigestFactory.forXmlUri(e);
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not get digest method from DSig Reference: " + ex.getMessage(), 0);
        }

        try {
            XmlElement e1 = reference.getChildNs("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
            if(null == e1) {
                throw new ParseException("No digest value found in reference node " + reference, 0);
            }

            XmlText tn = e1.getTextNode();
            if(tn == null) {
                throw new ParseException("Text node missing in digest value node " + e1, 0);
            }

            // The DigestValue text is Base64-decoded, so parsed references already hold a digest
            // and setDigestValue rejects them.
            this.digestValue = Base64Codec.decode(tn.getText());
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not get digest value from DSig Reference: " + ex.getMessage(), 0);
        }
    }

    /**
     * Builds a new Reference element with URI, Id and Type attributes, a Transforms child and a
     * DigestMethod child; the DigestValue is left for setDigestValue. canonicalizationMethod true
     * means inclusive C14N.
     */
    public XmlDSigTypes(
            XmlDocument document,
            String signatureId,
            String uriValue,
            String type,
            String dSigNameSpacePrefix,
            HashAlgorithm digest,
            ReferenceTransformType transformType,
            XPathTransformFilter[] filters,
            boolean canonicalizationMethod,
            Map<String, XmlElement> nodeSetById
    ) throws ParseException {
        this.digestMethod = digest;
        this.uri = uriValue;
        this.inclusiveCanon = canonicalizationMethod;
        this.rootNode = resolveReference(this.uri, nodeSetById, document);
        this.referenceElement = new XmlElement(dSigNameSpacePrefix, "Reference");
        this.referenceElement.setAttribute("URI", this.uri);
        this.referenceElement.setAttribute("Id", signatureId);
        this.referenceElement.setAttribute("Type", type);
        LinkedList transformListElement = new LinkedList();

        // Transform order: the optional enveloped or exclude-signatures step comes first, then the
        // XPath Filter 2.0 filters, and canonicalization always comes last.
        switch(transformType) {
            case ENVELOPED_SIG:
                transformListElement.add(new EnvelopedSignatureTransform(dSigNameSpacePrefix));
                break;
            case XPATH_EXCLUDE_ALL_SIGS:
                // With prefix ds this gives not(ancestor-or-self::ds:Signature), which keeps only
                // nodes outside every ds:Signature element.
                String filter = "not(ancestor-or-self::" + dSigNameSpacePrefix + ":Signature)";
                transformListElement.add(new XPathTransform(filter, dSigNameSpacePrefix));
                break;
            case NONE:
                break;
            default:
                throw new ParseException("Illegal transform type " + transformType + " in Reference.", 0);
        }

        if(null != filters) {
            XPathFilter[] transformsElement = new XPathFilter[filters.length];

            for(int transform = 0; transform < filters.length; ++transform) {
                XmlNameSpaceDef[] e = filters[transform].getNameSpacePrefixDefs();
                int nsCount = null == e?0:e.length;
                // The map stays null when a filter declares no namespace prefixes.
                HashMap namespaces = nsCount > 0?new HashMap():null;

                for(int i = 0; i < nsCount; ++i) {
                    namespaces.put(e[i].getPrefix(), e[i].getUri());
                }

                transformsElement[transform] = new XPathFilter(filters[transform].getTransformMethodString(), filters[transform].getXPathExpression(), namespaces);
            }

            transformListElement.add(new XPathFilter2Transform(transformsElement, dSigNameSpacePrefix));
        }

        transformListElement.add(new CanonicalizationTransform(canonicalizationMethod, dSigNameSpacePrefix));
        this.transforms = (Transform[])transformListElement.toArray(new Transform[0]);
        XmlElement transformsNode = new XmlElement(dSigNameSpacePrefix, "Transforms");
        Transform[] transformArray = this.transforms;
        int count = transformArray.length;

        for(int i = 0; i < count; ++i) {
            Transform transform = transformArray[i];
            // Elements are added in array order, so the written Transforms match the order in
            // which dereference applies them.
            transformsNode.addChild(transform.toElement());
        }

        this.referenceElement.addChild(transformsNode);
        XmlElement digestMethodElement = new XmlElement(dSigNameSpacePrefix, "DigestMethod");
        // DigestMethod follows Transforms, and setDigestValue later appends DigestValue after it,
        // giving the XML-DSig order Transforms, DigestMethod, DigestValue.
        digestMethodElement.setAttribute("Algorithm", digest.getXmlUri());
        this.referenceElement.addChild(digestMethodElement);
    }

    /**
     * Resolves a same-document URI. An empty string selects the whole document, while #id or
     * #xpointer(id('...')) is looked up in nodeSetById. A null URI, a URI without a leading #, or
     * an id missing from the map raises a ParseException.
     */
    private static XmlNodeBase resolveReference(String reference, Map<String, XmlElement> nodeSetById, XmlDocument xmlDoc) throws ParseException {
        if(null == reference) {
            throw new ParseException("Reference URI not found in SignedInfo", 0);
        } else {
            XmlNodeBase rootNode;
            String nodeId = reference;
            if(reference.isEmpty()) {
                rootNode = xmlDoc;
            } else {
                if(!reference.startsWith("#")) {
                    throw new ParseException("Reference URI does not start with # " + reference, 0);
                }

                nodeId = reference.substring(1);
                // Unwrap forms like #xpointer(id('...'))
                if(nodeId.startsWith("xpointer")) {
                    // Trace for #xpointer(id('abc')): after the # and the word xpointer are
                    // dropped, the text is (id('abc')), 11 characters. The outer parentheses, the
                    // id keyword with its parentheses, and the quotes are then stripped in turn,
                    // leaving abc. Remainders of 10 characters or fewer are looked up unchanged.
                    nodeId = nodeId.substring(8).trim();
                    if(nodeId.length() > 10) {
                        nodeId = nodeId.substring(1, nodeId.length() - 1).trim();
                        if(nodeId.startsWith("id")) {
                            nodeId = nodeId.substring(2).trim();
                            nodeId = nodeId.substring(1, nodeId.length() - 1).trim();
                        }

                        nodeId = nodeId.substring(1, nodeId.length() - 1).trim();
                    }
                }

                rootNode = nodeSetById.get(nodeId);
            }

            if(null == rootNode) {
                throw new ParseException("Referenced URI cannot be found: \"" + nodeId + "\"", 0);
            } else {
                return rootNode;
            }
        }
    }

    @Override
    public boolean equals(Object object) {
        if(object == null) {
            return false;
        } else if(object instanceof XmlDSigTypes) {
            XmlDSigTypes ref = (XmlDSigTypes)object;
            // Two references are equal when their URIs match, whatever their transforms or
            // digests. The URI is non-null because resolveReference rejects null.
            return this.getUri().equals(ref.getUri());
        } else {
            return false;
        }
    }

    public XmlElement getReferenceElement() {
        return this.referenceElement;
    }

    public String getUri() {
        return this.uri;
    }

    public boolean isInclusiveCanon() {
        return this.inclusiveCanon;
    }

    public HashAlgorithm getDigestMethod() { return this.digestMethod; }

    public byte[] getDigestValue() {
        return this.digestValue;
    }

    public void setDigestValue(byte[] digestValue) throws ParseException {
        // A digest can be set only once, and only on a reference that did not read one from its
        // element. The new element takes the Reference element's prefix.
        if(null != this.digestValue) {
            throw new ParseException("A digest was set already in this XML-DSig reference.", 0);
        } else {
            this.digestValue = digestValue;
            XmlElement digestValueElement = new XmlElement(this.referenceElement.getPrefix(), "DigestValue");
            digestValueElement.addText(new XmlText(new String(Base64Codec.encode(digestValue, false), StandardCharsets.UTF_8)));
            this.referenceElement.addChild(digestValueElement);
        }
    }

    public NodeSet getDereferencedNodes() throws ParseException {
        // Null arguments mean no node-set cache is used, and an enveloped transform finds its
        // Signature through XPath.
        return this.dereference(null, null);
    }

    /**
     * Builds the input node set and runs each transform over it in order. A non-null
     * signatureElement is handed to an enveloped transform so it need not search for its
     * Signature. A non-null varCtx caches the document's depth-first node list under
     * DepthFirstList for later whole-document references.
     */
    public NodeSet dereference(XmlElement signatureElement, VariableContext varCtx) throws ParseException {
        XmlDocument rootDocument = this.rootNode.getDocument();
        if(null == rootDocument) {
            throw new ParseException("Cannot transform, because rootNode is null.", 0);
        } else {
            NodeSet nodeSet = null;
            // Only a whole-document reference, one with an empty URI, can reuse the cached list.
            if(this.rootNode == rootDocument && varCtx != null) {
                nodeSet = varCtx.getVariable("DepthFirstList");
            }

            if(nodeSet == null) {
                nodeSet = this.rootNode.getDescendants();
            }

            if(this.rootNode != rootDocument) {
                // For an element reference the set starts with its descendants, so the element
                // itself is inserted at position 0 to lead the set.
                nodeSet.insert(0, this.rootNode);
            } else if(varCtx != null) {
                // Stores the list for reuse and sets this document as the function resolver.
                varCtx.setVariable("DepthFirstList", nodeSet);
                varCtx.setFunctionResolver(rootDocument);
            }

            if(this.transforms != null) {
                Transform[] transforms = this.transforms;
                int count = transforms.length;

                for(int i = 0; i < count; ++i) {
                    Transform transform = transforms[i];
                    // Null slots in the array are skipped.
                    if(transform != null) {
                        long start = System.currentTimeMillis();
                        Logger.logTrace("Executing transform " + transform.getDescription());
                        // Type code 0 marks EnvelopedSignatureTransform, which needs the signature
                        // element that plain apply cannot receive.
                        if(transform.getTypeCode() == 0) {
                            nodeSet = ((EnvelopedSignatureTransform)transform).applyTo(rootDocument, signatureElement, nodeSet, varCtx);
                        } else {
                            nodeSet = transform.apply(rootDocument, nodeSet, varCtx);
                        }

                        Logger.logTrace("Done in " + (System.currentTimeMillis() - start) + "ms.");
                    }
                }
            }

            return nodeSet;
        }
    }

    @Override
    public String toString() {
        try {
            return this.referenceElement.encode(null, new HashMap(), 2);
        } catch (ParseException ex) {
            Logger.logException(ex);
            return "Could not encode the reference: " + ex;
        }
    }
}
