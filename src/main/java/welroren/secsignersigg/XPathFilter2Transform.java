package welroren.secsignersigg;

import java.text.ParseException;
import java.util.HashMap;

/** This is an implementation of the digital signature 
 * filter 2 transformation. It implements patterns
 * of the form <code>(union | intersect | subtract)*</code> 
 * with XPath expressions following the rule <code>XPath</code>. 
 */
public class XPathFilter2Transform extends Transform
{
  /** List of union, intersection and subtraction filters. */
  private XPathFilter[] filters;

  /** Create a XPath filter 2 transform.
   * @param elem The XPath filter 2 transform element.
   * @param typeURI The type ID of the transform.
   * @exception java.text.ParseException Thrown if an error occurs. */
  public XPathFilter2Transform(XmlElement elem,String typeURI)
    throws ParseException {
    super(typeURI);
    // Zero XPath children gives an empty filter list; only a null array is rejected here.
    XmlElement[] xpaths = elem.getChildrenNamed("XPath");
    if (null==xpaths)
      throw new ParseException("No XPath element found in DSig filter2 "+
                               elem,0);
    filters = new XPathFilter[xpaths.length];
    for (int i=0;i<xpaths.length;i++) {
      String filter = xpaths[i].getAttribute("Filter");
      if (filter==null)
        throw new ParseException("No filter found in XPath in DSig filter2 "+
                                 xpaths[i],0);
      XmlText text = xpaths[i].getTextNode();
      if (null==text)
        throw new ParseException("No text node found in XPath in DSig " +
                                 "filter2 "+xpaths[i],0);
      // The namespaces are copied into a new map, so later changes to this map do not touch the
      // element.
      HashMap<String,String> namespaces =
        new HashMap<String,String>(xpaths[i].getNamespaces());
      filters[i] = new XPathFilter(filter,text.getText(),namespaces);
      // The element is kept so that later evaluation can use it as the expression's context
      // element.
      filters[i].setElement(xpaths[i]);
    }
  }

  /** Create a XPath filter 2 transform.
   * @param filters The list of filters.
   * @param typeURI The type ID of the transform. */
  public XPathFilter2Transform(XPathFilter[] filters,String typeURI) {
    super(typeURI);
    this.filters = filters;
  }


  /** This method transforms the input node set into the output node set. 
   * The filters are applied to the depth first list stored in the
   * transformation context or, if there is none, to all descendants
   * of the document. The result is intersected with the input node set.
   * @param doc The document with the root node.
   * @param nodes The input node set.
   * @param context The transformation context.
   * @return The output node set.
   * @exception java.text.ParseException thrown if the transformation fails. */
  @Override
  public NodeSet apply(XmlDocument doc,NodeSet nodes,
                           VariableContext context) throws ParseException {
    NodeSet allNodes = null;
    // The depth first list is reused only when the document itself is the context's function
    // resolver; any other context falls back to all descendants.
    if (context!=null && doc==context.getFunctionResolver())
      allNodes = context.getVariable("DepthFirstList");

    if (allNodes==null)
      allNodes = doc.getDescendants();

    // The reorder is applied only for exactly two filters; with any other count the filters run in
    // document order.
    if (filters.length==2) {
      // special case - improve performance by swapping rules if possible
      String xpath0 = filters[0].getXPath();
      String xpath1 = filters[1].getXPath();

      // first filter is a subtract filter
      if (filters[0].getMode()==2) {
        // The swap needs an exact match on the first expression and only substring checks on the
        // second. Swapping also reorders this transform's own array, so toElement emits the
        // filters in the swapped order.
        if (xpath0.equals("here()/ancestor-or-self::*/*[local-name()='Signature']")) {
          if (xpath1.startsWith("here()/ancestor-or-self::*")) {
            if (xpath1.indexOf("namespace-uri()!='http://www.w3.org/2000/09/xmldsig#'")>0 &&
                xpath1.indexOf("namespace-uri()!='http://www.w3.org/2002/06/xmldsig-filter2'")>0) {
              Logger.logTrace("Swap transform steps to increase transformation speed, namespace "+
                              "filter can be executed first.");
              // swap filters
              XPathFilter filter = filters[0];
              filters[0] = filters[1];
              filters[1] = filter;
            }
          }
        }
      }
    }

    // Each filter works on the result of the one before it, so the order of filters changes the
    // result for subtract and intersect.
    for (XPathFilter filter: filters) {
      allNodes = filter.evaluate(doc,allNodes,context);
    }
    // Filtering runs over the whole document or list, so intersecting with the input keeps only
    // input nodes.
    return NodeSet.intersection(nodes,allNodes);
  }

  /** Get the element for this filter 2 transformation.
   * @return Filter 2 element.
   * @exception java.text.ParseException Thrown if an error occurs. */
  @Override
  public XmlElement toElement() throws ParseException {
    XmlElement elem = super.toElement();
    elem.setAttribute("Algorithm","http://www.w3.org/2002/06/xmldsig-filter2");
    for (XPathFilter filter: filters) 
      elem.addChild(filter.toElement());
    return elem;
  }

  /** Get the name of the transformation. 
   * @return The name of the transformation. */
  @Override
  public String getDescription() {
    return "Digital signature filter 2";
  }

  /** Get the type ID of the transformation. 
   * @return The type ID of the transformation. */
  @Override
  public int getTypeCode() {
    // Type id 1 identifies this transform; XPathTransform uses 2.
    return 1;
  }
}
