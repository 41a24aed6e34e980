/*
 * Stores, lists and removes per-organisation font records through BaseDao, and turns a record or
 * raw font bytes into forms used outside the database. Creation builds a record from a name, a
 * description, an organisation, the font bytes and a font family, then saves it on the caller's
 * connection. Listing, mapping and deletion are scoped by an organisation id, which must not be
 * null.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgThemeFont;

public class OrgThemeFontService extends BaseDao<OrgThemeFont> {

  /**
   * Builds the base map of the record and adds a 'types' list that holds the font style as its
   * single entry, or an empty list when no style is set.
   */
  public static Map<String, Object> toMap(OrgThemeFont font) {
    Map<String, Object> map = BaseDao.toMap(font, false, false);

    if (font.getFontStyle() == null) {
      map.put("types", Collections.emptyList());
    } else {
      map.put("types", Collections.singletonList(font.getFontStyle()));
    }
    return map;
  }

  public OrgThemeFontService(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected OrgThemeFont createBo() {
    return new OrgThemeFont();
  }

  @NotNull
  public List<OrgThemeFont> listByOrgId(Long orgId, Connection connection) throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get list of org theme fonts. OrgId is null.");
    OrgThemeFont example = new OrgThemeFont();
    example.setOrgId(orgId);
    return findByExample(example, connection);
  }

  /**
   * A BoException from save becomes a SecSignerException that keeps the cause. The returned id is
   * read from the record after saving, so it relies on save filling it in.
   */
  public Long create(String name, String description, byte[] font, String fontFamily, Long orgId, Connection connection) throws SecSignerException, SQLException {
    Objects.requireNonNull(orgId, "Cannot create org theme font. OrgId is null.");
    Objects.requireNonNull(name, "Cannot create org theme font. Org theme font name is null.");
    Objects.requireNonNull(font, "Cannot create org theme font. Font is null.");

    OrgThemeFont bo = new OrgThemeFont();
    bo.setName(name);
    bo.setDescription(description);
    bo.setOrgId(orgId);

    bo.setFont(font);
    bo.setFontStyle(fontFamily);

    try {
      save(bo, connection);
    } catch (BoException ex) {
      throw new SecSignerException("Cannot create new org theme font for org '" + orgId + "': " + ex.getMessage(), ex);
    }

    return bo.getId();
  }

  public Map<Long, OrgThemeFont> mapByOrgId(Long clientOrgId, Connection connection) throws SQLException {
    List<OrgThemeFont> list = listByOrgId(clientOrgId, connection);
    return BaseDao.toIdMap(list);
  }

  /**
   * Works on a record that carries just the id and the org id, so a font of another org matches
   * nothing.
   */
  public void delete(Long orgThemeFontId, Long orgId, Connection connection) throws SecSignerException, SQLException {
    Objects.requireNonNull(orgId, "Cannot delete org theme image. OrgId is null.");
    Objects.requireNonNull(orgThemeFontId, "Cannot delete org theme image. OrgThemeImageId is null.");

    OrgThemeFont face = new OrgThemeFont();
    face.setId(orgThemeFontId);
    face.setOrgId(orgId);

    // Exactly one affected row is accepted: zero is reported as not found, and any other count as
    // an error that names the count.
    long rows = insertBo(face, connection);

    if (rows == 0) {//nicht gefunden
      throw new SecSignerException("Cannot delete org theme font. Font with ID '" + orgThemeFontId + "' not found in org '" + orgId + "'.");
    } else if (rows != 1) {//sollte nicht passieren
      throw new SecSignerException("Delete " + rows + " entries in database table OrgThemeFont for font with ID '" + orgThemeFontId + "' in org '" + orgId + "'. Must be exactly 1!");
    }
  }

  /**
   * Returns null for null input. Otherwise it returns a data URI that declares font/ttf whatever
   * the bytes hold, followed by the Base64 text.
   */
  public static String toDataUri(byte[] image) {
    if (image == null) {
      return null;
    }
    String mimeType = "font/ttf";
    return "data:" + mimeType + ";charset=utf-8;base64," + Base64Codec.encode(image);
  }
}
