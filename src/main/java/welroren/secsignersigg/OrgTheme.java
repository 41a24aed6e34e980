package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import welroren.bo.EMailGroup;
import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Load style, text and image information from org specific database.
 *
 */
public class OrgTheme {

  /**
   * Default colors.
   */
  private static final Map<String, String> defaultColors;

  static {
    final var map = new HashMap<String, String>();
    map.put("--logo-position", "center");
    map.put("--logo-login-position", "left");
    map.put("--email-font", "#15181E");
    map.put("--email-summary-bg", "#E8EFFD");
    map.put("--email-bg", "#FFFFFF");
    map.put("--border-radius", "6px");
    map.put("--primary", "#2A70E9");
    map.put("--primary-50", "#EFF7FF");
    map.put("--primary-100", "#DBECFE");
    map.put("--primary-200", "#C0DEFD");
    map.put("--secondary", "#10093D");
    map.put("--neutral-0", "#FFFFFF");
    map.put("--neutral-50", "#F0F2F5");
    map.put("--neutral-100", "#E1E4EA");
    map.put("--neutral-200", "#C2C9D6");
    map.put("--neutral-300", "#A4AEC1");
    map.put("--neutral-400", "#8693AC");
    map.put("--neutral-500", "#677898");
    map.put("--neutral-600", "#536079");
    map.put("--neutral-700", "#3E485B");
    map.put("--neutral-800", "#29303D");
    map.put("--neutral-900", "#15181E");
    map.put("--text-primary", "#15181E");
    map.put("--text-secondary", "#FFFFFF");
    map.put("--text-grey", "#536079");
    map.put("--login-bg", "#10093D");
    map.put("--login-text", "#FFFFFF");
    map.put("--login-svg-bg", "#2A70E9");
    map.put("--login-svg-primary", "#FFFFFF");
    map.put("--login-svg-secondary", "#10093D");
    map.put("--main-bg", "#FFFFFF");
    map.put("--main-header", "#2A70E9");
    map.put("--main-header-border", "#2A70E9");
    map.put("--main-header-text", "#FFFFFF");
    map.put("--menu-background", "#FFFFFF");
    map.put("--menu-text", "#15181E");
    map.put("--menu-hover-text", "#2A70E9");
    map.put("--ext-bg", "#FFFFFF");
    map.put("--ext-header", "#2A70E9");
    map.put("--ext-header-border", "#2A70E9");
    map.put("--ext-header-text", "#FFFFFF");
    map.put("--error-50", "#FFF0F2");
    map.put("--error-100", "#FFDDE1");
    map.put("--error-200", "#FFC0C7");
    map.put("--error-300", "#FF94A1");
    map.put("--error-400", "#FF576B");
    map.put("--error-500", "#FF233D");
    map.put("--error-600", "#FF001E");
    map.put("--error-700", "#D70019");
    map.put("--error-800", "#B10317");
    map.put("--error-900", "#920A1A");
    map.put("--error-950", "#500009");
    map.put("--success-50", "#E9FDE8");
    map.put("--success-100", "#D1F9CE");
    map.put("--success-200", "#A6F3A3");
    map.put("--success-300", "#70E96D");
    map.put("--success-400", "#2AD728");
    map.put("--success-500", "#21C122");
    map.put("--success-600", "#169A1A");
    map.put("--success-700", "#16751A");
    map.put("--success-800", "#175D1B");
    map.put("--success-900", "#184F1C");
    map.put("--success-950", "#072C0B");
    map.put("--warning-50", "#FFF8EB");
    map.put("--warning-100", "#FFEBC6");
    map.put("--warning-200", "#FF9C20");
    map.put("--warning-300", "#FFAF37");
    map.put("--warning-400", "#FF9C20");
    map.put("--warning-500", "#F97707");
    map.put("--warning-600", "#DD5302");
    map.put("--warning-700", "#B73606");
    map.put("--warning-800", "#94280C");
    map.put("--warning-900", "#7A230D");
    map.put("--warning-950", "#460F02");
    map.put("--status-50", "#FFFEE7");
    map.put("--status-100", "#FFFDC1");
    map.put("--status-200", "#FFF686");
    map.put("--status-300", "#FFE941");
    map.put("--status-400", "#FFD80D");
    map.put("--status-500", "#ffc800");
    map.put("--status-600", "#D19200");
    map.put("--status-700", "#A66802");
    map.put("--status-800", "#89510A");
    map.put("--status-900", "#74420F");
    map.put("--status-950", "#442204");
    map.put("--info-50", "#E9EDFF");
    map.put("--info-100", "#D7DFFF");
    map.put("--info-200", "#B7C3FF");
    map.put("--info-300", "#8C9CFF");
    map.put("--info-400", "#5F64FF");
    map.put("--info-500", "#433AFF");
    map.put("--info-600", "#3718FF");
    map.put("--info-700", "#300EF4");
    map.put("--info-800", "#270FC4");
    map.put("--info-900", "#241699");
    map.put("--info-950", "#10093D");
    map.put("--button-icon-stroke", "#15181E");
    map.put("--button-icon-bg", "transparent");
    map.put("--button-icon-border", "transparent");
    map.put("--button-icon-bg-hover", "#E1E4EA");
    map.put("--button-icon-border-hover", "transparent");
    map.put("--button-icon-stroke-hover", "#15181E");
    map.put("--button-link", "#2A70E9");
    map.put("--button-link-hover", "#1350B9");
    map.put("--button-primary", "#2A70E9");
    map.put("--button-primary-border", "#2A70E9");
    map.put("--button-primary-hover", "#1350B9");
    map.put("--button-primary-hover-border", "#1350B9");
    map.put("--button-primary-hover-text", "#FFFFFF");
    map.put("--button-primary-text", "#FFFFFF");
    map.put("--button-primary-border-radius", "6px");
    map.put("--button-secondary", "#E8EBF1");
    map.put("--button-secondary-border", "#E8EBF1");
    map.put("--button-secondary-hover", "#D0D6E2");
    map.put("--button-secondary-hover-border", "#D0D6E2");
    map.put("--button-secondary-hover-text", "#474B61");
    map.put("--button-secondary-text", "#474B61");
    map.put("--button-secondary-border-radius", "6px");
    map.put("--button-tertiary", "#FFFFFF");
    map.put("--button-tertiary-border", "#D0D6E2");
    map.put("--button-tertiary-hover", "#F5F7F9");
    map.put("--button-tertiary-hover-border", "#D0D6E2");
    map.put("--button-tertiary-hover-text", "#10093D");
    map.put("--button-tertiary-text", "#10093D");
    map.put("--button-tertiary-border-radius", "6px");
    map.put("--button-login-primary", "#2A70E9");
    map.put("--button-login-primary-border", "#2A70E9");
    map.put("--button-login-primary-text", "#FFFFFF");
    map.put("--button-login-primary-hover", "#D4E2FB");
    map.put("--button-login-primary-hover-border", "#D4E2FB");
    map.put("--button-login-primary-hover-text", "#10093D");
    map.put("--button-login-primary-border-radius", "8px");
    map.put("--button-login-secondary", "#10093D");
    map.put("--button-login-secondary-border", "#FFFFFF");
    map.put("--button-login-secondary-text", "#FFFFFF");
    map.put("--button-login-secondary-hover", "#D4E2FB");
    map.put("--button-login-secondary-hover-border", "#D4E2FB");
    map.put("--button-login-secondary-hover-text", "#10093D");
    map.put("--button-login-secondary-border-radius", "8px");
    map.put("--button-signature", "#10093D");
    map.put("--button-signature-text", "#FFFFFF");
    map.put("--button-signature-border", "#10093D");
    defaultColors = Collections.unmodifiableMap(map);
  }

