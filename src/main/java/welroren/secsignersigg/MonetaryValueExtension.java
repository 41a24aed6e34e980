/*
 * Decodes a monetary value from a three-element Sequence or from its text split on commas, quotes
 * and spaces into a name, amount and exponent, keeping amount times ten to the exponent for
 * display next to a resolved currency label.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.StringTokenizer;

public class MonetaryValueExtension extends CertificateExtension {

	private BigInteger value2;
	private String name;

	public MonetaryValueExtension(ObjectIdentifier oid, boolean _isCritical, Asn1Object value) {
		this.oid = oid;
		critical = _isCritical;
		this.value = value;
		BigInteger amount = null;
		BigInteger power = null;
		if (value instanceof Sequence) {
			Sequence seq = (Sequence) value;
			name = seq.getElement(0).toString();
			AsnInteger aint = (AsnInteger) seq.getElement(1);
			amount = aint.toBigInteger();
			AsnInteger aint2 = (AsnInteger) seq.getElement(2);
			power = aint2.toBigInteger();
		}
		else {
			// Takes the first three tokens in order; fewer tokens throw NoSuchElementException and
			// a non-numeric amount or exponent throws NumberFormatException.
			StringTokenizer sk = new StringTokenizer(value.toString(), ",\" ");
			name = sk.nextToken();
			String amountStr = sk.nextToken();
			amount = new BigInteger(amountStr);
			String powerStr = sk.nextToken();
			power = new BigInteger(powerStr);
		}
		// amount * 10^power
		byte[] bytes = {10};
		// Example: amount 25 with power 3 gives 25 * 10^3 = 25000; a negative power makes
		// BigInteger.pow throw ArithmeticException.
		value2 = amount.multiply(new BigInteger(bytes).pow(power.intValue()));
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) {
		StringBuilder sbuf = new StringBuilder();
		if (showCls) {
			sbuf.append(indent);
		}
		sbuf.append(value2);
		sbuf.append(" ");
		// Looks up "cur" plus the name and falls back to the plain name when nothing is found.
		sbuf.append(OidResolver.lookupOidOrDefault("cur" + name, name));
		return sbuf.toString();
	}
}
