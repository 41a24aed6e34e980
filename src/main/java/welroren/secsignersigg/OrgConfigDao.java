package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgConfig;

/**
 * Logic class for configuration values of an org e.g. base url.
 */
public class OrgConfigDao extends BaseDao<OrgConfig>
{
  /**
   * Static cache shared by all instances and threads, rebuilt as a whole by refreshHostnameCache.
   * Keys are lower-cased hosts taken from each org's stored base URL.
   */
  private static Map<String, Long> hostnameToOrgId = new ConcurrentHashMap<>();
  /**
   * Org id to base URL, lower-cased with trailing slashes removed. Only orgs with a non-empty base
   * URL have an entry here.
   */
  private static Map<Long, String> orgIdToBaseUrl = new ConcurrentHashMap<>();

  /**
   * The thread argument is passed straight to the superclass. The static helpers below pass null
   * for it.
   */
  public OrgConfigDao(RequestContext sessionContext, DaoConfig thread)
  {
    super(sessionContext, thread);
  }

  @Override
  protected OrgConfig createBo()
  {
    return new OrgConfig();
  }

  /**
   * Returns an existing org-config. If no org-config was found, it is created with default values and returned. The OrgConfig has not been
   * inserted into the database!
   */
  @NotNull
  public OrgConfig getOrgConfig(Long orgId, Connection con) throws SQLException, SecSignerException
  {
    // Also guards findOrgConfig and createDefaultOrgConfig, which each repeat the check.
    Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");
    OrgConfig orgConfig = findOrgConfig(orgId, con);
    if (orgConfig != null)
    {
      return orgConfig;
    }
    else
    {
      return createDefaultOrgConfig(orgId, con);
    }
  }

  /**
   * Returns an existing org-config or null.
   */
  public OrgConfig findOrgConfig(Long orgId, Connection con) throws SQLException
  {
    Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");
    OrgConfig orgConf = new OrgConfig();
    orgConf.setOrgId(orgId);
    // The filter holds only the org id, so any row of this org matches. If several rows exist, the
    // first in list order is used.
    List<OrgConfig> list = findByExample(orgConf, con);
    if (CollectionUtils.isNotEmpty(list))
    {
      return list.get(0);
    }
    else
    {
      return null;
    }
  }

  /**
   * Checks an org-config or creates a default one. The OrgConfig object is inserted into the database, if anything has been changed.
   */
  public OrgConfig checkOrgConfig(Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot check OrgConfig values. OrgId is null.");

    OrgConfig orgConf = findOrgConfig(orgId, con);
    if (orgConf == null)
    {
      orgConf = createDefaultOrgConfig(orgId, con);

      // We can't work without the config. So we insert it if it does not exist
      Logger.logDebug("No org config exists for org '" + orgId + "'. Create and insert into db default org config: " + orgConf);
      try
      {
        saveOrgConfig(orgConf, con);
      }
      catch (MalformedURLException | BoException e)
      {
        throw new SecSignerException("Cannot insert new default org config for org '" + orgId + "': " + e.getMessage(), e);
      }
    }
    else
    {
      Logger.logDebug("Check org config: " + orgConf);
      // Only update the config object, if something has been changed in org configuration
      if (applyDefaults(orgConf, con))
      {
        try
        {
          saveOrgConfig(orgConf, con);
        }
        catch (BoException | MalformedURLException e)
        {
          throw new SecSignerException("Cannot update org config for org '" + orgId + "': " + e.getMessage(), e);
        }
      }
    }

    return orgConf;
  }

