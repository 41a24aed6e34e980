package welroren.secsignersigg;

import java.util.HashMap;
import java.util.List;

/**
 * This class stores an authentication message, which can contain different
 * localized text entries.
 */
public class AuthMessage {
    /**
     * Key 0 marks the default language. The getters without arguments request this key directly.
     */
    private static Integer defaultLanguageKey = 0;
    private boolean flag;

    /**
     * Holds one entry per language key. putEntry replaces any existing entry for the same key.
     */
    HashMap<Integer, LocalizedEntry> entries = new HashMap<>();

    /**
     * An internal class to encapsulate localized entries.
     */
    private class LocalizedEntry {
        String name;
        String description;
        List<String[]> items;

        public LocalizedEntry(String name, String description,
                List<String[]> items) {
            this.name = name;
            this.description = description;
            this.items = items;
        }
    }

    /**
     * Empty constructor.
     */
    public AuthMessage() {
    }

    /**
     * Constructor for a default language entry.
     */
    public AuthMessage(String name, String description, List<String[]> entries) {
        // The entry is stored under the default key 0.
        this();
        this.entries.put(defaultLanguageKey, new LocalizedEntry(name, description, entries));
    }

    /**
     * Search method to find the proper entry nearest to the requested language.
     */
    private final LocalizedEntry findEntry(int locale) {
        // The requested language (if any).
        Integer languageKey = locale;
        // Lookup order is the requested key, then the English id from LanguageDao, then key 0. If
        // none of them is present, a new entry with all fields null is returned and not stored, so
        // the getters return null instead of throwing.
        if (entries.get(languageKey) != null) {
            return entries.get(languageKey);
        }

        // English is the fallback language (if no other is requested).
        languageKey = LanguageDao.getLanguageId("en");

        if (entries.get(languageKey) != null) {
            return entries.get(languageKey);
        }

        // If also the English language is not available fall back to default language.
        if (entries.get(defaultLanguageKey) != null) {
            return entries.get(0);
        }

        // If there is no default language fall back to an entry without values.
        return new LocalizedEntry(null, null, null);
    }

    /**
     * getter for the name of the default language
     * @return the name of the default language
     */
    public String getName() {
        // Locale 0 equals the default key, so the default entry is found first when present.
        // English is used only if it is missing.
        return getName(0);
    }

    /**
     * getter for the name in the given language
     * @param locale the language code for the requested language
     * @return the name in the given language
     */
    public String getName(int locale) {
        return findEntry(locale).name;
    }

    /**
     * getter for the description in the default language
     * @return the description in the default language
     */
    public String getDescription() {
        return getDescription(0);
    }

    /**
     * getter for the description in the given language
     * @param locale the language code for the requested language
     * @return the description in the given language
     */
    public String getDescription(int locale) {
        return findEntry(locale).description;
    }

    /**
     * getter for the items of the default language
     * @return the items of the default language
     */
    public List<String[]> getItems() {
        return getItems(0);
    }

    /**
     * getter for the items of the given language
     * @param locale the language code for the requested language
     * @return the items of the given language
     */
    public List<String[]> getItems(int locale) {
        return findEntry(locale).items;
    }

    /**
     * putter for the name and description of the given language
     * @param languageKey the language code for the requested language
     * @param description the description in the given language
     */
    public void putEntry(int languageKey, String name, String description) {
        putEntry(languageKey, name, description, null);
    }

    /**
     * putter for the items of the given language and description
     * @param languageKey the language code for the requested language
     * @param description the description in the given language
     */
    public void putEntry(int languageKey, String name, String description, List<String[]> items) {
        // The items list is kept as given, not copied.
        entries.put(languageKey, new LocalizedEntry(name, description, items));
    }

    /**
     * getter for the flag
     */
    public boolean isFlag() {
        return flag;
    }

    /**
     * setter for the flag
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
