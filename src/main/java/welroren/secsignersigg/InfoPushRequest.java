/*
 * Carries the date and text of an info push; ApsQueueThread uses the date as the message expiry
 * and the text as its body.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class InfoPushRequest extends PushRequest {

	private Date date;
	private String text;
	
	public InfoPushRequest(SecSignID secSignId, long mobileDeviceIndex, Date date, String text) {
		super(secSignId, mobileDeviceIndex);
		this.date = date;
		this.text = text;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public String getText() {
		return this.text;
	}
}
