/*
 * Request message that describes a link to be created for an item: item id, item type code,
 * password and retention period. These are read and written as four consecutive elements after the
 * superclass fields. parse checks each element's type before converting it and throws
 * ParseException naming the parameter that failed. writeFields appends the same four values in the
 * same order, so reordering one method without the other shifts every later field.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class CreateSharedAccessLinkMsg extends PortalRequestMessage {

	private long itemId;
	private int typeOfItem;
	private String password;
	private int retentionPeriod;

	public CreateSharedAccessLinkMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateSharedAccessLinkMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'itemId' is not of type ASNInteger", 0);
		}
		// The id keeps only the low 64 bits of the integer.
		itemId = ((AsnInteger) obj).toBigInteger().longValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'typeOfItem' is not of type ASNInteger", 0);
		}
		// intValue keeps the low 32 bits, so a type code beyond int range is truncated, not
		// rejected; the retention period is read the same way.
		typeOfItem = ((AsnInteger) obj).toBigInteger().intValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'password' is not of type ASNUTF8String", 0);
		}
		password = obj.toString();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'retentionPeriod' is not of type ASNInteger", 0);
		}
		retentionPeriod = ((AsnInteger) obj).toBigInteger().intValue();
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
		
		// The order here must match parse element for element: id, type, password, period.
		dest.addElement(new AsnInteger(BigInteger.valueOf(itemId)));
		dest.addElement(new AsnInteger(BigInteger.valueOf(typeOfItem)));
		dest.addElement(new TeletexString(password));
		dest.addElement(new AsnInteger(BigInteger.valueOf(retentionPeriod)));
	}

	public long getItemId() {
		return itemId;
	}

	public int getTypeOfItem() {
		return typeOfItem;
	}

	public String getPassword() {
		return password;
	}

	public int getRetentionPeriod() {
		return retentionPeriod;
	}
}
