package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Loads the localized message bundles and resolves message tags.
 */
public class LocalizationUtil {
  /** Language codes for supported languages */
  private final static String SUPPORTED_LANGUAGES[] = new String[]{"de", "en", "fr", "pl", "it"};

  /**
   * For each language both prefixes are loaded into one map in this order, so a key in the second
   * bundle overrides the first.
   */
  private final static String BUNDLE_PREFIXES[] = new String[] {"signatureportal/localSignaturePortal_", "localBundle_"};

  /** Cached map with all translations. Lazy initialized. */
  private static Map<String, Map<String,String>> localizedCache = null;

  /** Time when the {@code #localizedCache} was last reloaded */
  private static long lastLoadTime;

  /**
   * Returns <code>true</code>, if the setting specifying whether the static locale bundle should be used in SecSign ID server is inactive
   * and the last load is more than 5 seconds ago.
   * <br/>
   * As the value of the given setting may change at runtime, it is read on each call.
   *
   * @return <code>true</code> if the bundles should be reloaded.
   */
  public static boolean isReloadRequired() {
    boolean result = false;
    if (!RequestContext.getInstance().getSettings().isUseStaticLocalBundleInSecSignIdServer()) {
      // Reloads when more than 5000 ms have passed since the last load, so with dynamic bundles
      // the files are read again at most about every 5 seconds.
      result = ((System.currentTimeMillis() - lastLoadTime) > 5000L);
    }
    return result;
  }

  private static Map<String, Map<String, String>> getLocalizedMaps() {
    // The constant array serves as a lock, so only one thread reloads at a time and readers never
    // see a half-filled cache.
    synchronized (SUPPORTED_LANGUAGES) {
      if (localizedCache != null) {
        if (!isReloadRequired()) {
          return localizedCache;
        }
        Logger.logTrace("Localized map will be reloaded because of value of USE_STATIC_LOCALBUNDLE_IN_SECSIGNID_SERVER_ACTIVE!");
      }
      // Load the bundles
      localizedCache = loadBundles(path -> {
        try {
          return WebServer.loadResource(path, null, false);
        } catch (Exception e) {
          Logger.logException(e);
          // A failed load is wrapped and rethrown, so it ends the whole reload; the cache and
          // lastLoadTime then keep their old values.
          throw new WrappedRuntimeException(e);
        }
      });
      lastLoadTime = System.currentTimeMillis();
    }
    return localizedCache;
  }

  public static Map<String, Map<String, String>> loadBundles(Function<String, DocumentContent> loader) {
    Map<String, Map<String, String>> localizedCache = new HashMap<>();
    String bundleName;

    // Cycle through all languages
    for (String language : SUPPORTED_LANGUAGES) {
      HashMap<String, String> map = new HashMap<>();

      for (String bundlePrefix : BUNDLE_PREFIXES) {
        // Create name of bundle name
        bundleName = StringUtil.appendIfMissing(bundlePrefix, "_") +  language + ".properties";

        // Load and parse
        DocumentContent bundle = loader.apply(bundleName);
        if (bundle != null) {
          try {
            parseBundle(bundle.getContent(), map);
          } catch (IOException e) {
            Logger.logException(e);
          }
        } else {
          Logger.logWarning("Could not load '" + bundleName + "'.");
        }
      }

      // A language without any bundle is left out, so that it falls back to English
      if (!map.isEmpty()) {
        localizedCache.put(language, map);
      }
    }
    return localizedCache;
  }

  private static Map<String, String> getLanguageMap(String language) {
    Map<String, Map<String, String>> localizedCache = getLocalizedMaps();
    Map<String, String> r = localizedCache.get(language);
    if (r == null) {
      // An unsupported language falls back to English, and an empty map is returned when English
      // is missing too.
      r = localizedCache.get("en");
    }
    return ((r != null)?r:Collections.emptyMap());
  }

