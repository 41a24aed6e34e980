/*
 * Serves a read-only list of languages, either all stored languages or only those whose two-letter
 * code matches one of the path values. doGet collects the languages through LanguageDao and fills
 * the inherited result map. POST and DELETE are refused, and no HTML is rendered.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import welroren.bo.Language;

public class LanguageListResource extends AbstractRestResource {
    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection dbConn) throws SQLException {
        LanguageDao languageService = new LanguageDao(requestContext, this.getConfigContext());
        List<Language> languages;
        if (this.isUsingRestDefaults()) {
            String[] supportedLanguages = this.getPathParamList(0);
            languages = new ArrayList();

            for (String language : supportedLanguages) {
                // only the two-letter language code is searched
                String language2;
                // For example, "en-US" becomes "en", while a value of one or two characters such
                // as "e" or "de" is used unchanged.
                if (language.length() > 2) {
                    language2 = language.substring(0, 2);
                } else {
                    language2 = language;
                }

                Language languageFilter = new Language();
                languageFilter.setLanguageCode2(language2);
                // Results for all path values are appended, so two values with the same prefix add
                // the same languages twice.
                languages.addAll(languageService.findByExample(languageFilter, dbConn));
            }
        } else {
            languages = languageService.readAllBos(dbConn);
        }

        if (languages != null) {
            Iterator i = languages.iterator();

            while(i.hasNext()) {
                Language language = (Language)i.next();
                // Entries are keyed by two-letter code, so a later language with the same code
                // replaces an earlier one, and duplicates from the loop above collapse to one
                // entry.
                this.result.put(language.getLanguageCode2(), toMap(language));
            }
        }

    }

    @Override
    protected void doPost(RequestContext requestContext, Connection dbConn) throws RestException {
        throw this.methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection dbConn) throws RestException {
        throw this.methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
