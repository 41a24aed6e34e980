package welroren.secsignersigg;

import java.text.ParseException;

/**
 * Commitment type indication attribute.
 */
public class CommitmentType 
	extends CmsAttribute
{
	/**
	 * The attributes commitment type OID.
	 */
	private ObjectIdentifier commitmentTypeId;

	/**
	 * The commitment type qualifier OID or null if the type has no qualifier.
	 */
	private ObjectIdentifier qualifierId;

	/**
	 * The commitment qualifier values or null if the type has no qualifier.
	 */
	private Asn1Object qualifier;

	/**
	 * Initialize a commitment type attribute.
	 * @param atrValueSeq 
	 * 		The sequence of CommitmentTypeIndication attribute value sets.
	 * @throws ParseException 
	 * 		If the sequence has more than one component.
	 */
	protected CommitmentType
	(
		final Sequence atrValueSeq
	)
		throws ParseException
	{
		// The OID is fixed, so this object encodes as a commitment type whatever type was parsed.
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_16), atrValueSeq);

		// An empty set is not rejected here; getElement(0) below then fails instead.
		if(atrValueSeq.size() > 1)
		{
			Logger.logError(atrValueSeq.toString());
			throw new ParseException(
				"CommitmentTypeIndication set shall have only one component.",
				0);
		}
		
		Sequence commitmentType = (Sequence)atrValueSeq.getElement(0);
		
		commitmentTypeId = 
			(ObjectIdentifier)commitmentType.getElement(0);
		
		// The qualifier part is optional: when it is missing, qualifierId and qualifier stay null.
		if(commitmentType.size() > 1)
		{
			Sequence qualifierSeq = (Sequence)commitmentType.getElement(1);
			
			qualifierId = (ObjectIdentifier)qualifierSeq.getElement(0);
			
			if(qualifierSeq.size() > 1)
			{
				qualifier = qualifierSeq.getElement(1);
			}
		}
	}

	/**
	 * Get a summary of the commitment type ID, the qualifier ID and the qualifier.
	 * @return
	 * 		The present parts separated by commas.
	 */
	public String getSummary()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(commitmentTypeId);
		
		if(null != qualifierId)
		{
			// commitmentTypeId is always appended first, so the length check only skips the
			// separator when its string is empty.
			if(sb.length() > 0)
			{
				sb.append(", ");
			}
			
			sb.append(qualifierId);
		}
		
		if(null != qualifier)
		{
			if(sb.length() > 0)
			{
				sb.append(", ");
			}
			
			sb.append(qualifier);
		}
		
		return sb.toString();
	}
	
	/**
	 * @see welroren.secsignersigg.CmsAttribute
	 *      #toIndentedString(java.lang.String, boolean)
	 */
	@Override
	public String toIndentedString 
	(
		final String indentPrefix,
		final boolean prefixWithIndent
	)
	{
		String atrIndent = indentPrefix + "    ";
		
		StringBuilder sb = new StringBuilder();
		
		if(prefixWithIndent)
		{
			sb.append(indentPrefix);
		}
		
		sb.append("{\n");
		
		sb.append(getAttributeType().toIndentedString(atrIndent, true) + '\n');
		
		sb.append(atrIndent + "commitment type ID = " + 
			commitmentTypeId + '\n');
		
		if(null != qualifierId)
		{
			sb.append(atrIndent + "commitment qualifier ID = " + 
				qualifierId + '\n');
		}
		
		if(null != qualifier)
		{
			sb.append(atrIndent + "qualifier = " + qualifier + '\n');
		}
		
		sb.append(indentPrefix + "}");
		
		return sb.toString();
	}
}