  public static Map<String, String> getDefaultColors() {
    return defaultColors;
  }

  private static final Map<String, OrgThemeStyle> defaultStyles;

  static {
    final var map = new HashMap<String, OrgThemeStyle>();
    map.put("H1", OrgThemeStyleDao.create("H1", "var(--text-primary)", "1.625rem", "700"));
    map.put("H2", OrgThemeStyleDao.create("H2", "var(--text-primary)", "1.375rem", "700"));
    map.put("H3", OrgThemeStyleDao.create("H3", "var(--text-primary)", "1.25rem", "600"));
    map.put("H4", OrgThemeStyleDao.create("H4", "var(--text-primary)", "1.125rem", "600"));
    map.put("Body XL", OrgThemeStyleDao.create("Body XL", "var(--text-primary)", "1.125rem", "500"));
    map.put("Body L", OrgThemeStyleDao.create("Body L", "var(--text-primary)", "1rem", "400"));
    map.put("Body M", OrgThemeStyleDao.create("Body M", "var(--text-primary)", "0.813rem", "400"));
    map.put("Body S", OrgThemeStyleDao.create("Body S", "var(--text-primary)", "0.75rem", "400"));
    map.put("Body XS", OrgThemeStyleDao.create("Body XS", "var(--text-primary)", "0.625rem", "300"));
    defaultStyles = Collections.unmodifiableMap(map);
  }

  public static Map<String, OrgThemeStyle> getDefaultStyles() {
    return defaultStyles;
  }

  private static final List<String> linkKeys;

  static {
    final var list = new ArrayList<String>();
    list.add("linkImprint");
    list.add("linkPrivacyPolicy");
    list.add("linkImprintExt");
    list.add("linkPrivacyPolicyExt");
    linkKeys = Collections.unmodifiableList(list);
  }

  /**
   * AppContext is needed for settings and messages.
   */
  protected final RequestContext appContext;

  /**
   * The dataUri-cache. Images are keyed by their ID, fonts by their ID
   * multiplied with -1. The custom logo uses the key Long.MIN_VALUE, which no
   * negated font ID takes.
   */
  private KeyValueMap<Long, String> dataUriCache;

  /**
   * The organization config.
   */
  protected OrgConfig orgConfig;

  /**
   * The organization-ID.
   */
  protected final Long orgId;
  /**
   * The organization-styles.
   */
  private Map<String, OrgThemeStyle> styles;
  /**
   * The organization-colors.
   */
  private Map<String, OrgThemeColor> colors;
  /**
   * The organization-texts, keyed by text key.
   */
  private Map<String, OrgThemeText> texts;

  /**
   * The organization-images.
   */
  private Map<Long, OrgThemeImage> images;

  /**
   * The organization-fonts.
   */
  private Map<Long, OrgThemeFont> fonts;

  /**
   * The mime type of the custom logo.
   */
  private String logoHash;

  private CustomLayout customTheme;

  /**
   * Instantiate an OrgTheme for the given orgId.
   * @param orgId The Organization-Config-Id.
   */
  public OrgTheme(final Long orgId) {
    Objects.requireNonNull(orgId, "Cannot instantiate new OrgTheme. OrgId is null.");
    this.orgId = orgId;
    this.appContext = RequestContext.getInstance();
    this.dataUriCache = new KeyValueMap<>();
  }

  /**
   * Get the organization-id.
   *
   * @return The organization-id.
   */
  public Long getOrgId() {
    return orgId;
  }

  /**
   * Get the organization-specific config.
   *
   * @return The organization config.
   */
  public OrgConfig getOrgConfig(final Connection conn) {
    load(conn);
    return orgConfig;
  }

  /**
   * The organization-id in text-form.
   *
   * @return The organization-id in text-form.
   */
  public String getOrgIdText() {
    return OrgConfigDao.getBaseUrl(orgId);
  }

