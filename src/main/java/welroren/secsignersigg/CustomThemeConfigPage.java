/*
 * Serves an organization's theme settings over REST. GET returns colors, styles, texts, logos and
 * fonts together, or renders a page preview when the path has a Preview parameter. POST either
 * stages edits as session attributes on permissionChecker or writes them to the database, and
 * DELETE discards staged colors or styles. Reads layer staged session values over the stored
 * theme, so a client can see edits before saving them. Each save goes through a DAO, chooses
 * update or insert by whether the name already exists for the session organization, then calls the
 * matching reset on context.getOrgTheme.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

public class CustomThemeConfigPage extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostPutDelete;
	}

	@Override
	protected void doGet(RequestContext context, Connection conn) throws SecResultException {
		if (this.hasPathParam("Preview")) {
			// The leading slash is stripped, so "/admin/home" and "admin/home" name the same page
			// for PreviewRequest.
			String url = StringUtil.removePrefix(getFirstParamValue("previewurl"), "/");
			
			try {
				// The previewed request runs inside this call with the same context and
				// connection, and its resulting state is then wrapped by a template page to
				// produce HTML.
				RestRequest page = new PreviewRequest(url, getConnection(), getRequest(),
						getPath(), getOrgId(), getSession()).buildSession();

				page.process(context, conn);

				TemplatePage t;
				// Pages marked with RequestMarker, such as OnboardingRest, are rendered inside
				// LoginPage2, and every other page inside AdminDashboardPage.
				if (page instanceof RequestMarker)
					t = new LoginPage2(page, conn);
				else
					t = new AdminDashboardPage(page, conn);

				result.put("preview", t.render());
			} catch (SQLException | ConfigException | SecSignerException | InstantiationException | NoSuchMethodException
					| IllegalAccessException | ClassNotFoundException | InvocationTargetException e) {
				// Any failure to build, run or render the preview becomes a 404 that names the
				// requested URL, with the cause attached.
				throw new SecResultException("Page '" + url + "' cannot be found.", 404, e);
			}				
		} else {
			// Replaces the whole result map rather than adding entries to it.
			result = getThemeConfiguration(context, conn);
		}
	}
	
	@Override
	protected void doPost(RequestContext context, Connection conn)
			throws SecSignerException, SQLException, SecResultException {
		Map<String, Object> params = getParams();
		// Staging mode: when insession is true the permission check is skipped and values go only
		// to session attributes; otherwise they are stored and the staged copy is dropped.
		boolean inSession = MapHelper.isTrue(params, "insession");
		// check access right before storing the theme configuration
		if (!inSession && !permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to change theme configuration.", 403);
		}
		
		Map<String, String> colors = MapHelper.getStringMap(params, "colors");
		if (colors != null) {
			if (inSession) {
				// Staged colors accumulate across posts, with new keys winning; e.g. staged
				// {primary:#000} plus posted {primary:#f00, accent:#0f0} gives {primary:#f00,
				// accent:#0f0}.
				Map<String, String> sessionColors = permissionChecker.getAttribute("colors");
				if (sessionColors != null) {
					sessionColors.putAll(colors);
					permissionChecker.setAttribute("colors", sessionColors);
				} else
					permissionChecker.setAttribute("colors", colors);
			} else {
				saveColors(colors, context, conn);
				// Removed after saving so getThemeColors no longer overlays old staged values on
				// the stored ones.
				permissionChecker.removeAttribute("colors");
			}
		}
		
		Map<String, Object> styles = MapHelper.getValue(params, "styles");
		if (styles != null) {
			if (inSession) {
				// Unlike colors, staged styles are replaced wholesale by each post, so the client
				// must send the full style map.
				permissionChecker.setAttribute("styles", styles);
			} else {
				saveStyles(styles, context, conn);
				permissionChecker.removeAttribute("styles");
			}
		}

		Map<String, Object> texts = MapHelper.getValue(params, "texts");
		if (texts != null) {
			if (inSession) {
				// Staged texts are also replaced wholesale and kept in the language, name, entry
				// shape that getThemeTexts returns unchanged.
				permissionChecker.setAttribute("texts", texts);
			} else {
				saveTexts(texts, context, conn);
				permissionChecker.removeAttribute("texts");
			}
		}
	}

	/**
	 * Assembles the five theme sections into one map. Each section getter does its own permission
	 * check, so lacking any one of those permissions fails the whole request with 403.
	 */
	private final Map<String, Object> getThemeConfiguration(RequestContext context, Connection connection) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration", context, connection)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme configuration.", 403);
		}
		Map<String, Object> config = new HashMap<>();
		config.put("colors", getThemeColors(context, connection));
		config.put("styles", getThemeStyles(context, connection));
		config.put("texts", getThemeTexts(context, connection));
		config.put("logos", getThemeLogos(context, connection));
		config.put("fonts", getThemeFonts(context, connection));
		return config;
	}

	protected void saveColors(Map<String, String> newColors, RequestContext context, Connection conn) throws SecSignerException, SQLException {
		if (newColors == null) // nothing to do
			return;
		
		// add or update the colors of the organization in the database
		Long orgId = getSessionOrgId();
		OrgThemeColorDao colorDao = new OrgThemeColorDao(context, getIdentityProvider());
		// Only the key set of the existing colors is used here, to choose update or insert for
		// each posted color.
		Map<String, ?> colors = OrgThemeColorDao.toColorMap(colorDao.getThemeColors(orgId, conn));
		for (Map.Entry<String, String> color : newColors.entrySet()) {
			if (colors.containsKey(color.getKey())) {
				colorDao.updateThemeColor(color.getKey(), color.getValue(), orgId, conn);
			} else {
				colorDao.insertThemeColor(color.getKey(), color.getValue(), orgId, conn);
			}
		}

		// reset changed colors
		context.getOrgTheme(orgId).resetColors(conn);
	}
	
	protected void saveStyles(Map<String, Object> newStyles, RequestContext context, Connection conn) throws SecSignerException, SQLException {
		if (newStyles == null) // nothing to do
			return;
		
		// add or update the styles of the organization in the database
		Long orgId = getSessionOrgId();
		OrgThemeStyleDao styleDao = new OrgThemeStyleDao(context, getIdentityProvider());
		// Existing styles are keyed by name. The posted outer key decides update or insert, but
		// only the inner style map is passed to the DAO.
		Map<String, OrgThemeStyle> styles = styleDao.findMapByOrgId(orgId, conn);
		for (String styleName : newStyles.keySet()) {
			Map<String, Object> styleMap = MapHelper.getValue(newStyles, styleName);
			if (styles.containsKey(styleName)) {
				styleDao.updateFromMap(styleMap, orgId, conn);
			} else {
				styleDao.insertFromMap(styleMap, orgId, conn);
			}
		}

		// reset changed styles
		context.getOrgTheme(orgId).resetStyles(conn);
	}
	
	protected void saveTexts(Map<String, Object> newTexts, RequestContext context, Connection conn) throws SecSignerException, SQLException {
		if (newTexts == null) // nothing to do
			return;
		
		// add or update the texts of the organization in the database
		Long orgId = getSessionOrgId();
		OrgThemeTextDao textDao = new OrgThemeTextDao(context, getIdentityProvider());
		OrgConfigDao orgConfigDao = new OrgConfigDao(context, getIdentityProvider());
		Map<String, OrgThemeText> textMap = textDao.findMapByOrgId(orgId, conn);
		// Regroups posted texts from language, name, entry into name and list of entries, so each
		// text name is written once with all its translations; e.g. {en:{title:E1}, de:{title:D1}}
		// becomes {title:[E1, D1]}.
		Map<String, List<Map<String, Object>>> textNameMap = new HashMap<>();
		for (String lang : newTexts.keySet()) {
			Map<String, Object> langMap = MapHelper.getValue(newTexts, lang);
			for (String name : langMap.keySet()) {
				List<Map<String, Object>> texts = textNameMap.computeIfAbsent(name, v -> new ArrayList<>());
				Map<String, Object> textMap2 = MapHelper.getValue(langMap, name);
				texts.add(textMap2);
			}
		}
		
		for (Map.Entry<String, List<Map<String, Object>>> e : textNameMap.entrySet()) {
			String textName = e.getKey();
			// Translations are keyed by each entry's own "lang" field, not by the outer language
			// key; Collectors.toMap throws if two entries share a lang or if an entry has a null
			// value.
			Map<String, String> values = e.getValue().stream().collect(Collectors.toMap(
				t -> MapHelper.getValue(t, "lang"), 
				t -> MapHelper.getValue(t, "value")));
			// Only entries with a non-null link contribute, so languages without a link are absent
			// from this map.
			Map<String, String> links = e.getValue().stream().filter(t -> t.get("link") != null).collect(Collectors.toMap(
				t -> MapHelper.getValue(t, "lang"), 
				t -> MapHelper.getValue(t, "link")));
			Integer position = null;
			// The position comes from the first entry added for that name, which follows the
			// iteration order of the posted language map.
			if (CollectionUtils.isNotEmpty(e.getValue())) {
				position = MapHelper.getInteger(e.getValue().get(0), "position");
			}
			Long textId;
			if (textMap.containsKey(textName)) {
				OrgThemeText textEntry = textMap.get(textName);
				textDao.updateFromMap(textName, textEntry.getTextId(), 
						values, textEntry.getLinkTextId(), links, position, orgId, conn);
				textId = textEntry.getTextId();
			} else {
				textId = textDao.insertFromMapWithLinks(textName, values, links, position, orgId, conn);
			}
			// The organization configuration also refers to these two names by text id, so the id
			// of the inserted or updated text is recorded there.
			if (textName.equals("serviceName")) {
				orgConfigDao.updateServiceName(textId, orgId, conn);
			} else if (textName.equals("userEntityName")) {
				orgConfigDao.updateUserEntityName(textId, orgId, conn);
			}
		}
		
		// reset changed texts
		context.getOrgTheme(orgId).resetTexts(conn);
	}
	
	/**
	 * Delegates to the organization theme's saveColors with the connection; doDelete pairs this
	 * call with removing the staged colors attribute.
	 */
	protected void resetColors(RequestContext context, Connection conn) throws SecSignerException, SQLException {
		// reset changed colors
		context.getOrgTheme(getSessionOrgId()).saveColors(conn);
	}

	protected void resetStyles(RequestContext context, Connection conn) throws SecSignerException, SQLException {
		// reset changed styles
		context.getOrgTheme(getSessionOrgId()).saveStyles(conn);
	}
	
	@Override
	protected void doDelete(RequestContext context, Connection conn) throws SecResultException, SecSignerException, SQLException {
		// Only the default REST parameter form is accepted for deletes.
		if (!isUsingRestDefaults())
			throw this.wrongParameterCountError();
		
		// Color and Style are checked independently, so one request may discard both.
		if (hasParameter("Color")) {
			// user wants to reset the page changes...  
			resetColors(context, conn);
			permissionChecker.removeAttribute("colors");
		}
		if (hasParameter("Style")) {
			// user wants to reset the page changes...  
			resetStyles(context, conn);
			permissionChecker.removeAttribute("styles");
		}
	}
	
	/**
	 * Load all colors for the current organization ID  
	 * 
	 * @param context the context
	 * @param conn the database connection
	 * @return the color map
	 * @throws SecResultException if the user is not allowed to read the theme colors
	 */
	protected Map<String, String> getThemeColors(RequestContext context, Connection conn) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.Color.getThemeColors", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme color configuration.", 403);
		}
		
		// Copied into a new map so staged overrides land on this copy; e.g. stored {primary:#000,
		// bg:#fff} with staged {primary:#f00} returns {primary:#f00, bg:#fff}.
		Map<String, String> allColors = new HashMap<>(context.getOrgTheme(getSessionOrgId()).getColors(conn));
		if (permissionChecker.hasAttribute("colors")) {
			allColors.putAll(permissionChecker.getAttribute("colors"));
		}
		return allColors;
	}

	/**
	 * Returns staged styles as they were posted when present; otherwise converts each stored style
	 * to a map keyed by style name. Access is checked with the logos-and-fonts permission.
	 */
	protected Map<String, Object> getThemeStyles(RequestContext context, Connection conn) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme styles configuration.", 403);
		}
		
		if (permissionChecker.hasAttribute("styles")) {
			return (Map<String, Object>) permissionChecker.getAttribute("styles");
		}
		
		return context.getOrgTheme(getSessionOrgId()).getStyles(conn).entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, e -> OrgThemeStyleDao.toMap(e.getValue())));
	}
	
	protected Map<String, Object> getThemeLogos(RequestContext context, Connection conn) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme logo configuration.", 403);
		}
		OrgTheme theme = context.getOrgTheme(getSessionOrgId());
		List<OrgThemeImage> images = theme.getImages(conn);
		OrgConfig orgConfig = theme.getOrgConfig(conn);
		// Logos are keyed by the image id as a string, and each value is built with the
		// organization config.
		return images.stream().collect(Collectors.toMap(t -> t.getId().toString(), t -> OrgThemeImageService.toMap(t, orgConfig)));
	}

	protected Map<String, Object> getThemeFonts(RequestContext context, Connection conn) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme fonts configuration.", 403);
		}
		// Fonts are keyed by the font id as a string.
		return context.getOrgTheme(getSessionOrgId()).getFonts(conn).stream()
				.collect(Collectors.toMap(t -> t.getId().toString(), t -> OrgThemeFontService.toMap(t)));
	}

	protected Map<String, Object> getThemeTexts(RequestContext context, Connection conn) throws SecResultException {
		// check access right 
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.Text.getThemeTexts", context, conn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of theme text configuration.", 403);
		}
		
		// Staged texts are returned without merging in the stored ones, so a text appears here
		// only if the client posted it.
		if (permissionChecker.hasAttribute("texts")) {
			return (Map<String, Object>) permissionChecker.getAttribute("texts");
		}
		
		Map<String, OrgThemeText> texts = context.getOrgTheme(getSessionOrgId()).getTexts(conn);
		
		// go through all texts and group the translations per language
		Map<String, Object> textsPerLanguage = new HashMap<>();
		for (OrgThemeText text : texts.values()) {
			for (String lang : OrgThemeTextDao.getLanguages(text)) {
				Map<String, Map<String, String>> langTexts = 
						(Map<String, Map<String, String>>) textsPerLanguage.computeIfAbsent(lang, x -> new HashMap<>());
				Map<String, String> translations = (Map<String, String>) (Map<String, ?>) OrgThemeTextDao.toTranslationMap(text, lang);
				langTexts.put(text.getTextName(), translations);
			}
		}
		
		return textsPerLanguage;
	}
	
	@Override
	public StringBuilder createHtml() {
		// The page HTML comes from the custom logo and font pattern file.
		return getPatternText("pattern/pattern_custom_logo_font.html");
	}
	
}
