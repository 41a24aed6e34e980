/*
 * Serves JavaScript templates and decides, per pattern file, whether each request must load the
 * file afresh. A ReplacementState held in a global cache, and shared by every instance built from
 * the same pattern file, records whether the last pass replaced any placeholders or localized
 * tags. When a rewrite is needed, loadTemplate only loads the resource for getDocument and returns
 * null. Otherwise it returns the pattern buffer with its localized tags translated.
 * fillPlaceholders fills in the login, preview and redirect values, and each pass updates the
 * shared flags.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JavascriptDocument extends TemplatePage {
	private boolean cacheable;
	private DocumentContent pattern;
	private ReplacementState state;

	static class ReplacementState {
		/**
		 * Both flags start true, so the first pass for a file tries both kinds of replacement; a
		 * later pass clears a flag once it finds nothing to replace.
		 */
		boolean replacedPattern = true;
		boolean replacedLocalizedTags = true;

		public boolean isReplaced() {
			return replacedPattern || replacedLocalizedTags;
		}

		@Override
		public String toString() {
			return "(replacedPattern: " + replacedPattern + ", replacedLocalizedTags:" + replacedLocalizedTags + ")";
		}
	}

	public JavascriptDocument(SecSignWebRequest r, String patternFile, Connection dbcon) {
		super(r, patternFile, dbcon);
		String fileName = EnvPathUtils.getFileName(patternFile);
		// preventing caching for certain files
		this.cacheable = !(fileName.startsWith("secsignid_") ||
				fileName.equals("custom.js") ||
				fileName.equals("vendor.js") ||
				fileName.equals("login_index.js") ||
				fileName.startsWith("login_localBundle_"));
		this.state = getState();
	}

	private final ReplacementState getState() {
		CacheManager cacheRegistry = CacheManager.getInstance();
		Cache<String, ReplacementState> globalCache = cacheRegistry.getOrCreateGlobalCache(JavascriptDocument.class, String.class, ReplacementState.class);
		// The cache key is the pattern file path, so every document built from the same file reads
		// and changes one shared state.
		return globalCache.computeIfAbsent(getPatternFile(), c -> new ReplacementState());
	}

	private final boolean isRewriteNeeded() {
		// True for files the constructor did not exclude by name; for excluded files it is true
		// only once neither kind of replacement found anything.
		return cacheable || !state.isReplaced();
	}

	@Override
	public boolean isCacheable() {
		return isRewriteNeeded();
	}

	@Override
	protected StringBuilder loadTemplate(String patternFile) {
		if (isRewriteNeeded()) {
			try {
				pattern = WebServer.loadResource(patternFile, getOrgIdOrDefault(), true);
			}
			catch (Exception e) {
				Logger.logExceptionWithMessage(e, "Cannot get pattern '" + patternFile + "'");
			}
			return null;
		}
		else {
			StringBuilder buffer = request.getPattern(patternFile, false);
			if (state.replacedLocalizedTags) {
				int oldLength = buffer.length();
				buffer = RequestContext.getInstance().getOrgTheme(getOrgIdOrDefault()).translateBuilder(buffer, getLanguage());
				int newLength = buffer.length();
				// we need to replace again if tags were replaced
				state.replacedLocalizedTags = oldLength != newLength;
			}
			return buffer;
		}
	}

	@Override
	public DocumentContent getDocument() {
		// the document is loaded on demand only
		if (isRewriteNeeded() && pattern == null) {
			loadTemplate(patternFile);
		}
		return pattern;
	}

	@Override
	protected void fillPlaceholders(StringBuilder buffer) {
		super.fillPlaceholders(buffer);
		ServerSession serverSession = getSession();
		boolean isLogin = patternFile.contains("login");
		String isPreview = "preview".equals(request.getRequest().getStringParameter("v")) + "";
		String currentLoginParam = null;
		AuthSession authSess = (serverSession != null) ? serverSession.getAuthSession() : null;
		String authSessionString;
		if (isLogin && authSess != null) {
			// Only login patterns whose auth session is in state 7, 1 or 3 and has not yet expired
			// get the session inserted; other cases are logged and skipped.
			if (authSess.getState() == 7
					|| authSess.getState() == 1
					|| authSess.getState() == 3) {
				Date expDate = authSess.getExpirationDate();
				Date now = new Date();
				if (now.compareTo(expDate) < 0) {
					authSessionString = buildAuthSessionString(authSess);
					String icondata = null;
					if (authSess.getIconData() != null) {
						byte[] buf = Base64Codec.decode(authSess.getIconData());
						icondata = new String(buf, StandardCharsets.UTF_8);
					}
					authSessionString += "authsessionicondata=" + icondata;
					currentLoginParam = authSessionString;
				} else {
					Logger.logInfo("Found authentication session in server session object which is expired at " + expDate + ". Therefore will not insert auth session into html template.");
				}
			} else {
				Logger.logInfo("Found authentication session in server session object with state " + TransactionStatusResponse.describeStatus(authSess.getState()) + " (" + authSess.getState() + "). Therefore will not insert auth session into html template.");
			}
		}
		// replace patterns
		if (state.replacedPattern) {
			Map<String, String> patternMap = new HashMap<>();
			patternMap.put("%ispreview%", String.valueOf(isPreview));
			// Without a usable auth session, currentLoginParam stays null and String.valueOf
			// inserts the text "null".
			patternMap.put("%currentlogin_param%", String.valueOf(currentLoginParam));
			patternMap.put("%redirect%", getRedirectUrl());
			patternMap.put("%servicename_value%", "SecSign Portal");

			Set<String> replacedTags = new HashSet<>();

			StringUtil.replaceKeysTracked(buffer, patternMap, replacedTags, false);

			boolean replaced = !replacedTags.isEmpty();

			if (replaced) {
				Logger.logTrace("Found pattern to be replaced in javascript document '" + getPatternFile() + "'.");
			} else {
				Logger.logTrace("Found no pattern to be replaced in javascript document '" + getPatternFile()
						+ "'. Will add javascript to list of cachable javascript documents.");
			}

			// Storing false here makes later passes for the same file skip this block.
			state.replacedPattern = replaced;
		} else {
			Logger.logTrace("No pattern replacements in javascript document '" + getPatternFile() + "'.");
		}

		if (portal) {
			replacePatterns(buffer);
		} else {
			if (this.session != null) {
				// check permissions
				Set<String> deletedTags = (Set)this.session.getAttribute("dataProcessRights-DeleteBracket-Set");

				if (deletedTags != null) {
					StringUtil.removeBracketedAll(buffer, deletedTags);
				}
			}
		}
	}
}
