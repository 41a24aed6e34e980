/*
 * Carries the login name and date of a login push; ApsQueueThread turns them into the loc-args
 * entry and the expiry of a LoginPushMessage.
 */
package welroren.secsignersigg;

import java.util.Date;

import welroren.mobile.bo.SecSignID;

public class LoginPushRequest extends PushRequest {

	private String loginName;
	private Date date;
	
	public LoginPushRequest(SecSignID secSignId, long mobileDeviceIndex, String loginName, Date date) {
		super(secSignId, mobileDeviceIndex);
		this.loginName = loginName;
		this.date = date;
	}
	
	public String getLoginName() {
		return this.loginName;
	}
	
	public Date getDate() {
		return this.date;
	}
}
