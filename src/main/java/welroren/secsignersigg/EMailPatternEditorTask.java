/*
 * Hands DefaultUserGroup a fixed name, title, description and five REST method names, which list
 * and read accessible e-mail template groups and list, read and update e-mail templates.
 */
package welroren.secsignersigg;

/**
 * Edits the e-mail patterns of the e-mail template groups the user may access.
 */
public class EMailPatternEditorTask extends DefaultUserGroup
{
    /**
     * Takes no arguments, so every instance carries the same texts and method names.
     */
    public EMailPatternEditorTask()
    {
        super( "EMail Pattern Editor",
            "EMail Pattern Editor",
            "Edits the e-mail patterns of the accessible e-mail template groups",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList",
            "welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails",
            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList",
            "welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails",
            "welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate" );
    }
}
