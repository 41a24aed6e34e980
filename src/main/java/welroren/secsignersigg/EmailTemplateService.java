package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.EMailGroup;

/**
 * Reads the email templates (email groups) that workflows refer to by their email template id.
 */
@ServiceComponent
public class EmailTemplateService {
   @InjectDependency
   private RequestContext context;
   @InjectDependency
   private Connection connection;

   public EmailTemplateService() {
   }

   /**
    * Returns the theme texts and colours of the email group with the given id, in the language of
    * the current request, with the organisation defaults filled in.
    */
   public ContactData getTemplate(Long emailGroupId) throws SQLException, ServiceException {
      // A null id is rejected before any query.
      if (emailGroupId == null) {
         throw new ServiceException("Cannot get email template. The email template id is null.");
      }
      EMailGroup filter = new EMailGroup();
      filter.setId(emailGroupId);
      List<EMailGroup> groups = new EMailGroupDao(this.context, null).findByExample(filter, this.connection);
      if (groups.isEmpty()) {
         throw new ServiceException("Did not find an email template with ID '" + emailGroupId + "'.");
      }
      // Only the first match is used.
      EMailGroup group = groups.get(0);
      // The language comes from the request locale; the group's own organisation supplies the
      // defaults.
      return EMailGroupDao.getTheme(group, this.context.getLocale().getLanguage(), group.getOrgId(), this.context, this.connection);
   }
}
