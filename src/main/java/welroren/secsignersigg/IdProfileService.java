/*
 * Contract for finding user profiles by user name, e-mail or SecSignID, reading and writing
 * profile data per user ID, and building short or detailed text labels for user IDs. findIdProfile
 * declares no checked exceptions; DefaultIdProfileService logs failures there and returns null.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public interface IdProfileService {
    IdProfile findIdProfile(String secSignIDOrEmail, Long orgId);

    IdProfile getIdProfileByUserName(String userName, Long orgId, boolean merge) throws SecSignerException, SecResultException;

    IdProfile getIdProfileBySecSignId(SecSignID secSignID) throws SecResultException;

    boolean hasUserIdFlag(Long userIdId, int flag) throws SecSignerException;

    void setProfileData(Long userIdId, ProfileData profileData) throws SecResultException;
    ProfileData getProfileData(Long userIdId) throws SecResultException;
    String getUserIdLabel(Long userIdId) throws SQLException, SecResultException, SecSignerException;
    String getUserIdLabelDetailed(Long userIdId) throws SQLException, SecResultException, SecSignerException;

    IdProfile getCurrentIdProfile() throws SecSignerException, SQLException, SecResultException;
}
