package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;

/** This is an implementation of the XPath transformation. 
 * It implements a XPath expression following the rule
 * <code>Expr</code>. It returns true if the current
 * node is in the output node set.
 */
public class XPathTransform extends Transform
{
  /** The XPath element */
  private XmlElement element;
  /** The XPath expression */
  private String xpath;
  /** Namespace mappings. */
  private NamespaceContext namespaces;
  /** Compiled XPath expression. */
  private OrExpr compiledExpr;

  /** Create a XPath transform.
   * @param elem The XPath transform element.
   * @param typeURI The type ID of the transform.
   * @exception java.text.ParseException Thrown if an error occurs. */
  public XPathTransform(XmlElement elem,String typeURI)
    throws ParseException {
    super(typeURI);
    this.element = elem;
    // Only the first XPath child is read.
    XmlElement xpath = elem.getChild("XPath");
    if (null==xpath)
      throw new ParseException("No XPath element found in DSig XPath "+
                               elem,0);
    XmlText text = xpath.getTextNode();
    if (null==text)
      throw new ParseException("No text node found in XPath transform "+
                               elem,0);
    this.xpath = text.getText();

    // The expression is compiled once here, so a syntax error fails construction rather than
    // transform.
    compiledExpr = XPathParser.parseExpression(this.xpath);

    namespaces = new NamespaceContext();
    // Namespaces declared on the transform element and on the XPath child are copied.
    HashMap<String,String> map = new HashMap<String,String>(elem.getNamespaces());
    map.putAll(xpath.getNamespaces());
    
    map.forEach(
      (var prefix, var uri)-> namespaces.put(prefix,uri)
    );
  }

  /** Create a XPath transform.
   * @param xpath The XPath expression.
   * @param typeURI The type ID of the transform.
   * @exception java.text.ParseException Thrown if an error occurs. */
  public XPathTransform(String xpath,String typeURI)
    throws ParseException {
    super(typeURI);
    this.xpath = xpath;

    compiledExpr = XPathParser.parseExpression(xpath);

    namespaces = new NamespaceContext();
    // The type URI is used as the prefix that maps to the dsig namespace.
    namespaces.put(typeURI,"http://www.w3.org/2000/09/xmldsig#");
  }

  /** This method transforms the input node set into the output node set. 
   * For each node in the input node set it is checked if it is in
   * the output node set by evaluating the XPath expression. If the
   * result of the XPath expression is <code>true</code> the node is
   * in the output node set.
   * @param doc The document with the root node.
   * @param nodes The input node set.
   * @param context The transformation context.
   * @return The output node set.
   * @exception java.text.ParseException thrown if the transformation fails. */
  @Override
  public NodeSet apply(XmlDocument doc,NodeSet nodes,
                           VariableContext context) throws ParseException {
    NodeSet nodeSet = new NodeSet();
    for (XmlNode node: nodes) {
      // Each input node becomes the context node with position and size 1, so position() and
      // last() are always 1.
      XPathContext xpathContext =
          new XPathContext(node,1,1,element,namespaces);

      XPathValue value = compiledExpr.evaluate(xpathContext);
      // A node is kept when its result converts to true. A node set is true when it is not empty,
      // and a string when it is not empty.
      if (value.toBoolean().getValue())
        nodeSet.add(node);
    }
    return nodeSet;
  }

  /** Get the element for this XPath transformation.
   * @return XPath element.
   * @exception java.text.ParseException Thrown if an error occurs. */
  @Override
  public XmlElement toElement() throws ParseException {
    // An element given at construction is returned unchanged. One is built only once, for the
    // string constructor.
    if (null==element) {
      element = super.toElement();
      element.setAttribute("Algorithm",
                           "http://www.w3.org/TR/1999/REC-xpath-19991116");
      XmlElement xpath;
      xpath = new XmlElement(getPrefix(),"XPath");
      element.addChild(xpath);
      xpath.addText(new XmlText(this.xpath));
    }
    return element;
  }

  /** Get the name of the transformation. 
   * @return The name of the transformation. */
  @Override
  public String getDescription() {
    return "XPath";
  }

  /** Get the type ID of the transformation. 
   * @return The type ID of the transformation. */
  @Override
  public int getTypeCode() {
    return 2;
  }
}
