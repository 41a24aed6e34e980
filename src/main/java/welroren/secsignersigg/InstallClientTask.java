package welroren.secsignersigg;

/**
 * Reads and removes the tasks of the client installation.
 */
public class InstallClientTask extends DefaultUserGroup
{
    public InstallClientTask()
    {
        // The two method names cover reading and deleting the client installation tasks.
        super( "Install Client",
            "Install Client",
            "Reads and removes the tasks of the client installation",
            "welroren.secsignid.rest.v1.Task.getTaskList",
            "welroren.secsignid.rest.v1.Task.deleteTask" );
    }
}
