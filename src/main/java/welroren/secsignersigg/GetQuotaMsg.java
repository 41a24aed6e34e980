/*
 * Requests the storage quota and adds no fields beyond those of its superclass.
 */
package welroren.secsignersigg;

public class GetQuotaMsg extends PortalRequestMessage {
	
	public GetQuotaMsg(int majorversion,int sessionId) {
		super(majorversion,sessionId);
	}

	@Override
	public String getMessageName() {
		return "GetQuotaMsg";
	}

}