  /**
   * Get default language for the organization entity.
   *
   * @return Default language or <code>null</code> if not set.
   */
  public String getDefaultLanguage(final Connection conn) {
    load(conn);
    return orgConfig.getDefaultLang();
  }

  public String getDefaultText(final Connection conn) {
    return this.getTextOrDefault(getDefaultLanguage(conn), conn);
  }

  /**
   * Get the organization-specific text in the given language.
   *
   * @param lang The language-code.
   * @return The organization-specific text with the given lang-code, or the
   *     system's default language if no such text exists.
   */
  public String getTextOrDefault(final String lang, final Connection conn) {
    // This assumes orgConfig is already loaded. The translation id is taken from the config before
    // getValueFromDb calls load, so calling this on a fresh instance fails on a null orgConfig.
    return getValueFromDb(orgConfig.getServiceNameId(), lang, conn, OrgTheme::getSystemLanguage);
  }

  private static String getSystemLanguage() {
    return RequestContext.getInstance().getSettings().getLanguage();
  }

  /**
   * Get the organization-specific dashboard name.
   *
   * @param lang The language-code.
   * @return The organization-specific text with the given lang-code, or the
   *     default message in that language.
   */
  public String getDashboardName(final String lang, final Connection conn) {
    return getTextWithFallback("dashboardName", "50011684", lang);
  }

  /**
   * Get the organization-specific signature portal name.
   *
   * @param lang The language-code.
   * @return The organization-specific text with the given lang-code, or the
   *     default message in that language.
   */
  public String getSignaturePortalName(final String lang, final Connection conn) {
    return getTextWithFallback("signaturePortalName", "80000000", lang);
  }

  /**
   * Get the organization-specific signature portal dashboard name.
   *
   * @param lang The language-code.
   * @return The organization-specific text with the given lang-code, or the
   *     default message in that language.
   */
  public String getSignaturePortalDashboardName(final String lang, final Connection conn) {
    return getTextWithFallback("signaturePortalDashboardName", "80000002", lang);
  }

  protected String getTextWithFallback(final String id,
                                       final String fallbackId,
                                       final String lang) {
    // This uses texts without calling load first, so a prior load is required. Otherwise texts is
    // null here.
    final var text = this.texts.get(id);
    if (text == null) {
      return translate(fallbackId, lang);
    }
    // A stored text that has no non-empty value for the given language falls back to the
    // translated message, the same as having no stored text at all.
    return getValueOrDefault(text.getNameTranslations(), lang, () -> translate(fallbackId, lang));
  }

  /**
   * Load the translation with the given table-id from the database and return
   * its value in the given language, or the fallback if no such value exists
   * or could not be loaded.
   *
   * @param translationId The table-id.
   * @param lang          The language-code.
   * @return The value in the given language, or the fallback.
   */
  protected String getValueFromDb(final Long translationId,
                                  String lang,
                                  final Connection conn,
                                  final Supplier<String> fallbackSupp) {
    // A null id skips both load and the database call and returns the fallback straight away.
    if (translationId == null) {
      return fallbackSupp.get();
    }
    load(conn);
    final var d = new TranslationDao(appContext, null);
    Map<String, String> trs = null;
    try {
      trs = d.findTranslationMap(translationId, conn);
    } catch (SecSignerException | SQLException e) {
      Logger.logException(e);
    }
    return getValueOrDefault(trs, lang, fallbackSupp);
  }

  /**
   * Get a value from the map or a default.
   *
   * @param trs   The map of texts, lang mapped to the text.
   * @param lang  The language-code.
   * @param fallbackSupp The fallback.
   * @return The non-empty text in the given language, or the fallback.
   */
  protected String getValueOrDefault(final Map<String, String> trs,
                                     final String lang,
                                     final Supplier<String> fallbackSupp) {
    // An empty translation, whether the map is missing or the value is empty, is treated like a
    // missing one and gives the fallback.
    if (MapHelper.isEmpty(trs)) {
      return fallbackSupp.get();
    }
    final var v = trs.get(lang);
    if (StringUtil.isNotEmpty(v)) {
      return v;
    }
    return fallbackSupp.get();
  }

  /**
   * Get the organization-specific font data.
   *
   * @param font The font
   * @return The Base64 encoded font data as a URL, or <code>null</code> if
   *     the font is not set.
   */
  public String getFontDataUri(final OrgThemeFont font) {
    if (font == null) {
      return null;
    }
    // Font keys are negated so they do not collide with image ids in the shared cache. For
    // example, font 7 is stored under -7.
    return this.dataUriCache.getOrCompute(-1 * font.getId(), () -> OrgThemeFontService.toDataUri(font.getFont()));
  }

  /**
   * Get the organization-specific default font for the organization-entity.
   *
   * @return The default font or <code>null</code> if not set.
   */
  public OrgThemeFont getDefaultFont(final Connection conn) {
    // This reads orgConfig before load, so the instance must already be loaded.
    if (orgConfig.getDashboardFontId() == null) {
      return null;
    }
    load(conn);
    return this.fonts.get(orgConfig.getDashboardFontId());
  }

  public byte[] getDefaultFontData(final Connection conn) {
    return getFontBytes(orgConfig.getDashboardFontId(), conn);
  }

  /**
   * Get the organization-specific default font data of the organization-entity.
   *
   * @return The base64 encoded font as data-URL, or <code>null</code> if the
   *     font is not set.
   */
  public String getDefaultFontDataUri(final Connection conn) {
    if (orgConfig.getDashboardFontId() == null) {
      return null;
    }
    // This uses the same negated-key scheme as getFontDataUri, so a font cached by either method
    // is shared between them.
    return this.dataUriCache.getOrCompute(-1 * orgConfig.getDashboardFontId(), () -> OrgThemeFontService.toDataUri(getDefaultFontData(conn)));
  }

