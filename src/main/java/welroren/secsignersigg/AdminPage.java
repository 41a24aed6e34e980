/*
 * Builds admin pages on top of the plain pattern loading. createTemplate splices the admin
 * metatags file and the admin footer file into their placeholders. insertCountrySelects fills the
 * country select and phone country code select placeholders with pattern files chosen by the
 * request language.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class AdminPage extends TemplatePage {
    public AdminPage(SecSignWebRequest request, String patternFileName, Connection connection) {
        super(request, patternFileName, connection);
    }

    @Override
    protected StringBuilder createTemplate() {
        StringBuilder result = super.createTemplate();
        // super.createTemplate() has already loaded the pattern file. Each replacement fills only
        // the first occurrence of its placeholder and does nothing if the placeholder is absent.
        replacePlaceholder(loadTemplate("template_metatags_admin.html"), result, "%template_metatags_admin%");
        replacePlaceholder(loadTemplate("template_footer_admin.html"), result, "%template_footer_admin%");
        return result;
    }

    /**
     * insert select tag structure for countries and gsm codes into the code, based on the current selected language.
     *
     * @param html html pattern
     */
    protected boolean insertCountrySelects(StringBuilder html) {
        if (html == null) {
            return false;
        }

        boolean modified = false;
        final long start = System.currentTimeMillis();
        StringBuilder buf;
        Map<String, String> ph;

        // Country select.
        String s = "%country-select%";
        if (html.indexOf(s) > -1) {
            // The file name carries the request language. For example, language de loads
            // pattern/pattern_country_select_de.html. A missing file empties the placeholder.
            buf = this.loadTemplate("pattern/pattern_country_select_" + getLanguage() + ".html");
            ph = new HashMap<>();
            if (buf == null) {
                ph.put(s, "");
            } else {
                ph.put(s, buf.toString());
            }
            StringUtil.replaceKeysWithFlag(html, ph, false);
            // modified becomes true once either placeholder was found, even when its file did not
            // load.
            modified = true;
        }

        // Country phone code select.
        s = "%phone-countrycode-select%";
        if (html.indexOf(s) > -1) {
            buf = this.loadTemplate("pattern/pattern_country_phone_select_" + getLanguage() + ".html");
            ph = new HashMap<>();
            if (buf == null) {
                ph.put(s, "");
            } else {
                ph.put(s, buf.toString());
            }
            StringUtil.replaceKeysWithFlag(html, ph, false);
            modified = true;
        }

        final long finish = System.currentTimeMillis();
        Logger.logDump("Insertion of country code selects took " + (finish - start) + "ms.");
        return modified;
    }
}
