package welroren.secsignersigg;

public class AzureAdDirectoryServiceUser extends AbstractDirectoryServiceUser {

    /**
     * Sets the directory service to the one passed in.
     */
    public AzureAdDirectoryServiceUser(UserGroup2 directoryService, String emailAddress) {
	// setzt den DirectoryService auf den der mitgegeben wird-
	super(directoryService, emailAddress);
    }

}