  /**
   * Get the font of the group.
   *
   * @param gr The group, can be <code>null</code>.
   * @return The font of the group, or <code>null</code> if not set or
   *     <code>gr</code> is <code>null</code>.
   */
  public OrgThemeFont getGroupFont(final EMailGroup gr, final Connection conn) {
    if (gr == null || gr.getEmailFontId() == null) {
      return null;
    }
    load(conn);
    return this.fonts.get(gr.getEmailFontId());
  }

  /**
   * Get the group-specific font-data.
   *
   * @return The font-data bytes, can be <code>null</code> if not set.
   */
  public byte[] getGroupFontData(final EMailGroup gr, final Connection conn) {
    return getFontBytes(gr.getEmailFontId(), conn);
  }

  /**
   * Get the group specific font-data.
   *
   * @return The base64 encoded font as data-URL, or <code>null</code> if not
   *     set.
   */
  public String getGroupFontDataUri(final EMailGroup gr, final Connection conn) {
    if (gr.getEmailFontId() == null) {
      return null;
    }
    // gr must be non-null here, unlike in getGroupFont.
    return this.dataUriCache.getOrCompute(-1 * gr.getEmailFontId(), () -> OrgThemeFontService.toDataUri(getGroupFontData(gr, conn)));
  }

  public Map<String, String> getLogoDataUris(final Connection conn) {
    var logoUris = new HashMap<String, String>();
    logoUris.put("servicelogo", StringUtil.nonNullOrEmpty(this.getServiceLogoDataUri(conn)));
    logoUris.put("loginlogo", StringUtil.nonNullOrEmpty(this.getExtLogoDataUri(conn)));
    // The keys and getters do not match one to one: "loginlogo" takes the Ext logo and
    // "extsiglogo" takes the login logo. Consumers depend on these key names.
    logoUris.put("extsiglogo", StringUtil.nonNullOrEmpty(getLoginLogoDataUri(conn)));
    logoUris.put("favicon", StringUtil.nonNullOrEmpty(getFaviconDataUri(conn)));
    // The "faviconmimetype" entry is filled from the detected format of the favicon bytes.
    logoUris.put("faviconmimetype", StringUtil.nonNullOrEmpty(getFaviconHash(conn)));
    return logoUris;
  }

  /**
   * Get the organization-specific dashboard-logo.
   *
   * @return The logo as byte-array, or <code>null</code> if not set.
   */
  public byte[] getServiceLogoData(final Connection conn) {
    return getImageBytes(orgConfig.getServiceLogoId(), conn);
  }

  /**
   * Get the organization-specific dashboard-logo.
   *
   * @return The DataURI for the dashboard-logo.
   */
  public String getServiceLogoDataUri(final Connection conn) {
    if (orgConfig.getServiceLogoId() == null) {
      return null;
    }
    // A cached data URI is kept until resetImages clears the cache, so later changes to the image
    // are not seen until then.
    return this.dataUriCache.getOrCompute(orgConfig.getServiceLogoId(), () -> ImageUtils.toDataUri(getServiceLogoData(conn)));
  }

  public String getServiceLogoMimeType() {
    return AlignmentTypeBl.toHorizontalAlign(orgConfig.getServiceLogoAlignm());
  }

  /**
   * Get the organization-specific signature login-page-logo.
   *
   * @return The logo as byte-array, or <code>null</code> if not set.
   */
  public byte[] getLoginLogoData(final Connection conn) {
    return getImageBytes(orgConfig.getLoginLogoId(), conn);
  }

  /**
   * Get the organization-specific signature login-page-logo.
   *
   * @return The DataURI for the logo.
   */
  public String getLoginLogoDataUri(final Connection conn) {
    if (orgConfig.getLoginLogoId() == null) {
      return null;
    }
    return this.dataUriCache.getOrCompute(orgConfig.getLoginLogoId(), () -> ImageUtils.toDataUri(getLoginLogoData(conn)));
  }

  /**
   * Get the organization-specific login-page-logo.
   *
   * @return The logo as byte-array, or <code>null</code> if not set.
   */
  public byte[] getExtLogoData(final Connection conn) {
    return getImageBytes(orgConfig.getExtSigLogoId(), conn);
  }

  /** Get the organization-specific logo for the external signature login-page
   * or login-page header.
   *
   * @return The DataURI for the logo.
   */
  public String getExtLogoDataUri(final Connection conn) {
    if (orgConfig.getExtSigLogoId() == null) {
      return null;
    }
    return this.dataUriCache.getOrCompute(orgConfig.getExtSigLogoId(), () -> ImageUtils.toDataUri(getExtLogoData(conn)));
  }

  public String getFaviconMimeType() {
    return AlignmentTypeBl.toHorizontalAlign(orgConfig.getExtSigLogoId());
  }

  /**
   * Get the organization-specific favicon.
   *
   * @return The favicon as byte-array, or <code>null</code> if not set.
   */
  public byte[] getFaviconData(final Connection conn) {
    return getImageBytes(orgConfig.getFavIconId(), conn);
  }

  /**
   * Get the organization-specific favicon.
   *
   * @return The DataURI for the favicon.
   */
  public String getFaviconDataUri(final Connection conn) {
    if (orgConfig.getFavIconId() == null) {
      return null;
    }
    return this.dataUriCache.getOrCompute(orgConfig.getFavIconId(), () -> ImageUtils.toDataUri(getFaviconData(conn)));
  }

  public String getFaviconHash(final Connection conn) {
    if (orgConfig.getFavIconId() == null) {
      return null;
    }
    return ImageFormatDetector.getMimeType(getFaviconData(conn));
  }

