/*
 * Holds a person's name parts, e-mail with its verified flag, organisation name and unit, title,
 * birth details, nationality and gender type id, together with arrays of contacts, id cards and
 * organisations. Scalar values are named in attributeNames and returned by defAttributes; the
 * three arrays are not. Contacts can be set as a whole or grown one at a time with addContact, and
 * getContact searches them by id, so both work on the same contacts array. Array getters and
 * setters hand over the array reference itself, so changes a caller makes to its elements show in
 * this object.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.bo.Contact;
import welroren.bo.Org;
import welroren.secsignersigg.BusinessObject;

public class Person extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Lists only the scalar fields; contacts, idCards and orgs are arrays and have no entry.
     */
    private static final String[] attributeNames = {
        "lastName",
        "firstName",
        "email",
        "organizationName",
        "organizationUnit",
        "title",
        "birthFamilyName",
        "nationality",
        "birthDate",
        "birthPlace",
        "middleName",
        "genderTypeId",
        "emailAddressVerifd",
    };

    protected String lastName;
    protected String firstName;
    protected String email;
    protected String organizationName;
    protected String organizationUnit;
    /**
     * Null until set or until the first addContact; may hold null entries, which getContact skips.
     */
    protected Contact[] contacts;
    protected String title;
    protected String birthFamilyName;
    protected String nationality;
    protected Date birthDate;
    protected String birthPlace;
    protected String middleName;
    protected Long genderTypeId;
    protected IdCard[] idCards;
    protected Org[] orgs;
    protected Boolean emailAddressVerifd;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(String organizationUnit) {
        this.organizationUnit = organizationUnit;
    }

    public Contact[] getContacts() {
        return contacts;
    }

    public void setContacts(Contact[] contacts) {
        this.contacts = contacts;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBirthFamilyName() {
        return birthFamilyName;
    }

    public void setBirthFamilyName(String birthFamilyName) {
        this.birthFamilyName = birthFamilyName;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public Long getGenderTypeId() {
        return genderTypeId;
    }

    public void setGenderTypeId(Long genderTypeId) {
        this.genderTypeId = genderTypeId;
    }

    public IdCard[] getIdCards() {
        return idCards;
    }

    public void setIdCards(IdCard[] idCards) {
        this.idCards = idCards;
    }

    public Org[] getOrgs() {
        return orgs;
    }

    public void setOrgs(Org[] orgs) {
        this.orgs = orgs;
    }

    public Boolean getEmailAddressVerifd() {
        return emailAddressVerifd;
    }

    public void setEmailAddressVerifd(Boolean emailAddressVerifd) {
        this.emailAddressVerifd = emailAddressVerifd;
    }

    /**
     * Appends by copying into an array one longer, so each call copies every existing entry: with
     * two contacts the new array has length 3 and the new one sits at index 2. Nothing rejects a
     * null contact or a duplicate, and an array passed earlier to setContacts is replaced, not
     * changed.
     */
    public void addContact(Contact contact) {
        if (contacts == null) {
            contacts = new Contact[] { contact };
        } else {
            Contact[] c = new Contact[contacts.length + 1];
            System.arraycopy(contacts, 0, c, 0, contacts.length);
            c[contacts.length] = contact;
            contacts = c;
        }
    }

    /**
     * @return the contact with the given id, or null
     */
    public Contact getContact(Long contactId) {
        // A null id or no contacts gives null at once; otherwise the first entry whose id matches
        // wins, so with duplicates the later ones are never returned.
        if (contacts != null && contactId != null) {
            for (Contact contact : contacts) {
                // Ids are compared with equals, so two distinct Long objects of the same value
                // still match.
                if (contact != null && contactId.equals(contact.getId())) {
                    return contact;
                }
            }
        }
        return null;
    }
}
