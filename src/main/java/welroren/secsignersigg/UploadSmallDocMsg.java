/*
 * Uploads a small document in one request. After the superclass fields come the file name, size,
 * target folder id, a message attachment identifier and the content bytes, then an optional base
 * document id. parse reads them in that wire order, which differs from the field declaration
 * order, and writeFields writes the same order.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class UploadSmallDocMsg extends PortalRequestMessage {
	private String filename;
	private long filesize;
	private long folderId;
	/**
	 * Set only by parse; it stays 0 on a fresh object when the optional trailing integer is
	 * missing from the input.
	 */
	private long baseSdeDocumentId;
	private String msgAttachmentIdentifier;
	private byte[] content;
			
	public UploadSmallDocMsg(int majorcomponent,int sessionId) {
		super(majorcomponent,sessionId);
	}
	
	@Override
	public String getMessageName() {
		return "UploadSmallDocMsg";
	}

	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oFilename = seq.getElement(parameterIndex++);
		if (oFilename instanceof TeletexString) {
			filename = oFilename.toString();
		}
		else {
			throw new ParseException("Parameter 'filename' is not of type ASNUTF8String", 0);
		}
		
		Asn1Object oFileSize = seq.getElement(parameterIndex++);
		if (oFileSize instanceof AsnInteger) {
			filesize = ((AsnInteger) oFileSize).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'filesize' is not of type ASNInteger", 0);
		}
		
		Asn1Object oFolderId = seq.getElement(parameterIndex++);
		if (oFolderId instanceof AsnInteger) {
			folderId = ((AsnInteger) oFolderId).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'folderId' is not of type ASNInteger", 0);
		}
		
		Asn1Object oMsgAttIdentifier = seq.getElement(parameterIndex++);
		if (oMsgAttIdentifier instanceof TeletexString) {
			msgAttachmentIdentifier = oMsgAttIdentifier.toString();
		}
		else {
			throw new ParseException("Parameter 'msgAttachmentIdentifier' is not of type ASNUTF8String", 0);
		}
		
		Asn1Object oContent = seq.getElement(parameterIndex++);
		if (oContent instanceof OctetString) {
			try {
				this.content = ((OctetString) oContent).getValue();
			} catch (IOException e) {
				// The IOException is rethrown as a ParseException, so callers handle only one
				// exception type.
				throw new ParseException("Could not parse the content: "+e.getMessage(), 0);
			}
		}
		else {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		}
		
		// Whether the base document id is present is judged only by element count. For example, if
		// the superclass returns 3, the five mandatory fields occupy 3 to 7 and parameterIndex is
		// 8. A sequence of size 9 makes element 8 the base id and returns 9, while size 8 skips it
		// and returns 8.
		if (seq.size() > parameterIndex) {
			Asn1Object oBaseSdeDocId = seq.getElement(parameterIndex++);
			if (oBaseSdeDocId instanceof AsnInteger) {
				baseSdeDocumentId = ((AsnInteger) oBaseSdeDocId).toBigInteger().longValue();
			}
			else {
				throw new ParseException("Parameter 'baseSdeDocumentId' is not of type ASNInteger", 0);
			}
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new TeletexString(filename));
		retVal.addElement(new AsnInteger(BigInteger.valueOf(filesize)));
		retVal.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
		retVal.addElement(new TeletexString(msgAttachmentIdentifier));
		retVal.addElement(new OctetString(content));
		// Written unconditionally, so a reader of this output always finds the trailing base id,
		// which holds 0 unless a parse set it.
		retVal.addElement(new AsnInteger(BigInteger.valueOf(baseSdeDocumentId)));
	}

	public String getFilename() {
		return filename;
	}

	public long getFilesize() {
		return filesize;
	}

	public long getFolderId() {
		return folderId;
	}

	public long getBaseSdeDocumentId() {
		return baseSdeDocumentId;
	}

	public byte[] getContent() {
		return content;
	}

	public String getMsgAttachmentIdentifier() {
		return this.msgAttachmentIdentifier;
	}
	
}