  /**
   * Saves an OrgConfig. Depending on if there is already an entry for this OrgId it is inserted or updated. The base URL is checked against all
   * other entries in the database.
   * <p>
   * The hostnames of the Base URLs of all OrgConfig entries in the Database must be unique!
   * <p>
   * This method is not synchronized and uses a concurrent hashmap internally.
   */
  public void saveOrgConfig(OrgConfig orgConf, Connection con)
      throws SQLException, BoException, SecSignerException, MalformedURLException
  {
    Objects.requireNonNull(orgConf, "Cannot create or update OrgConfig. OrgConfig is null.");
    Objects.requireNonNull(orgConf.getOrgId(), "Cannot create or update OrgConfig. OrgId in OrgConfig is null.");

    // Check if base url is different from all other org entries of the base url
    if (orgConf.getBaseUrl() != null)
    {
      // Make it lower case
      String baseUrlFilter = StringUtil.removeTrailing(orgConf.getBaseUrl(), "/").toLowerCase();
      orgConf.setBaseUrl(baseUrlFilter);

      List<OrgConfig> orgConfList = findByExample(new OrgConfig(), con);
      if (orgConfList != null && !orgConfList.isEmpty())
      {
        // A base URL without a protocol known to java.net.URL throws MalformedURLException here,
        // before anything is written.
        String host = new URL(baseUrlFilter).getHost();

        for (OrgConfig otherOrgConf : orgConfList)
        {
          String otherURL = otherOrgConf.getBaseUrl();
          if (otherURL != null)
          {
            String otherHost = new URL(otherURL).getHost();

            if (otherHost.equalsIgnoreCase(host) && !otherOrgConf.getOrgId().equals(orgConf.getOrgId()))
            {
              throw new SecSignerException("Can't update OrgConfig for orgId " + orgConf.getOrgId() + " because the BaseURL hostname " + otherHost + " is already set on OrgId " + otherOrgConf.getOrgId());
            }
          }
        }
      }
    }

    // Find OrgConf for given org id
    OrgConfig filter = new OrgConfig();
    filter.setOrgId(orgConf.getOrgId());

    // The number of rows for this org decides between update and insert.
    long countOrgConfs = this.countBo(filter, con);
    if (countOrgConfs > 0L)
    {
      // Only update if there is an entry in the database
      OrgConfig newData = BaseDao.copyValuesExcluding(orgConf, new OrgConfig(), null);
      // With the id cleared, the update writes only the other fields, and the filter alone selects
      // the row.
      newData.setOrgId(null);

      long countUpdated = this.update(newData, filter, con);
      // More or fewer than one changed row is treated as an error. It is raised as an exception
      // after the update has run on the connection.
      if (countUpdated != 1L)
      {
        throw new SecSignerException("Can't update OrgConfig for orgId " + orgConf.getOrgId() + " because there are " + countUpdated + " rows that would be updated.");
      }
    }
    else
    {
      // Only insert the data if there is no org config in the database
      this.save(orgConf, con);
    }

    // The cache is rebuilt after every save, even when no URL changed, so hostname lookups see the
    // new value at once.
    refreshHostnameCache(context, con);
  }

