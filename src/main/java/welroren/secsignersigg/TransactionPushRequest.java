/*
 * Carries the sender, date and extra text of a transaction push; ApsQueueThread uses extra as the
 * body and date as the expiry, and uses sender only in its log line.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class TransactionPushRequest extends PushRequest {
	
	private String sender;
	private Date date;
	private String extra;

	public TransactionPushRequest(SecSignID secSignId, long mobileDeviceIndex, String sender, Date date, String extra) {
		super(secSignId, mobileDeviceIndex);
		this.sender = sender;
		this.date = date;
		this.extra = extra;
	}
	
	public String getSender() {
		return this.sender;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public String getExtra() {
		return this.extra;
	}
}
