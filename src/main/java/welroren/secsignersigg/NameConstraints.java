/*
 * Parses a name constraints extension value into lists of permitted and excluded general names and
 * prints them as a braced block. The constructor first decides which tagged element holds which
 * subtree list, then hands each list to parseSubtrees, which rejects subtrees with bounds.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Name constraints X.509 certificate extension.
 */
public class NameConstraints extends CertificateExtension
{
	/** Permitted subtrees. */
	private List<GeneralName> permittedSubtrees = new ArrayList<GeneralName>();
	
	/** Excluded subtrees. */
	private List<GeneralName> excludedSubtrees = new ArrayList<GeneralName>();
	
	/** Constructor. */
	public NameConstraints(ObjectIdentifier oid, boolean critical, Asn1Object value) throws ParseException
	{
		this.oid = oid;
		this.critical = critical;
		this.value = value;

		final Sequence seq = (Sequence)value;
		
		Sequence permittedSubtreesSeq = null;
		Sequence excludedSubtreesSeq = null;
		
		// first element: tag 0 = permittedSubtrees, tag 1 = excludedSubtrees
		if (seq.size() > 0)
		{
			// Despite its name this element may carry tag 1, in which case it is the excluded list
			// and nothing may follow.
			final DERTaggedObject permittedSubtreesTag = (DERTaggedObject)seq.getElement(0);
			final int tagNo1 = permittedSubtreesTag.getTagNumber();
			
			// 16 is the universal tag of SEQUENCE, so the implicitly tagged content is read back
			// as a sequence of subtrees.
			if (tagNo1 == 0)
				permittedSubtreesSeq = (Sequence)permittedSubtreesTag.asImplicit(16);
			else if (tagNo1 == 1)
				excludedSubtreesSeq = (Sequence)permittedSubtreesTag.asImplicit(16);
			else
				throw new ParseException("Illegal tag " + tagNo1 + " in first element in NameConstraints.", 0);
		}
		// optional second element: excludedSubtrees
		if (excludedSubtreesSeq != null)
		{
			// Excluded given first means permitted is absent, so a second element is an error.
			if (seq.size() > 1)
				throw new ParseException("Illegal size " + seq.size() + " of NameConstraints with excludedSubtrees.", 0);
		}
		else
		{
			// Reached for an empty sequence or one starting with tag 0; e.g. [0] gives permitted
			// only, [0],[1] both, while [0],[0] or three elements throw.
			if (seq.size() > 2)
				throw new ParseException("Illegal size " + seq.size() + " of NameConstraints without excludedSubtrees.", 0);
			else if (seq.size() > 1)
			{
				final DERTaggedObject excludedSubtreesTag = (DERTaggedObject)seq.getElement(1);
				final int tagNo2 = excludedSubtreesTag.getTagNumber();
				
				if (tagNo2 != 1)
					throw new ParseException("Illegal tag " + tagNo2 + " in second element in NameConstraints.", 0);
				excludedSubtreesSeq = (Sequence)excludedSubtreesTag.asImplicit(16);
			}
		}
		
		// A null sequence leaves the list empty, so an absent part shows no lines in the text
		// form.
		parseSubtrees(permittedSubtreesSeq, permittedSubtrees);
		parseSubtrees(excludedSubtreesSeq, excludedSubtrees);
	}
	
	/** Parse SEQUENCE OF GeneralSubtree. */
	private static void parseSubtrees(Sequence subtrees, List<GeneralName> list) throws ParseException
	{
		if (null != subtrees)
		{
			for (int ii = 0; ii < subtrees.size(); ++ii)
			{
				final Sequence subtree = (Sequence)subtrees.getElement(ii);
				
				// Each GeneralSubtree is read from its first element, which must be the tagged
				// name.
				list.add(new GeneralName((DERTaggedObject)subtree.getElement(0)));
				// only the name is supported, minimum and maximum are not
				if (subtree.size() != 1)
					throw new ParseException("A GeneralSubtree in NameConstraints contains either 'minimum' or 'maximum'. This is not supported. " + subtree, 0);
			}
		}
	}
	
	@Override
	public String toIndentedString(String firstIndent, boolean indentFirst)
	{
		StringBuilder builder = new StringBuilder();
		final String indent = firstIndent + "    ";
		if (indentFirst)
			builder.append(firstIndent);
		builder.append("{\n");
		for (GeneralName permittedSubtree : permittedSubtrees)
		{
			builder.append(indent);
			builder.append("permitted: ");
			builder.append(permittedSubtree.toString());
			builder.append('\n');
		}
		for (GeneralName excludedSubtree : excludedSubtrees)
		{
			builder.append(indent);
			builder.append("excluded: ");
			builder.append(excludedSubtree.toString());
			builder.append('\n');
		}
		builder.append(firstIndent + "}");
		return builder.toString();
	}
}
