package welroren.secsignersigg;

import java.util.Optional;

/**
 * A generic interface for an entry in a directory service of any type used for
 * users.
 */

public interface DirectoryUser {

    /**
     * Getters return Optional because a directory entry may lack any of these attributes.
     */
    Optional<String> getLoginName();

    Optional<String> getDisplayName();

    void setLoginName(String loginname);

    Optional<String> getEmail();

    void setDisplayName(String displayName);

    Optional<String> getDn();

}
