/*
 * Converts LDAP search filters between DER-tagged ASN.1 objects and filter objects: decode picks
 * the subclass by tag number, composite subclasses call it again for their sub filters, and each
 * encoding method delegates to a tree that toAsn1 builds afresh.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.List;

/** Abstract base class for LDAP filters.
 */
public abstract class Filter extends Asn1Object implements AsnMarker {
	/** Combine the given filters into an AND filter; a single filter is returned as is.
	 */
	public static Filter combine(List<Filter> filters) {
		// A one-element list is returned unwrapped; any other size, even empty, yields an OrFilter
		// holding every filter in list order.
		if (filters.size() == 1) {
			return filters.get(0);
		}
		OrFilter orFilter = new OrFilter();
		for (Filter filter : filters) {
			orFilter.addFilter(filter);
		}
		return orFilter;
	}

	public static Filter decode(DERTaggedObject asn1) throws LdapException {
		final int tagNumber = asn1.getTagNumber();
		// Tags 0 to 9 each map to one subclass; any other tag throws.
		switch (tagNumber) {
		case 0:
			return new OrFilter(asn1);
		case 1:
			return new AndFilter(asn1);
		case 2:
			return new NotFilter(asn1);
		case 3:
			return new EqualityFilter(asn1);
		case 4:
			return new SubstringFilter(asn1);
		case 6:
			return new LessOrEqualFilter(asn1);
		case 5:
			return new GreaterOrEqualFilter(asn1);
		case 7:
			return new PresentFilter(asn1);
		case 8:
			return new ApproxMatchFilter(asn1);
		case 9:
			return new ExtensibleMatchFilter(asn1);
		default:
			throw new LdapException("Unknown LDAP filter: type " + tagNumber);
		}
	}

	protected abstract DERTaggedObject toAsn1();

	@Override
	public void encodeTo(OutputStream out) throws IOException {
		// A new tree is built per call, so encoding and lengths agree only while the filter is
		// unchanged between calls.
		toAsn1().encodeTo(out);
	}

	@Override
	public long getEncodedLength() {
		return toAsn1().getEncodedLength();
	}

	@Override
	public byte[] getContent() throws IOException {
		return toAsn1().getContent();
	}

	@Override
	public long getContentLength() {
		return toAsn1().getContentLength();
	}

	@Override
	public String toIndentedString(String indent, boolean more) throws ParseException {
		return toAsn1().toIndentedString(indent, more);
	}
}
