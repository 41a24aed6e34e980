/*
 * Decodes a two-element extension value into a version string and flags taken from single bits of
 * the second element, and renders them as a brace-delimited block listing the version and each set
 * flag.
 */
package welroren.secsignersigg;

public class EntrustVersionExtension extends CertificateExtension {

	private String entrustVersion;
	private boolean keyUpdateAllowed;
	private boolean pkixCertificate;
	private boolean enterpriseCategory;
	private boolean webCategory;
	private boolean setCategory;

	public EntrustVersionExtension(ObjectIdentifier _oid, boolean _isCritical, Asn1Object _value) {
		oid = _oid;
		critical = _isCritical;
		value = _value;
    // The value must be a Sequence whose element 1 is an AsnOctetStringWithTag; other shapes throw
    // ClassCastException, which decodeExtension turns into a ParseException or an
    // UnknownExtension.
    Sequence _seq = ( Sequence ) _value;
    entrustVersion = _seq.getElement( 0 ).toString();
    AsnOctetStringWithTag _buf = ( AsnOctetStringWithTag ) _seq.getElement( 1 );
		// Bit positions 0, 2, 3, 4 and 5 feed the five flags; no other bit is read.
		keyUpdateAllowed = _buf.getBit(0);
		pkixCertificate = _buf.getBit(2);
		enterpriseCategory = _buf.getBit(3);
		webCategory = _buf.getBit(4);
		setCategory = _buf.getBit(5);		
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) {
		StringBuilder sbuf = new StringBuilder();
		String deeperIndent = indent + "    ";
		if (showCls) {
			sbuf.append(indent);
		}
		sbuf.append("{\n");
		sbuf.append(deeperIndent);
		sbuf.append("Entrust version = ");
		sbuf.append  (entrustVersion);
		sbuf.append('\n');
		// Only set flags get a line, so a value with none of these bits set prints just the
		// version.
		if (keyUpdateAllowed) {
			sbuf.append(deeperIndent);
			sbuf.append("Key update allowed");
			sbuf.append('\n');
		}
		if (pkixCertificate) {
			sbuf.append(deeperIndent);
			sbuf.append("PKIX certificate");
			sbuf.append('\n');
		}
		if (enterpriseCategory) {
			sbuf.append(deeperIndent);
			sbuf.append("Enterprise category");
			sbuf.append('\n');
		}
		if (webCategory) {
			sbuf.append(deeperIndent);
			sbuf.append("Web category");
			sbuf.append('\n');
		}
		if (setCategory) {
			sbuf.append(deeperIndent);
			sbuf.append("SET Category");
			sbuf.append('\n');
		}
		sbuf.append(indent + "}");
		return sbuf.toString();
	}
}
