/*
 * Data access for contact entries. It reads one contact by id, or all contacts of a person through
 * listBy on the PERSONID column. A static helper reports which contact fields are null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.bo.Contact;

/**
 * Business logic for a contact entry of a person.
 *
 */
public class ContactBl extends BaseDao<Contact> {

    public ContactBl(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    public List<Contact> getContactsByPersonId(Long personId, Connection con) throws SQLException, SecSignerException {
        return listBy(personId, "PERSONID", con);
    }

    public Contact getContact(Long contactId, Connection con) throws SQLException, SecSignerException {
        return getById(contactId, con);
    }

    @Override
    protected Contact createBo() {
        return new Contact();
    }
    
    /**
     * Returns the names of the null fields in a fixed order, and an empty list when every checked
     * field is set. A null contact throws NullPointerException.
     */
    public static List<String> getMissingFields(Contact contact) {
        // Example: a contact with only telNr and city set yields [orgID, co, address1, address2,
        // zipCode, state, countryID].
        List<String> fields = new ArrayList<>();
        if (contact.getPersonId() == null) {
            fields.add("orgID");
        }
        if (contact.getTelNr() == null) {
            fields.add("telNr");
        }
        if (contact.getCo() == null) {
            fields.add("co");
        }
        if (contact.getAddress1() == null) {
            fields.add("address1");
        }
        if (contact.getAddress2() == null) {
            fields.add("address2");
        }
        if (contact.getZipCode() == null) {
            fields.add("zipCode");
        }
        if (contact.getCity() == null) {
            fields.add("city");
        }
        if (contact.getState() == null) {
            fields.add("state");
        }
        if (contact.getContactId() == null) {
            fields.add("countryID");
        }
        
        return fields;
    }

}
