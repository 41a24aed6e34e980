/*
 * Fills an SMS history record from two values set beforehand: the inherited Long id from setId and
 * the text from setDescription.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.RemSigHstryConf;
import welroren.secpki.bo.SmsHistory;

public class SmsRecipientByPhone
extends HistoryEntryWriter 
{
	private String description;

	public SmsRecipientByPhone() {
		super();
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void write(SmsHistory history,
			RemSigHstryConf config,
			RequestContext requestContext,
			SecAppServerThread thread, Connection dbConnection) 
	{
		// Either value is null if its setter was never called, and is passed on as it is.
		history.setOrgId(number);
		history.setEmailAddress(description);
	}
	
	
}
