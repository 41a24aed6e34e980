/*
 * Represents a C14N canonicalization step of a reference. apply returns the node set it receives,
 * so the inclusive flag only changes the Algorithm URI written by toElement and the text from
 * getDescription.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Inclusive or exclusive C14N canonicalization transform; node sets pass through unchanged.
 */
public class CanonicalizationTransform extends Transform {
    private boolean inclusive;

    public CanonicalizationTransform(boolean inclusiveCanon, String dSigPrefix) {
        super(dSigPrefix);
        this.inclusive = inclusiveCanon;
    }

    public boolean isInclusive() {
        return this.inclusive;
    }

    @Override
    public NodeSet apply(XmlDocument xmlDoc, NodeSet nodeSet, VariableContext varCtx) {
        return nodeSet;
    }

    @Override
    public XmlElement toElement() throws ParseException {
        XmlElement element = super.toElement();
        // Only the plain URI of the chosen variant is written, even when Transform.parse built
        // this object from a URI with a suffix such as #WithComments.
        element.setAttribute("Algorithm", this.inclusive?"http://www.w3.org/TR/2001/REC-xml-c14n-20010315":"http://www.w3.org/2001/10/xml-exc-c14n#");
        return element;
    }

    @Override
    public String getDescription() {
        return "Canonicalization " + (this.inclusive?"":"exclusive ") + "C14N";
    }

    @Override
    public int getTypeCode() {
        return 3;
    }
}
