/*
 * Serves the files of a custom layout theme by name, from a directory under the server root or
 * from a layout zip file. The constructor chooses the source. When a theme directory is set, every
 * lookup reads from it, even if a zip is also loaded. With neither source set, lookups return
 * null. Translations are loaded at construction through loadResource and reloaded by the
 * translation getters when LocalizationUtil asks for it. getCustomCss and getAdminTemplateMetatags
 * use loadResource to find a logo or favicon that the layout files refer to.
 */
package welroren.secsignersigg;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class CustomLayout {
    private ResourceJar layoutZip = null;
    private String themeDirectory = null;
    private String themeName = null;
    private Map<String, Map<String, String>> translations;

    /**
     * Picks the href of the only link element, or else of the first with rel "icon", falling back
     * to the first link. A link without a rel attribute is skipped by the filter.
     */
    public static String readFaviconHref(byte[] pageHeaderHtml) throws IOException {
        XmlElement root;
        try {
            // A parse failure becomes an IOException that keeps the message and cause, so callers
            // handle only one checked exception type.
            root = XmlParser.parse(pageHeaderHtml);
        } catch (ParseException e) {
            throw new IOException(e.getMessage(), e);
        }

        XmlElement[] iconElements = root.getChildrenNamed("link");
        if (iconElements == null || iconElements.length == 0) {
            return null;
        } else if (iconElements.length == 1) {
            return iconElements[0].getAttribute("href");
        } else {
            return Stream.of(iconElements)
                    .filter(iconElement -> "icon".equals(iconElement.getAttribute("rel")))
                    .findFirst().orElse(iconElements[0])
                    .getAttribute("href");
        }

    }

    /**
     * Takes the last path segment after trailing slashes are removed, drops its extension and cuts
     * a "-cust-layout" suffix. For example, a file name without extension of "blue-cust-layout"
     * gives "blue". Returns null when nothing is left after the slashes are removed.
     */
    private static String extractThemeName(String customLayoutPathOrName) {
        Logger.logInfo("Extract theme name from custom layout '" + customLayoutPathOrName + "'");
        String su = StringUtil.removeTrailing(customLayoutPathOrName, "/");
        if (StringUtil.isNotEmpty(su)) {
            String extractedEntryName = EnvPathUtils.stripExtension(EnvPathUtils.getFileName(su));
            if (extractedEntryName.endsWith("-cust-layout")) {
                // Subtracting the suffix length (12 characters) keeps everything before it. The
                // name "blue-cust-layout" is 16 characters, so the substring is (0, 4).
                extractedEntryName = extractedEntryName.substring(0,
                        extractedEntryName.length() - "-cust-layout".length());
            }
            Logger.logInfo("Extracted theme name '" + extractedEntryName + "'");
            return extractedEntryName;
        }

        return null;
    }

    public CustomLayout(String customAccountLayoutFileOrDirectory) {
        Logger.logInfo("Load custom layout from '" + customAccountLayoutFileOrDirectory + "'");

        // check if use custom layout
        boolean useCustomLayout = false;
        // Any failure while reading the settings counts as custom layout disabled, so no theme
        // directory is resolved.
        try {
            useCustomLayout = RequestContext.getInstance().getSettings().isCustomLayoutEnabled();
        } catch (Exception e) {
            // this is fine; ignore it
        }
        if (useCustomLayout) {
            String rootpath = RequestContext.getInstance().getSettings().getServerRootPath();
            if (rootpath != null) {
                // Dropping the extension lets a configured zip file name also name a directory
                // next to it. For example, "blue.zip" is looked up as the directory "blue".
                String customLayoutPath = EnvPathUtils.stripExtension(customAccountLayoutFileOrDirectory);
                if (customLayoutPath != null) {
                    // ensure that custom layout path can be relative path only
                    if (new File(customLayoutPath).isAbsolute()) {
                        // An absolute path is accepted with only a warning. It is used if it
                        // exists and is not checked against the server root.
                        File layoutfolder = new File(customLayoutPath);
                        Logger.logWarning("Custom layout file/path is an absolute path: '" + customLayoutPath + "'. Use a path which is a subfolder of server root.");
                        if (layoutfolder.exists()) {
                            this.themeDirectory = Paths.get(layoutfolder.getAbsoluteFile().toURI()).normalize().toString();
                        }
                    }
                    // load layout from relative path
                    else {
                        File layoutfolder = new File(rootpath + "/" + customLayoutPath + "/");
                        Path normalizedLayoutfolder = Paths.get(layoutfolder.getAbsoluteFile().toURI()).normalize();
                        Path normalizedRoot = Paths.get(new File(rootpath).getAbsoluteFile().toURI()).normalize();
                        // Comparing normalized paths keeps the theme inside the root. With root
                        // /srv and path "../etc", the folder normalizes to /etc, which does not
                        // start with /srv, so themeDirectory stays null.
                        if (normalizedLayoutfolder.startsWith(normalizedRoot) && layoutfolder.exists()) {
                            this.themeDirectory = normalizedLayoutfolder.toString();
                        }
                    }
                }
            }
        }

        // load layout from zip file
        if (customAccountLayoutFileOrDirectory != null && new File(customAccountLayoutFileOrDirectory).isFile()) {
            // fallback to layout zip file
            try {
                // The zip is opened whenever the argument is an existing file, whether or not
                // custom layout is enabled. A failure is logged and leaves layoutZip null.
                layoutZip = new ResourceJar(customAccountLayoutFileOrDirectory);
            } catch (Exception e) {
                Logger.logError("Could not load custom layout zip " + customAccountLayoutFileOrDirectory + ": " + e.getMessage());
                Logger.logException(e);
            }
        }
        this.themeName = extractThemeName(customAccountLayoutFileOrDirectory);
        // Must run last, because translations are read through loadResource, which depends on
        // themeDirectory and layoutZip being set.
        loadTranslations();
    }

    private final void loadTranslations() {
        translations = LocalizationUtil.loadBundles(this::loadResource);
    }

    /**
     * In directory mode, missing or unreadable files are left out, so the array can be shorter
     * than the names passed in, while keeping their order. It returns null only when there is no
     * source at all.
     */
    public DocumentContent[] loadResources(String... resourceNames) {
        if (this.themeDirectory != null) {
            List<DocumentContent> documentContentList = new ArrayList<>();
            for (String fileName : resourceNames) {
                DocumentContent d = readResource(fileName, new File(this.themeDirectory + "/" + fileName));
                if (d != null) {
                    documentContentList.add(d);
                }
            }
            return documentContentList.toArray(new DocumentContent[0]);
        }

        if (this.layoutZip == null)
            return null;

        return layoutZip.loadResources(resourceNames);
    }

    public DocumentContent loadResource(String resourceName) {
        if (this.themeDirectory != null) {
            return readResource(resourceName, new File(this.themeDirectory + "/" + resourceName));
        }

        if (this.layoutZip == null)
            return null;

        return layoutZip.loadResource(resourceName);
    }

    /**
     * Returns null for a file that does not exist or cannot be read (the read error is logged).
     * The content carries the bytes, the file's modification time and the requested name, with the
     * other fields null.
     */
    private static DocumentContent readResource(String resourceName, File resourceFile) {
        if (!resourceFile.exists()) {
            return null;
        }
        try {
            byte[] resourceContent = FileUtil.readFileBytes(resourceFile);
            long lastModified = resourceFile.lastModified();
            return new DocumentContent(
                    resourceContent,
                    Long.valueOf(lastModified),
                    null,
                    resourceName,
                    null,
                    null
            );
        } catch (IOException ex) {
            Logger.logException(ex);
            return null;
        }
    }

    /**
     * Get the name which was configured as custom layout.
     *
     * @return the name of the layout
     */
    public String getThemeName() {
        return this.themeName;
    }

    @SuppressWarnings({"squid:S1066", "squid:S1067" /*Collapsible "if" statements should be merged*/})
    public Map<String, String> getTranslations(String localeAndCentral) {
        if (translations != null) {
            // Reloading happens only once translations exist. A null map from construction stays
            // null and yields empty maps.
            if (LocalizationUtil.isReloadRequired()) {
                translations = LocalizationUtil.loadBundles(this::loadResource);
            }
            // first: look for specific locale
            Map<String, String> map = translations.get(localeAndCentral);
            // second: locale not found, fallback to default (english)
            if (map == null) {
                map = translations.get("en");
            }
            if (map != null) {
                return map;
            }
        }
        // Reached when nothing was loaded, or when neither the requested locale nor "en" has a
        // bundle.
        return Collections.emptyMap();
    }

    public Map<String, String> getLocalizedStrings(String locale) {
        if (translations == null) {
            return Collections.emptyMap();
        }

        if (LocalizationUtil.isReloadRequired()) {
            translations = LocalizationUtil.loadBundles(this::loadResource);
        }

        // Unlike getTranslations, there is no explicit "en" fallback here; the locale filtering is
        // done entirely by filterByKey.
        return LocalizationUtil.filterByKey(locale, translations);
    }


    /**
     * @return true, if custom layout is equal to default layout
     */
    public boolean isDefaultLayout() {
        // A theme directory always counts as custom. Otherwise the layout is default when no zip
        // is loaded or when the zip reports itself as default.
        if (themeDirectory != null) {
            return false;
        }
        return layoutZip == null || layoutZip.isDefaultLayout();
    }

    public byte[] getCustomCss() throws IOException {
        DocumentContent customCssResource = this.loadResource("custom.css");
        if (customCssResource == null) {
            return null;
        }
        // open custom.css
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(customCssResource.getContent())))) {
            // The flag is set by the first line containing the logo selector and is never cleared.
            // The first later line with "background-image" decides the result.
            boolean inLogoSettingsSection = false;
            for (String line; (line = br.readLine()) != null; ) {
                String trimmedLine = line.trim();

                // skip lines until reaching ".logo" section
                if (trimmedLine.contains("#navigationwrapper .logo")) {
                    inLogoSettingsSection = true;
                    continue;
                }
                // skip css lines within logo section until reaching the logo name
                if (inLogoSettingsSection && trimmedLine.contains("background-image")) {
                    // find logo name
                    Pattern pattern = Pattern.compile("\\((.*?)\\)");
                    // The lazy group takes the text inside the first parentheses. For
                    // "background-image: url('logo.png');" it captures "'logo.png'", and stripping
                    // quotes leaves logo.png.
                    Matcher matcher = pattern.matcher(trimmedLine);
                    if (matcher.find()) {
                        String logoName = StringUtil.stripAny(matcher.group(1), new char[]{'\'', '"'});
                        // found a data:... uri
                        if (logoName.contains("data:")) {
                            // An inline data URI is decoded directly instead of being loaded as a
                            // layout file.
                            return ImageUtils.fromDataUri(logoName);
                        }
                        // found a normal image name; load it
                        else {
                            DocumentContent logoContent = loadResource(logoName);
                            if (logoContent != null) {
                                return logoContent.getContent();
                            }
                        }
                    }
                    // Only the first background-image line after the selector is considered, even
                    // when it has no parentheses or its image cannot be loaded.
                    return null;
                }
            }
        }
        return null;
    }

    public byte[] getAdminTemplateMetatags() throws IOException {
        DocumentContent resource = this.loadResource("template_metatags_admin.html");
        if (resource == null) {
            return null;
        }

        // The template is parsed only to find the favicon href. The method returns the favicon's
        // bytes, not the template's.
        DocumentContent customFaviconFile = loadResource(readFaviconHref(resource.getContent()));
        if (customFaviconFile != null) {
            return customFaviconFile.getContent();
        }

        return null;
    }

    @Override
    public String toString() {
        // May be null when the constructor argument was null or empty.
        return themeName;
    }
}