  /**
   * Get the organization-specific logo for the external signature login-page
   * header.
   *
   * @return The logo as byte-array or <code>null</code> if no such logo exists.
   */
  public byte[] getSecondaryLogoData(final Connection conn) {
    if (orgConfig.getSecSignAppLogoId() == null) {
      return null;
    }
    return getImageBytes(orgConfig.getSecSignAppLogoId(), conn);
  }

  /**
   * Get the group-specific logo.
   *
   * @return The logo as byte-array.
   */
  public byte[] getGroupLogoData(final EMailGroup gr, final Connection conn) {
    return getImageBytes(gr.getEmailLogoId(), conn);
  }

  /**
   * Get the group-specific logo as dataURI.
   *
   * @return The Base64 encoded logo, or <code>null</code> if no such logo
   *     exists.
   */
  public String getGroupLogoDataUri(final EMailGroup gr, final Connection conn) {
    if (gr.getEmailLogoId() == null) {
      return null;
    }
    return this.dataUriCache.getOrCompute(gr.getEmailLogoId(), () -> ImageUtils.toDataUri(getGroupLogoData(gr, conn)));
  }

  /**
   * Get the text of the group-specific logo image.
   *
   * @return The image text, or <code>null</code> if the group has no logo.
   */
  public String getGroupImageText(final EMailGroup gr, final Connection conn) {
    if (gr.getEmailLogoId() == null) {
      return null;
    }
    // A missing image is replaced by an empty OrgThemeImage, so this does not throw when the id
    // has no stored image.
    return getImage(gr.getEmailLogoId(), conn).getName();
  }

  /**
   * Get the custom logo.
   *
   * @return The custom logo as DataURI, or <code>null</code> if not set.
   */
  public String getCustomLogoDataUri() {
    return this.dataUriCache.lookup(Long.MIN_VALUE).orElse(null);
  }

  /**
   * The stored hash is the detected MIME type of the bytes, not a digest.
   */
  public void setCustomLogo(final byte[] logo) {
    this.dataUriCache.put(Long.MIN_VALUE, ImageUtils.toDataUri(logo));
    this.logoHash = ImageFormatDetector.getMimeType(logo);
  }

  public String getCustomLogoHash() {
    return logoHash;
  }

  private byte[] getImageBytes(final Long id, final Connection conn) {
    // A missing image is replaced by an empty OrgThemeImage, so the return value is whatever that
    // object holds by default.
    return findImage(id, conn).orElseGet(OrgThemeImage::new).getImage();
  }

  private OrgThemeImage getImage(final Long id, final Connection conn) {
    return findImage(id, conn).orElseGet(OrgThemeImage::new);
  }

  private Optional<OrgThemeImage> findImage(final Long id, final Connection conn) {
    if (id == null) {
      return Optional.empty();
    }
    load(conn);
    return Optional.ofNullable(this.images.get(id));
  }

  private byte[] getFontBytes(final Long fontId, final Connection conn) {
    if (fontId == null) {
      return null;
    }
    load(conn);
    final var f = this.fonts.get(fontId);
    if (f == null) {
      return null;
    }
    else {
      return f.getFont();
    }
  }

  /**
   * Get the color map for the organization.
   *
   * @return The color map.
   */
  public Map<String, String> getColors(final Connection conn) {
    load(conn);
    return OrgThemeColorDao.toColorMap(this.colors.values());
  }

  /**
   * This reads colors without calling load. Unknown ids and null values both give "#000000".
   */
  public String getColor(final String id) {
    if (this.colors.containsKey(id)) {
      return StringUtil.nonNullOrDefault(this.colors.get(id).getCssVarValue(),
              "#000000");
    }
    return "#000000";
  }

  public String getDefaultColor(final String id) {
    return OrgTheme.getDefaultColors().get(id);
  }

  public Map<String, OrgThemeStyle> getStyles(final Connection conn) {
    load(conn);
    return this.styles;
  }

  public Map<String, OrgThemeText> getTexts(final Connection conn) {
    load(conn);
    return this.texts;
  }

  public Map<String, String> getTextsByKeys(final String lang,
                                            final Connection conn,
                                            final String... orgLayoutTextsKeys) {
    if (orgLayoutTextsKeys == null) {
      return Collections.emptyMap();
    }
    load(conn);

    final var textsByKeyM = new HashMap<String, String>();

    for (String k : orgLayoutTextsKeys) {
      String v = OrgThemeTextDao.getValue(this.texts.get(k), lang);
      textsByKeyM.put(k, v);
    }

    return textsByKeyM;
  }

  public Map<String, Object> getTextTemplateMap(final String lang, final Connection conn) {
    load(conn);

    final Map<String, Object> linkMap = new HashMap<>();

    // Every link key and its "Label" key is pre-filled with null, so templates find the keys even
    // when the organization has no such text. Matching texts below then overwrite them.
    for (String k : linkKeys) {
      linkMap.put(k, null);
      linkMap.put(k + "Label", null);
    }

    // Only texts with a link text id contribute. Later texts in iteration order overwrite earlier
    // ones on duplicate field names.
    for (var text : this.texts.values()) {
      if (text.getLinkTextId() == null) {
        continue;
      }
      linkMap.putAll(OrgThemeTextDao.toFieldMap(text, lang));
    }

    return linkMap;
  }

  public List<Map<String, Object>> getTextList(final String lang, final Connection conn) {
    load(conn);

    // As in getTextTemplateMap, only texts that have a link text id are included.
    return this.texts.values().stream()
        .filter(t -> Objects.nonNull(t.getLinkTextId()))
        .map(t -> OrgThemeTextDao.toTranslationMap(t, lang))
        .collect(Collectors.toList());
  }

  public List<OrgThemeImage> getImages(final Connection conn) {
    load(conn);
    // These are copies, so callers cannot change the cached images or fonts through the returned
    // list.
    return new ArrayList<>(this.images.values());
  }

