/*
 * Specializes BaseDao for ContactType business objects; createBo gives the base class a new, empty
 * ContactType.
 */
package welroren.secsignersigg;

import welroren.bo.ContactType;

public class ContactTypeDao extends BaseDao<ContactType> {

    public ContactTypeDao(final RequestContext context, final DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ContactType createBo() {
        return new ContactType();
    }
}
