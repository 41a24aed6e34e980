/*
 * Declares a read-only administrator group: each REST method it grants is a list, details,
 * configuration or statistic getter.
 */
package welroren.secsignersigg;

/**
 * Reads the users, groups, sessions, schedules and server settings without changing them.
 */
public class ViewAdminSetup extends DefaultUserGroup
{
    public ViewAdminSetup()
    {
        // getUserList and getUserDetails are granted twice, once on User and once on SecSignId, so
        // both sets of user records can be read. getStatistic is granted as well, although the
        // description does not name statistics.
        super( "View Administrator",
            "View Administrator",
            "Read access to users, user groups, sessions, schedules and the server configuration",
            "welroren.secsignid.rest.v1.User.getUserList",
            "welroren.secsignid.rest.v1.User.getUserDetails",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupList",
            "welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
            "welroren.secsignid.rest.v1.SecSignId.getUserList",
            "welroren.secsignid.rest.v1.SecSignId.getUserDetails",
            "welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
            "welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails",
            "welroren.secsignid.rest.v1.Schedule.getServerScheduleList",
            "welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails",
            "welroren.secsignid.rest.v1.ServerConfiguration.getServerConfiguration",
            "welroren.secsignid.rest.v1.Statistic.getStatistic" );
    }
}
