/*
 * Result-code message carrying one document. parse lets the superclass read its fields, then
 * passes the next nested sequence to decodeDocument. writeFields appends what encodeDocument
 * returns after the superclass fields, so the layout matches. The constructor passes fixed values
 * to the superclass together with the given type id.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.SdeDocument;

public class DocumentMsg extends PortalDesktopResultCodeMsg {

	private SdeDocument document;
	
	public DocumentMsg(int typeId) {
		super(2054, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'document' is not of type ASNSequenceOrSet", 0);
		}
		document = decodeDocument((Sequence) obj);
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
	
		dest.addElement(encodeDocument(document));
	}

	public void setDocument(SdeDocument document) {
		this.document = document;
	}
}
