/*
 * Turns a received two byte alert into a return value, a warning log or an exception, and encodes
 * outgoing alerts as level followed by description.
 */
package welroren.secsignersigg;

abstract class TlsAlert {
	
	public static final int LEVEL_WARNING = 1;

	/** Processes a received alert.
	 * 
	 * @param data The 2 byte alert: level and description.
	 * @return <code>0</code> for the close notify alert, otherwise the description of a warning alert.
	 * @throws TlsException If the alert was fatal or has not 2 bytes.
	 */
	public static int processAlert(byte[] data) throws TlsException {
		boolean lenOk = false;
		byte level = 0;
		byte description = 0;
		// A null array or any length other than 2 fails before anything else is read.
		if (null != data && 2 == data.length) {
			level = data[0];
			description = data[1];
			lenOk = true;
		}
		if (!lenOk) {
			throw new TlsException ("TLS Alert msg must have len 2");
		}
		String dString;
		// description is a signed byte, so values above 127 fall to the default case and print as
		// negative; for example, 200 prints as -56.
		switch(description) {
			// Close notify returns 0 before the level is checked, so it never throws, whatever its
			// level.
			case 0:
				return 0;
			case 10:
				dString = "unexpected message";
				break;
			case 20:
				dString = "bad record mac";
				break;
			case 21:
				dString = "decryption failed";
				break;
			case 22:
				dString = "record overflow";
				break;
			case 30:
				dString = "decompression failure";
				break;
			case 40:
				dString = "handshake failure";
				break;
			case 41:
				dString = "client has no certificate (SSL)";
				break;
			case 42:
				dString = "bad certificate";
				break;
			case 43:
				dString = "unsupported certificate";
				break;
			case 44:
				dString = "certificate revoked";
				break;
			case 45:
				dString = "certificate expired";
				break;
			case 46:
				dString = "certificate unknown";
				break;
			case 47:
				dString = "illegal parameter";
				break;
			case 48:
				dString = "unknown ca";
				break;
			case 49:
				dString = "access denied";
				break;
			case 50:
				dString = "decode error";
				break;
			case 51:
				dString = "decrypt error";
				break;
			case 60:
				dString = "export restriction";
				break;
			case 70:
				dString = "protocol version";
				break;
			case 71:
				dString = "insufficient security";
				break;
			case 80:
				dString = "internal error";
				break;
			case 90:
				dString = "user canceled";
				break;
			case 100:
				dString = "no renegotiation";
				break;
			case 110:
				dString = "unsupported extension";
				break;
			case 111:
				dString = "certificate unobtainable";
				break;
			case 112:
				dString = "unrecognized name";
				break;
			case 113:
				dString = "bad certificate status response";
				break;
			case 114:
				dString = "bad certificate hash value";
				break;
			default:
				dString = "unknown alert: " + description;
				break;
		}
		// Only level 1 counts as a warning. Any other level byte, including unknown ones, throws,
		// so even a known warning description fails under another level.
		if (level == LEVEL_WARNING) {
			Logger.logWarning("TLS warning: " + dString);
			return description;
		} else {
			throw new TlsException ("TLS fatal alert: " + dString);
		}
	}
	
	
	/**
	 * The parameters come description first, but the output is level first; both are cut to their
	 * low 8 bits.
	 */
	public static byte[] encodeAlert(int description, int level) {		
		byte[] alert = new byte[2];
		alert[0] = (byte) level;
		alert[1] = (byte) description;
		return alert;
	}
}
