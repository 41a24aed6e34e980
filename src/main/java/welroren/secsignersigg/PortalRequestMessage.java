/*
 * Converts portal business objects to and from ASN.1 sequences, and reads and writes the header
 * that every portal request carries. parse and writeFields continue the superclass's walk over the
 * message elements: parse reads a header holding a version number and an optional session ID, and
 * writeFields appends a header holding the buffer size and the session ID. Each static
 * encode/decode pair maps one object type to a sequence of mandatory positional elements followed
 * by optional context-tagged elements. Container coders for folders, documents, drafts and address
 * book entries call the coders for notes, shared accesses, folder accesses, documents and profiles
 * to handle their nested lists. The decoders probe optional elements with one index in ascending
 * tag order, so the encoders must write tagged elements in that same order for them to survive a
 * round trip.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.AddressBookEntry;
import welroren.mobile.portal.bo.DocHashSig;
import welroren.mobile.portal.bo.DocStatusHstry;
import welroren.mobile.portal.bo.DocumentFlags;
import welroren.mobile.portal.bo.DraftReceiver;
import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.FolderAccess;
import welroren.mobile.portal.bo.FolderStatus;
import welroren.mobile.portal.bo.FolderStatusHstry;
import welroren.mobile.portal.bo.MessageDraft;
import welroren.mobile.portal.bo.MessageFlags;
import welroren.mobile.portal.bo.MessageReceiver;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;
import welroren.mobile.portal.bo.SharedAccess;
import welroren.mobile.portal.bo.StatusHstry;
import welroren.user.bo.UserCertificate;

/**
 * Base class of portal messages.<br>
 * <br>
 * Provides the version number, the session ID and the buffer size to all
 * deriving messages.
 */
public abstract class PortalRequestMessage extends AsnMessage {

	/** The default buffer size. */
	public static int defaultBufferSize = 128 * 1024;
	/** The buffer size written into the message header. */
	private int bufferSize;
	/** The version number read from the message header. */
	private int versionNumber;
	/** The session ID, if present in the message header. */
	private byte[] sessionId;
	
	/**
	 * Initializes the message body.
	 * @param messageTypeCode The message type code.
	 * @param versionNumber The version number of the current message class.
	 */
	protected PortalRequestMessage(int messageTypeCode, int versionNumber) {
		// The version number passed in goes only to the superclass. The local versionNumber field
		// starts at 0 and is set only by parse, so getVersionNumber returns 0 for a message that
		// was built locally and never parsed.
		super(messageTypeCode, versionNumber);
		// Each new message copies the static default at construction, 131072 bytes (128 * 1024).
		// Changing defaultBufferSize later affects only messages constructed after the change.
		this.bufferSize = defaultBufferSize;
		this.versionNumber = 0;
	}

	/**
	 * Reads the common fields of all requests from the ASN.1 sequence.<br>
	 * Calls the inherited method.<br>
	 * Reads the version number.<br>
	 * Initializes the session ID if it is present.<br>
	 * @param message The ASN.1 message sequence.
	 * @return The index of the last read element plus 1.
	 * @throws ParseException when the 'message' does not contain valid request data.
	 */
	@Override
	public int parse(Sequence message) throws ParseException {
		// The superclass consumes its own leading elements and returns the index of the next
		// unread one, so the header is expected directly after them.
		int i = super.parse(message);

		// The post-increment makes the returned index point past the header, even though the
		// header's contents are read through the separate header sequence below.
		Asn1Object obj = message.getElement(i++);
		if (obj instanceof Sequence) {
			Sequence header = (Sequence) obj;
			obj = header.getElement(0);
			// BigInteger.intValue keeps only the low 32 bits, so an oversized version integer is
			// truncated rather than rejected.
			if (obj instanceof AsnInteger)
				versionNumber = ((AsnInteger) obj).toBigInteger().intValue();
			else
				throw new ParseException("Parameter 'versionNumber' is not of type ASNInteger", 0);
			// The session ID is optional. A one-element header leaves sessionId at its previous
			// value, which is null for a fresh message, and any header elements past index 1 are
			// ignored.
			if (header.size() > 1) {
				obj = header.getElement(1);
				if (obj instanceof OctetString)
					try {
						// getValue declares IOException, which is rethrown as ParseException so
						// callers handle a single failure type. The original exception's text is
						// kept, but its stack trace is not.
						sessionId = ((OctetString) obj).getValue();
					} catch (IOException e) {
						throw new ParseException("Could not get the session ID's value: " + e.getMessage(), 0);
					}
				else
					throw new ParseException("Parameter 'sessionId' is not of type ASNOctetString", 0);
			}
		}
		else
			throw new ParseException("Message header is not of type ASNSequenceOrSet", 0);
		
		return i;
	}
	
	/**
	 * Adds the common fields to the given ASN.1 sequence <code>message</code> which is the
	 * correct message body.
	 * @param message The destination ASN.1 sequence. 
	 */
	@Override
	public void writeFields(Sequence message) throws ParseException {
		// The superclass writes its elements first, so the header lands at the index where parse
		// later looks for it.
		super.writeFields(message);
		
		// The header's first integer is the buffer size, and the session ID is appended only when
		// one is set. The header therefore has one or two elements, the shape parse accepts.
		Sequence header = new Sequence(true);
		message.addElement(header);
		header.addElement(new AsnInteger(BigInteger.valueOf(bufferSize)));
		if (null != sessionId)
			header.addElement(new OctetString(sessionId));
	}
	
	/**
	 * Gets the version number of the message class (is set during parsing).
	 */
	public int getVersionNumber() {
		// Reflects only the most recent successful parse. See the constructor for the initial
		// value of 0.
		return versionNumber;
	}
	
	/** Returns the internal name of the message. */
	public abstract String getMessageName();

	/** Returns the session ID. */
	public byte[] getSessionId() {
		// Returns the stored array reference itself, so a caller that modifies its contents
		// changes what writeFields later adds to the header.
		return sessionId;
	}
	
