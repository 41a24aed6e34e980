/*
 * Returns a storage quota as one sequence after the superclass fields; parse decodes it with
 * decodeUsageQuota and writeFields produces it with encodeUsageQuota.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class QuotaMsg extends PortalDesktopResultCodeMsg {
	private StorageQuota quota;
	
	public QuotaMsg(int majorcomponent) {
		super(2078,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oQuotaSequence = seq.getElement(parameterIndex++);
		if (oQuotaSequence instanceof Sequence) {
			Sequence sequence = (Sequence) oQuotaSequence;
			quota = decodeUsageQuota(sequence);
		}
		else {
			throw new ParseException("Parameter 'quota' is not of type ASNSequenceOrSet", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		// The quota given to setQuota, or the one read by parse, is passed to the encoder as it
		// stands.
		retVal.addElement(encodeUsageQuota(quota));
	}

	public void setQuota(StorageQuota quota) {
		this.quota = quota;
	}

	public StorageQuota getQuota() {
		return quota;
	}

}
