/*
 * Carries the text, date and type of a restore push; ApsQueueThread passes all three to
 * RestoredIdPush but sets the expiry seven days ahead instead of using the date.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class RestorePushRequest extends PushRequest {

	private Date date;
	private String text;
	private int type;
	
	public RestorePushRequest(SecSignID secSignId, long mobileDeviceIndex, String text, Date date, int type) {
		super(secSignId, mobileDeviceIndex);
		this.text = text;
		this.date = date;
		this.type = type;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public String getText() {
		return this.text;
	}
	
	public int getType() {
		return this.type;
	}
}
