/*
 * Stores, lists and removes per-organisation theme images through BaseDao, and describes each
 * image together with the logo roles that an organisation's config assigns to it. toMap compares
 * the image id with each of five logo ids in the config and lists the matching role names under
 * 'types', together with a mime type detected from the image bytes. Deletion first has the config
 * DAO drop references to the image, then removes the image scoped by id and organisation.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeImage;

public class OrgThemeImageService extends BaseDao<OrgThemeImage> {


  /**
   * Checks, ignoring case, against the five role names that toMap emits; null is never a logo
   * type.
   */
  public static boolean isLogoType(String type) {

    if (type == null) {
      return false;
    }
    return type.equalsIgnoreCase("servicelogo")
            || type.equalsIgnoreCase("applogo")
            || type.equalsIgnoreCase("favicon")
            || type.equalsIgnoreCase("extlogo")
            || type.equalsIgnoreCase("loginlogo");
  }

  /**
   * One image may fill several roles, and the names follow the fixed order servicelogo, applogo,
   * favicon, extlogo, loginlogo. For example, an image that is both favicon and login logo gets
   * types ['favicon', 'loginlogo'].
   */
  public static Map<String, Object> toMap(OrgThemeImage image, OrgConfig config) {
    Map<String, Object> map = BaseDao.toMap(image, false, false);
    map.put("mimetype", ImageFormatDetector.getMimeType(image.getImage()));

    List<String> list = new ArrayList<>(3);
    if (SoapUtils.equalsNullSafe(config.getServiceLogoId(), image.getId())) {
      list.add("servicelogo");
    }
    if (SoapUtils.equalsNullSafe(config.getSecSignAppLogoId(), image.getId())) {
      list.add("applogo");
    }
    if (SoapUtils.equalsNullSafe(config.getFavIconId(), image.getId())) {
      list.add("favicon");
    }
    if (SoapUtils.equalsNullSafe(config.getExtSigLogoId(), image.getId())) {
      list.add("extlogo");
    }
    if (SoapUtils.equalsNullSafe(config.getLoginLogoId(), image.getId())) {
      list.add("loginlogo");
    }
    map.put("types", list);
    return map;
  }

  public OrgThemeImageService(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected OrgThemeImage createBo() {
    return new OrgThemeImage();
  }

  @NotNull
  public List<OrgThemeImage> listByOrgId(Long orgId, Connection connection) throws SQLException {
    Objects.requireNonNull(orgId, "Cannot get list of org theme images. OrgId is null.");
    OrgThemeImage example = new OrgThemeImage();
    example.setOrgId(orgId);
    return findByExample(example, connection);
  }

  public Map<Long, OrgThemeImage> mapByOrgId(Long clientOrgId, Connection connection) throws SQLException {
    List<OrgThemeImage> list = listByOrgId(clientOrgId, connection);
    return BaseDao.toIdMap(list);
  }

  /**
   * Stores the bytes as given; nothing here checks that they are a JPEG. A BoException from save
   * becomes a SecSignerException, and the id is read back from the saved record.
   */
  public Long create(String name, String description, byte[] jpegImage, Long orgId, Connection connection) throws SecSignerException, SQLException {
    Objects.requireNonNull(orgId, "Cannot create org theme image. OrgId is null.");
    Objects.requireNonNull(name, "Cannot create org theme image. Org theme image name is null.");
    Objects.requireNonNull(jpegImage, "Cannot create org theme image. Image is null.");

    OrgThemeImage bo = new OrgThemeImage();
    bo.setName(name);
    bo.setDescription(description);
    bo.setOrgId(orgId);
    bo.setImage(jpegImage);

    try {
      save(bo, connection);
    } catch (BoException ex) {
      throw new SecSignerException("Cannot create new org theme image for org '" + orgId + "': " + ex.getMessage(), ex);
    }

    return bo.getId();
  }

  public void delete(Long orgThemeImageId, Long orgId, Connection connection) throws SecSignerException, SQLException {
    Objects.requireNonNull(orgId, "Cannot delete org theme image. OrgId is null.");
    Objects.requireNonNull(orgThemeImageId, "Cannot delete org theme image. OrgThemeImageId is null.");

    // drop references to this image from the org config first
    new OrgConfigDao(context, session).removeThemeImageReference(orgThemeImageId, orgId, connection);

    OrgThemeImage image = new OrgThemeImage();
    image.setId(orgThemeImageId);
    image.setOrgId(orgId);

    // Exactly one affected row is required: zero means the id was not found in this org, and any
    // other count is reported as an error.
    long rows = insertBo(image, connection);

    if (rows == 0) {//nicht gefunden
      throw new SecSignerException("Cannot delete org theme image. Image with ID '" + orgThemeImageId + "' not found in org '" + orgId + "'.");
    } else if (rows != 1) {//sollte nicht passieren
      throw new SecSignerException("Delete " + rows + " entries in database table OrgThemeImage for image with ID '" + orgThemeImageId + "' in org '" + orgId + "'. Must be exactly 1!");
    }
  }
}
