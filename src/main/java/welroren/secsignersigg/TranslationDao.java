package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

/**
 * Can be used to
 * <ul>
 * <li>create localized Text instances (which refer to multiple SecTranslations)
 * <li>fetch translations for a certain text (or for a set of texts by using a QBE pattern)
 * <li>insert or replace translations of a text instance
 * <li>delete the translation for a text
 * </ul>
 */
public class TranslationDao extends BaseDao<SecTranslation>
{

  /**
   * Maps the stored numeric language ID back to its code. The ID must be set, because intValue()
   * is called on it.
   */
  public static String getLanguageCode(SecTranslation item)
  {
    return LanguageDao.getLanguageCode(item.getLanguageId().intValue());
  }

  public TranslationDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SecTranslation createBo()
  {
    return new SecTranslation();
  }



  /**
   * Fetches the translation of one text instance according to the desired language. If no such translation exists, an exception
   * is thrown. <br> Uses {@link LanguageDao#getLanguageId(java.lang.String)} to transform the language into int.
   *
   * @param textId   the ID of the desired text instance
   * @param language the code of the language to be returned
   * @param conn     connection used for fetching SecTranslation
   * @return a translation for this text in the desired language
   * @throws ServiceException   if no translation or more than one translation for the language exists in the database
   * @throws SQLException if a database operation fails
   */
  public String findTranslation(Long textId, String language, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    // Same as the four-argument form with required = true: a missing or duplicate translation
    // throws.
    return findTranslation(textId, language, true, conn);
  }

