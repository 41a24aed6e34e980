/*
 * Keeps named theme texts per organisation. Each row points at a Text whose translations hold the
 * display value and, optionally, at a second linked Text whose translations hold a link or
 * description. Reading an org's texts loads the rows by example and then fills both translation
 * maps from one batched TranslationDao lookup. Inserts create the Text rows through TextService
 * first and then the row pointing at them, while updates change translations in place. Deleting an
 * org's texts removes the rows, clears the two text references in OrgConfig and only then deletes
 * the Text rows.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeText;
import welroren.bo.Text;

public class OrgThemeTextDao extends BaseDao<OrgThemeText> {
	/**
	 * Creates, reads, updates and deletes the Text rows that theme texts point at, built from the
	 * same request context and config as this DAO.
	 */
	private final TextService textDao;

	public OrgThemeTextDao(RequestContext rc, DaoConfig thread) {
		super(rc, thread);
		this.textDao = new TextService(rc, thread);
	}

	@Override
	protected OrgThemeText createBo() {
		return new OrgThemeText();
	}

	/**
	 * Returns null when the org has no text of that name and throws SecSignerException when more
	 * than one row matches. Unlike findByOrgId, this method does not fill in the translation maps.
	 */
	public OrgThemeText findByNameAndOrgId(String textName, Long orgId, Connection con)
			throws SQLException, SecSignerException {
		Objects.requireNonNull(orgId, "Cannot get org theme text. OrgId is null.");
		Objects.requireNonNull(textName, "Cannot get org theme text. Text name is null.");
		OrgThemeText selectExample = new OrgThemeText();
		selectExample.setOrgId(orgId);
		selectExample.setTextName(textName);
		List<OrgThemeText> orgThemeTexts = findByExample(selectExample, con);
		if (orgThemeTexts.isEmpty()) {
			return null;
		} else if (orgThemeTexts.size() > 1) {
			throw new SecSignerException("Found " + orgThemeTexts.size()
			+ " entries in OrgThemeText for text name '"
			+ textName + "' in org '" + orgId + "'. Must be exactly!");
		}
		return orgThemeTexts.get(0);
	}

	public List<OrgThemeText> findByOrgId(Long orgId, Connection con)
			throws SQLException, SecSignerException {
		Objects.requireNonNull(orgId, "Cannot get org theme texts. OrgId is null.");
		OrgThemeText selection = new OrgThemeText();
		selection.setOrgId(orgId);
		List<OrgThemeText> orgThemeTexts = findByExample(selection, con);
		// The text IDs and link IDs of all rows go into one set with nulls dropped, so a single
		// findTranslationsMap call serves every row. Rows with (textId 5, no link) and (textId 6,
		// link 7) give {5, 6, 7}.
		Set<Long> translationIds = orgThemeTexts.stream()
				.flatMap(ott -> Stream.of(ott.getTextId(), ott.getLinkTextId()))
				.filter(Objects::nonNull).collect(Collectors.toSet());
		TranslationDao dao = new TranslationDao(context, session);
		Map<Long, Map<String, String>> translations = dao.findTranslationsMap(translationIds, con);
		for (OrgThemeText orgThemeText : orgThemeTexts) {
			// Name translations are assigned even when the lookup has no entry, which sets null.
			// Description translations are assigned only for rows that have a link text ID.
			orgThemeText.setNameTranslations(translations.get(orgThemeText.getTextId()));
			if (orgThemeText.getLinkTextId() != null) {
				orgThemeText.setDescriptionTranslations(translations.get(orgThemeText.getLinkTextId()));
			}
		}
		return orgThemeTexts;
	}

	/**
	 * Keys the org's texts, with their translations loaded, by text name.
	 */
	public Map<String, OrgThemeText> findMapByOrgId(Long orgId, Connection con)
			throws SQLException, SecSignerException {
		return indexBy(findByOrgId(orgId, con), OrgThemeText::getTextName);
	}

	/**
	 * Inserts a text with no linked translations and no text position.
	 */
	public Long insertFromMap(String textName, Map<String, String> translations,
			Long orgId, Connection con)
					throws SecSignerException, SQLException {
		return insertFromMapWithLinks(textName, translations, null, null,
				orgId, con);
	}

	/**
	 * Returns the ID of the main Text, not of the linked Text or of the theme text row. The linked
	 * Text is created only when MapHelper.isNotEmpty accepts linkedTranslations. Both Text rows
	 * are written before the theme text row, so a BoException from that insert is wrapped in
	 * SecSignerException after they already exist.
	 */
	public Long insertFromMapWithLinks(String textName, Map<String, String> translations,
			Map<String, String> linkedTranslations, Integer textPositionId, Long orgId, Connection con)
					throws SecSignerException, SQLException {
		Objects.requireNonNull(orgId, "Cannot insert theme text from map. OrgId is null.");
		Objects.requireNonNull(textName, "Cannot insert theme text from map. Text name is null.");
		Objects.requireNonNull(translations, "Cannot insert theme text from map. Theme text translations map is null.");
		Text newText = textDao.createTextWithTranslations(translations, con);
		OrgThemeText orgThemeText = new OrgThemeText();
		orgThemeText.setOrgId(orgId);
		orgThemeText.setTextName(textName);
		orgThemeText.setTextId(newText.getId());
		orgThemeText.setTextPositionId(textPositionId);
		if (MapHelper.isNotEmpty(linkedTranslations)) {
			Text linkedText = textDao.createTextWithTranslations(linkedTranslations, con);
			orgThemeText.setLinkTextId(linkedText.getId());
		}
		try {
			insert(orgThemeText, con);
		} catch (BoException e) {
			throw new SecSignerException("Cannot insert org theme text: " + e.getMessage(), e);
		}
		return newText.getId();
	}

	/**
	 * The Text with textId must exist, else SecSignerException, and its translations are updated
	 * from the given map. A given linkTextId gets its translations updated. Without one, the old
	 * link Text is deleted and the row's LinkTextId is nulled. The row's TextId and LinkTextId are
	 * not pointed at other IDs here; the update only sets a new TextPositionId or nulls
	 * attributes.
	 */
	public void updateFromMap(String textName, Long textId, Map<String, String> translations,
			Long linkTextId, Map<String, String> linkedTranslations, Integer textPositionId, Long orgId,
			Connection con)
					throws SQLException, SecSignerException {
		Objects.requireNonNull(orgId, "Cannot update theme text from map. OrgId is null.");
		Objects.requireNonNull(textName, "Cannot update theme text from map. Org theme text name is null.");
		Objects.requireNonNull(textId, "Cannot update theme text from map. TextId is null.");
		Objects.requireNonNull(translations, "Cannot update theme text from map. Theme text translations map is null.");
		OrgThemeText oldText = findByNameAndOrgId(textName, orgId, con);
		Text text = textDao.getText(textId, con);
		if (text == null) {
			throw new SecSignerException("Cannot update org theme text. Text with ID '" + textId + "' could not be found.");
		}
		// Collects the attribute names that the final update nulls instead of leaving unchanged.
		Set<String> toSetToNull = new HashSet<>();
		textDao.updateTranslation(textId, translations, con);
		if (linkTextId != null) {
			textDao.updateTranslation(linkTextId, linkedTranslations, con);
		} else {
			if (oldText.getLinkTextId() != null) {
				textDao.deleteText(oldText.getLinkTextId(), con);
			}
			toSetToNull.add("LinkTextId");
		}
		OrgThemeText selection = new OrgThemeText();
		selection.setOrgId(orgId);
		selection.setTextName(textName);
		OrgThemeText updateValues = new OrgThemeText();
		// A null position clears the stored one instead of keeping it.
		if (textPositionId != null) {
			updateValues.setTextPositionId(textPositionId);
		} else {
			toSetToNull.add("TextPositionId");
		}
		// The selected attributes are set to null by the update
		if (!toSetToNull.isEmpty()) {
			updateValues.setSelectedAttributes(toSetToNull.toArray(new String[0]));
		}
		try {
			updateBo(updateValues, selection, con);
		} catch (BoException e) {
			throw new SecSignerException("Cannot update org theme text from map: " + e.getMessage(), e);
		}
	}

	public void deleteByOrgId(Long orgId, Connection con)
			throws SQLException, SecSignerException {
		Objects.requireNonNull(orgId, "Cannot delete org theme texts. OrgId is null.");
		// The rows are read before deletion because their Text IDs are needed to delete the Text
		// rows afterwards.
		List<OrgThemeText> orgThemeTexts = findByOrgId(orgId, con);
		OrgThemeText selection = new OrgThemeText();
		selection.setOrgId(orgId);
		long deletedVal = delete(selection, con);
		Logger.logTrace("Deleted " + deletedVal + " entries in OrgThemeText for org with ID '" + orgId + "'.");
		// The deleted count must match the rows read. For example, 3 found but 2 deleted throws,
		// with the rows already deleted by then.
		if (deletedVal != orgThemeTexts.size()) {
			throw new SecSignerException("Deleted " + deletedVal + " entries in OrgThemeText for org with ID '"
					+ orgId + "' but found " + orgThemeTexts.size() + " texts for that org.");
		}
		// Reset references in OrgConfig first, then delete the texts
		OrgConfigDao orgDao = new OrgConfigDao(context, session);
		OrgConfig conditions = new OrgConfig();
		conditions.setOrgId(orgId);
		OrgConfig toNull = new OrgConfig();
		// Nulls serviceNameId and userEntityNameId on this org's OrgConfig rows, the two
		// references that getConfigKeyForTextId compares against text IDs.
		toNull.setSelectedAttributes(
				new String[] { "serviceNameId", "userEntityNameId" });
		try {
			orgDao.updateBo(toNull, conditions, con);
		} catch (SecSignerException | SQLException | BoException e) {
			throw new SecSignerException("Cannot set references to OrgThemeText to null in OrgConfig: " + e.getMessage(), e);
		}
		// Deletes both the main and the linked Text of every row read above, skipping null IDs.
		for (OrgThemeText ott : orgThemeTexts) {
			if (ott.getTextId() != null) {
				textDao.deleteText(ott.getTextId(), con);
			}
			if (ott.getLinkTextId() != null) {
				textDao.deleteText(ott.getLinkTextId(), con);
			}
		}
	}

	/**
	 * orgConfig must be non-null. The service name ID is compared first, so if both references
	 * equal textId the result is "serviceName"; null means neither reference matches.
	 */
	public static String getConfigKeyForTextId(OrgConfig orgConfig, Long textId) {
		if (SoapUtils.equalsNullSafe(orgConfig.getServiceNameId(), textId)) {
			return "serviceName";
		}
		if (SoapUtils.equalsNullSafe(orgConfig.getUserEntityNameId(), textId)) {
			return "userEntityName";
		}
		return null;
	}

	/**
	 * Starts from the row's own attribute map and adds the language, the value and link texts for
	 * that language, and the position ID. Value and link are null when lang or the matching
	 * translations are missing.
	 */
	public static Map<String, Object> toTranslationMap(OrgThemeText orgThemeText, String lang) {
		Map<String, Object> translationMap = getBoAsMap(orgThemeText);
		translationMap.put("lang", lang);
		translationMap.put("value", getValue(orgThemeText, lang));
		translationMap.put("link", getLink(orgThemeText, lang));
		translationMap.put("position", orgThemeText.getTextPositionId());
		return translationMap;
	}

	/**
	 * Builds two entries from the text name. For text name "imprint", the key "imprintLabel" gets
	 * the name translation in lang and the key "imprint" gets the description translation.
	 */
	public static Map<String, Object> toFieldMap(OrgThemeText orgThemeText, String lang) {
		Map<String, Object> translationMap = new HashMap<>();
		translationMap.put(orgThemeText.getTextName() + "Label", getValue(orgThemeText, lang));
		translationMap.put(orgThemeText.getTextName(), getLink(orgThemeText, lang));
		return translationMap;
	}

	/**
	 * Returns null instead of throwing when the row, its name translations or lang is null.
	 */
	public static String getValue(OrgThemeText orgThemeText, String lang) {
		if (orgThemeText == null || orgThemeText.getNameTranslations() == null || lang == null) {
			return null;
		}
		return orgThemeText.getNameTranslations().get(lang);
	}

	public static String getLink(OrgThemeText orgThemeText, String lang) {
		if (orgThemeText == null || orgThemeText.getDescriptionTranslations() == null || lang == null) {
			return null;
		}
		return orgThemeText.getDescriptionTranslations().get(lang);
	}

	/**
	 * Languages come from the name translations, so a row without them yields an empty set even if
	 * it has description translations. Otherwise the description languages are added by union.
	 */
	public static Set<String> getLanguages(OrgThemeText orgThemeText) {
		if (orgThemeText == null || orgThemeText.getNameTranslations() == null) {
			return Collections.emptySet();
		}
		if (orgThemeText.getDescriptionTranslations() == null) {
			return orgThemeText.getNameTranslations().keySet();
		}
		return CollectionUtils.union(orgThemeText.getNameTranslations().keySet(), orgThemeText.getDescriptionTranslations().keySet());
	}
}