	/**
	 * The element order here is exactly the positional order that decodeSharedAccess reads.
	 * Inserting, removing or reordering a field needs the same change in the decoder, or every
	 * later field is read from the wrong slot.
	 */
	public static Sequence encodeSharedAccess(SharedAccess o) throws ParseException {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnPrintableString(o.getDonorSecSignId()));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		// One of document, message or folder ID must be set; the first one set is written.
		if (null != o.getSdeDocumentId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSdeDocumentId())), 0, false));
		else if (null != o.getSdeMessageId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSdeMessageId())), 1, false));
		else if (null != o.getFolderId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getFolderId())), 2, false));
		else
			throw new ParseException("Neither document ID nor message ID nor folder ID "
				+ "are set in the SharedAccess object.", 0);
		// The four permission booleans always occupy four consecutive fixed slots in this order:
		// read, write, delete, single access only.
		result.addElement(AsnBoolean.valueOf(o.getCanRead()));
		result.addElement(AsnBoolean.valueOf(o.getCanWrite()));
		result.addElement(AsnBoolean.valueOf(o.getCanDelete()));
		result.addElement(AsnBoolean.valueOf(o.getSingleAccessOnly()));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getNotifyDonorMode())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getRetentionPeriod())));
		// A null description is written as an empty string so that its positional slot always
		// exists. After decoding, such a description therefore arrives as an empty string, not
		// null.
		result.addElement(new AsnPrintableString((o.getDescription3() != null) ?
			o.getDescription3() : ""));
		// The secret is written as the raw bytes of its key object. decodeSharedAccess wraps those
		// bytes back into a ByteKey.
		result.addElement(new OctetString(o.getSecret().getBytes()));
		// The label is the only trailing optional element. It is tagged 3 so the decoder can
		// recognise it, and when it is absent the sequence simply ends after the secret.
		if (null != o.getLabel2())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getLabel2()), 3, false));
		
		return result;
	}

	/**
	 * Reads every mandatory field by position using casts. An element of the wrong type therefore
	 * raises ClassCastException rather than ParseException, and only the target tag and the secret
	 * are checked explicitly.
	 */
	public static SharedAccess decodeSharedAccess(Sequence o) throws ParseException {
		SharedAccess result = new SharedAccess();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDonorSecSignId(o.getElement(i++).toString());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		// The target slot is mandatory here. Its tag picks which of the three IDs is filled,
		// mirroring the encoder's choice: tag 0 for document, 1 for message, 2 for folder. The
		// value inside is always an integer.
		DERTaggedObject element = (DERTaggedObject) o.getElement(i++);
		Asn1Object target = element.asExplicit();
		switch (element.getTagNumber()) {
		case 0:
			result.setSdeDocumentId(((AsnInteger) target).toBigInteger().longValue());
			break;
		case 1:
			result.setSdeMessageId(((AsnInteger) target).toBigInteger().longValue());
			break;
		case 2:
			result.setFolderId(((AsnInteger) target).toBigInteger().longValue());
			break;
		default:
			// Any other tag is rejected, because the decoder cannot tell which object the number
			// would refer to.
			throw new ParseException("SharedAccess target has the tag " 
				+ element.getTagNumber() + ".", 0);
		}
		result.setCanRead(((AsnBoolean) o.getElement(i++)).getValue());
		result.setCanWrite(((AsnBoolean) o.getElement(i++)).getValue());
		result.setCanDelete(((AsnBoolean) o.getElement(i++)).getValue());
		result.setSingleAccessOnly(((AsnBoolean) o.getElement(i++)).getValue());
		result.setNotifyDonorMode(((AsnInteger) o.getElement(i++)).toBigInteger().intValue());
		result.setRetentionPeriod(((AsnInteger) o.getElement(i++)).toBigInteger().intValue());
		// The description is taken as the string form of its fixed slot. For a description that
		// was encoded from null, this is the empty string.
		result.setDescription4(o.getElement(i++).toString());
		try {
			// An IOException while reading the secret's octets becomes a ParseException. Unlike
			// parse, this drops the cause's message text.
			result.setSecret(new ByteKey(((OctetString) o.getElement(i++)).getValue()));
		} catch (IOException e) {
			throw new ParseException("Can't decode secret of SharedAccess", 0);
		}
		// The size check comes first, so a sequence ending after the secret decodes without a
		// label. A trailing element with any tag other than 3 is ignored without error.
		if (o.size() > i) {
			element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 3)
				result.setLabel2(element.asExplicit().toString());
		}
		
		return result;
	}
	
	/**
	 * Writes five mandatory fields, then optional parts under tags 0 to 7 in ascending order,
	 * which is the order decodeFolder probes for them. Leaving out an optional part just skips its
	 * tag.
	 */
	public static Sequence encodeFolder(Folder o) throws ParseException {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		// The type ID is narrowed to int here and widened back to Long in decodeFolder, so only
		// values within int range round-trip unchanged.
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getFolderTypeId().intValue())));
		result.addElement(new AsnPrintableString(o.getOwnerSecSignId()));
		result.addElement(new AsnPrintableString(o.getName()));
		if (null != o.getParentFolderId())
			result.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(o.getParentFolderId())), 0, false));
		// The creation date, already in the mandatory slot, is written again under tag 1 whenever
		// it is set. decodeFolder then assigns the same value a second time.
		if (null !=o.getDateCreated())
			result.addElement(new DERTaggedObject((new AsnTime(o.getDateCreated(), true)), 1, false));
		FolderAccess[] folderAccesses = o.getFolderAccesses();
		// Each nested list is wrapped in one inner sequence, so a single tagged element holds any
		// number of entries. A non-null empty array still produces an empty tagged sequence, which
		// decodes to a zero-length array rather than null.
		if (null != folderAccesses) {
			Sequence tempSequence = new Sequence(true);
			for (FolderAccess singleAccess : folderAccesses)
				tempSequence.addElement(encodeFolderAccess(singleAccess));
			result.addElement(new DERTaggedObject(tempSequence, 2, false));
		}
		Note[] notes = o.getNotes();
		if (null != notes) {
			Sequence tempSequence = new Sequence(true);
			for (Note note : notes)
				tempSequence.addElement(encodeNote(note));
			result.addElement(new DERTaggedObject(tempSequence, 3, false));
		}
		// The status is nested as its own two-element sequence, built by encodeFolderStatus.
		if (null != o.getStatus())
			result.addElement(new DERTaggedObject(encodeFolderStatus(o.getStatus()), 4, false));
		if (null != o.getSortTypeId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSortTypeId())), 5, false));
		if (null != o.getSortOrderTypeId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSortOrderTypeId())), 6, false));
		// Shared accesses come from a List rather than an array. encodeSharedAccess throws for an
		// entry with no target, and that aborts encoding of the whole folder.
		List<SharedAccess> sharedAccesses = o.getSharedAccesses();
		if (null != sharedAccesses) {
			Sequence tempSequence = new Sequence(true);
			for (SharedAccess access : sharedAccesses)
				tempSequence.addElement(encodeSharedAccess(access));
			result.addElement(new DERTaggedObject(tempSequence, 7, false));
		}
		
		return result;
	}
	
	/**
	 * After the five fixed fields, each optional block looks at the current element and consumes
	 * it only when the tag matches; otherwise the index stays put for the next block. Example: a
	 * folder with only notes and a status carries tags 3 then 4. The blocks for tags 0 to 2 see
	 * tag 3 and pass, the notes block consumes it, and the status block then finds tag 4.
	 */
	public static Folder decodeFolder(Sequence o) throws ParseException {
		Folder result = new Folder();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		// Decodes an int and boxes it as a Long, matching the encoder's narrowing with intValue.
		result.setFolderTypeId(Long.valueOf(((AsnInteger) o.getElement(i++)).toBigInteger().intValue()));
		result.setOwnerSecSignId(o.getElement(i++).toString());
		result.setName(o.getElement(i++).toString());
		if (o.size() > i) {
			// The cast assumes that every element after the fixed five is tagged. An untagged
			// element here raises ClassCastException.
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				Asn1Object target = element.asExplicit();
				result.setParentFolderId(((AsnInteger) target).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				// Overwrites the date already read from the mandatory slot. With encodeFolder,
				// both carry the same value.
				result.setDateCreated(((AsnTime) element.asExplicit()).getDate());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 2) {
				Sequence oFolderAccesses = (Sequence) element.asExplicit();
				// The array is sized from the inner sequence, so an empty tagged sequence yields a
				// zero-length array.
				FolderAccess[] folderAccesses = new FolderAccess[oFolderAccesses.size()];
				for (int j = 0; j < oFolderAccesses.size(); j++) {
					Sequence oFolderAccess = (Sequence) oFolderAccesses.getElement(j);
					folderAccesses[j] = decodeFolderAccess(oFolderAccess);
				}
				result.setFolderAccesses(folderAccesses);
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 3) {
				// Notes are gathered in a list and then turned into an array. An empty inner
				// sequence gives a zero-length array, and an absent tag 3 leaves the notes unset.
				List<Note> notes = new LinkedList<Note>();
				Sequence oNotes = (Sequence) element.asExplicit();
				for (int j = 0; j < oNotes.size(); j++) {
					Sequence oNote = (Sequence) oNotes.getElement(j);
					Note note = decodeNote(oNote);
					notes.add(note);
				}
				result.setNotes(notes.toArray(new Note[0]));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 4) {
				result.setStatus(decodeFolderStatus((Sequence) element.asExplicit()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 5) {
				result.setSortTypeId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 6) {
				result.setSortOrderTypeId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			// This last block does not advance the index, because nothing is read after it. Any
			// further elements are ignored.
			if (element.getTagNumber() == 7) {
				Sequence oSharedAccesses = (Sequence) element.asExplicit();
				for (int j = 0; j < oSharedAccesses.size(); j++) {
					Sequence oAccess = (Sequence) oSharedAccesses.getElement(j);
					// Entries are added one at a time through addSharedAccess instead of being set
					// as a whole list.
					result.addSharedAccess(decodeSharedAccess(oAccess));
				}
			}
		}
		
		return result;
	}

	/**
	 * Seven fixed fields, then at most one tagged grantee. A user ID under tag 0 takes precedence;
	 * a group ID under tag 1 is written only when there is no user ID; with neither, there is no
	 * eighth element.
	 */
	public static Sequence encodeFolderAccess(FolderAccess o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getFolderId())));
		result.addElement(AsnBoolean.valueOf(o.getCanRead()));
		result.addElement(AsnBoolean.valueOf(o.getCanWrite()));
		result.addElement(AsnBoolean.valueOf(o.getCanDelete()));
		result.addElement(AsnBoolean.valueOf(o.getAccepted()));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		result.addElement(AsnBoolean.valueOf(o.getIsPublic()));
		if (null != o.getSecSignId())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getSecSignId()), 0, false));
		else if (null != o.getSecSignIdGroupId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSecSignIdGroupId())), 1, false));
		
		return result;
	}

	/**
	 * Unlike the other decoders, this one reads fields at fixed indices 0 to 6, so it relies on
	 * exactly the seven leading fields that encodeFolderAccess writes. Each boolean is boxed
	 * before it is stored.
	 */
	public static FolderAccess decodeFolderAccess(Sequence o) throws ParseException {
		FolderAccess result = new FolderAccess();
		result.setFolderId(Long.valueOf(((AsnInteger) o.getElement(0)).toBigInteger().longValue()));
		result.setCanRead(Boolean.valueOf(((AsnBoolean) o.getElement(1)).getValue()));
		result.setCanWrite(Boolean.valueOf(((AsnBoolean) o.getElement(2)).getValue()));
		result.setCanDelete(Boolean.valueOf(((AsnBoolean) o.getElement(3)).getValue()));
		result.setAccepted(Boolean.valueOf(((AsnBoolean) o.getElement(4)).getValue()));
		result.setDateCreated(((AsnTime) o.getElement(5)).getDate());
		result.setIsPublic(Boolean.valueOf(((AsnBoolean) o.getElement(6)).getValue()));
		// The eighth element is optional. A tag other than 0 or 1 falls through the switch and
		// leaves both grantee fields unset without raising an error.
		if (o.size() > 7) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(7);
			Asn1Object target = element.asExplicit();
			switch (element.getTagNumber()) {
			case 0:
				result.setSecSignId(target.toString());
				break;
			case 1:
				result.setSecSignIdGroupId(((AsnInteger) target).toBigInteger().longValue());
				break;
			}
		}
		
		return result;
	}

	/**
	 * Writes five fixed fields and optional parts under tags 0 to 9 in ascending order, matching
	 * the probe order of decodeDocument. A ParseException from a shared access that has no target
	 * propagates out of this method.
	 */
	public static Sequence encodeDocument(SdeDocument o) throws ParseException {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getContentLength())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getFolderId())));
		result.addElement(new AsnPrintableString(o.getName()));
		if (null != o.getSenderSecSignId())
			result.addElement(new DERTaggedObject((new AsnPrintableString(o.getSenderSecSignId())), 0, false));
		if (null != o.getSdeMessageId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSdeMessageId())), 1, false));
		if (null != o.getDateDeleted())
			result.addElement(new DERTaggedObject((new AsnTime(o.getDateDeleted(), true)), 2, false));
		// When a flags object exists, both booleans are always written, tag 3 before tag 4.
		// decodeDocument still accepts either one appearing alone.
		DocumentFlags flags = o.getFlags();
		if (null != flags) {
			result.addElement(new DERTaggedObject((AsnBoolean.valueOf(flags.getIsMarked())), 3, false));
			result.addElement(new DERTaggedObject((AsnBoolean.valueOf(flags.getIsRead())), 4, false));
		}
		List<SharedAccess> sharedAccesses = o.getSharedAccesses();
		if (null != sharedAccesses) {
			Sequence tempSequence = new Sequence(true);
			for (SharedAccess access : sharedAccesses)
				tempSequence.addElement(encodeSharedAccess(access));
			result.addElement(new DERTaggedObject(tempSequence, 5, false));
		}
		Note[] notes = o.getNotes();
		if (null != notes) {
			Sequence tempSequence = new Sequence(true);
			for (Note note : notes)
				tempSequence.addElement(encodeNote(note));
			result.addElement(new DERTaggedObject(tempSequence, 6, false));
		}
		if (null != o.getBaseSdeDocumentId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getBaseSdeDocumentId())), 7, false));
		if (null != o.getSortOrder())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSortOrder())), 8, false));
        // Only the document hash bytes of the hash-signature object are sent. decodeDocument
        // rebuilds the object from these bytes and the document's own ID.
        if (null != o.getHashSig())
            result.addElement(new DERTaggedObject(new OctetString(o.getHashSig().getDocumentHash().getBytes()), 9, false));
		
		return result;
	}

	/**
	 * Uses the same probe walk as decodeFolder. Each optional block consumes the current element
	 * only when its tag matches, so absent parts are skipped and an element with an unexpected tag
	 * stays unread until the method returns.
	 */
	public static SdeDocument decodeDocument(Sequence o) throws ParseException {
		SdeDocument result = new SdeDocument();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		result.setContentLength(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setFolderId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setName(o.getElement(i++).toString());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setSenderSecSignId(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				result.setSdeMessageId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 2) {
				result.setDateDeleted(((AsnTime) element.asExplicit()).getDate());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 3) {
				// Tag 3 creates a fresh flags object holding only isMarked. The tag 4 block below
				// reuses that object when it exists, so both flags end up together, and creates a
				// new one when tag 3 was absent.
				DocumentFlags flags = new DocumentFlags();
				flags.setIsMarked(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				result.setFlags(flags);
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 4) {
				DocumentFlags flags = result.getFlags();
				if (null == flags)
					flags = new DocumentFlags();
				flags.setIsRead(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				result.setFlags(flags);
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 5) {
				Sequence oSharedAccesses = (Sequence) element.asExplicit();
				for (int j = 0; j < oSharedAccesses.size(); j++) {
					Sequence oAccess = (Sequence) oSharedAccesses.getElement(j);
					// Each nested sequence is decoded with decodeSharedAccess and appended. A
					// ParseException from any entry aborts decoding of the whole document.
					result.addSharedAccess(decodeSharedAccess(oAccess));
				}
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 6) {
				List<Note> notes = new LinkedList<Note>();
				Sequence oNotes = (Sequence) element.asExplicit();
				for (int j = 0; j < oNotes.size(); j++) {
					Sequence oNote = (Sequence) oNotes.getElement(j);
					Note note = decodeNote(oNote);
					notes.add(note);
				}
				result.setNotes(notes.toArray(new Note[0]));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 7) {
				result.setBaseSdeDocumentId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 8) {
				// The sort order is narrowed to int here, keeping only its low 32 bits.
				result.setSortOrder(((AsnInteger) element.asExplicit()).toBigInteger().intValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
            // The hash block comes last and does not advance the index, so any later elements are
            // ignored.
            if (element.getTagNumber() == 9) {
                byte[] documentHash = null;
                try {
                    documentHash = ((OctetString) element.asExplicit()).getValue();
                } catch (IOException e) {
                    // A decoding failure is only logged. The DocHashSig is still attached, with a
                    // ByteKey built from a null hash.
                    Logger.logExceptionWithMessage(e, "Cannot decode document hash");
                }
                // The new DocHashSig takes the document ID already read from the first fixed
                // field, which links the hash to this document without the ID being sent twice.
                DocHashSig hashSig = new DocHashSig();
                hashSig.setDocumentHash(new ByteKey(documentHash));
                hashSig.setSdeDocumentId(result.getId());
                result.setHashSig(hashSig);
			}
		}
		
		return result;
	}

	/**
	 * Six fixed fields, then optional parts under tags 0 to 6 in ascending order. This method
	 * declares no checked exception, because receivers are written as plain ID strings rather than
	 * through a coder that can fail.
	 */
	public static Sequence encodeMessage(SdeMessage o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		result.addElement(new AsnPrintableString(o.getSenderSecSignId()));
		// A null notify mode is written as 0 and a null informed flag as false, so both fixed
		// slots always exist. After decoding, these nulls cannot be told apart from an explicit 0
		// or false.
		if (o.getNotifySenderMode() != null) {
			result.addElement(new AsnInteger(BigInteger.valueOf(o.getNotifySenderMode())));
		} else {
			result.addElement(new AsnInteger(BigInteger.valueOf(0)));
		}
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getFolderId())));
		if (o.getSenderIsInformed() != null) {
			result.addElement(AsnBoolean.valueOf(o.getSenderIsInformed()));
		} else {
			result.addElement(AsnBoolean.valueOf(false));
		}
		if (null != o.getSubject())
			result.addElement(new DERTaggedObject((new AsnPrintableString(o.getSubject())), 0, false));
		// The text-note bytes are interpreted as UTF-8 and sent as a printable string, and
		// decodeMessage turns the string back into UTF-8 bytes. Only valid UTF-8 content comes
		// back byte for byte.
		if (null != o.getTextNote())
			result.addElement(new DERTaggedObject((new AsnPrintableString(new String(
				o.getTextNote(), StandardCharsets.UTF_8))), 1, false));
		if (null != o.getInReplyToMsgId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getInReplyToMsgId())), 2, false));
		if (null != o.getDateDeleted())
			result.addElement(new DERTaggedObject((new AsnTime(o.getDateDeleted(), true)), 3, false));
		MessageFlags flags = o.getFlags();
		if (null != flags) {
			result.addElement(new DERTaggedObject((AsnBoolean.valueOf(flags.getIsMarked())), 4, false));
			result.addElement(new DERTaggedObject((AsnBoolean.valueOf(flags.getIsRead())), 5, false));
		}
		// Only each receiver's ID is sent. Any other receiver fields are not part of this encoding
		// and are absent after decoding.
		MessageReceiver[] receivers = o.getReceivers();
		if (null != receivers) {
			Sequence tempSequence = new Sequence(true);
			for (MessageReceiver receiver : receivers)
				tempSequence.addElement(new AsnPrintableString(receiver.getRcvSecSignId()));
			result.addElement(new DERTaggedObject(tempSequence, 6, false));
		}
		
		return result;
	}

	/**
	 * Decodes in the same order that encodeMessage writes. Unlike most decoders here, it is strict
	 * about leftovers: once tags 0 to 5 have been probed, any remaining element must carry tag 6,
	 * or a ParseException is thrown.
	 */
	public static SdeMessage decodeMessage(Sequence o) throws ParseException {
		SdeMessage result = new SdeMessage();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		result.setSenderSecSignId(o.getElement(i++).toString());
		result.setNotifySenderMode(((AsnInteger) o.getElement(i++)).toBigInteger().intValue());
		result.setFolderId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setSenderIsInformed(Boolean.valueOf(((AsnBoolean) o.getElement(i++)).getValue()));
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setSubject(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				result.setTextNote(element.asExplicit().toString().getBytes(StandardCharsets.UTF_8));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 2){
				result.setInReplyToMsgId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 3) {
				result.setDateDeleted(((AsnTime) element.asExplicit()).getDate());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 4) {
				MessageFlags flags = new MessageFlags();
				flags.setIsMarked(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				result.setFlags(flags);
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 5) {
				MessageFlags flags = result.getFlags();
				if (null == flags)
					flags = new MessageFlags();
				flags.setIsRead(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				result.setFlags(flags);
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 6) {
				Sequence oReceivers = (Sequence) element.asExplicit();
				// The receiver array is attached to the message before it is filled. Each slot
				// then gets a new MessageReceiver holding only the ID text taken from the
				// element's string form.
				MessageReceiver[] receivers = new MessageReceiver[oReceivers.size()];
				result.setReceivers(receivers);
				for (int j = 0; j < receivers.length; j++) {
					receivers[j] = new MessageReceiver();
					Asn1Object oReceiver = oReceivers.getElement(j);
					receivers[j].setRcvSecSignId(oReceiver.toString());
				}
			} else {
				// Reached when an element remains whose tag is not 6. Examples are a tag that
				// arrived out of ascending order, such as a 2 after a 4, or a tag this decoder
				// does not know.
				throw new ParseException("Message component has the tag " 
					+ element.getTagNumber() + ".", 0);
			}
		}
		
		return result;
	}

	/**
	 * Three fixed fields, then optional parts under tags 0 to 4 in ascending order. Attached
	 * documents are encoded in full by encodeDocument, not by ID.
	 */
	public static Sequence encodeDraft(MessageDraft o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		result.addElement(new AsnPrintableString(o.getSenderSecSignId()));
		if (null != o.getSubject())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getSubject()), 0, false));
		// Uses the same UTF-8 byte-to-string conversion as message text notes, so only valid UTF-8
		// round-trips unchanged.
		if (null != o.getTextNote()) {
			String userNotes = new String(o.getTextNote(), StandardCharsets.UTF_8);
			result.addElement(new DERTaggedObject(new AsnPrintableString(userNotes), 1, false));
		}
		if (null != o.getSdeMessageId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSdeMessageId())), 2, false));
		DraftReceiver[] receivers = o.getReceivers();
		if (null != receivers) {
			Sequence oReceivers = new Sequence(true);
			for (DraftReceiver receiver : receivers)
				oReceivers.addElement(new AsnPrintableString(receiver.getRcvSecSignId()));
			result.addElement(new DERTaggedObject(oReceivers, 3, false));
		}
		SdeDocument[] docs = o.getSdeDocuments();
		if (null != docs) {
			Sequence oDocuments = new Sequence(true);
			for (SdeDocument doc : docs)
				try {
					oDocuments.addElement(encodeDocument(doc));
				} catch (ParseException e) {
					throw new IllegalStateException("Cannot encode document: " + e.getMessage());
				}
			result.addElement(new DERTaggedObject(oDocuments, 4, false));
		}
		
		return result;
	}

	/**
	 * Probes tags 0 to 2 leniently, then becomes strict: whatever element remains at the receivers
	 * step must carry tag 3, and whatever remains after that must carry tag 4, or a ParseException
	 * is thrown.
	 */
	public static MessageDraft decodeDraft(Sequence o) throws ParseException {
		MessageDraft result = new MessageDraft();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		result.setSenderSecSignId(o.getElement(i++).toString());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0){
				result.setSubject(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				result.setTextNote(element.asExplicit().toString().getBytes(StandardCharsets.UTF_8));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 2) {
				result.setSdeMessageId(Long.valueOf(((AsnInteger) element.asExplicit()).toBigInteger().longValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if(element.getTagNumber() == 3) {
				Sequence oReceivers = (Sequence) element.asExplicit();
				DraftReceiver[] receivers = new DraftReceiver[oReceivers.size()];
				result.setReceivers(receivers);
				// The index is advanced before the receivers are filled in, so the documents block
				// sees the next element.
				i++;
				for (int j = 0; j < receivers.length; j++) {
					receivers[j] = new DraftReceiver();
					Asn1Object oReceiver = oReceivers.getElement(j);
					receivers[j].setRcvSecSignId(oReceiver.toString());
					// Every decoded receiver gets receiver type 1, because the encoding carries
					// only the ID.
					receivers[j].setReceiverTypeId(Integer.valueOf(1));
				}
			} else {
				// Thrown for any remaining element whose tag is not 3. For example, a draft
				// encoded with documents but a null receivers array puts tag 4 here, so decoding
				// stops at this point instead of reaching the documents block.
				throw new ParseException("Receivers component has the tag " 
					+ element.getTagNumber() + ".", 0);
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 4) {
				Sequence oDocuments = (Sequence) element.asExplicit();
				// Each attached document is decoded in full with decodeDocument into an array
				// sized from the inner sequence. A failure in any document aborts decoding of the
				// draft.
				SdeDocument[] documents = new SdeDocument[oDocuments.size()];
				result.setSdeDocuments(documents);
				for (int j = 0; j < documents.length; j++) {
					Sequence oDocument = (Sequence) oDocuments.getElement(j);
					documents[j] = decodeDocument(oDocument);
				}
			} else {
				// Thrown when an element remains after the receivers whose tag is not 4.
				throw new ParseException("Attached Docs component has the tag " 
					+ element.getTagNumber() + ".", 0);
			}
		}
		
		return result;
	}

	/**
	 * Seven fixed fields: limits and current usage for storage and document count, the two
	 * transfer size limits, and the limit-reached flag. An optional concurrent-upload count
	 * follows under tag 0.
	 */
	public static Sequence encodeUsageQuota(StorageQuota o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getStorageLimit())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getStorageUsed())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getDocumentLimit())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getDocumentCount())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getMaxUploadSize())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getMaxDownloadSize())));
		result.addElement(AsnBoolean.valueOf(o.isLimitReached()));
		if (null != o.getConcurrentUploads()) {
			result.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(o.getConcurrentUploads())), 0, false));
		}
		
		return result;
	}
	
	/**
	 * Reads the seven fixed fields in the encoder's order. The concurrent-upload count stays unset
	 * when it is absent or when the trailing element carries a different tag.
	 */
	public static StorageQuota decodeUsageQuota(Sequence o) throws ParseException {
		StorageQuota result = new StorageQuota();
		int i = 0;
		result.setStorageLimit(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setStorageUsed(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDocumentLimit(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDocumentCount(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setMaxUploadSize(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setMaxDownloadSize(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setLimitReached(((AsnBoolean) o.getElement(i++)).getValue());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if(element.getTagNumber() == 0) {
				long concurrentUpLoad = ((AsnInteger) element.asExplicit()).toBigInteger().longValue();
				result.setConcurrentUploads(Long.valueOf(concurrentUpLoad));
			}
		}
		
		return result;
	}

	/**
	 * The ID is mandatory. The display name (tag 0) and the contact (tag 1) are optional, and the
	 * contact is nested as a complete encodeUserProfile sequence.
	 */
	public static Sequence encodeAddressBookEntry(AddressBookEntry o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnPrintableString(o.getSecSignId()));
		if (null != o.getDisplayName())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getDisplayName()), 0, false));
		if (null != o.getContact())
			result.addElement(new DERTaggedObject(encodeUserProfile(o.getContact()), 1, false));
		
		return result;
	}

	public static AddressBookEntry decodeAddressBookEntry(Sequence o) throws ParseException {
		AddressBookEntry result = new AddressBookEntry();
		int i = 0;

		result.setSecSignId(o.getElement(i++).toString());
		
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setDisplayName(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				// The nested profile goes through the full decodeUserProfile walk. As the last
				// block, this does not advance the index.
				result.setContact(decodeUserProfile((Sequence) element.asExplicit()));
			}
		}
		
		return result;
	}

	/**
	 * Writes the ID followed by optional settings, each under its own tag, in ascending order from
	 * 0 to 44. Tags 2, 5, 8, 14, 17, 20, 23 and 26 to 29 are never written by this method,
	 * although the decoder makes room for them.
	 */
	public static Sequence encodeUserProfile(UserProfile o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnPrintableString(o.getSecSignId()));
		if (null != o.getChangeCredentialsText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getChangeCredentialsText()), 0, false));
		// Boxed Booleans are written only when non-null. A null setting is therefore absent from
		// the encoding and decodes back to null, not false.
		if (null != o.getChangeCredentialsEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getChangeCredentialsEnabled().booleanValue()), 1, false));
		if (null != o.getDeleteUserText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getDeleteUserText()), 3, false));
		if (null != o.getDeleteUserEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getDeleteUserEnabled().booleanValue()), 4, false));
		if (null != o.getResetPasswordText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getResetPasswordText()), 6, false));
		if (null != o.getResetPasswordEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getResetPasswordEnabled().booleanValue()), 7, false));
		if (null != o.getSignOnText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getSignOnText()), 9, false));
		if (null != o.getSignOnEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getSignOnEnabled().booleanValue()), 10, false));
		if (null != o.getSignOnFailedEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getSignOnFailedEnabled().booleanValue()), 11, false));
		if (null != o.getReleasePasswordText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getReleasePasswordText()), 12, false));
		if (null != o.getReleasePasswordEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getReleasePasswordEnabled().booleanValue()), 13, false));
		if (null != o.getReleasePasswordFailedText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getReleasePasswordFailedText()), 15, false));
		if (null != o.getReleasePasswordFailedEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getReleasePasswordFailedEnabled().booleanValue()), 16, false));
		if (null != o.getReleaseDeviceText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getReleaseDeviceText()), 18, false));
		if (null != o.getReleaseDeviceEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getReleaseDeviceEnabled().booleanValue()), 19, false));
		if (null != o.getReleaseDeviceFailedText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getReleaseDeviceFailedText()), 21, false));
		if (null != o.getReleaseDeviceFailedEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getReleaseDeviceFailedEnabled().booleanValue()), 22, false));
		if (null != o.getBlockedText())
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getBlockedText()), 24, false));
		if (null != o.getBlockedEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getBlockedEnabled().booleanValue()), 25, false));
		if (null != o.getNotificationsEnabled())
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getNotificationsEnabled().booleanValue()), 30, false));
		if (null != o.getClearNotification()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getClearNotification().booleanValue()), 31, false));
		}
		if (null != o.getTrashSde()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getTrashSde().booleanValue()), 32, false));
		}
		if (null != o.getEmptyTrashWhenClosing()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getEmptyTrashWhenClosing().booleanValue()), 33, false));
		}
		if (null != o.getTrashSigg()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getTrashSigg().booleanValue()), 34, false));
		}
		if (null != o.getEmptyTrashWhenDeleting()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getEmptyTrashWhenDeleting().booleanValue()), 35, false));
		}
		if (null != o.getTrashAutoEmpty()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getTrashAutoEmpty().booleanValue()), 36, false));
		}
		if (null != o.getTrashAutoMove()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getTrashAutoMove().booleanValue()), 37, false));
		}
		if (null != o.getClearHistory()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getClearHistory().booleanValue()), 38, false));
		}
		if (null != o.getClearMsgHistory()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getClearMsgHistory().booleanValue()), 39, false));
		}
		if (null != o.getClearDocHistory()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getClearDocHistory().booleanValue()), 40, false));
		}
		if (null != o.getClearTrashAutomatically()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getClearTrashAutomatically().booleanValue()), 41, false));
		}
		if (null != o.getEmptyTrashAutomatically()) {
			result.addElement(new DERTaggedObject(AsnBoolean.valueOf(o.getEmptyTrashAutomatically().booleanValue()), 42, false));
		}
		// The interval is sent as text rather than as an integer, and it decodes back to a String.
		if (null != o.getClearTrashInterval()) {
			result.addElement(new DERTaggedObject(new AsnPrintableString(o.getClearTrashInterval()), 43, false));
		}
		// The timestamp is the highest tag and the last element written. The decoder does not
		// advance past it.
		if (null != o.getTimestamp())
			result.addElement(new DERTaggedObject((new AsnTime(o.getTimestamp(), true)), 44, false));
		
		return result;
	}

	/**
	 * Uses the same ascending probe as the other decoders, with one block for every tag from 0 to
	 * 44. An element whose tag is lower than the current probe, such as a tag 1 arriving after tag
	 * 3, is never consumed. Every later block then sees that same element and matches nothing, so
	 * the rest of the profile is dropped without any error.
	 */
	public static UserProfile decodeUserProfile(Sequence o) throws ParseException {
		UserProfile result = new UserProfile();
		int i = 0;
		result.setSecSignId(o.getElement(i++).toString());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setChangeCredentialsText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				result.setChangeCredentialsEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		// Tags 2, 5, 8, 14, 17, 20, 23 and 26 to 29 are skipped without reading a value.
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 2){
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 3) {
				result.setDeleteUserText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 4) {
				result.setDeleteUserEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 5){
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 6) {
				result.setResetPasswordText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 7) {
				result.setResetPasswordEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 8){
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 9) {
				result.setSignOnText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 10){
				result.setSignOnEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 11) {
				result.setSignOnFailedEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 12) {
				result.setReleasePasswordText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 13){
				result.setReleasePasswordEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 14) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 15){
				result.setReleasePasswordFailedText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 16) {
				result.setReleasePasswordFailedEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 17) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 18){
				result.setReleaseDeviceText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 19) {
				result.setReleaseDeviceEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 20) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 21){
				result.setReleaseDeviceFailedText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 22) {
				result.setReleaseDeviceFailedEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 23) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 24){
				result.setBlockedText(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 25) {
				result.setBlockedEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 26) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 27){
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 28) {
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 29){
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 30) {
				result.setNotificationsEnabled(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 31){
				result.setClearNotification(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 32) {
				result.setTrashSde(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 33) {
				result.setEmptyTrashWhenClosing(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 34) {
				result.setTrashSigg(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 35) {
				result.setEmptyTrashWhenDeleting(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 36) {
				result.setTrashAutoEmpty(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 37) {
				result.setTrashAutoMove(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 38) {
				result.setClearHistory(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 39) {
				result.setClearMsgHistory(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 40) {
				result.setClearDocHistory(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 41) {
				result.setClearTrashAutomatically(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 42) {
				result.setEmptyTrashAutomatically(Boolean.valueOf(((AsnBoolean) element.asExplicit()).getValue()));
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 43) {
				result.setClearTrashInterval(element.asExplicit().toString());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			// This final block does not advance the index, so elements after the timestamp are
			// ignored.
			if (element.getTagNumber() == 44) {
				result.setTimestamp(((AsnTime) element.asExplicit()).getDate());
			}
		}
		
		return result;
	}

	/**
	 * Three fixed fields. The folder ID and the document ID are independently optional, so a note
	 * can carry both, either one or neither.
	 */
	public static Sequence encodeNote(Note o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnTime(o.getDateCreated(), true));
		result.addElement(new AsnPrintableString(o.getOwnerSecSignId()));
		if (null != o.getFolderId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getFolderId())), 0, false));
		if (null != o.getSdeDocumentId())
			result.addElement(new DERTaggedObject(
				new AsnInteger(BigInteger.valueOf(o.getSdeDocumentId())), 1, false));
		// Unlike message text, note text is written as raw octets, so any byte content round-trips
		// unchanged.
		if (null != o.getTextNote()) {
			result.addElement(new DERTaggedObject(new OctetString(o.getTextNote()), 2, false));
		}
		
		return result;
	}

	public static Note decodeNote(Sequence o) throws ParseException {
		Note result = new Note();
		int i = 0;
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setDateCreated(((AsnTime) o.getElement(i++)).getDate());
		result.setOwnerSecSignId(o.getElement(i++).toString());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setFolderId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 1) {
				result.setSdeDocumentId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
				i++;
			}
		}
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if(element.getTagNumber() == 2) {
                try {
                    result.setTextNote(((OctetString) element.asExplicit()).getValue());
                } catch (IOException e) {
                    // A failure to read the text octets is only traced. The note is still
                    // returned, with its text left unset.
                    Logger.logTrace("Can't decode Note: " + e.getMessage());
                }
			}
		}
		
		return result;
	}

	/**
	 * The order value selects the subtype: 0 casts the object to FolderStatusHstry and 1 to
	 * DocStatusHstry, so a mismatched subclass raises ClassCastException. Any other order value
	 * writes only the common fields.
	 */
	public static Sequence encodeStatusHistory(StatusHstry o) {
		Sequence result = new Sequence(true);
		// Written first so that decodeStatusHistory can choose the subclass before it reads
		// anything else.
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getOrder())));
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getId())));
		result.addElement(new AsnPrintableString(o.getStatus()));
		result.addElement(new AsnTime(o.getChangedAt(), true));
		result.addElement(new AsnPrintableString(o.getName()));
		if (null != o.getComment())
			result.addElement(new DERTaggedObject((new AsnPrintableString(o.getComment())), 0, false));
		// The subtype's mandatory IDs follow the optional comment as untagged positional integers.
		// The decoder must therefore probe for tag 0 before it reads them.
		if (o.getOrder() == 0) {
			result.addElement(new AsnInteger(BigInteger.valueOf(((FolderStatusHstry) o).getFolderId())));
			result.addElement(new AsnInteger(BigInteger.valueOf(((FolderStatusHstry) o).getChangedBy())));
			// The folder target uses tag 2, and tag 1 is not used. Document history uses tag 2 for
			// the message ID and tag 3 for the target folder.
			if (null != ((FolderStatusHstry) o).getTargetFolderId())
				result.addElement(new DERTaggedObject(
					new AsnInteger(BigInteger.valueOf(((FolderStatusHstry) o).getTargetFolderId())), 2, false));
		}
		else if (o.getOrder() == 1) {
			result.addElement(new AsnInteger(BigInteger.valueOf(((DocStatusHstry) o).getSdeDocumentId())));
			result.addElement(new AsnInteger(BigInteger.valueOf(((DocStatusHstry) o).getFolderId())));
			result.addElement(new AsnInteger(BigInteger.valueOf(((DocStatusHstry) o).getChangedBy())));
			if (null != ((DocStatusHstry) o).getSdeMessageId())
				result.addElement(new DERTaggedObject(
					new AsnInteger(BigInteger.valueOf(((DocStatusHstry) o).getSdeMessageId())), 2, false));
			if (null != ((DocStatusHstry) o).getTargetFolderId())
				result.addElement(new DERTaggedObject(
					new AsnInteger(BigInteger.valueOf(((DocStatusHstry) o).getTargetFolderId())), 3, false));
		}

		return result;
	}

	/**
	 * Type 0 builds a FolderStatusHstry and every other value builds a DocStatusHstry, but subtype
	 * fields are read only for types 0 and 1. For example, type 5 yields a DocStatusHstry holding
	 * only the common fields.
	 */
	public static StatusHstry decodeStatusHistory(Sequence o) throws ParseException {
		StatusHstry result;
		int i = 0;
		long type = ((AsnInteger) o.getElement(i++)).toBigInteger().longValue();
		if (type == 0)
			result = new FolderStatusHstry();
		else
			result = new DocStatusHstry();
		result.setId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
		result.setStatus(o.getElement(i++).toString());
		result.setChangedAt(((AsnTime) o.getElement(i++)).getDate());
		result.setName(o.getElement(i++).toString());
		if (o.size() > i) {
			DERTaggedObject element = (DERTaggedObject) o.getElement(i);
			if (element.getTagNumber() == 0) {
				result.setComment(element.asExplicit().toString());
				i++;
			}
		}
		// For folder history, the folder ID and the changed-by value are mandatory positional
		// integers. The target folder follows only under tag 2, and an element with any other tag
		// is ignored.
		if (type == 0) {
			((FolderStatusHstry) result)
				.setFolderId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
			((FolderStatusHstry) result)
				.setChangedBy(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
			if (o.size() > i) {
				DERTaggedObject element = (DERTaggedObject) o.getElement(i);
				if (element.getTagNumber() == 2)
				((FolderStatusHstry) result)
					.setTargetFolderId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
			}
		} else if (type == 1) {
			((DocStatusHstry) result)
				.setSdeDocumentId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
			((DocStatusHstry) result)
				.setFolderId(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
			((DocStatusHstry) result)
				.setChangedBy(((AsnInteger) o.getElement(i++)).toBigInteger().longValue());
			// For document history, tag 2 is consumed before tag 3 is probed, so either one or
			// both may appear, provided they come in that order.
			if (o.size() > i) {
				DERTaggedObject element = (DERTaggedObject) o.getElement(i);
				if (element.getTagNumber() == 2){
					((DocStatusHstry) result)
						.setSdeMessageId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
					i++;
				}
			}
			if (o.size() > i) {
				DERTaggedObject element = (DERTaggedObject) o.getElement(i);
				if (element.getTagNumber() == 3)
					((DocStatusHstry) result)
						.setTargetFolderId(((AsnInteger) element.asExplicit()).toBigInteger().longValue());
			}
		}
		
		return result;
	}

	/**
	 * Two fixed elements, the change date and then the name. decodeFolderStatus reads them back by
	 * position.
	 */
	public static Sequence encodeFolderStatus(FolderStatus o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnTime(o.getStatusChangeDate(), true));
		result.addElement(new AsnPrintableString(o.getName()));
		
		return result;
	}

	/**
	 * Reads exactly two elements by position and declares no ParseException. Extra elements are
	 * ignored, and a wrong element type raises ClassCastException.
	 */
	public static FolderStatus decodeFolderStatus(Sequence o) {
		FolderStatus result = new FolderStatus();
		int i = 0;
		result.setStatusChangeDate(((AsnTime) o.getElement(i++)).getDate());
		result.setName(o.getElement(i).toString());
		
		return result;
	}

	/**
	 * Encodes the user certificate into an ASN.1 sequence.
	 * 
	 * @param o The user certificate.
	 * @return The encoded sequence.
	 */
	public static Sequence encodeCertificate(UserCertificate o) {
		Sequence result = new Sequence(true);
		result.addElement(new AsnInteger(BigInteger.valueOf(o.getCertificateTypeId())));
		result.addElement(new AsnTime(o.getValidNotBefore(), true));
		result.addElement(new AsnTime(o.getValidNotAfter(), true));
		result.addElement(new AsnPrintableString(o.getSerialNumber()));
		result.addElement(new AsnPrintableString(o.getSubjectCommonName()));
		result.addElement(new AsnPrintableString(o.getIssuerCommonName()));
		// The certificate bytes are written last as an octet string. Everything before them is a
		// fixed positional field, and there are no optional tags.
		result.addElement(new OctetString(o.getCertificate()));
		
		return result;
	}
}
