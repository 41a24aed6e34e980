/*
 * Extends SecPKIResponse with a list of Contact entries exposed through one getter and setter.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.bo.Contact;
import welroren.secpki.api.SecPKIResponse;

public class ContactListResponse extends SecPKIResponse {

	private static final long serialVersionUID = 100007L;

	/**
	 * Stays null until setContacts is called; the getter returns the very list that was set.
	 */
	private List<Contact> contacts;



	public ContactListResponse() {
		super();
	}

	public ContactListResponse(int e, String em) {
		super(e, em);
	}

	public List<Contact> getContacts() {
		return this.contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}
}
