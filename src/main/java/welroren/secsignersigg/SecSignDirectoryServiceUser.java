/*
 * Represents a local user by user id plus an optional profile, and passes a null login name to the
 * base class. Each accessor returns an empty Optional when no profile was found. Otherwise it
 * returns an Optional of one profile field, which is itself empty when that field is null.
 */
package welroren.secsignersigg;

import java.util.Optional;

import welroren.user.bo.IdProfile;

public class SecSignDirectoryServiceUser extends AbstractDirectoryServiceUser {

	private Long userId;
	private IdProfile profile;

	public SecSignDirectoryServiceUser(DirectoryGroupSource userGroup, Long userId, IdProfile profile) {
		super(userGroup, null);
		this.userId = userId;
		this.profile = profile;
	}

	@Override
	public Optional<String> getLoginName() {
		if(profile == null) {
			return Optional.empty();
		}
		else {
			return Optional.ofNullable(profile.getEmailAddress());
		}
	}

	@Override
	public Optional<String> getDisplayName() {
		if(profile == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.ofNullable(profile.getFirstName());
		}
	}

	@Override
	public Optional<String> getEmail() {
		if(profile == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.ofNullable(profile.getLastName());
		}
	}
	
	@Override
	public Optional<String> getDn() {
		if(profile == null)
		{
			return Optional.empty();
		}
		else
		{
			return Optional.ofNullable(profile.getTitle());
		}
	}

}
