package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Looks up the user-facing texts by their eight-digit message number. The texts are read from
 * the resource messages.properties beside this class; a language has its own file
 * messages_LANG.properties, and a number missing there falls back to the default file. A server
 * message number (50000000 to 59999999: the server's own lookups and its exceptions, 50000000 plus
 * their code) that neither has is looked up in the server's message bundle
 * www/secsignid/localBundle_LANG.properties, in English if the language has none.
 * Placeholders {0}, {1}, ... in a text are filled with the arguments in their order.
 */
public final class CertificateMessages
{
    /**
     * The empty code selects messages.properties, the default file.
     */
    private static final String DEFAULT_LANGUAGE = "";

    /** Resource name of the server's message bundle, followed by the language and ".properties". */
    private static final String SERVER_BUNDLE = "/www/secsignid/localBundle_";

    /** The first server message number and the first one after them. */
    private static final int SERVER_MESSAGES_FIRST = 50000000, SERVER_MESSAGES_END = 60000000;

    /** Language index order used by callers that pass a number instead of a language code. */
    private static final String[] LANGUAGES = {"en", "de"};

    private static final Map<String, Properties> TEXTS = new ConcurrentHashMap<>();

    /**
     * Shared by all callers and threads; volatile, so a change is seen at once by every thread.
     */
    private static volatile String language = DEFAULT_LANGUAGE;

    private CertificateMessages()
    {
    }

    /** Sets the language of the texts returned without a language, for example "de". */
    public static void setLanguage(Object newLanguage)
    {
        language = languageCode(newLanguage);
    }

    /** @return the text of the number in the current language */
    public static String getMessage(int messageId)
    {
        return getMessageForLanguage(language, messageId);
    }

    /** @return whether there is a text for the number */
    public static boolean hasMessage(int messageId)
    {
        // Only the default file is checked; a text held only in a language file or in the server
        // bundle counts as missing.
        return texts(DEFAULT_LANGUAGE).containsKey(String.valueOf(messageId));
    }

    /**
     * @param forLanguage a language code such as "de", a {@link Locale}, or a language index
     *                    (0 English, 1 German); {@code null} gives the default language
     * @return the text of the number in the language, or "[number]" if there is none
     */
    public static String getMessageForLanguage(Object forLanguage, int messageId)
    {
        String key = String.valueOf(messageId);
        String text = texts(languageCode(forLanguage)).getProperty(key);
        if (text == null) {
            text = texts(DEFAULT_LANGUAGE).getProperty(key);
        }
        // The server bundle is read only after both local files miss, and only for numbers from
        // 50000000 up to 59999999.
        if (text == null && messageId >= SERVER_MESSAGES_FIRST && messageId < SERVER_MESSAGES_END) {
            text = texts(SERVER_BUNDLE + languageCode(forLanguage)).getProperty(key);
            if (text == null) {
                text = texts(SERVER_BUNDLE + "en").getProperty(key);
            }
        }
        // Never returns null; a missing 12345678 gives "[12345678]".
        return text == null ? "[" + messageId + "]" : text;
    }

    /** @return the text of the number in the current language with its placeholders filled */
    public static String formatMessage(int messageId, Object... args)
    {
        return fill(getMessage(messageId), args);
    }

    /** @return the text of the number in the language with its placeholders filled */
    public static String formatMessageForLanguage(Object forLanguage, int messageId, Object... args)
    {
        return fill(getMessageForLanguage(forLanguage, messageId), args);
    }

    private static String fill(String text, Object[] args)
    {
        if (args == null) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            // Each placeholder is replaced wherever it occurs. A null argument becomes "null", and
            // placeholders with no argument stay as they are.
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    private static String languageCode(Object forLanguage)
    {
        if (forLanguage instanceof Locale) {
            return ((Locale) forLanguage).getLanguage();
        }
        if (forLanguage instanceof Number) {
            int index = ((Number) forLanguage).intValue();
            // An index outside 0 to 1 falls back to the default file, as null does.
            return (index >= 0 && index < LANGUAGES.length) ? LANGUAGES[index] : DEFAULT_LANGUAGE;
        }
        if (forLanguage == null) {
            return DEFAULT_LANGUAGE;
        }
        String code = forLanguage.toString().trim().toLowerCase(Locale.ROOT);
        // "de_DE" or "de-DE" select the texts of "de"
        return code.length() > 2 ? code.substring(0, 2) : code;
    }

    private static Properties texts(String code)
    {
        // Each file is read only once. A missing resource is cached as an empty Properties, so it
        // is not looked up again.
        return TEXTS.computeIfAbsent(code, c -> {
            Properties properties = new Properties();
            // Names without a leading slash resolve in this class's package; SERVER_BUNDLE starts
            // with "/", so it resolves from the classpath root.
            String name = c.startsWith(SERVER_BUNDLE) ? c + ".properties"
                : c.isEmpty() ? "messages.properties" : "messages_" + c + ".properties";
            try (InputStream in = CertificateMessages.class.getResourceAsStream(name)) {
                if (in != null) {
                    // Read as UTF-8, not as the ISO-8859-1 that Properties.load(InputStream)
                    // assumes.
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            catch (IOException e) {
                throw new UncheckedIOException("Cannot read the texts " + name + ".", e);
            }
            return properties;
        });
    }
}
