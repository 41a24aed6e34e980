/*
 * Request message that holds a session id as raw bytes. parse reads the superclass fields first
 * and then expects one octet string. writeFields appends the bytes in that same slot, so a written
 * message parses back into the same layout.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class CheckSessionMsg extends PortalRequestMessage {

	private byte[] portalDesktopSessionId;

	public CheckSessionMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CheckSessionMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof OctetString)) {
			 throw new ParseException("Parameter 'portalDesktopSessionId' is not of type ASNOctetString", 0);
		}
		// Any IOException from reading the octet string value is rethrown as ParseException, so
		// callers deal with a single failure type; the offset 0 carries no position information.
		try {
			portalDesktopSessionId = ((OctetString) obj).getValue();
		} catch (IOException e) {
			throw new ParseException("Could not parse the portal desktop session ID: " + e.getMessage(), 0);
		}
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
		
		dest.addElement(new OctetString(this.portalDesktopSessionId));
	}
	
	public byte[] getPortalDesktopSessionId() {
		return portalDesktopSessionId;
	}
}