  /**
   * Fetches the translation of one text instance according to the desired language. <br> Uses {@link LanguageDao#getLanguageId(java.lang.String)} to
   * transform the language into int.
   *
   * @param textId      the ID of the desired text instance
   * @param language    the code of the language to be returned
   * @param required    if {@code true} and there is no such translation in the DB, an exception is thrown
   * @param conn        connection used for fetching SecTranslation
   * @return a translation for this text in the desired language, or null if there is none and the required flag is false
   * @throws ServiceException   if required and there is no translation found for the specified language, or if more than one translation found for the specified language
   * @throws SQLException if a database operation fails
   */
  public String findTranslation(Long textId, String language, boolean required, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textId, "Cannot get translation for text. textid is null.");
    int languageId = LanguageDao.getLanguageId(language);
    final SecTranslation bo = new SecTranslation();
    bo.setTextId(textId);
    bo.setLanguageId(Long.valueOf(languageId));
    List<SecTranslation> resultList = findByExample(bo, conn);
    // When not required, duplicates are not reported; the first row returned is used, so the
    // result depends on query order.
    if (!required)
    {
      if (resultList.isEmpty())
      {
        return null;
      }
      else
      {
        return resultList.get(0).getText();
      }
    }
    if (resultList.isEmpty())
    {
      throw new ServiceException("Error while fetching translation: no results found for " + bo);
    }
    else if (resultList.size() > 1)
    {
      throw new ServiceException("Error while fetching translation: more than one result found for " + bo);
    }
    else
    {
      return resultList.get(0).getText();
    }
  }


  @Override
  public void save(BusinessObject bo, java.sql.Connection conn) throws LengthLimitException, ServiceException, java.sql.SQLException
  {
    // The trailing false is the only change from the inherited save path; a LengthLimitException
    // from it is wrapped by the callers in this class.
    super.saveBoFlagged(bo, conn, false);
  }

  /**
   * Creates a localized Text instance for the specified map of texts: ID for the Text instance
   * is created (not just fetched from an existing record), and new translation records are
   * added (one record for each entry in the map) to refer to the Text instance.
   * <br>
   * This method does not allow to check if the text is already available in the DB: The returned instance
   * will always be new.
   *
   * @param textInLang a map in that each key-value:
   *                   <ul>
   *                   <li>key is a language code
   *                   <li>value is the text in that language
   *                   </ul>
   * @param conn       the connection used for insert the translations
   * @return the created Text instance with ID
   * @throws ServiceException    if a ID could not be created for the new Text; or if a translation cannot be inserted
   * @throws SQLException if connection or a database operation fails
   */
  public Text createText(Map<String, String> textInLang, java.sql.Connection conn) throws SecSignerException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textInLang, "Cannot create text instance. Map is null.");

    // The Text row is created first, so its ID exists before any translation refers to it.
    TextService textService = new TextService(context, session);
    Text instance = textService.createText(conn);
    {
      Long id = instance.getId();
      // If one insert fails, the Text and any translations already inserted stay on the
      // connection; rolling back is up to the caller's transaction.
      insertTranslations(id, textInLang, conn);
    }
    return instance;

  }

  /**
   * Inserts one row per map entry without deleting old rows first. Calling it twice for the same
   * text and language adds a second row, which makes the required findTranslation throw. An empty
   * map inserts nothing.
   */
  private final void insertTranslations(Long textId, Map<String, String> textInLang, final Connection conn) throws ServiceException, SQLException
  {
    for (Map.Entry<String, String> entry : textInLang.entrySet())
    {
      String text = entry.getValue();
      int languageId = LanguageDao.getLanguageId(entry.getKey());
      SecTranslation bo = new SecTranslation();
      bo.setTextId(textId);
      bo.setLanguageId(Long.valueOf(languageId));
      bo.setText(text);
      try
      {
        save(bo, conn);
      } catch (LengthLimitException ex)
      {
        // A LengthLimitException is rewrapped as ServiceException; SQLException passes through
        // unchanged.
        throw new ServiceException("Cannot insert translation:" + ex.getMessage(), ex);
      }
    }

  }

  /**
   * Method for getting a translation map for a text instance that holds the translation of a text in multiple languages. Each
   * entry in the map returned by this method has a key in that the language according to {@link LanguageDao} is represented.
   *
   * @param textId the ID of the translated text
   * @param conn   database connection used for fetching records
   * @return map with translations for a certain text in all available languages
   * @throws ServiceException   if no translation is found for the ID
   * @throws SQLException if connection or a database operation fails
   */
  public Map<String, String> findTranslationMap(Long textId, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    // The textId is not checked for null here, unlike the other finders.
    final SecTranslation pattern = new SecTranslation();
    pattern.setTextId(textId);
    List<SecTranslation> resultList = findByExample(pattern, conn);
    if (resultList.isEmpty())
    {
      throw new ServiceException("Error while fetching translations: no results found for " + pattern);
    }
    else
    {
      Map<String, String> resultMap = new java.util.HashMap<>();
      resultList.forEach((item) ->
      {
        // If two rows share a language, the later row overwrites the earlier one in the map.
        resultMap.put(getLanguageCode(item), item.getText());
      });
      return resultMap;
    }
  }
    

  /**
   * Returns a 2 dimensional map containing the TranslationMaps for a collection of tex IDs. Relations between IDs and the TranslationMaps
   * can be obtained by the first key (which are the text IDs).
   *
   * @param textIds the collection of text IDs
   * @param conn    java.sql.Connection used for reading the translation list
   * @return 2 dimensional text translation map according to the specified text IDs
   * @throws ServiceException   if the QBE pattern cannot be set, or if a single ID is given and no translation is found for it
   * @throws SQLException if connection or a database operation fails
   */
  public Map<Long, Map<String, String>> findTranslationsMap(Collection<Long> textIds, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
      // An empty or null collection gives an empty map with no query.
      if (CollectionUtils.isEmpty(textIds))
      {
        return Collections.emptyMap();
      }
      // With exactly one ID this delegates to findTranslationMap, which throws when nothing is
      // found. With several IDs, missing texts are simply absent from the result. Callers see
      // different behaviour for the same missing ID.
      if (textIds.size() == 1)
      {
          Long textId = CollectionUtils.first(textIds);
          return Collections.singletonMap(textId, findTranslationMap(textId, conn));
      }
    SecTranslation pattern = new SecTranslation();
    try
    {
      // Condition code 12 is applied to the whole ID collection, so all texts are read in one
      // query.
      pattern.addCondition("textId", 12, textIds);
    } catch (DatabaseException ex)
    {
      throw new ServiceException("Cannot set QBE pattern to get translations: " + ex.getMessage(), ex);
    }
    List<SecTranslation> resultList = findByExample(pattern, conn);
    if (resultList.isEmpty())
    {
      return Collections.emptyMap();
    }
    else
    {
      Map<Long, Map<String, String>> resultMap = new java.util.HashMap<>();
      resultList.forEach((item) ->
        {
          // Groups rows by text ID. A duplicate language within one text keeps the last row.
          Map<String, String> res = resultMap.computeIfAbsent(item.getTextId(), (Long t) -> new java.util.HashMap<>());
          res.put(getLanguageCode(item), item.getText());
        });
      return resultMap;
    }
  }

  /**
   * Inserts translations for the specified Text instance, one record for each entry of the map.
   * <br> In contrast to other insert methods of DAOs, this method does not insert
   * one object, but a map of translations.
   *
   * @param textId     the ID of the translated text
   * @param trans_data a map that represents the translations: Each entry stands for a translation in a certain language
   * @param conn       the connection used for insert each translation
   * @throws ServiceException   if a translation cannot be inserted
   * @throws SQLException if connection or a database operation fails
   */
  public void saveTranslations(Long textId, Map<String, String> trans_data, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textId, "Cannot add translations. TextId is null.");
    insertTranslations(textId, trans_data, conn);
  }

  /**
   * Saves a trnaslation for a certain text instance in a specified language. If there is already a translation for this text in this
   * language, the record is replaced with the new given translation.
   *
   * @param textId   the ID of the Text instance
   * @param language the language of the translation
   * @param text     translation of the text in the specified language
   * @param conn     database connection used for adding the record
   * @throws ServiceException   if the translation cannot be inserted
   * @throws SQLException if connection or a database operation fails
   */
  public void saveTranslation(Long textId, String language, String text, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textId, "Cannot add translation for a certain language. TextId is null.");
    java.util.Objects.requireNonNull(language, "Cannot add translation for a certain language. Accepted language is null.");
    // Delete then insert, so at most one row per language remains afterwards. Both steps use the
    // same connection, and atomicity depends on the caller's transaction.
    deleteTranslation(textId, language, conn);

    int languageId = LanguageDao.getLanguageId(language);
    final SecTranslation bo = new SecTranslation();
    bo.setTextId(textId);
    bo.setLanguageId(Long.valueOf(languageId));
    bo.setText(text);
    try
    {
      save(bo, conn);
    } catch (LengthLimitException ex)
    {
      throw new ServiceException("Cannot insert translation for textId '" + textId + "': " + ex.getMessage(), ex);
    }
  }

  /**
   * Deletes the translations of the given Text instance. This operation should be used with great care!
   *
   * @param textId the ID of the translated text whose translations shall all be deleted
   * @param conn   the connection wa can be used for the deletion of all translations of this Text instance
   * @return long the count of translation records that have been deleted
   * @throws ServiceException   if deletion fails
   * @throws SQLException if connection or a database operation fails
   */
  public long deleteTranslations(Long textId, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textId, "Cannot delete translation. TextId is null.");
    SecTranslation pattern = new SecTranslation();
    pattern.setTextId(textId);
    // The pattern holds only textId, so it matches every language of that text. The returned count
    // comes from insertBo.
    return insertBo(pattern, conn);
  }

  /**
   * Deletes one translation for a text. The text is specified by its ID, the translation is identified by its language. All translations
   * of a text can be deleted by {@link #deleteTranslations(java.lang.Long, java.sql.Connection)}.
   *
   * @param textId   the ID of the translated text
   * @param language the language of the translation that shall be deleted
   * @param conn     the connection used for deletion of the translation record
   * @return long the count of translation records that have been deleted
   * @throws ServiceException   if deleting fails
   * @throws SQLException if connection or a database operation fails
   */
  public long deleteTranslation(Long textId, String language, java.sql.Connection conn) throws ServiceException, java.sql.SQLException
  {
    java.util.Objects.requireNonNull(textId, "Cannot delete translation for a certain language. TextId is null.");
    java.util.Objects.requireNonNull(language, "Cannot delete translation for a certain language. Accepted language is null.");

    int languageId = LanguageDao.getLanguageId(language);
    final SecTranslation pattern = new SecTranslation();
    pattern.setTextId(textId);
    pattern.setLanguageId(Long.valueOf(languageId));
    // The pattern matches textId and languageId together, so only that language's rows are
    // affected.
    return insertBo(pattern, conn);
  }

}
