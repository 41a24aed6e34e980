/*
 * Result-code response with four required fields and up to three optional tagged fields. The
 * required fields are user ID, status, server info and PKI version. The optional ones are an
 * identity info message (tag 102), a server info message (tag 103) and a ticket expiry (tag 104).
 * parse and writeFields keep the required order. writeOptionalFields adds each tagged field only
 * when it is not null, and applyTagged reads them back by tag once parseAll reaches the optional
 * elements.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class UserStatusInfo extends ResultCodeResponse {
	
	protected String userId;
	/**
	 * Written as an enumerated value rather than a plain integer.
	 */
	protected int userStatus;
	private String identityInfoMessage;
	private String serverInfoMessage;
	private String serverInfo;
	private Date ticketExpiry;
	private String pkiVersion;
	
	public UserStatusInfo(String userId, int version, int status, String serverInfo, String pkiVersion)
	{
		super(26, 1, version);
		this.userId = userId;
		userStatus = status;
		this.serverInfo = serverInfo;
		this.pkiVersion = pkiVersion; 
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		Asn1Object u = requestSequence.getElement(pos++);
		// The type checks in this method match the types written by writeFields; change them
		// together with writeFields.
		if(u instanceof TeletexString)
			userId = u.toString();
		else
			throw new ParseException("Parameter 'userID' is not of type ASNUTF8String", 0);
		Asn1Object Status = requestSequence.getElement(pos++);
		if(Status instanceof AsnEnumerated)
			userStatus = ((AsnInteger)Status).toBigInteger().intValue();
		else
			throw new ParseException("Parameter 'userStatus' is not of type ASNEnumerated", 0);
		Asn1Object si = requestSequence.getElement(pos++);
		if(si instanceof TeletexString)
			this.serverInfo = (si.toString());
		else
			throw new ParseException("Parameter 'serverInfo' is not of type ASNUTF8String", 0);
		
		Asn1Object pkiversion = requestSequence.getElement(pos++);
		if(pkiversion instanceof TeletexString)
			this.pkiVersion = pkiversion.toString();
		else
			throw new ParseException("Parameter 'secPKIVersion' is not of type ASNUTF8String", 0);
			
		return pos;
	}
	
	@Override
	public void applyTagged(DERTaggedObject object) throws ParseException {
		
		switch (object.getTagNumber()) {
				
				case 102:
					// asImplicit(12) reads the content under ASN.1 universal tag 12, UTF8String.
					Asn1Object identityInfoM = object.asImplicit(12);
					// When asImplicit returns null, the error is only logged; identityInfoMessage
					// keeps its previous value and parsing continues.
					if(identityInfoM != null){
						if(!(identityInfoM instanceof TeletexString))
							this.identityInfoMessage = identityInfoM.toString();
						else
							throw new ParseException("Parameter 'identityInfoMessage' is not of type ASNUTF8String", 0);
					}
					else
						Logger.logError("Could parameter tagged as 'identityInfoMessage' is null.");				
					break;
				case 103: 
					Asn1Object serverInfoM = object.asImplicit(12);
					// As with tag 102, a null content is only logged and serverInfoMessage stays
					// unchanged.
					if(serverInfoM != null){
						if(!(serverInfoM instanceof TeletexString))
							this.serverInfoMessage = serverInfoM.toString();
						else
							throw new ParseException("Parameter 'serverInfoMessage' is not of type ASNUTF8String", 0);
					}
					else
						Logger.logError("Could parameter tagged as 'serverInfoMessage' is null.");		
						break;
						case 104: 
							// asImplicit(23) reads the content under ASN.1 universal tag 23,
							// UTCTime.
							Asn1Object ticketExp = object.asImplicit(23);
							// A null content is only logged and ticketExpiry stays unchanged.
							if(ticketExp != null){
								if(!(ticketExp instanceof TeletexString))
									this.ticketExpiry = ((AsnTime)ticketExp).getDate();
								else
									throw new ParseException("Parameter 'ticketExpiry' is not of type ASNUTF8String", 0);
							}
							else
								Logger.logError("Could parameter tagged as 'ticketExpiry' is null.");		
								break;
						// Tags other than 102 to 104 go to AsnMessage, which rejects tags of 10000
						// and above and ignores the rest.
						default : super.applyTagged(object);						
					}
	}
		
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException {
			super.writeFields(requestSequence);
			
			requestSequence.addElement(new TeletexString(userId));
			requestSequence.addElement(new AsnEnumerated(BigInteger.valueOf(userStatus)));
			requestSequence.addElement(new TeletexString(serverInfo));
			requestSequence.addElement(new TeletexString(pkiVersion));
		}
	@Override
	public void writeOptionalFields(Sequence sequence)
	{
		super.writeOptionalFields(sequence);
			// Optional fields are added in tag order 102, 103, 104; a null field is omitted, and
			// parse then leaves it null.
			if (this.identityInfoMessage != null)
			{
				sequence.addElement(new DERTaggedObject(new TeletexString(identityInfoMessage), 102, true));
			}
			if (this.serverInfoMessage != null)
			{
				sequence.addElement(new DERTaggedObject(new TeletexString(serverInfoMessage), 103, true));
			}
			if (this.ticketExpiry != null)
			{
				sequence.addElement(new DERTaggedObject(new AsnTime(ticketExpiry, false), 104, true));
			}	
	}
	/**
	 * Only ticketExpiry has a setter; the two info messages are filled only by applyTagged.
	 */
	public void setTicketExpiry(Date ticketExpiry) {
		this.ticketExpiry = ticketExpiry;
	}
}
