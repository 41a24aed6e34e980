/*
 * Wraps a sequence of up to three optional parts, an OID, a tagged-string URL and a text, telling
 * them apart by type and position. Every encoding method delegates to the wrapped Sequence, so the
 * encoding is that of the original Sequence, not one rebuilt from the parsed fields.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

public class NamingAuthorityExtension extends Asn1Object implements AsnMarker {
	private Sequence seq;
	private ObjectIdentifier namingAuthorityId;
	private Asn1Object namingAuthorityUrl;
	private Asn1Object namingAuthorityText;

	public NamingAuthorityExtension(Sequence seq) {
		this.seq = seq;
		// index counts consumed elements so each optional part is looked for after the previous
		// one. Example: [AsnTaggedString, X] leaves the id null, makes element 0 the URL and X the
		// text.
		int index = 0;
		if (seq.size() > index) {
			Asn1Object element = seq.getElement(0);
			if (element instanceof ObjectIdentifier) {
				namingAuthorityId = (ObjectIdentifier) element;
				++index;
			}
			if (seq.size() > index) {
				element = seq.getElement(index);
				if (element instanceof AsnTaggedString) {
					namingAuthorityUrl = element;
					++index;
				}
				if (seq.size() > index) {
					element = seq.getElement(index);
					// Whatever comes next is taken as the text without a type check; any further
					// elements are ignored.
					namingAuthorityText = element;
				}
			}
		}
	}

	@Override
	public byte[] getContent() {
		return seq.getContent();
	}

	@Override
	public void encodeTo(OutputStream os) throws IOException {
		seq.encodeTo(os);
	}

	@Override
	public long getContentLength() {
		return seq.getContentLength();
	}

	@Override
	public long getEncodedLength() {
		return seq.getEncodedLength();
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) {
		String deeperIndent = indent + "    ";
		StringBuilder sbuf = new StringBuilder();
		if (showCls) {
			sbuf.append(indent);
		}
		sbuf.append("{\n");
		if (null != this.namingAuthorityId) {
			sbuf.append(deeperIndent + "namingAuthorityId = " + this.namingAuthorityId + "\n");
		}
		if (null != this.namingAuthorityUrl) {
			sbuf.append(deeperIndent + "namingAuthorityUrl = " + this.namingAuthorityUrl + "\n");
		}
		if (null != this.namingAuthorityText) {
			sbuf.append(deeperIndent + "namingAuthorityText = " + this.namingAuthorityText + "\n");
		}
		sbuf.append(indent + "}");
		return sbuf.toString();
	}
}
