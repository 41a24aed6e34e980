/*
 * Reads and writes an org's theme colors, each row holding an org id, a CSS variable name and its
 * value. Every query works by example: a partly filled OrgThemeColor acts as the filter for
 * findByExample, update and delete, and a second one carries the new value. getThemeColorMap and
 * toColorMap turn a list into maps keyed by CSS variable name. updateThemeColor needs exactly one
 * matching row, so a color must first be added with insertThemeColor.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import welroren.bo.OrgThemeColor;

public class OrgThemeColorDao extends BaseDao<OrgThemeColor>
{
  /**
   * A convenience method to create a new OrgThemeColor bo
   */
  public static OrgThemeColor createThemeColor(String cssVarName, String colorValue)
  {
    // Only the name is required; a null colorValue is kept, and the org id stays unset for the
    // caller to fill in.
    Objects.requireNonNull(cssVarName, "Cannot create new OrgThemeColor BO. Css color name is null.");
    OrgThemeColor orgThemeColor = new OrgThemeColor();

    orgThemeColor.setCssVarName(cssVarName);
    orgThemeColor.setCssVarValue(colorValue);

    return orgThemeColor;
  }

  public OrgThemeColorDao(RequestContext sessionContext, DaoConfig session)
  {
    super(sessionContext, session);
  }

  @Override
  protected OrgThemeColor createBo()
  {
    return new OrgThemeColor();
  }

  public List<OrgThemeColor> getThemeColors(Long orgId, Connection con) throws SQLException
  {
    Objects.requireNonNull(orgId, "Cannot get org theme colors. OrgId is null.");

    // With only the org id set, the example matches every color row of that org.
    OrgThemeColor themeColor = new OrgThemeColor();
    themeColor.setOrgId(orgId);

    return findByExample(themeColor, con);
  }

  /**
   * Returns a map containing the colors for provided org
   */
  public Map<String, OrgThemeColor> getThemeColorMap(Long orgID, Connection con) throws SQLException
  {
    // Get OrgThemeColors
    List<OrgThemeColor> orgThemeColorList = getThemeColors(orgID, con);
    // Entries are keyed by getCssVarName, so a lookup needs the exact CSS variable name.
    return BaseDao.indexBy(orgThemeColorList, OrgThemeColor::getCssVarName);
  }

  public void updateThemeColor(String cssVarName, String value, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot update theme color. OrgId is null.");
    Objects.requireNonNull(cssVarName, "Cannot update theme color. Color name is null.");
    Objects.requireNonNull(value, "Cannot update theme color. Color value is null.");

    // Org id and name together select the row, while newData sets only the value to be written.
    OrgThemeColor filter = new OrgThemeColor();
    filter.setOrgId(orgId);
    filter.setCssVarName(cssVarName);

    OrgThemeColor newData = new OrgThemeColor();
    newData.setCssVarValue(value);

    long count;
    try
    {
      count = update(newData, filter, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Could not update theme color for '" + cssVarName + "': " + e.getMessage(), e);
    }
    // A missing row is reported as an error, not inserted, and more than one row means the name
    // occurs twice for this org.
    if (count == 0L)
    {
      throw new SecSignerException("Could not update theme color for '" + cssVarName + "'. Did not find entry in database.");
    }
    else if (count > 1L)
    {
      throw new SecSignerException("Could not update theme color for '" + cssVarName + "'. Updated " + count + " entries in database. Must be exactly 1!");
    }
  }

  public void insertThemeColor(String cssVarName, String value, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot insert theme color. OrgId is null.");
    Objects.requireNonNull(cssVarName, "Cannot insert theme color. Color name is null.");
    Objects.requireNonNull(value, "Cannot insert theme color. Color value is null.");

    OrgThemeColor themeColor = new OrgThemeColor();
    themeColor.setOrgId(orgId);
    themeColor.setCssVarName(cssVarName);
    themeColor.setCssVarValue(value);

    try
    {
      // No lookup for an existing row with this org and name is made before saving.
      save(themeColor, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Could not insert theme color for '" + cssVarName + "': " + e.getMessage(), e);
    }
  }

  public long deleteThemeColors(Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot delete theme colors. OrgId is null.");

    // Only the org id is set, so every color of the org is deleted and the row count returned.
    OrgThemeColor themeColor = new OrgThemeColor();
    themeColor.setOrgId(orgId);
    try {
      return this.delete(themeColor, con);
    } catch (SecSignerException e) {
      throw new SecSignerException("Cannot delete the theme colors of org " + orgId + ": " + e.getMessage(), e);
    }
  }

  /** Converting a collection of OrgThemeColor to a "simple" Map. */
  public static Map<String, String> toColorMap(Collection<OrgThemeColor> orgThemeColors)
  {
    if (orgThemeColors == null)
    {
      // A null collection yields an empty map that cannot be modified.
      return Collections.emptyMap();
    }
    else
    {
      // Nameless rows are dropped; Collectors.toMap throws on a repeated name and on a null value,
      // e.g. one from createThemeColor(name, null).
      return orgThemeColors.stream().filter(color -> color.getCssVarName() != null)
          .collect(Collectors.toMap(OrgThemeColor::getCssVarName, OrgThemeColor::getCssVarValue));
    }
  }
}
