/*
 * Record of a session id, master secret, cipher suite id and peer certificates, stamped with its
 * creation time in milliseconds when constructed. Each getter returns the stored reference itself.
 */
package welroren.secsignersigg;

class SessionTicketEntry {
	private long createdAt;
	private byte[] sessionId;
	private byte[] masterSecret;
	private int cipherSuite;
	private X509Cert[] peerCertificates;

	public SessionTicketEntry(byte[] sessionId, byte[] masterSecret, int cipherSuite,
			X509Cert[] peerCertificates) {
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

	public X509Cert[] getPeerCertificates() {
		return peerCertificates;
	}
}
