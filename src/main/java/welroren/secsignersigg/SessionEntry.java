/*
 * Holds one cached TLS session: its ID, the cipher state, the peer certificate chain and whether
 * extended master secret was used. It also keeps a millisecond timestamp set at creation.
 */
package welroren.secsignersigg;

public class SessionEntry {
	private byte[] sessionId;
	private AeadCipherBase sessionInfo;
	private X509Cert[] certificates;
	private long timestamp;
	private boolean extendedMasterSecret;
	
	public SessionEntry(byte[] sessionId, AeadCipherBase sessionInfo, X509Cert[] certificates, boolean extendedMasterSecret) {
		this.sessionId = sessionId;
		this.sessionInfo = sessionInfo;
		this.certificates = certificates;
		this.extendedMasterSecret = extendedMasterSecret;
		this.timestamp = System.currentTimeMillis();
	}

	public byte[] getSessionId() {
		return sessionId;
	}

	public AeadCipherBase getSessionInfo() {
		return sessionInfo;
	}

	public X509Cert[] getCertificates() {
		return certificates;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	public boolean isExtendedMasterSecret() {
		return this.extendedMasterSecret;
	}
	
	/**
	 * Resets the timestamp to the current time, so age counts from the latest touch.
	 */
	public void touch() {
		timestamp = System.currentTimeMillis();
	}
}