  /**
   * Get the organization-specific fonts.
   *
   * @return The organization-specific fonts, or an empty List.
   */
  public List<OrgThemeFont> getFonts(final Connection conn) {
    load(conn);
    return new ArrayList<>(this.fonts.values());
  }

  /**
   * Remove all  colors and reload default themeColors.
   *
   * @throws SecSignerException     If there is an application issue.
   * @throws SQLException           If there is an underlying sql issue.
   */
  public void saveColors(final Connection conn) throws SecSignerException, SQLException {
    final var tcd = new OrgThemeColorDao(appContext, null);
    // After deletion, load refills colors from the now-empty database and adds the built-in
    // defaults, so this resets the organization to the defaults.
    tcd.deleteThemeColors(orgId, conn);
    this.colors = null;
    load(conn);
  }

  /**
   * Remove all styles and reload default styles.
   *
   * @throws SecSignerException     If there is an application issue.
   * @throws SQLException           If there is an underlying sql issue.
   */
  public void saveStyles(final Connection conn) throws SecSignerException, SQLException {
    final OrgThemeStyleDao d = new OrgThemeStyleDao(appContext, null);
    d.deleteByOrgId(orgId, conn);
    this.styles = null;
    load(conn);
  }

  /**
   * Remove all texts and reload default texts.
   *
   * @throws SecSignerException     If there is an application issue.
   * @throws SQLException           If there is an underlying sql issue.
   */
  public void saveTexts(final Connection conn) throws SecSignerException, SQLException {
    final var s = new OrgThemeTextDao(appContext, null);
    s.deleteByOrgId(orgId, conn);
    // The default names are created again right after deletion, and orgConfig is cleared too,
    // because ensureDefaultNames may update the config's name ids.
    ensureDefaultNames(conn);
    this.texts = null;
    this.orgConfig = null;
    load(conn);
  }

  /**
   * Reset the cached org-config and reload it.
   */
  public synchronized void resetOrgConfig(final Connection conn) {
    this.orgConfig = null;
    load(conn);
  }

  /**
   * Reset the cached colors and reload them.
   */
  public synchronized void resetColors(final Connection conn) {
    this.colors = null;
    load(conn);
  }

  /**
   * Reset the cached styles and reload them.
   */
  public synchronized void resetStyles(final Connection conn) {
    this.styles = null;
    load(conn);
  }

  /**
   * Reset the cached texts and reload them.
   */
  public synchronized void resetTexts(final Connection conn) {
    this.orgConfig = null;
    this.texts = null;
    load(conn);
  }

  /** Delete all cached image-data. */
  public synchronized void resetImages(final Connection conn) {
    // The data-URI cache is cleared together with the images because it is keyed by image id. This
    // also drops the custom logo and the cached font URIs.
    this.dataUriCache.clear();
    this.orgConfig = null;
    this.images = null;
    load(conn);
  }

  /**
   * Delete all cached fonts.
   */
  public synchronized void resetFonts(final Connection conn) {
    this.fonts = null;
    load(conn);
  }

  /**
   * Reset all cached data, create missing default images and texts and reload
   * everything from the data-source.
   *
   * @return The instance of this OrgTheme-instance.
   * @throws SQLException       If there was a sql-problem.
   * @throws SecSignerException If there is an application issue.
   */
  public OrgTheme reloadTheme(final Connection conn) throws SecSignerException, SQLException {
    this.orgConfig = null;
    this.styles = null;
    this.colors = null;
    this.texts = null;
    this.images = null;
    this.fonts = null;
    final var d = new OrgConfigDao(appContext, null);
    // The config is read before the caches are refilled, to decide whether logo images still need
    // to be created. A null result counts as "all logos missing".
    final var clientCfg = d.findOrgConfig(orgId, conn);
    d.checkOrgConfig(this.orgId, conn);

    // SECSIGN LOGO
    loadCustomTheme();
    // Images are created only if at least one of the five image ids is unset. In that case every
    // slot handled in the chosen branch is written again, including slots that were already set.
    if (clientCfg == null ||
            clientCfg.getServiceNameId() == null ||
            clientCfg.getServiceLogoAlignm() == null ||
            clientCfg.getLoginLogoAlignm() == null ||
            clientCfg.getExtSigLogoAlignm() == null ||
            clientCfg.getSecSignAppLogoId() == null) {
      final var imageDao = new OrgThemeImageService(appContext, null);
      if (customTheme != null) {
        // Logo
        byte[] logoBa = null;
        try {
          logoBa = customTheme.getCustomCss();
        } catch (IOException e) {
          Logger.logException(e);
        }
        // The same custom image id is assigned to all five slots. When a second custom image
        // exists below, it then overrides only the favicon slot, so the order of these updates
        // matters.
        if (logoBa != null) {
          Long logoId = imageDao.create("Custom Logo", null, logoBa, this.orgId, conn);
          d.updateImage(logoId, "servicelogo", this.orgId, conn);
          d.updateImage(logoId, "favicon", this.orgId, conn);
          d.updateImage(logoId, "loginlogo", this.orgId, conn);
          d.updateImage(logoId, "extlogo", this.orgId, conn);
          d.updateImage(logoId, "applogo", this.orgId, conn);
        }
        byte[] favIconBa = null;
        try {
          favIconBa = customTheme.getAdminTemplateMetatags();
        } catch (IOException e) {
          Logger.logException(e);
        }
        if (favIconBa != null) {
          final var favId = imageDao.create("Custom FavIcon", null, favIconBa, this.orgId, conn);
          d.updateImage(favId, "favicon", this.orgId, conn);
        }
      }
      else {
        // Each default resource is loaded in its own try block, so a missing or unreadable file
        // skips only its own slot and the other slots are still filled.
        final var dashboardLogo = " Logo";
        final var varFaviconLogo = " Favicon";

        // Secsign Dashboard logo
        try {
          final var logoResource = WebServer.loadResource("images/secsignlogo_w.png", this.orgId, false);
          if (logoResource != null) {
            final var logoId = imageDao.create("Dashboard" + dashboardLogo, null, logoResource.getContent(), this.orgId, conn);
            d.updateImage(logoId, "servicelogo", this.orgId, conn);
          }
        } catch (IOException e) {
          Logger.logException(e);
        }

        // Sign login logo
        try {
          final var logoResource = WebServer.loadResource("login/img/logo.svg", this.orgId, false);
          if (logoResource != null) {
            final var logoId = imageDao.create("Ext Signature Page" + dashboardLogo, null, logoResource.getContent(), this.orgId, conn);
            d.updateImage(logoId, "loginlogo", this.orgId, conn);
          }
        } catch (IOException e) {
          Logger.logException(e);
        }

        // Sign extLogo logo
        try {
          final var logoResource = WebServer.loadResource("images/SecSign-Icon-Logo-white.svg", this.orgId, false);
          if (logoResource != null) {
            final var logoId = imageDao.create("Ext Signature Page" + dashboardLogo, null, logoResource.getContent(), this.orgId, conn);
            d.updateImage(logoId, "extlogo", this.orgId, conn);
          }
        } catch (IOException e) {
          Logger.logException(e);
        }

        // Dashboard FavIcon
        try {
          final var logoResource = WebServer.loadResource("favicon.ico", this.orgId, false);
          if (logoResource != null) {
            final var logoId = imageDao.create("Dashboard" + varFaviconLogo, null, logoResource.getContent(), this.orgId, conn);
            d.updateImage(logoId, "favicon", this.orgId, conn);
          }
        } catch (IOException e) {
          Logger.logException(e);
        }

        // App Logo
        try {
          final var logoResource = WebServer.loadResource("images/secsign-logo-transparent.png", this.orgId, false);
          if (logoResource != null) {
            final var logoId = imageDao.create("App Logo", null, logoResource.getContent(), this.orgId, conn);
            d.updateImage(logoId, "applogo", this.orgId, conn);
          }
        } catch (IOException e) {
          Logger.logException(e);
        }
      }
    }

    // Default texts are checked on every reload, so an organization without stored texts gets them
    // before load reads the texts map.
    ensureDefaultNames(conn);

    // All caches were nulled at the top of this method, so this load refetches everything,
    // including the images created above.
    return load(conn);
  }


