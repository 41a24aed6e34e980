/*
 * Holds the server's error texts in English and German, looked up first by language code and then
 * by message key. The tables are built once in a static initializer when the class loads, and no
 * code here changes them afterwards. Many texts carry %s placeholders for property names, IDs or
 * directory paths. Each German text takes its arguments in the same order as the English text with
 * the same key.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class ErrorMessageDao extends BaseDao {

    /**
     * The outer key is the language code ("en" or "de") and the inner key is the message key. Both
     * inner maps hold the same 22 keys, so a key found in one language is also found in the other.
     * The map is filled only during class initialization, which the JVM finishes before any other
     * thread can use the class.
     */
    private static final HashMap<String, HashMap<String, String>> MESSAGES = new HashMap<>();

    static {
        // English
        HashMap<String, String> en = new HashMap<>();
        // The inner map is registered before it is filled. This works because MESSAGES holds a
        // reference to this same map, so the entries added below can be seen through it.
        MESSAGES.put("en", en);
        // The two archiving texts contain no placeholders, so they need no arguments.
        en.put("email_error_cancel", "Error: Electronic archiving, document signature cancel");
        en.put("email_error_report", "Error: Electronic archiving, document signature report");

        // common
        en.put("database_error",
                "SecPKI Server, Database error. Cannot start file signing: ");
        // It has two placeholders, for the two conflicting property names in order. If
        // String.format gets fewer arguments than that, it throws MissingFormatArgumentException.
        en.put("config_error_duplicate",
                "SecPKI Server, configuration error. Either property '%s' or '%s' may be set. Both are set.");
        en.put("config_error_missing",
                "SecPKI Server, configuration error. Property '%s' is missing and not set.");
        // It has three placeholders: the property name first, then the two allowed values. For
        // example, the arguments "mode", "a" and "b" yield "Property 'mode' must have either the
        // value 'a' or 'b'."
        en.put("config_error_wrongvalue",
                "SecPKI Server, configuration error. Property '%s' must have either the value '%s' or '%s'.");
        // It takes the same three arguments, in the same order, as config_error_wrongvalue; only
        // the wording differs.
        en.put("config_error_wrongvalue_mode",
                "SecPKI Server, configuration error: Invalid directory mode. Property '%s' must have either the value '%s' or '%s'.");
        // It takes no arguments, because the allowed values 0, 1 and 2 are written into the text
        // itself.
        en.put("config_error_wrongvalue_sigfilemode",
                "SecPKI Server, configuration error: Invalid signature file name mode. The signature file name mode must be 0, 1 or 2.");
        // It has one placeholder, for the user ID; group_notfound takes a group ID the same way.
        en.put("user_notfound",
                "SecPKI Server, configuration error. User with ID '%s' was not found in the database.");
        en.put("group_notfound",
                "SecPKI Server, configuration error. User group with ID '%s' was not found in the database.");
        // The _name variants take a configuration name and the _id variants take an ID, each in
        // exactly one placeholder.
        en.put("config_error_sealconfig_name",
                "SecPKI Server, configuration error. Could not find seal config '%s'.");
        en.put("config_error_sealconfig_id",
                "SecPKI Server, configuration error. Could not find seal config with ID '%s'.");
        en.put("config_error_signconfig_name",
                "SecPKI Server, configuration error. Could not find sign config '%s'.");
        en.put("config_error_signconfig_id",
                "SecPKI Server, configuration error. Could not find sign config with ID '%s'.");

        // The source, target and defect directories each have a noaccess/notadir pair, and each
        // text has one placeholder for the directory path.
        en.put("file_error_source_dir_noaccess",
                "SecPKI Server, system environment error. Signature source directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");

        en.put("file_error_source_dir_notadir",
                "SecPKI Server, system environment error. Signature  source directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_target_dir_noaccess",
                "SecPKI Server, system environment error. Signature target directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");

        en.put("file_error_target_dir_notadir",
                "SecPKI Server, system environment error. Signature target directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_defect_dir_noaccess",
                "SecPKI Server, system environment error. Signature 'Defect' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_defect_dir_notadir",
                "SecPKI Server, system environment error. Signature 'Defect' directory '%s' is not a directory. Please contact Server Admin.");

        en.put("file_error_temp_dir_notadir",
                "SecPKI Server, system environment error. Signature 'tmp' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
        en.put("file_error_temp_dir_noaccess",
                "SecPKI Server, system environment error. Signature 'tmp' directory '%s' is not a directory. Please contact Server Admin.");


        // German
        HashMap<String, String> de = new HashMap<>();
        // The German map is registered before it is filled, for the same reason as the English
        // one.
        MESSAGES.put("de", de);
        de.put("email_error_cancel", "Fehler: Elektronische Archivierung, Dokument-Signatur Abbruch");
        de.put("email_error_report", "Fehler: Elektronische Archivierung, Dokument-Signatur Report");

        // common
        de.put("database_error",
                "SecPKI Server, Datenbankfehler. Dateisignatur kann nicht gestartet werden: ");
        // The German config texts keep the English argument order, so callers can pass one
        // argument list whatever the language.
        de.put("config_error_duplicate",
                "SecPKI Server, Konfigurationsfehler. Entweder Property '%s' oder '%s' darf gesetzt werden. Es sind beide gesetzt.");
        de.put("config_error_missing",
                "SecPKI Server, Konfigurationsfehler. Property '%s' fehlt und ist nicht gesetzt.");
        de.put("config_error_wrongvalue",
                "SecPKI Server, Konfigurationsfehler. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
        de.put("config_error_wrongvalue_mode",
                "SecPKI Server, Konfigurationsfehler: Ungueltiger Verzeichnismodus. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
        // Like the English text, it takes no arguments.
        de.put("config_error_wrongvalue_sigfilemode",
                "SecPKI Server, Konfigurationsfehler: Ungueltiger Dateinamensmodus. Der Dateimodus muss entweder den Werte 0, 1 oder 2 haben.");
        de.put("user_notfound",
                "SecPKI Server, Konfigurationsfehler. Nutzer mit ID '%s' wurde nicht in der Datenbank gefunden.");
        de.put("group_notfound",
                "SecPKI Server, Konfigurationsfehler. Nutzergruppe mit ID '%s' wurde nicht in der Datenbank gefunden.");
        de.put("config_error_sealconfig_name",
                "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration '%s' konnte nicht gefunden werden.");
        de.put("config_error_sealconfig_id",
                "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
        de.put("config_error_signconfig_name",
                "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration '%s' konnte nicht gefunden werden.");
        de.put("config_error_signconfig_id",
                "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration mit ID '%s' konnte nicht gefunden werden.");

        // The German directory texts match the English keys one for one, each with a single
        // placeholder for the path.
        de.put("file_error_source_dir_noaccess",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_source_dir_notadir",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
        de.put("file_error_target_dir_noaccess",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_target_dir_notadir",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

        de.put("file_error_defect_dir_noaccess",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_defect_dir_notadir",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

        de.put("file_error_temp_dir_notadir",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
        de.put("file_error_temp_dir_noaccess",
                "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");

    }

    /**
     * Returns null, so the base class gets no instance from this DAO.
     */
    @Override
    protected BusinessObject createBo() {
        return null;
    }

    @SuppressWarnings("unused")
    class PlaceholderMarker {
    }

}
