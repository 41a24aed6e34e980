/*
 * Data access for persons: inserting, loading with optional related data, storing a person again
 * together with its children, and lookup by user id. Reads start from getById and, on request,
 * attach contacts with country data, id cards and orgs through other data access classes that
 * share this object's context and session. update stores the person first and then writes the
 * contacts, id cards and org links it carries, using the id the person holds after that insert.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Contact;
import welroren.bo.Country;
import welroren.bo.Org;
import welroren.user.bo.IdCard;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;
import welroren.user.bo.WorksFor;

public class PersonDao extends BaseDao<Person>
{

  public PersonDao (@NotNull RequestContext context, @NotNull DaoConfig session)
  {
    super(context, session);
  }/* ----- end of method PersonDao::PersonDao ----- */



  /**
   * Creates a new instance of the bo.
   *
   * @return The newly created bo.
   */
  @Override
  protected Person createBo ()
  {
    return new Person();
  }/* ----- end of method PersonDao::createBo ----- */



  /**
   * A null email-verified flag is defaulted to false before the base insert, so rows inserted here
   * always have that flag set.
   */
  public void insert (@NotNull final Person person,
                      @NotNull final Connection connection)
    throws BoException,
           SecSignerException,
           SQLException
  {
    if (null == person.getEmailAddressVerifd()) {
      person.setEmailAddressVerifd(false);
    }
    super.insert(person, connection);
  }/* ----- end of method PersonDao::insert ----- */


  /**
   * Loads the bare person, without contacts, id cards or orgs; a null id gives null.
   */
  public @Nullable Person
  getPerson (@Nullable Long personId,
             @NotNull Connection conn)
    throws SQLException,
           SecSignerException
  {
    return getPersonDetails(conn, personId, false, false);
  }/* ----- end of method PersonDao::getPerson ----- */



  public @Nullable Person
  getPersonWithContacts (@NotNull final Connection conn,
                         @NotNull final Long personId,
                         final boolean withsub)
    throws SQLException,
           SecSignerException
  {
    return getPersonDetails(conn, personId, true, withsub);
  }/* ----- end of method PersonDao::getPersonWithContacts ----- */



  /**
   * wc adds contacts and id cards, and wo adds orgs; null is returned for a null id or when no
   * person has that id.
   */
  public @Nullable Person
  getPersonDetails (@NotNull final Connection conn,
                    @Nullable Long personId,
                    final boolean wc,
                    final boolean wo)
    throws SQLException,
           SecSignerException
  {
    Person person = null;
    if (null == personId) {
      Logger.logTrace("Searched person is null since the personID is null.");
      return null;
    }
    person = getById(personId, conn);
    if (null != person) {
      if (wc) {
        final ContactBl cdao = new ContactBl(super.context, super.session);
        @Nullable final CountryBl countryDao = new CountryBl(super.context, super.session);
        List<Contact> contacts = cdao.getContactsByPersonId(personId, conn);
        // The arrays are set only when a list is non-empty, so a person with no contacts or id
        // cards keeps whatever the loaded object had.
        if (!contacts.isEmpty()) {
          for (@NotNull final Contact c : contacts) {
            // The contact's contactId is used as a country id; when a country is found, its name
            // goes into displayName and its second short name into notes.
            if (c.getContactId() != null) {
              @Nullable final Country country = countryDao.getById(c.getContactId(), conn);
              if (country != null) {
                c.setDisplayName(country.getName());
                c.setNotes(country.getShortName2());
              }
            }
          }
          person.setContacts(contacts.toArray(new Contact[0]));
        }
        final IdCardDao idCardDao = new IdCardDao(super.context, super.session);
        List<IdCard> idCards = idCardDao.findByPersonId(personId, conn);
        if (!idCards.isEmpty()) {
          person.setIdCards(idCards.toArray(new IdCard[0]));
        }
      }
      if (wo) {
        List<Org> orgs = new OrgDao(super.context, super.session).getOrgsByPersonId(personId, conn);
        // Unlike contacts and id cards, orgs are set whenever the list is non-null, even when it
        // is empty.
        if (null != orgs) {
          person.setOrgs(orgs.toArray(new Org[0]));
        }
      }
    }
    return person;
  }/* ----- end of method PersonDao::getPersonDetails ----- */



  public void update (@NotNull final Person person,
                      @NotNull final Connection connection)
    throws SQLException,
           SecSignerException,
           BoException
  {

    // Stamps the current time as start date, then stores the person through this class's insert,
    // so the email flag default applies here too.
    person.setStartDate(new Date(System.currentTimeMillis()));
    insert(person, connection);
    // Read after the insert so that the children below carry the id the person holds once it is
    // stored.
    final Long personId = person.getId();

    // contacts
    final ContactBl cDao = new ContactBl(super.context, super.session);
    final Contact[] oldContacts = person.getContacts();
    int numOldCs = null == oldContacts ? 0 : oldContacts.length;

    for (int idx = 0;idx < numOldCs;idx++) {
      // Each contact is copied field by field into a new Contact tied to the person; fields not
      // copied here, such as display name and notes, are not stored.
      final var oldC = oldContacts[idx];
      var newC = new Contact();
      newC.setPersonId(personId);
      newC.setContactTypeId(oldC.getContactTypeId());
      newC.setAddress1(oldC.getAddress1());
      newC.setAddress2(oldC.getAddress2());
      newC.setZipCode(oldC.getZipCode());
      newC.setCity(oldC.getCity());
      newC.setTelNr(oldC.getTelNr());
      newC.setContactId(oldC.getContactId());
      newC.setState(oldC.getState());
      cDao.insert(newC, connection);
    }

    // id-cards
    final IdCardDao idcDao = new IdCardDao(super.context, super.session);
    final IdCard[] oldIdcards = person.getIdCards();
    int numOldICs = null == oldIdcards ? 0 : oldIdcards.length;

    for (int idx = 0; idx < numOldICs; idx++) {
      final var oldIC = oldIdcards[idx];
      // Id cards are not copied: the person's own IdCard objects get the person id and are
      // inserted as they are.
      oldIC.setPersonId(personId);
      idcDao.insert(oldIC, connection);
    }

    // orgs
    final WorksForDao wfDao = new WorksForDao(super.context, super.session);
    final Org[] oldOrgs = person.getOrgs();
    int numOldOrgs = null == oldOrgs ? 0 : oldOrgs.length;

    for (int idx = 0;idx < numOldOrgs;idx++) {
      final var oldOS = oldOrgs[idx];
      // The orgs themselves are not written; each org gets one WorksFor link that joins it to the
      // person.
      var newWF = new WorksFor();
      newWF.setPersonId(personId);
      newWF.setOrgId(oldOS.getId());
      wfDao.saveBoFlagged(newWF, connection, false);
    }
  }/* ----- end of method PersonDao::update ----- */



  /**
   * Reads the person with the given id, and its contacts when withAddress is set.
   */
  public @Nullable Person
  loadPerson (@NotNull final Connection conn,
              @NotNull final Long personId,
              final boolean withAddress)
    throws SecSignerException,
           SQLException
  {
    Person person = getById(personId, conn);
    if (null != person && withAddress) {
      // Contacts come from a list keyed on the PERSONID column; an empty list still sets an empty
      // array, unlike getPersonDetails.
      List<Contact> contacts = new ContactBl(context, session).listBy(personId, "PERSONID", conn);
      person.setContacts(contacts.toArray(new Contact[0]));
    }
    return person;
  }/* ----- end of method PersonDao::loadPerson ----- */



  public @Nullable Person
  findPersonByUserId (@NotNull final Long userIdId,
                      @NotNull final Connection conn)
    throws SecSignerException,
           SQLException,
           DatabaseException,
           AttributeNotFoundException,
           ConfigException
  {
    var userId = new UserId();
    userId.setId(userIdId);
    userId.setTableNameForNestedSelect("UserId");

    var userIdSelectList = new UserId();
    userIdSelectList.setPersonId(1L);
    userId.remove(userIdSelectList);

    var personPattern = new Person();
    personPattern.addCondition("personId", 12, userId);

    final var result = findByExample(personPattern, conn);
    int result_size = result.size();
    // No match gives null and more than one match throws, so a user id must map to at most one
    // person.
    if (result_size < 1) {
      return null;
    }
    if (result_size > 1) {
      throw new ServiceException("Found " + result_size
                                 + " Persons in the database for UserIdId "
                                 + userIdId + ".");
    }
    return result.get(0);
  }/* ----- end of method PersonDao::findPersonByUserId ----- */



}/* ----- end of class PersonDao ----- */
