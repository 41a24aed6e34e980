/*
 * Portal request used for previews. It reports a fixed version placeholder as its extra headers
 * and targets the endpoint given at construction. It builds the matching REST request for that
 * endpoint through RestRequestResolver. It also creates a theme renderer that reads texts from a
 * supplied translation map instead of the database. PreviewState lets code holding the target
 * reach the preview request.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import welroren.bo.OrgConfig;

public class PreviewRequest extends PortalRequestHandler
{
	private String endpoint;
	/**
	 * Built once and wrapped as unmodifiable, so every instance shares the same map.
	 */
	private static final Map<String, String> versionPlaceholders = createPlaceholders();
	
	public PreviewRequest(String endpoint, WebConnection conn, HttpRequest request, RequestTarget target, Long forceOrgId, ServerSession session)
	{
		super(conn, request, target, forceOrgId, session);
		this.endpoint = endpoint;
	}
	private static Map<String, String> createPlaceholders()
	{
		Map<String, String> newPlaceholders = new HashMap<>();
		newPlaceholders.put("%secsignidserverversion%", "preview");
		return Collections.unmodifiableMap(newPlaceholders);
	}
	@Override
	public Map<String, String> getExtraResponseHeaders()
	{
		// Every preview reports the version placeholder as "preview".
		return versionPlaceholders;
	}
	@Override
	public RequestTarget getPath()
	{
		// A new PreviewState with no query is created on each call.
		return new PreviewState(StringUtil.nonNullOrEmpty(endpoint), null);
	}
	public RestRequest buildSession()
			throws ClassNotFoundException, InstantiationException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// The endpoint's class name is resolved first; a failed lookup or a failed reflective
		// construction surfaces as one of the declared checked exceptions.
		return RestRequestResolver.createRequestFromPath(RestRequestResolver.findRequestClassName(endpoint), getConnection(), getRequest(), getPath(), getOrgId(), getSession());
	}
	public OrgTheme createRenderer(Map<String, ?> textTranslations, OrgConfig orgConfig) {
		return new OrgAwareRenderer(getSessionOrgId(), textTranslations, orgConfig);
	}
	class PreviewState extends RequestTarget
	{
		protected PreviewState(String fullPath, String query)
		{
			super(fullPath, query);
		}
		/** The preview whose page has this target. */
		PreviewRequest getPreview()
		{
			return PreviewRequest.this;
		}
	}
	private class OrgAwareRenderer extends OrgTheme
	{
		private Map<String, Object> params;
		public OrgAwareRenderer(Long orgId, Map<String, ?> textTranslations, OrgConfig config) {
			super(orgId);
			// The translation map is stored as given under an unchecked cast; lookupText reads
			// language and theme key levels from it.
			params = (Map<String, Object>) textTranslations;
			orgConfig = config;
		}
		@Override
		protected String getValueFromDb(Long orgId, String language, Connection conn, Supplier<String> getFallbackValue) {
			// Without a theme key for this org's text, the map is skipped and the fallback
			// supplies the value.
			String themeKey = OrgThemeTextDao.getConfigKeyForTextId(orgConfig, orgId);
			if (null != themeKey) {				
				return lookupText(params, themeKey, language, getFallbackValue);
			}
			else {
				return getFallbackValue.get();
			}
		}
		@Override
		protected String getTextWithFallback(String themeKey, String textKey, String language) {
			// When the map has no entry, the plain translation of textKey is used.
			return lookupText(params, themeKey, language, () -> translate(textKey, language));
		}
		
		protected String lookupText(Map<String, Object> params, String themeKey, String language, Supplier<String> getFallbackValue) {
			// The lookup goes language, then theme key, then "value"; for example, {"en": {key:
			// {"value": "Hi"}}} with language en gives "Hi".
			final Map<String, Object> map1 = MapHelper.getOrCreateSubMap(params, language);
			if (null == map1) return getFallbackValue.get();
			final Map<String, Object> map2 = MapHelper.getOrCreateSubMap(map1, themeKey);
			if (null == map2) return getFallbackValue.get();
			// Returns what MapHelper.getString gives for "value"; the fallback is used when that
			// entry itself is missing.
			final String value = MapHelper.getString(map2, "value");
			return null != value ? value : getFallbackValue.get();
		}
	}
}