  /**
   * Refreshes the hostname to org id lookup map. You should exclusively perform all changes on the base url column in the database with the
   * saveOrgConfig method. It internally manages the cache.
   * <p>
   * If changes are made in the database with external means (just to note: that is strongly discouraged), you might have to call this method to
   * make changes immediately available.
   */
  public static void refreshHostnameCache(RequestContext sessionContext, Connection con)
  {
    // Both maps are filled locally and then copied in below. After an exception the previous
    // entries are kept, because the method returns from the catch block.
    Map<String, Long> newHostnameToOrgConfId = new HashMap<>();
    Map<Long, String> newBaseUrlToOrgId = new HashMap<>();

    OrgDao orgDao = new OrgDao(sessionContext, null);
    OrgConfigDao orgConfigDao = new OrgConfigDao(sessionContext, null);

    try
    {
      Long[] orgIds = orgDao.getAllOrgIds(con);
      if (orgIds != null && orgIds.length > 0)
      {
        for (Long orgId : orgIds)
        {
          // getOrgConfig returns defaults for orgs without a row. So the first org can get its
          // base URL from the properties here, with nothing written to the database.
          String baseUrl = StringUtil.lowerOrNull(StringUtil.removeTrailing(orgConfigDao.getOrgConfig(orgId, con).getBaseUrl(), "/"));
          if (StringUtil.isNotEmpty(baseUrl))
          {
            // The same lower-case form that saveOrgConfig stores, so the keys match the
            // lower-cased lookups in getOrgIdByHostname.
            String hostname = new URL(baseUrl).getHost();
            newHostnameToOrgConfId.put(hostname, orgId);
            newBaseUrlToOrgId.put(orgId, baseUrl);
          }
          else
          {
            Logger.logDebug("No base url set for OrgId " + orgId);
          }
        }
      }
      else
      {
        // The error is only logged when a port is configured. An empty org list is otherwise
        // silent.
        if (sessionContext.getSettings().getSecSignIdPort() > 0)
        {
          Logger.logError("The ExampleAuth Webserver cannot operate without a configured base url.");
        }
      }
    }
    catch (Exception e)
    {
      Logger.logException(e);
      Logger.logError("Can't update Hostname to OrgId cache");
      return;
    }

    // New entries are added before stale ones are removed, so a concurrent lookup never finds an
    // emptied map.
    hostnameToOrgId.putAll(newHostnameToOrgConfId);
    hostnameToOrgId.keySet().retainAll(newHostnameToOrgConfId.keySet());

    orgIdToBaseUrl.putAll(newBaseUrlToOrgId);
    orgIdToBaseUrl.keySet().retainAll(newBaseUrlToOrgId.keySet());
  }

  /**
   * Return the OrgId for the given hostname.
   * <p>
   * If no entry was found in the cache, the id of the first org in database is returned! A warning is logged.
   */
  @NotNull
  public static Long getOrgIdByHostname(@Nullable String hostname)
  {
    Long orgId = null;
    if (hostname != null)
    {
      // Cache keys are lower case, so the host is lower-cased before the lookup.
      orgId = hostnameToOrgId.get(hostname.toLowerCase());
    }

    if (orgId == null)
    {
      // A null or unknown hostname never yields null; the first org is used instead.
      orgId = getFirstOrgId();
      Logger.logWarning("No OrgId found for hostname " + hostname + " will use the orgid " + orgId + " of the first org.");
    }

    return orgId;
  }

  @NotNull
  public static String getBaseUrl(@Nullable Long orgId)
  {
    String baseUrl = findBaseUrl(orgId);
    if (baseUrl != null)
    {
      return baseUrl;
    }

    Logger.logWarning("No Base URL found for orgid " + orgId + ". Will use the base url of the first org.");
    Long orgIdOfFirstOrg = getFirstOrgId();
    return orgIdToBaseUrl.get(orgIdOfFirstOrg);
  }

  private static Long getFirstOrgId()
  {
    // Taken from the OrgDao cache, so no database access happens here.
    Long orgIdOfFirstOrg = OrgDao.getCachedFirstOrgId();
    if (orgIdOfFirstOrg != null)
    {
      return orgIdOfFirstOrg;
    }
    else
    {
      // This is not a usual state. It could only happen in installation mode. Use 1, it's most likely right.
      Logger.logWarning("The OrgId of the first org is not in the cache. This should only happen in installer mode. Using 1 instead.");
      return 1L;
    }
  }

  @Nullable
  public static String findBaseUrl(@Nullable Long orgId)
  {
    if (orgId == null)
    {
      return null;
    }
    else
    {
      return orgIdToBaseUrl.get(orgId);
    }
  }

  /**
   * @return an OrgConfig filled with values of the provided map.
   */
  public static OrgConfig fromMap(Map<String, Object> map) throws AttributeNotFoundException
  {
    return BaseDao.fillBoFromMap(map, new OrgConfig());
  }

