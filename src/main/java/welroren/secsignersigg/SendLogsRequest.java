/*
 * Bundle of log-sending parameters: a session id, log type codes, file name, path, description and
 * content, plus four on/off switches, with a constant request name; errors come back as a
 * LogoutResponse2 built from code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class SendLogsRequest extends SecPKIRequest {
	private static final long serialVersionUID = 100006L;
	
	private String sessionId;
	/**
	 * Stored by reference; the caller's array is not copied.
	 */
	private int [] logTypes;
	private String logFileName;
	private String logPath;
	private String logDescription;
	private String logContent;
	/**
	 * The four switches are primitive booleans, so each is false unless its setter is called with
	 * true, while the String fields stay null until set.
	 */
	private boolean sendEmail;
	private boolean compress;
	private boolean encrypt;
	private boolean deleteAfterSend;
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setLogTypes(int [] logTypes) {
		this.logTypes = logTypes;
	}
	
	public void setLogFileName(String logFileName) {
		this.logFileName = logFileName;
	}
	
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public void setLogDescription(String logDescription) {
		this.logDescription = logDescription;
	}
	
	public void setLogContent(String logContent) {
		this.logContent = logContent;
	}
	
	public void setSendEmail(boolean sendEmail) {
		this.sendEmail = sendEmail;
	}
	
	public void setCompress(boolean compress) {
		this.compress = compress;
	}
	
	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}
	
	public void setDeleteAfterSend(boolean deleteAfterSend) {
		this.deleteAfterSend = deleteAfterSend;
	}
	
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.reqSendLogs";
	}
	
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new LogoutResponse2(errorCode, errorMessage);
	}
}
