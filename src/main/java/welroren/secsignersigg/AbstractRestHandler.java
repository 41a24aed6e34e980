package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the REST handlers. A handler resolves the texts of forms and fields it hands out
 * (FormDao, FieldDao, FormInstanceService) in the language of its request.
 */
public abstract class AbstractRestHandler extends RestRequest implements ValueResolver
{
  /**
   * @return the translation of the text with the given ID in the language of this request, or
   *         null if the text has no translation in that language
   */
  @Override
  public String resolve(Long textId, RequestContext ctx, Connection con) throws SecSignerException {
    try {
      // The language is this request's, so one text can resolve differently for two requests.
      return new TranslationDao(ctx, getIdentityProvider()).findTranslation(textId, getLanguage(), false, con);
    } catch (SQLException e) {
      // A database error becomes a ServiceException that names the text ID; the SQLException stays
      // its cause.
      throw new ServiceException("Cannot translate text with ID " + textId + ": " + e.getMessage(), e);
    }
  }
}
