package welroren.secsignersigg;

public class AzureAdDirectoryServiceUser extends AbstractDirectoryServiceUser {

    /**
     * Sets the directory service to the one passed in.
     */
    public AzureAdDirectoryServiceUser(DirectoryGroupSource directoryService, String emailAddress) {
	// setzt den DirectoryService auf den der mitgegeben wird-
	super(directoryService, emailAddress);
    }

}
