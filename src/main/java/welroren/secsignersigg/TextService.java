package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Text;

/**
 * Manages Text rows and their per-language translations, which are kept in a separate DAO.
 */
public class TextService extends BaseDao<Text>
{
	private final TranslationDao translations;

	/**
	 * Instantiates a new text service.
	 *
	 * @param context the context
	 * @param session the session
	 */
	public TextService(final RequestContext context, final DaoConfig session)
	{
		super(context, session);

		// One translation DAO per service, sharing the same context and session.
		translations = new TranslationDao(context, session);
	}

	@Override
	protected Text createBo()
	{
		return new Text();
	}

	/**
	 * A null ID is passed straight to the base lookup without a check.
	 */
	public Text getText(final Long textId, final Connection connection) throws SQLException, SecSignerException
	{
		return getById(textId, connection);
	}

	/**
	 * Creates the text.<p>
	 * Use {@link #addTranslation(Long, java.util.Map, Connection)} to add some or all translations.<br>
	 * It is possible to create and add the translations in one step using {@link #createTextWithTranslations(java.util.Map, Connection)}
	 *
	 * @param connection the database connection
	 * @return the text
	 * @throws SecSignerException  in case of an exception
	 */
	public Text createText(final Connection connection) throws SecSignerException
	{
		final Text newText = new Text();

		try {
			// The text is inserted without any translations; its ID is only known after the
			// insert.
			save(newText, connection);
		}
		catch (SecSignerException | SQLException | BoException m) {
			// All failures, including SQLException, are rethrown as SecSignerException, so callers
			// never see SQLException from here.
			throw new SecSignerException("Cannot insert new text instance: " + m.getMessage(), m);
		}

		return newText;
	}

	/**
	 * Creates a text and adds translations.<p>
	 * The translations map must be defined with languages (as two character string). If a language is not added,
	 * it can be added later using {@link #addTranslation(Long, java.util.Map, Connection) }.
	 *
	 * @param translations the translations, defined as a map with keys representing the language (2-character string) and the value the translation
	 * @param connection the database connection
	 * @return the created text
	 * @throws SecSignerException in case of an errors
	 * @throws SQLException in case of a database exception
	 */
	public Text createTextWithTranslations(final Map<String, String> translations, final Connection connection)
			throws SecSignerException, SQLException
	{
		// This is not atomic by itself: if the translations fail, the text row stays unless the
		// caller rolls back the connection.
		final Text text = createText(connection);

		addTranslation(text.getId(), translations, connection);

		return text;
	}

	/**
	 * Add multiple translations to an existing text.
	 *
	 * @param textId the text ID
	 * @param translations the translations. Must be defined as a map with languages as key. The value is the translated text.
	 * @param connection the database connection
	 * @throws SecSignerException in case of an error
	 * @throws SQLException in case of a database exception
	 */
	public void addTranslation(final Long textId, final Map<String, String> translations, final Connection connection)
			throws SecSignerException, SQLException
	{
		// Throws NullPointerException, not SecSignerException, for a null ID.
		Objects.requireNonNull(textId, "Cannot add translation for text. TextId is null.");

		this.translations.saveTranslations(textId, translations, connection);
	}

	/**
	 * Delete text and all its translations.
	 *
	 * @param textId the text ID
	 * @param connection the database connection
	 * @throws SecSignerException in case of an error
	 * @throws SQLException in case of a database exception
	 */
	public void deleteText(final Long textId, final Connection connection) throws SecSignerException, SQLException
	{
		Objects.requireNonNull(textId, "Cannot delete translation for text. TextId is null.");

		// Translations are removed before the text row, so the text is never deleted while
		// translations still point to it.
		translations.deleteTranslations(textId, connection);

		final Text text = new Text();
		text.setId(textId);

		try {
			deleteByBo(text, connection);
		}
		catch (final LengthLimitException m) {
			throw new SecSignerException("Cannot delete text with ID '" + textId + "': " + m.getMessage(), m);
		}
	}

	/**
	 * Updates or changes the text translations.
	 * <p>
	 * <b>Note:</b> This operation is destructive!<br>
	 * 				All translations are deleted and new ones added.
	 * @param textId the text ID
	 * @param translations the translations. Must be defined as a map with languages as key. The value is the translated text.
	 * @param connection the database connection
	 * @throws SecSignerException in case of an error
	 * @throws SQLException in case of a database exception
	 */
	public void updateTranslation(final Long textId, final Map<String, String> translations, final Connection connection)
			throws SecSignerException, SQLException
	{
		Objects.requireNonNull(textId, "Cannot update translation for text. TextId is null.");

		// Delete and save run on the same connection; if saving fails, the old translations are
		// gone unless the caller rolls back.
		this.translations.deleteTranslations(textId, connection);
		this.translations.saveTranslations(textId, translations, connection);
	}

}