  public static StringBuilder localize(CharSequence input, String language, Map<String, String> userDefinedMap) {

    Map<String, String> localMap = getLanguageMap(StringUtil.nonNullOrDefault(language, "en"));
    Map<String, String> map = MapHelper.merge(localMap, userDefinedMap);

    int position = 0, length = input.length();
    boolean tagFinished;
    StringBuilder token = new StringBuilder(8);
    StringBuilder result = new StringBuilder(8);

    // Replaces every run of exactly 8 digits with its message; shorter runs are copied unchanged,
    // and in a longer run each group of 8 digits is looked up on its own.
    while (position < length) {
      char chr = input.charAt(position++);

      if (Character.isDigit(chr)) {
        tagFinished = true;
        token.setLength(0);
        token.append(chr);

        if (position < length) {
          chr = input.charAt(position++);
        } else {
          // '\0' marks the end of input; after a digit run the loop breaks on it, so the marker is
          // never appended to the result.
          chr = '\0';
        }

        // A tag consists of 8 digits
        for (int i = 0; i < 7; i++) {
          if (Character.isDigit(chr)) {
            token.append(chr);
            if (position < length) {
              chr = input.charAt(position++);
            } else {
              chr = '\0';
            }
          } else {
            tagFinished = false;
            break;
          }
        }

        if (tagFinished) {
          String substitute = map.get(token.toString());
          if (substitute != null) {
            result.append(substitute);
          } else {
            Logger.logTrace("Did not find an entry for tag '" + token + "' and language '" + language + "'.");
            // Unknown tags are kept as the raw digits, so missing translations show up as numbers
            // in the output.
            result.append(token);
          }
        }

        else {
          result.append(token);
        }
        if (chr == '\0') {
          break;
        }
      }

      // Also appends the character that ended a digit run, which is why the loop needs no step
      // back.
      result.append(chr);
    }

    return result;
  }

  private static Map<String, String> parseBundle(byte[] content, final Map<String, String> languageMap) throws IOException {
    if (content == null || languageMap == null) return languageMap;

    Set<String> visitedKeys = new HashSet<>();

    // Parse the lines of the file
    ByteArrayInputStream in = new ByteArrayInputStream(content);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

    String nextLine, key;
    while ((nextLine = reader.readLine()) != null) {
      nextLine = nextLine.trim();

      // Empty lines and comments
      if (nextLine.isEmpty() || (nextLine.charAt(0) == '#'))
        continue;

      // Entry valid?
      if (nextLine.length() < 9) {
        Logger.logWarning("Found invalid line in local bundle: " + nextLine);
        continue;
      }
      key = nextLine.substring(0, 8);
      // The value starts after a one-character separator; a duplicate key overwrites the earlier
      // value, and the warning only reports it.
      languageMap.put(key, nextLine.substring(9));
      if (visitedKeys.contains(key)) {
        Logger.logWarning("Duplicate entry " + key + " found.");
        continue;
      }
      visitedKeys.add(key);
    }

    // Close the reader again.
    reader.close();
    return languageMap;
  }

  /**
   * Returns localized messages as {@link Map} of languages as keys mapping to messages.
   * The provided {@link Map} contains only the messages found by the provided key.
   *
   * @param key the 8 character key of the message
   * @return {@link Map} of languages as keys mapping to the messages that were found for the provided key
   */
  public static Map<String, String> getLocalizedMessages(String key) {
    return filterByKey(key, getLocalizedMaps());
  }

  public static Map<String, String> filterByKey(final String key, Map<String, Map<String, String>> localizedCache) {
    Map<String, String> result = new HashMap<>();

    localizedCache.forEach((lang, messages) -> {
      String value = messages.get(key);
      if (value != null) result.put(lang, value);
    });

    return result;
  }

  /**
   * Get the localized message for the provided message-id using the provided {@code locale}.
   * If the provided {@code locale} is {@code null}, English (en) will be used as default.
   *
   * @param messageId id for which the message should be returned
   * @param locale	 get the message expecting this locale
   * @param html		the message is going to be placed in a HTML context, special characters must be escaped
   *
   * @return localized message for provided message-id
   */
  public static String getMessage(String messageId, String locale, boolean html) {
    return getMessageWithParams(messageId, null, locale, html, null);
  }

  public static String getMessageWithParams(String messageId, Map<String, String> params, String locale, boolean html, Map<String, String> humansSet) {
    if (messageId == null) {
      Logger.logWarning("Get localized message called with messageId null.");
      return null;
    }

    Map<String, String> localMap = getLanguageMap(StringUtil.nonNullOrDefault(locale, "en"));
    Map<String, String> map = MapHelper.merge(localMap, humansSet);

    // search in map - if not found: return empty string
    String ret = StringUtil.nonNullOrEmpty(map.get(messageId));

    // optionally replace parameters if set via params
    if (params != null && !params.isEmpty()) {
      ret = StringUtil.replaceKeysWithFlag(new StringBuilder(ret), params, html).toString();
    }

    return ret;
  }
}