  /**
   * This inserts only the keys that are missing from the stored texts, so repeated calls do not
   * create duplicates. The serviceName and userEntityName rows also write their new ids back into
   * the org config.
   */
  private void ensureDefaultNames(final Connection conn) throws SQLException, SecSignerException {

    OrgConfigDao d = new OrgConfigDao(appContext, null);
    var s = new OrgThemeTextDao(appContext, null);
    var textNamesMap = s.findMapByOrgId(this.orgId, conn);

    if (!textNamesMap.containsKey("serviceName")) {
      final var serviceNameId = s.insertFromMap("serviceName", getLocaleTranslations("50011174"), this.orgId, conn);
      d.updateServiceName(serviceNameId, this.orgId, conn);
    }
    if (!textNamesMap.containsKey("userEntityName")) {
      final var userEntityNameId = s.insertFromMap("userEntityName", getLocaleTranslations("59000000"), this.orgId, conn);
      d.updateUserEntityName(userEntityNameId, this.orgId, conn);
    }
    if (!textNamesMap.containsKey("dashboardName")) {
      s.insertFromMap("dashboardName", getLocaleTranslations("50011684"), this.orgId, conn);
    }
    if (!textNamesMap.containsKey("signaturePortalName")) {
      s.insertFromMap("signaturePortalName", getLocaleTranslations("80000000"), this.orgId, conn);
    }
    if (!textNamesMap.containsKey("signaturePortalDashboardName")) {
      s.insertFromMap("signaturePortalDashboardName", getLocaleTranslations("80000002"), this.orgId, conn);
    }
    if (!textNamesMap.containsKey("metaKeywords")) {
      s.insertFromMap("metaKeywords", getLocaleTranslations("92000002"), this.orgId, conn);
    }
    if (!textNamesMap.containsKey("metaDescription")) {
      s.insertFromMap("metaDescription", getLocaleTranslations("92000003"), this.orgId, conn);
    }
    if (!textNamesMap.containsKey("linkImprint")) {
      s.insertFromMapWithLinks("linkImprint",
              getLocaleTranslations("50010028"),
              getLocaleTranslations("50010680"),
              DashbrdPositionBl.POSITION_4,
              this.orgId,
              conn);
    }
    if (!textNamesMap.containsKey("linkPrivacyPolicy")) {
      s.insertFromMapWithLinks("linkPrivacyPolicy",
              getLocaleTranslations("50010029"),
              getLocaleTranslations("50010681"),
              DashbrdPositionBl.POSITION_4,
              this.orgId,
              conn);
    }
    if (!textNamesMap.containsKey("linkImprintExt")) {
      s.insertFromMapWithLinks("linkImprintExt",
              getLocaleTranslations("50010028"),
              getLocaleTranslations("50010680"),
              DashbrdPositionBl.POSITION_4,
              this.orgId,
              conn);
    }
    if (!textNamesMap.containsKey("linkPrivacyPolicyExt")) {
      s.insertFromMapWithLinks("linkPrivacyPolicyExt",
              getLocaleTranslations("50010029"),
              getLocaleTranslations("50010681"),
              DashbrdPositionBl.POSITION_4,
              this.orgId,
              conn);
    }
  }

