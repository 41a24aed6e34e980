package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Map;

/** Stores the information of one XPath filter of a filter 2 transformation. */
public class XPathFilter
{
  /** The filter type: 1 intersect, 2 subtract, 3 union. */
  private int mode;
  /** The xpath expression. */
  private String xpath;
  /** The namespace prefix mapping. */
  private Map<String,String> namespaces;
  /** The original element. */
  private XmlElement element;

  public XPathFilter(String filter,String xpath,
                     Map<String,String> namespaces) throws ParseException {
    // Filter names are matched ignoring case. The mode numbers 1, 2 and 3 must stay in step with
    // evaluate, toElement, toString and the swap test in XPathFilter2Transform.
    if (filter.equalsIgnoreCase("intersect"))
      mode = 1;
    else if (filter.equalsIgnoreCase("subtract"))
      mode = 2;
    else if (filter.equalsIgnoreCase("union"))
      mode = 3;
    else throw new ParseException("Unknown filter "+filter,0);
    this.xpath = xpath;
    this.namespaces = namespaces;
  }

  /** This method evaluates the XPath expression, extends its result
   * by all descendants of the found nodes and combines it with the 
   * provided node set by intersection, subtraction or union.
   * @param doc The document.
   * @param nodes The input node set.
   * @param transformMap Map of variables from the transformation.
   * @return The transformed node set.
   * @exception java.text.ParseException Thrown if an error occurs. */
  public NodeSet evaluate(XmlDocument doc,NodeSet nodes,
                          VariableContext transformMap)
    throws ParseException {
    // A fresh context is built on every call, so the prefixes added below for the path fallback
    // never leak into the stored map.
    NamespaceContext map = new NamespaceContext();
    if (namespaces!=null) {
      namespaces.forEach(
        (var prefix,var uri)->map.put(prefix,uri)
      );
    }

    XPathContext xpathContext = new XPathContext(doc,1,1,element,map);

    NodeSet nodeSet;

    // A leading slash picks the absolute parser, which receives the transform variables. Relative
    // paths are evaluated without them.
    if (xpath.startsWith("/")) {
      long time = System.currentTimeMillis();
      NodeSetExpr expr = XPathParser.parseAbsoluteLocationPath(xpath);
      Logger.logTrace("XPath expression parsed in "+
                      (System.currentTimeMillis()-time)+"ms.");
      time = System.currentTimeMillis();
      nodeSet = expr.evaluateWithVars(xpathContext,transformMap);
      Logger.logTrace("XPath expression evaluated in "+
                      (System.currentTimeMillis()-time)+"ms.");

    } else {
      long time = System.currentTimeMillis();
      NodeSetExpr expr = XPathParser.parseRelativeLocationPath(xpath);
      Logger.logTrace("XPath expression parsed in "+
                      (System.currentTimeMillis()-time)+"ms.");
      // A null result means the text is not a relative location path, and it is then parsed as a
      // general path expression.
      if (expr!=null) {
        time = System.currentTimeMillis();
        nodeSet = expr.evaluate(xpathContext);
        Logger.logTrace("XPath expression evaluated in "+
                        (System.currentTimeMillis()-time)+"ms.");
      } else {
        // The dsig and xades prefixes are added only for this fallback and overwrite any mapping
        // of the same prefix.
        map.put("dsig","http://www.w3.org/2000/09/xmldsig#");
        map.put("xades","http://uri.etsi.org/01903/v1.3.2#");

        xpathContext.setNamespaceContext(map);

        time = System.currentTimeMillis();
        PathExpr2 pathExpr = XPathParser.parsePath(xpath);
        Logger.logTrace("XPath expression parsed in "+
                        (System.currentTimeMillis()-time)+"ms.");

        time = System.currentTimeMillis();
        XPathValue value = pathExpr.evaluate(xpathContext);
        Logger.logTrace("XPath expression evaluated in "+
                        (System.currentTimeMillis()-time)+"ms.");
        // This throws a ParseException if the expression yields a boolean, number or string.
        nodeSet = value.toNodeSet();
      }
    }
    long time = System.currentTimeMillis();
    NodeSet filterSet = new NodeSet();
    // Each selected node brings its whole subtree, so selecting an element also selects all of its
    // content.
    for (XmlNode node: nodeSet) {
      filterSet.add(node);
      filterSet.addAll(node.getDescendants());
    }
    Logger.logTrace("NodeSet S' created in "+
                    (System.currentTimeMillis()-time)+"ms. NodeSet S' contains "+
                    filterSet.size()+" nodes.");

    time = System.currentTimeMillis();
    NodeSet result;
    switch (mode) {
    case 1: // intersect
      result = NodeSet.intersection(nodes,filterSet);
      break;
    case 2: // subtract
      result = NodeSet.subtraction(nodes,filterSet);
      break;
    // Mode 3 and any other value unite the sets.
    default:
      result = NodeSet.union(nodes,filterSet);
    }
    Logger.logTrace("Transformed NodeSet S'' created in "+
                    (System.currentTimeMillis()-time)+
                    "ms. NodeSet was created by "+
                    (mode==1?"intersection":
                     (mode==2?"subtraction":"union"))+
                    " and contains "+result.size()+" nodes.");
    return result;
  }

  /** Remember the original element for the XPath expression.
   * @param element The original element for the XPath expression. */
  public void setElement(XmlElement element) {
    this.element = element;
  }

  /** Get the XPath expression.
   * @return The XPath expression. */
  public String getXPath() {
    return xpath;
  }

  /** Get the XPath filter as element.
   * @return The XPath filter as element.
   * @exception java.text.ParseException Thrown if an error occurs. */
  public XmlElement toElement() throws ParseException {
    String name;
    switch (mode) {
    case 1:
      name = "intersect";
      break;
    case 2:
      name = "subtract";
      break;
    case 3:
      name = "union";
      break;
    default:
      throw new ParseException("Unknown filter type "+mode,0);
    }
    XmlElement xpath = 
      new XmlElement("dsig-xpath","XPath");
    if (namespaces!=null && !namespaces.isEmpty()) {
      for (Map.Entry<String,String> entry:namespaces.entrySet()) {
        xpath.setNamespace(entry.getKey(),entry.getValue());
      }
    }
    xpath.setAttribute("Filter",name);
    xpath.addText(new XmlText(this.xpath));
    // After serialising, the generated element replaces the stored one as the evaluation context
    // element.
    element = xpath;
    return xpath;
  }

  public int getMode() {
    return mode;
  }

  @Override
  public String toString() {
    String name = "undefined";
    switch (mode) {
    case 1:
      name = "intersect";
      break;
    case 2:
      name = "subtract";
      break;
    case 3:
      name = "union";
      break;
    }
    return name+": "+xpath;
  }
}
