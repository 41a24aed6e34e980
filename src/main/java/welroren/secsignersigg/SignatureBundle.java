/*
 * A serializable holder of a DocumentSig array and a Date, both readable through getters; the
 * package-private constructor leaves both null.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.Date;

import welroren.secpki.bo.DocumentSig;

public class SignatureBundle implements Serializable {
	private static final long serialVersionUID = 100001L;
	
	private DocumentSig[] signatures;
	private Date timestamp;
	
	SignatureBundle() {
		super();
	}

	public DocumentSig[] getSignatures() {
		return this.signatures;
	}
	
	public Date getTimestamp() {
		return this.timestamp;
	}
}