  /**
   * Get org config or create a default config, if there is no entry for the provided org id. No entry is created in database, if there was no
   * config before.
   */
  public static OrgConfig getOrgConfigOrDefault(Long orgId, RequestContext sessionContext, Connection con) throws SecSignerException, SQLException
  {
    OrgConfigDao dao = new OrgConfigDao(sessionContext, null);
    OrgConfig orgConf = null;
    try
    {
      // An SQLException is logged and swallowed, and a default config is built instead. That call
      // can still throw.
      orgConf = dao.getOrgConfig(orgId, con);
    }
    catch (SQLException e)
    {
      Logger.logException(e);
    }

    if (orgConf != null)
    {
      return orgConf;
    }
    else
    {
      return dao.createDefaultOrgConfig(orgId, con);
    }
  }

  /**
   * Build an orgConfig from provided settings. This does not create or modify an entry in the database, so it can be used to get an orgConfig for
   * provided org for other purpose.
   */
  public static OrgConfig buildOrgConfig(Long orgId, RequestContext sessionContext)
  {
    OrgConfig orgConf = new OrgConfig();
    orgConf.setOrgId(orgId);

    ServerConfig settings = sessionContext.getSettings();
    orgConf.setDefaultLang(settings.getLanguage());
    orgConf.setDefaultRegion(settings.getRegion());
    // Copied from the settings as it stands, without the lower-casing and slash trimming done by
    // saveOrgConfig.
    orgConf.setBaseUrl(settings.getSecSignIdBaseUrl());
    orgConf.setModifiedBy(settings.getMobileServiceName());

    return orgConf;

  }

  /**
   * Creates and returns an org-config filled with default values. The org-config is NOT stored in the database! This is only for local use.
   */
  private final OrgConfig createDefaultOrgConfig(Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot create default OrgConfig. OrgID is null.");

    OrgConfig orgConf = new OrgConfig();
    orgConf.setOrgId(orgId);

    // The change flag is ignored here, because the object is new anyway.
    applyDefaults(orgConf, con);

    return orgConf;
  }

  /**
   * Applies default values to the fields of the org-config that are not set. This method does NOT store the change, only makes the change in memory.
   * The caller must store the change!
   *
   * @param orgConf the org-config that is to be checked
   * @return true if anything in the org-configuration has been changed, otherwise false
   */
  private final boolean applyDefaults(OrgConfig orgConf, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgConf, "Cannot check OrgConfig values. OrgConfig is null.");
    Objects.requireNonNull(orgConf.getOrgId(), "Cannot check OrgConfig values. OrgId in orgConfig is null.");

    // Changes are detected by comparing hash codes before and after. Two differing states with
    // equal hashes would be reported as unchanged.
    int oldHash = BaseDao.getHashCode(orgConf);
    ServerConfig settings = context.getSettings();
    String language = settings.getLanguage();

    if (orgConf.getDefaultLang() == null)
    {
      orgConf.setDefaultLang(language);
    }

    if (orgConf.getDefaultRegion() == null)
    {
      orgConf.setDefaultRegion(settings.getRegion());
    }

    if (orgConf.getDefaultPhonePrefix() == null)
    {
      // No default is set for the phone prefix.
    }

    if (orgConf.getMetaAuthor() == null)
    {
      // The language of the application server is used here, not the subject locale.
      orgConf.setMetaAuthor(LocalizationUtil.getMessage("92000000", language, false));
    }

    if (orgConf.getMetaRobots() == null)
    {
      orgConf.setMetaRobots("noindex, nofollow");
    }

    if (orgConf.getIsTestEnv() == null)
    {
      orgConf.setIsTestEnv(Boolean.FALSE);
    }

