package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;
import welroren.secsignersigg.UserProfile;

/**
 * Hiermit verwaltet der Benutzer (ownerSecSignId) seine Kontakte
 */
public class AddressBookEntry extends BusinessObject {
	
	/**
	 * serial version uid
	 */
    private static final long serialVersionUID = 100004L;

    /**
     * @category attributes
     */
    private String ownerSecSignId;
    
    /**
     * @category attributes
     */
    private String secSignId;
    
    /**
     * @category attributes
     */
    private String note;
    
    /**
     * @category attributes
     */
    private Boolean validatedByOwner;
    
    /**
     * contact
     */
    private UserProfile contact; // Note: derived attribute for mobile portal
    
    /**
     * @category attributes
     */
    private static final String[] attributeNames = {
    	"OwnerSecSignId", "SecSignId", "validatedByOwner", "note",
    };
    
    /**
     * Checks stop at the first failure. The owner and contact ids are required and at most 255
     * characters, the flag is required, and the note is optional but also at most 255.
     */
    @Override
    public void validate() throws LengthLimitException {
        String ownerSecSignId = this.getOwnerSecSignId();
        if (ownerSecSignId == null)
        	throw new LengthLimitException(this,
        			"OwnerSecSignId",
        			BoErrorType.REQUIRED);
        // Reached only with a non-null owner; exactly 255 characters passes.
        if (ownerSecSignId.length() > 255)
        	throw new LengthLimitException(this,
        			"OwnerSecSignId",
        			BoErrorType.TOO_LONG);
        
        String contactSecSignId = this.getSecSignId();
        if (contactSecSignId == null)
        	throw new LengthLimitException(this,
        			"SecSignId",
        			BoErrorType.REQUIRED);
        if (contactSecSignId.length() > 255)
        	throw new LengthLimitException(this,
        			"SecSignId",
        			BoErrorType.TOO_LONG);
        
        // Only null fails; false is a valid value.
        if(this.getValidatedByOwner() == null) {
        	throw new LengthLimitException(this,
        			"ValidatedByOwner",
        			BoErrorType.REQUIRED);
        }
        
        String note = this.getNote();
        // A null note is allowed. Only a non-null note is length-checked.
        if (note != null && note.length() > 255)
        	throw new LengthLimitException(this,
        			"Note",
        			BoErrorType.TOO_LONG);
    }
    
    /**
     * Gibt die SecSignId des Benutzers zurueck, zu dem dieser AddressbookEntry
     * gehoert, oder fuer den er angelegt wurde.
     * 
     * @return die SecSignId des Abook-Owners.
     */
	public String getOwnerSecSignId() {
		return ownerSecSignId;
	}
	
	/**
	 * Setter fuer die SecSignId des Ownerusers, zu dem dieser Abook-Eintrag gehoert.
	 * 
	 * @param ownerSecSignId die Zeichenkette, die den Ownernamen beinhaltet.
	 */
	public void setOwnerSecSignId(String ownerSecSignId) {
		this.ownerSecSignId = ownerSecSignId;
	}
	
	public String getSecSignId() {
		return secSignId;
	}
	
	public void setSecSignId(String secSignId) {
		this.secSignId = secSignId;
	}
	
	/**
	 * Gibt das Validationsflag des Abook-Eintrags zurueck. Dies ist korrekt,
	 * wenn der Abook-Eintrag vom Abook-Owner bestaetigt wurde und somit im
	 * Abook-Bestand seine Gueltigkeit hat.
	 * 
	 * @return das Validationsflag
	 */
	public Boolean getValidatedByOwner() {
		return validatedByOwner;
	}
	
	public void setValidatedByOwner(Boolean validatedByOwner) {
		this.validatedByOwner = validatedByOwner;
	}
	
	/**
	 * Getter fuer die optionale Notiz, die zum diesem Eintrag im Abook
	 * gespeichert ist. Diese Methode kann eine null-Referenz liefern, das waere der
	 * Fall, wenn fuer den entsprechenden Eintrag keine Notiz vorhanden ist.
	 * 
	 * @return die Notiz
	 */
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	/**
	 * The contact is derived for the mobile portal. It is not in attributeNames, so it is not part
	 * of the attribute set.
	 */
	public UserProfile getContact() {
		return contact;
	}
	
	public void setContact(UserProfile contact) {
		this.contact = contact;
	}
	
	/**
	 * Identity is the owner plus the contact id, so each owner has at most one entry per contact.
	 */
	@Override
	public String getIdName() {
		return "ownerSecSignId,secSignId";
	}
	
    @Override
    public boolean isPersistent() {
    	return false;
    }
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }
    
    /**
     * Prints "owner, contact", and prints "null" for any field that is not set.
     */
    @Override
    public String toString() {
    	return ownerSecSignId + ", " + secSignId;
    }

    /**
     * The name the owner shows for the contact; derived attribute for mobile portal, not persisted.
     */
    private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
