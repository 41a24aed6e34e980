/*
 * Keeps the theme styles of an organisation, one row per style name, and converts them to and from
 * string maps. Reads, inserts, updates and deletes use the example-based operations inherited from
 * BaseDao: an OrgThemeStyle with only the selecting fields set serves as the condition. fromMap
 * and create read map input by the keys stylename, color, fontsize and fontweight. The org ID is
 * set separately by the methods that take one. withDefaults and checkDefaults combine a style with
 * a base object through mergeBo.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.OrgThemeStyle;

public class OrgThemeStyleDao extends BaseDao<OrgThemeStyle> {
	public OrgThemeStyleDao(RequestContext rc, DaoConfig thread) {
		super(rc, thread);
	}

	@Override
	protected OrgThemeStyle createBo() {
		return new OrgThemeStyle();
	}

	/**
	 * A null orgId throws NullPointerException before any query. Otherwise the example carries
	 * only the org ID, so every style row of that org matches.
	 */
	public List<OrgThemeStyle> findByOrgId(Long orgId, Connection con)
			throws SQLException {
		Objects.requireNonNull(orgId, "Cannot get org theme styles. OrgId is null.");
		OrgThemeStyle selection = new OrgThemeStyle();
		selection.setOrgId(orgId);
		return findByExample(selection, con);
	}

	/**
	 * Keys the org's styles by their style name through indexBy.
	 */
	public Map<String, OrgThemeStyle> findMapByOrgId(Long orgId, Connection con)
			throws SQLException {
		return indexBy(findByOrgId(orgId, con), OrgThemeStyle::getStyleName);
	}

	/**
	 * The style name is checked here, before fromMap, so a missing name fails with an
	 * insert-specific message. The org ID is set after fromMap because fromMap leaves it unset. A
	 * BoException from the insert is rethrown as SecSignerException naming the style, while
	 * SQLException passes through.
	 */
	public void insertFromMap(Map<String, Object> themeStyle, Long orgId,
			Connection con)
					throws SecSignerException, SQLException {
		Objects.requireNonNull(orgId, "Cannot insert theme style from map. OrgId is null.");
		Objects.requireNonNull(themeStyle, "Cannot insert theme style from map. Theme style map is null.");
		String styleName = MapHelper.getString(themeStyle, "stylename");
		Objects.requireNonNull(styleName, "Cannot insert theme style from map. Style name in map is null.");
		OrgThemeStyle orgThemeStyle = fromMap(themeStyle);
		orgThemeStyle.setOrgId(orgId);
		try {
			insert(orgThemeStyle, con);
		} catch (BoException e) {
			throw new SecSignerException("Could not insert theme style for '" + styleName + "': " + e.getMessage(), e);
		}
	}

	/**
	 * The row is selected by org ID plus style name, and the new values come from the whole map
	 * through fromMap. The updated row count must be exactly 1. Zero means the org has no such
	 * style, and more than one is reported as an error after the update has already run.
	 */
	public void updateFromMap(Map<String, Object> themeStyle, Long orgId,
			Connection con)
					throws SecSignerException, SQLException {
		Objects.requireNonNull(orgId, "Cannot update theme style from map. OrgId is null.");
		Objects.requireNonNull(themeStyle, "Cannot update theme style from map. Theme style map is null.");
		String styleName = MapHelper.getString(themeStyle, "stylename");
		Objects.requireNonNull(styleName, "Cannot update theme style from map. Style name in map is null.");
		OrgThemeStyle selection = new OrgThemeStyle();
		selection.setOrgId(orgId);
		selection.setStyleName(styleName);
		OrgThemeStyle orgThemeStyle = fromMap(themeStyle);
		long num;
		try {
			num = updateBo(orgThemeStyle, selection, con);
		} catch (BoException e) {
			throw new SecSignerException("Could not update theme style for '" + styleName + "': " + e.getMessage(), e);
		}
		if (num == 0) {
			throw new SecSignerException("Could not update theme style for '" + styleName + "'. Did not find entry in database.");
		} else if (num > 1) {
			throw new SecSignerException("Could not update theme style for '" + styleName + "'. Updated " + num + " entries in database. Must be exactly 1!");
		}
	}

	/**
	 * Returns the number of rows that delete reports for the org.
	 */
	public long deleteByOrgId(Long orgId, Connection con)
			throws SecSignerException, SQLException {
		Objects.requireNonNull(orgId, "Cannot delete theme styles. OrgId is null.");
		OrgThemeStyle selection = new OrgThemeStyle();
		selection.setOrgId(orgId);
		return delete(selection, con);
	}

	/**
	 * A map without a non-null stylename value makes create throw NullPointerException; the other
	 * three keys may be absent.
	 */
	public static OrgThemeStyle fromMap(Map<String, Object> objectAsMap) {
		return create(MapHelper.getString(objectAsMap, "stylename"),
				MapHelper.getString(objectAsMap, "color"),
				MapHelper.getString(objectAsMap, "fontsize"),
				MapHelper.getString(objectAsMap, "fontweight"));
	}

	public static Object toMap(OrgThemeStyle orgThemeStyle) {
		return getBoAsMap(orgThemeStyle);
	}

	/**
	 * Only the style name is required; color, font size and font weight may be null, and the org
	 * ID is left unset.
	 */
	public static OrgThemeStyle create(String styleName, String color, String fontSize,
			String fontWeight) {
		Objects.requireNonNull(styleName, "Cannot create new OrgThemeStyle BO. Style name is null.");
		OrgThemeStyle orgThemeStyle = new OrgThemeStyle();
		orgThemeStyle.setStyleName(styleName);
		orgThemeStyle.setColor(color);
		orgThemeStyle.setFontSize(fontSize);
		orgThemeStyle.setFontWeight(fontWeight);
		return orgThemeStyle;
	}

	/**
	 * Merges the given style onto a freshly constructed OrgThemeStyle, passing false for the flag
	 * that checkDefaults passes as true.
	 */
	public static OrgThemeStyle withDefaults(OrgThemeStyle orgThemeStyle) {
		return mergeBo(new OrgThemeStyle(), orgThemeStyle, false);
	}

	/**
	 * Both objects and both style names must be non-null, and the names must be equal: "header"
	 * against "footer" throws IllegalArgumentException. Only then is the value merged with the
	 * default as the base object.
	 */
	public static OrgThemeStyle checkDefaults(OrgThemeStyle orgThemeStyle,
			OrgThemeStyle defaultTheme) {
		Objects.requireNonNull(orgThemeStyle, "Cannot check default values. OrgThemeStyle value is null.");
		Objects.requireNonNull(defaultTheme, "Cannot check default values. OrgThemeStyle default value is null.");
		if (orgThemeStyle.getStyleName() == null || defaultTheme.getStyleName() == null) {
			throw new IllegalArgumentException("Cannot check default values. Stylename is missing.");
		}
		if (!orgThemeStyle.getStyleName().equals(defaultTheme.getStyleName())) {
			throw new IllegalArgumentException("Cannot check default values. Stylename of value and default value dont match.");
		}
		return mergeBo(defaultTheme, orgThemeStyle, true);
	}
}