    // Set default brand images if not set by user
    if (orgConf.getServiceLogoId() == null || orgConf.getExtSigLogoId() == null || orgConf.getLoginLogoId() == null
        || orgConf.getSecSignAppLogoId() == null || orgConf.getFavIconId() == null)
    {
      String favIconFile = settings.getMobileServiceLogoFile();
      byte[] imageData = null;
      if (StringUtil.isNotEmpty(favIconFile))
      {
        try
        {
          imageData = FileUtil.readFileBytes(favIconFile);
          // Data not matching one of the accepted image types is dropped, so no image is created
          // from it.
          if (!ImageUtils.isImageOfType(imageData, new int[]{1, 3, 2}))
          {
            Logger.logWarning("Mobile service logo is of an unsupported type.");
            imageData = null;
          }
        }
        catch (IOException e)
        {
          Logger.logException(e);
        }
      }

      // Reached when any one of the five image ids is missing. A new image row is created on each
      // such call, even if the other ids are already set.
      OrgThemeImageService imageService = new OrgThemeImageService(context, session);

      Long imageId = null;
      if (imageData != null)
      {
        String filename = "Service Logo";
        // imageId stays null when no usable file exists. The missing slots then stay null, and
        // every later check repeats this block.
        imageId = imageService.create(filename, null, imageData, orgConf.getOrgId(), con);
      }

      // set the themed-image-ids of the default-images
      if (orgConf.getServiceLogoId() == null)
      {
        orgConf.setServiceLogoId(imageId);
        orgConf.setServiceLogoAlignm(3L);
      }
      if (orgConf.getExtSigLogoId() == null)
      {
        orgConf.setExtSigLogoId(imageId);
        orgConf.setExtSigLogoAlignm(1L);
      }
      if (orgConf.getLoginLogoId() == null)
      {
        orgConf.setLoginLogoId(imageId);
        orgConf.setLoginLogoAlignm(1L);
      }
      if (orgConf.getSecSignAppLogoId() == null)
      {
        orgConf.setSecSignAppLogoId(imageId);
      }
      if (orgConf.getFavIconId() == null)
      {
        orgConf.setFavIconId(imageId);
      }
    }

    // for the first org, the base-url is taken from the properties
    if (OrgDao.isFirstOrgId(orgConf.getOrgId(), context, con))
    {
      if (orgConf.getBaseUrl() == null)
      {
        String settingsBaseUrl = settings.getSecSignIdBaseUrl();
        Logger.logInfo("The base url in org config of first org '" + orgConf.getOrgId() + "' is not set. Will use the base url from properties '"
                       + settingsBaseUrl + "'.");
        if (StringUtil.isNotEmpty(settingsBaseUrl))
        {
          orgConf.setBaseUrl(settingsBaseUrl);
          // BaseUrlInProp remembers which property value was copied in. A later change of the
          // property can then be told apart from an edit made in the dashboard.
          orgConf.setBaseUrlInProp(settingsBaseUrl);
        }
        else
        {
          Logger.logWarning("The base url of the org config of first org '" + orgConf.getOrgId()
                            + "' cannot be updated. No base url configured in properties.");
        }
      }
      else
      {
        // base url in org config is set. It is compared with the base url from the properties, if that one is set.

        String settingsBaseUrl = settings.getSecSignIdBaseUrl();
        if (StringUtil.isNotEmpty(settingsBaseUrl)) // if base url from properties is set
        {
          // We check, if the BaseURL from the properties has changed.
          if (orgConf.getBaseUrl().equalsIgnoreCase(StringUtil.stripChar(orgConf.getBaseUrlInProp(), '/')))
          {
            // The value in the database is equal to the base url last taken from the properties, so it was not changed in the database.
            if (!settingsBaseUrl.toLowerCase().startsWith(orgConf.getBaseUrl().toLowerCase()))
            {
              Logger.logInfo("The base url of the first org '" + orgConf.getOrgId() + "' in the DB is " + orgConf.getBaseUrl()
                             + " but the property secsignidserver.baseurl is set to " + settingsBaseUrl + ". Will update the base url in DB as it was not yet changed.");
              orgConf.setBaseUrl(settingsBaseUrl);
              orgConf.setBaseUrlInProp(settingsBaseUrl);
            }
          }
          else
          {
            // Base URL in DB does not equal the value from configuration. Just compare to be done with changing the configuration.
            if (!settingsBaseUrl.toLowerCase().startsWith(orgConf.getBaseUrl().toLowerCase())
                && !StringUtil.stripChar(settingsBaseUrl, '/').equalsIgnoreCase(StringUtil.stripChar(orgConf.getBaseUrlInProp(), '/')))
            {
              Logger.logError("The base url of the first org '" + orgConf.getOrgId() + "' in the DB is " + orgConf.getBaseUrl()
                              + " and has been changed but the property secsignidserver.baseurl is set to " + settingsBaseUrl + ". Please use the Org config in the dashboard to set the new Base URL. The property will be ignored.");
            }
          }

          // Records the property value once, so a later change of the property can be detected.
          if (orgConf.getBaseUrlInProp() == null)
          {
            // DB value is not set yet, so set it to the current property value
            orgConf.setBaseUrlInProp(settingsBaseUrl);
          }
        }
      }
    }

