package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

/** This is an implementation of an AND-conjunction LDAP filter.
 */
public class OrFilter extends Filter {
	/** Constructor.
	 */
	public OrFilter() {
	}

	/** Conversion from encoded DERTaggedObject.
	 * @param element The encoded element.
	 * @throws LdapException On conversion error.
	 */
	public OrFilter(DERTaggedObject element) throws LdapException {
		Sequence sequence;
		try {
			// The [0] element is reread as a SET (tag 17) of sub filters.
			sequence = (Sequence) element.asImplicit(17);
		} catch (ParseException e) {
			throw new LdapException("The sub filters in an LDAP AND-filter cannot be parsed: " + e.getMessage());
		}
		for (int i = 0; i < sequence.size(); i++) {
			DERTaggedObject asn1 = (DERTaggedObject) sequence.getElement(i);
			// Sub filters are decoded recursively, so deeply nested input recurses just as deep.
			Filter subFilter = decode(asn1);
			filters.add(subFilter);
		}
	}

	/** This method adds a non-null LDAP filter object to this AND-filter.
	 * @param filter An LDAP filter object.
	 */
	public void addFilter(Filter filter) {
		// Null is not checked, and a null filter fails later during encoding or toString.
		filters.add(filter);
	}
	@Override
	protected DERTaggedObject toAsn1() {
		Sequence subFilterSequence = new Sequence(true);
		for (Filter f : filters) {
			subFilterSequence.addElement(f);
		}
		// Tag 0 is the AND choice of the Filter CHOICE.
		return new DERTaggedObject(subFilterSequence, 0, false, true, true);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The "(& " prefix includes a space, so this output is not exactly RFC 4515 filter syntax.
		sb.append("(& ");
		if (filters != null) {
			for (Filter f : filters) {
				sb.append(f.toString());
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/** List of included filters as logical and condition. */
	private Collection<Filter> filters = new LinkedList<Filter>();
}