  /**
   * Load all not yet loaded data for the organization.
   *
   * @return The OrgTheme object.
   */
  public OrgTheme load(final Connection conn) {
    // Each cache field is loaded only while it is null, so the reset methods null a field and then
    // call load to refetch only that part. A load failure never propagates: every branch logs the
    // error and falls back to a built-in or empty value, so callers always see non-null maps
    // afterwards.
    if (this.orgConfig == null) {
      try {
        this.orgConfig = OrgConfigDao.getOrgConfigOrDefault(this.orgId, this.appContext, conn);
      } catch (SecSignerException | SQLException e) {
        Logger.logError("Org config could not be loaded: " + e.getMessage());
        Logger.logException(e);
        // When the database read fails, a config built without the connection takes its place, so
        // getters that read orgConfig do not hit a null after load.
        this.orgConfig = (OrgConfigDao.buildOrgConfig(this.orgId, this.appContext));
      }
    }

    if (this.styles == null) {
      try {
        final OrgThemeStyleDao d = new OrgThemeStyleDao(appContext, null);
        this.styles = d.findMapByOrgId(orgId, conn);
      } catch (SQLException sqle) {
        Logger.logException(sqle);
        this.styles = new HashMap<>();
      }

      // Default styles are merged after the database read, so every default key (H1 to H4, Body XL
      // to Body XS) is always present. Stored entries are passed through checkDefaults together
      // with the default entry rather than being replaced.
      for (var entry : OrgTheme.getDefaultStyles().entrySet()) {
        if (this.styles.get(entry.getKey()) == null) {
          this.styles.put(entry.getKey(), OrgThemeStyleDao.withDefaults(entry.getValue()));
        }
        else {
          this.styles.put(entry.getKey(), OrgThemeStyleDao.checkDefaults(this.styles.get(entry.getKey()),
                  entry.getValue()));
        }
      }
    }

    if (colors == null) {
      try {
        final var d = new OrgThemeColorDao(appContext, null);
        this.colors = d.getThemeColorMap(this.orgId, conn);
      } catch (SQLException sqle) {
        Logger.logException(sqle);
        this.colors = new HashMap<>();
      }

      // computeIfAbsent keeps colors stored for the organization and only adds defaults for keys
      // that are missing. For example, a stored "--primary" survives, while an absent "--error-50"
      // gets "#FFF0F2".
      for (var entry : OrgTheme.getDefaultColors().entrySet()) {
        this.colors.computeIfAbsent(entry.getKey(),
                (key) -> OrgThemeColorDao.createThemeColor(entry.getKey(), entry.getValue()));
      }
    }

    if (this.texts == null) {
      try {
        final var d = new OrgThemeTextDao(appContext, null);
        this.texts = d.findMapByOrgId(orgId, conn);
      } catch (SQLException | SecSignerException e) {
        Logger.logException(e);
        // The fallback is an immutable empty map, unlike the HashMap fallbacks for styles and
        // colors, so nothing may put into texts after a failed load.
        this.texts = Collections.emptyMap();
      }
    }

    // load the images
    if (this.images == null) {
      try {
        final OrgThemeImageService d = new OrgThemeImageService(appContext, null);
        this.images = d.mapByOrgId(this.orgId, conn);
      } catch (SQLException sqle) {
        Logger.logException(sqle);
        this.images = Collections.emptyMap();
      }
    }

    // load the fonts
    if (this.fonts == null) {
      try {
        final var d = new OrgThemeFontService(appContext, null);
        this.fonts = d.mapByOrgId(orgId, conn);
      } catch (SQLException sqle) {
        Logger.logException(sqle);
        this.fonts = Collections.emptyMap();
      }
    }

    // Called on every load, but it only builds the layout while customTheme is null, so after the
    // first call it costs nothing.
    loadCustomTheme();

    return this;
  }

  private void loadCustomTheme() {
    if (this.customTheme == null) {

      final var customLayoutName = this.appContext.getSettings().getCustomLayoutFileName();
      if (StringUtil.isNotEmpty(customLayoutName)) {
        this.customTheme = new CustomLayout(customLayoutName);
      }
    }
  }

  public boolean hasCustomTheme() {
    // A layout counts as custom only when it exists and is not the default layout.
    return this.customTheme != null && !this.customTheme.isDefaultLayout();
  }

  public CustomLayout getCustomTheme() {
    return this.customTheme;
  }

  private Map<String, String> getCustomThemeValues(final String lang) {
    if (this.customTheme == null) {
      return null;
    }

    return this.customTheme.getTranslations(lang);
  }

  public Map<String, String> getLocaleTranslations(final String lang) {
    if (this.customTheme == null) {
      return LocalizationUtil.getLocalizedMessages(lang);
    }

    // The custom layout strings are passed first to merge with the localized messages, which
    // suggests they take precedence, but merge's precedence rule is not shown here.
    return MapHelper.merge(LocalizationUtil.getLocalizedMessages(lang), this.customTheme.getLocalizedStrings(lang));
  }

  public String translate(String messageString, final String lang) {
    return translateWithOverrides(messageString, null, lang, false);
  }

  public String translateToLocale(final String messageString, final Locale locale) {
    return translateWithOverrides(messageString, null, locale.toLanguageTag(), false);
  }

  public String translateWithOverrides(String key, final Map<String, String> translationOverrides, final String lang, final boolean escape) {
    // A null language is replaced with "en" only for the custom-layout lookup. The message lookup
    // still receives the original lang.
    return LocalizationUtil.getMessageWithParams(key, translationOverrides, lang, escape, this.getCustomThemeValues(StringUtil.nonNullOrDefault(lang, "en")));
  }

  public StringBuilder translateBuilder(final CharSequence page, final String lang) {
    return LocalizationUtil.localize(page, lang, this.getCustomThemeValues(StringUtil.nonNullOrDefault(lang, "en")));
  }
}