    // True only if the hash code differs from the one taken on entry.
    return BaseDao.getHashCode(orgConf) != oldHash;
  }

  /**
   * Updates an entry in {@link OrgConfig} for an assigned image type. This method switches on the imageType and updates the corresponding entry in
   * {@link OrgConfig}. This method must be used in every case where an OrgThemeImage is updated or assigned to an OrgThemeImage type. The reason is
   * that we are using an OrgThemeImageId field for every image type in {@link OrgConfig}.
   */
  public void updateImage(Long orgThemeImageId, String imageType, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot update image in org config. OrgId is null.");
    Objects.requireNonNull(orgThemeImageId, "Cannot update image in org config. OrgThemeImageId is null.");
    // Types accepted by isLogoType but not handled below still fail at the else branch.
    if (!OrgThemeImageService.isLogoType(imageType))
    {
      throw new SecSignerException("Cannot update image in org config. The given type '" + imageType + "' is not valid.");
    }

    OrgConfig layout = new OrgConfig();
    if (imageType.equalsIgnoreCase("servicelogo"))
    {
      // The alignment is written together with the id, resetting any alignment set earlier.
      layout.setServiceLogoId(orgThemeImageId);
      layout.setServiceLogoAlignm(3L);
    }
    else if (imageType.equalsIgnoreCase("applogo"))
    {
      layout.setSecSignAppLogoId(orgThemeImageId);
    }
    else if (imageType.equalsIgnoreCase("loginlogo"))
    {
      layout.setLoginLogoId(orgThemeImageId);
      layout.setLoginLogoAlignm(1L);
    }
    else if (imageType.equalsIgnoreCase("extlogo"))
    {
      layout.setExtSigLogoId(orgThemeImageId);
      layout.setExtSigLogoAlignm(1L);
    }
    else if (imageType.equalsIgnoreCase("favicon"))
    {
      layout.setFavIconId(orgThemeImageId);
    }
    else
    {
      throw new SecSignerException("Cannot update image in org config. The given type '" + imageType + "' is not implemented.");
    }

    OrgConfig orgConfFilter = new OrgConfig();
    orgConfFilter.setOrgId(orgId);

    long count;
    try
    {
      count = this.update(layout, orgConfFilter, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot update orgconfig for org with id '" + orgId + "': " + e.getMessage(), e);
    }

    // Zero rows means no config exists yet. checkOrgConfig then inserts the defaults, and the
    // given image id is written to them.
    if (count == 0L)
    {
      // No org config exists for this org
      checkOrgConfig(orgId, con);
      updateImage(orgThemeImageId, imageType, orgId, con);
    }
    else if (count > 1L)
    {
      throw new SecSignerException("Updated " + count + " entries in database for org with id '" + orgId + "'. Must be exactly 1!");
    }
  }

  /**
   * Sets the text id for Service name in {@link OrgConfig}.
   */
  public void updateServiceName(Long textId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot update service name in org config. OrgId is null.");
    Objects.requireNonNull(textId, "Cannot update service name in org config. TextId is null.");

    OrgConfig layout = new OrgConfig();
    layout.setOrgId(orgId);

    OrgConfig filter = new OrgConfig();
    filter.setServiceNameId(textId);

    long count;
    try
    {
      // Here the service name text id is the value written, and the org id selects the row.
      count = this.update(filter, layout, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot update service name in org config: " + e.getMessage(), e);
    }
    if (count != 1L)
    {
      throw new SecSignerException("Updated " + count + " entries in OrgConfig. Must be exactly 1!");
    }
  }

  /**
   * Sets the text-id for user-entity-name in {@link OrgConfig}
   */
  public void updateUserEntityName(Long textId, Long orgId, Connection con) throws SecSignerException, SQLException
  {
    Objects.requireNonNull(orgId, "Cannot update user entity name in org config. OrgId is null.");
    Objects.requireNonNull(textId, "Cannot update name entity name in org config. TextId is null.");

    OrgConfig layout = new OrgConfig();
    layout.setOrgId(orgId);

    OrgConfig filter = new OrgConfig();
    filter.setUserEntityNameId(textId);

    long count;
    try
    {
      // As in updateServiceName, the text id is the value written, and the org id selects the
      // row.
      count = this.update(filter, layout, con);
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot update user name entity name in org config: " + e.getMessage(), e);
    }
    if (count != 1L)
    {
      throw new SecSignerException("Updated " + count + " entries in OrgConfig. Must be exactly 1!");
    }
  }

  /**
   * Removes all references to a specific OrgThemeImageId in org config.
   */
  public void removeThemeImageReference(Long orgThemeImageId, Long orgId, Connection con) throws SQLException, SecSignerException
  {
    Objects.requireNonNull(orgId, "Cannot delete org theme image reference in org config. OrgId is null.");
    Objects.requireNonNull(orgThemeImageId, "Cannot delete org theme image reference in org config. OrgThemeImageId is null.");

    List<String> fields = new ArrayList<>();

    // If no row exists, the defaults built here may create a new service logo image, although
    // nothing is saved.
    OrgConfig filter = getOrgConfig(orgId, con);
    // Only these four slots are compared. ExtSigLogoId is never cleared by this method.
    if (SoapUtils.equalsNullSafe(filter.getFavIconId(), orgThemeImageId))
    {
      fields.add("FavIconId");
    }

    if (SoapUtils.equalsNullSafe(filter.getLoginLogoId(), orgThemeImageId))
    {
      fields.add("LoginLogoId");
    }

    if (SoapUtils.equalsNullSafe(filter.getServiceLogoId(), orgThemeImageId))
    {
      fields.add("ServiceLogoId");
    }

    if (SoapUtils.equalsNullSafe(filter.getSecSignAppLogoId(), orgThemeImageId))
    {
      fields.add("SecSignAppLogoId");
    }

    if (fields.isEmpty())
    {
      // We don't need to update for a reference, because the given reference does not appear anywhere in OrgConfigs.
      return;
    }

    OrgConfig calculatedFilter = new OrgConfig();
    calculatedFilter.setOrgId(orgId);

    OrgConfig layout = new OrgConfig();
    // The columns are named by property name and set to null in the row of this org.
    layout.setUpdateNullAttributes(fields.toArray(new String[]{}));

    try
    {
      long count = this.update(layout, calculatedFilter, con);
      if (count != 1L)
      {
        throw new SecSignerException("Updated " + count + " entries in org config to remove reference to org theme image. Must be exactly 1!");
      }
    }
    catch (BoException e)
    {
      throw new SecSignerException("Cannot update org config and remove reference to org theme image: " + e.getMessage(), e);
    }
  }

}
