package welroren.secsignersigg;

/**
 * Cached TLS session data for resumption; createdAt records the construction time in milliseconds.
 */
class SessionEntry2 {
	private long createdAt;
	private byte[] sessionId;
	private byte[] masterSecret;
	private int cipherSuite;
	private Certificate3[] peerCertificates;

	public SessionEntry2(byte[] sessionId, byte[] masterSecret, int cipherSuite,
			Certificate3[] peerCertificates) {
		this.createdAt = System.currentTimeMillis();
		this.sessionId = sessionId;
		this.masterSecret = masterSecret;
		this.cipherSuite = cipherSuite;
		this.peerCertificates = peerCertificates;
	}
	
	public byte[] getSessionId() {
		return sessionId;
	}

	public byte[] getMasterSecret() {
		return masterSecret;
	}


	public int getCipherSuite() {
		return cipherSuite;
	}

	public Certificate3[] getPeerCertificates() {
		return peerCertificates;
	}
}
