/*
 * Default user group granting the REST v1 rights to list, read, create, update and delete both
 * e-mail template groups and e-mail templates; with ten right names, hasDataProcessRights expects
 * exactly ten process access rows for this group.
 */
package welroren.secsignersigg;

public class EMailPatternAdminGroup extends DefaultUserGroup
{
    /**
     * Package-private, so instances are created inside this package, as listDefaultGroups does.
     */
    EMailPatternAdminGroup()
    {
        super( "EMail Pattern Administrator",
            "50012715",
            "50012716",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup",

            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
            "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate",
            "welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate",
            "welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate" );

    }
}
