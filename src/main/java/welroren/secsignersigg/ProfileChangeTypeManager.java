/*
 * Data access for profile change types, plus a static describeType that maps type id 1 to "Mobile
 * Phone Number" and every other id to "Unknown".
 */
package welroren.secsignersigg;

import welroren.user.bo.ProfileChangeTyp;

public class ProfileChangeTypeManager extends BaseDao<ProfileChangeTyp> {

    public ProfileChangeTypeManager(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected ProfileChangeTyp createBo() {
        return new ProfileChangeTyp();
    }

    public static String describeType(final int profileChangeTypeId) {
        if (profileChangeTypeId == 1) {
            return "Mobile Phone Number";
        }
        return "Unknown";
    }
}
