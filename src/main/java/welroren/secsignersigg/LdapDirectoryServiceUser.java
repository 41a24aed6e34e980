/*
 * An LDAP directory user, created from its source and login name, adding nothing to the base
 * class.
 */
package welroren.secsignersigg;

public class LdapDirectoryServiceUser extends AbstractDirectoryServiceUser
{
	public LdapDirectoryServiceUser(DirectoryGroupSource userGroup, String loginName) 
	{
		super(userGroup, loginName);
	}
}
