package welroren.secsignersigg;

/**
 * Superclass of all XML nodes.
 */
public abstract class XmlNode {

    private XmlNodeBase parent;
    protected NodeSet children;

    /**
     * Refer {@link XmlElement#getChildNodes()}
     */
    public abstract NodeSet getChildNodes();

    /**
     * Returns all descendants in document order, depth first with parents before children. The
     * node itself is not included.
     */
    public NodeSet getDescendants() {
        NodeSet result = new NodeSet();
        collectDescendants(result);
        return result;
    }

    public abstract NodeSet getAttributes();

    /** Collects all descendants of this node into the result, depth first.
     *
     * @param result
     */
    protected void collectDescendants(NodeSet result) {
        // Each child is added before its own subtree, so a parent always comes before its
        // descendants in the result.
        NodeSet children = getChildNodes();
        for (XmlNode child : children) {
            result.addLast(child);
            child.collectDescendants(result);
        }
    }

    public XmlNodeBase getParent() {
        return parent;
    }

    public void setParent(XmlNodeBase parent) {
        this.parent = parent;
    }

    /**
     * Maps an axis code from 1 to 13, as listed below, to its node set. The namespace axis and any
     * other code throw IllegalArgumentException.
     */
    public NodeSet getAxis(int nameType) {
        NodeSet result;
        switch (nameType) {
            // ancestor
            case 1:
                return getAncestors();
            // ancestor-or-self
            case 2:
                result = getAncestors();
                result.addFirst(this);
                return result;
            // attribute
            case 3:
                return getAttributes();
            // child, handled by each subclass
            case 4:
                return getChildNodes();
            // descendant
            case 5:
                return getDescendants();
            // descendant-or-self
            case 6:
                result = getDescendants();
                result.addFirst(this);
                return result;
            // following
            case 7:
                return getSiblings(true, true);
            // following-sibling
            case 8:
                return getSiblings(true, false);
            // namespace
            case 9:
                throw new IllegalArgumentException("Namespace axis not supported.");
            // parent
            case 10:
                result = new NodeSet();
                result.add(getParent());
                return result;
            // preceding
            case 11:
                return getSiblings(false, true);
            // preceding-sibling
            case 12:
                return getSiblings(false, false);
            // self
            case 13:
                result = new NodeSet();
                result.add(this);
                return result;
        }
        throw new IllegalArgumentException("Unsupported axis name type " + nameType);
    }

    public XmlDocument getDocument() {
        // Walks up to the topmost node. Returns null when that node is not an XmlDocument, for
        // example for a detached subtree.
        XmlNode node = this;
        XmlNode parent;
        while (null != (parent = node.getParent()))
            node = parent;
        if (node instanceof XmlDocument) {
            return (XmlDocument) node;
        }
        return null;
    }

    private final NodeSet getAncestors() {
        NodeSet ancestors = new NodeSet();
        XmlNode node = this;
        XmlNode parent;
        // Ancestors are prepended, so the result runs from the topmost node down to the direct
        // parent.
        while (null != (parent = node.getParent())) {
            ancestors.addFirst(parent);
            node = parent;
        }
        return ancestors;
    }

    /**
     * This member function is non-abstract just to allow some code in some classes
     * that do not need this function to use XmlNode as a superclass - but it serves as a reminder, that
     * this has to be implemented for XPath support.
     *
     * @param before
     * @param includeThis
     *
     * @return An empty list, unless overridden.
     */
    protected NodeSet getSiblings(boolean before, boolean includeThis) {
        return new NodeSet();
    }

    public String lookupNamespaceUri(String prefix) {
        // Requires a parent. A node without one throws NullPointerException here instead of
        // resolving the prefix.
        return getParent().lookupNamespaceUri(prefix);
    }

    public void dispose() {
        // Children are detached before they are disposed recursively, then the list is dropped, so
        // a second call only clears the parent.
        if (null != children) {
            for (XmlNode child : children) {
                child.setParent(null);
                child.dispose();
            }
            children.clear();
            children = null;
        }
        parent = null;
    }

}
