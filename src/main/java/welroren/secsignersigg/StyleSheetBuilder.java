/*
 * Collects CSS custom properties and @font-face rules and writes them out as text. Properties go
 * into an insertion-ordered map, which selectorBlockToCss writes either bare or inside a block for
 * an optional selector. Font faces go into a list that getFontFaceCss writes. withStyleTag makes
 * each of these outputs wrap itself in its own style element. The add methods return the builder
 * so calls can be chained.
 */
package welroren.secsignersigg;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class StyleSheetBuilder {
    /**
     * Adding an existing name replaces its value but keeps its first position.
     */
    private Map<String, String> cssProperties = new LinkedHashMap<>();
    /**
     * Null until the first font face is added.
     */
    private List<Quad<String, String, Integer, String>> fontFaces;
    private String selector;
    private boolean wrapInStyleTag;

    public static StyleSheetBuilder create() {
        return new StyleSheetBuilder();
    }

    public StyleSheetBuilder withStyleTag() {
        this.wrapInStyleTag = true;
        return this;
    }

    public StyleSheetBuilder addPropertyWithPrefix(String prefix, String name, String value) {
        cssProperties.put(prefix + name, value);
        return this;
    }

    public StyleSheetBuilder addProperty(String name, String value) {
        cssProperties.put(name, value);
        return this;
    }

    /**
     * Also sets --font-family to the family, so the last font face added decides that property.
     */
    public StyleSheetBuilder addFontFace(String family, String style, Integer weight, String fontSrc) {
        return addFontFaceWithVariable(family, style, weight, fontSrc, "--font-family");
    }

    /**
     * Sets up the css for the font-family
     *
     * @param family         name of the font family
     * @param style          style of the font
     * @param weight         font weight
     * @param fontSrc        url to the font file
     * @param fontVariable   css custom variable that is set to the family
     */
    public StyleSheetBuilder addFontFaceWithVariable(String family, String style, Integer weight, String fontSrc, String fontVariable) {
        if (fontFaces == null){
            fontFaces = new LinkedList<>();
        }
        fontFaces.add(Quad.of(family, style, weight, fontSrc));

        return addProperty(fontVariable, family);
    }

    public StyleSheetBuilder setSelector(String selector) {
        this.selector = selector;
        return this;
    }


    /**
     * Joins name: value pairs with a semicolon and newline, with none after the last pair; a=1 and
     * b=2 give "a: 1;\nb: 2".
     */
    private final String propertiesToCss() {
        return cssProperties.entrySet().stream()
                .map(e -> e.getKey() + ": " + e.getValue())
                .collect(Collectors.joining(";\n"));
    }

    private final String fontFacesToCss() {
        StringBuilder css = new StringBuilder();
        if (wrapInStyleTag) {
            css.append("<style>").append("\n");
        }
        if (fontFaces != null) {
            for (Quad<String, String, Integer, String> item : fontFaces) {
                // A null style becomes normal and a null weight becomes 500. Both are written in
                // double quotes, and the source goes into url() as given.
                css.append("@font-face {\n")
                        // font properties
                        .append("font-family: \"").append(item.getFirst()).append("\";\n")
                        .append("font-style: \"").append(Objects.toString(item.getSecond(), "normal")).append("\";\n")
                        .append("font-weight: \"").append(Objects.toString(item.getThird(), "500")).append("\";\n")
                        .append("src: url(").append(item.getFourth()).append(");\n")
                        .append("}\n\n");
            }
        }
        if (wrapInStyleTag) {
            css.append("</style>").append("\n");
        }
        return css.toString();
    }

    public String selectorBlockToCss() {
        StringBuilder css = new StringBuilder();
        if (wrapInStyleTag) {
            css.append("<style>").append("\n");
        }
        if (StringUtil.isNotEmpty(selector)) {
            // The selector is prefixed with a colon, so "root" yields ":root { ... }".
            css.append(":")
                    .append(selector)
                    .append(" {\n")
                    .append(propertiesToCss())
                    .append("\n } \n");
        }
        else {
            css.append(propertiesToCss());
        }
        if (wrapInStyleTag) {
            css.append("</style>").append("\n");
        }
        return css.toString();
    }

    public String getFontFaceCss(){
        // Gives an empty string when no font faces were added and no style tag is set.
        return fontFacesToCss();
    }

    /**
     * Builds a css from both font faces and selector: {@link #getFontFaceCss()} and {@link #selectorBlockToCss()} with
     * an empty line in between.
     */
    public String toCss() {
        // With withStyleTag set, each part brings its own style element, so the result holds two.
        return getFontFaceCss() + "\n\n" + selectorBlockToCss();
    }
}
