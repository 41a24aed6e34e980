/*
 * Links the raw string of one text-showing operation to the glyph boxes drawn from it, and can
 * rewrite that raw string. Glyphs arrive through addGlyph, and their joined string forms the
 * readable text used for searching. addReplacement records a hit by its first and last glyph
 * codes. applyReplacements later splices encoded replacement text into the raw string at those
 * glyphs' offsets and keeps the rest of the raw string as it was.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class TextRun {
    private PdfFont font;
    private String text;
    private List<CharBox> glyphs;
    private List<Quad<GlyphCode, GlyphCode, String, String>> replacements;
    private String cachedText;
    private String lowerText;

    public TextRun(String text, PdfFont font) {
        this.font = font;
        this.text = text;
        this.glyphs = new ArrayList<>(100);
    }

    public void addGlyph(CharBox glyph) {
        glyphs.add(glyph);
        cachedText = null;
    }

    public String getText() {
        if (cachedText == null) {
            // Built from each glyph's string form and cached until the next addGlyph call.
            cachedText = glyphs.stream().map(String::valueOf).collect(Collectors.joining());
        }
        return cachedText;
    }

    /**
     * The pattern must already be lowercase, because only the run text is lowercased. The
     * lowercase copy is made once, on first use.
     */
    public int indexOfIgnoreCase(String pattern) {
        if (lowerText == null) {
            this.lowerText = getText().toLowerCase();
        }
        return lowerText.indexOf(pattern);
    }

    public int indexOfText(String pattern) {
        return getText().indexOf(pattern);
    }

    public void addReplacement(String search, String replace) {
        // Only the first exact occurrence is recorded. Its index in the readable text is used as a
        // glyph index, so "abc" found at 2 takes the codes of glyphs 2 and 4.
        int start = indexOfText(search);
        if (start < 0) {
            return;
        }
        GlyphCode startGlyph = this.glyphs.get(start).getStyle();
        GlyphCode endGlyph = this.glyphs.get(start + search.length() - 1).getStyle();

        if (this.replacements == null) {
            this.replacements = new ArrayList<>();
        }

        this.replacements.add(Quad.of(startGlyph, endGlyph, search, replace));
    }

    public boolean hasReplacements() {
        return CollectionUtils.isNotEmpty(replacements);
    }

    public void deduplicateReplacements() {
        this.replacements = CollectionUtils.clear(replacements);
    }

    public String applyReplacements() {
        if (CollectionUtils.isEmpty(replacements)) {
            // With no replacements, the raw string comes back unchanged.
            return text;
        }

        // Sorting by the start glyph's raw offset lets the loop copy the raw text from front to
        // back.
        replacements.sort(Comparator.comparingInt(r -> r.getFirst().offset));

        if (replacements.stream().anyMatch(e -> e.getFirst().runIndex != e.getSecond().runIndex)) {
        }

        StringBuilder buf = new StringBuilder();

        int offset = 0;

        // Each step copies the raw text up to the start glyph, adds the encoded replacement, and
        // resumes after the end glyph. An end glyph at offset 9 with length 2 resumes at 11, which
        // drops the matched raw codes.
        for (Quad<GlyphCode, GlyphCode, String, String> e : replacements) {
            // append the text that comes before the replacement
            buf.append(this.text, offset, e.getFirst().offset);

            boolean wasHex = e.getFirst().hex;
            if (e.getFirst().hex != e.getSecond().hex) {
                Logger.logWarning(
                        "The first charactrer of pattern is encoded differently " +
                                "than the last character of the pattern."
                );
            }

            // add the replacement
            String replacement = StringUtil.nonNullOrEmpty(e.getFourth());
            // The value goes inside the open string, so the <...> or (...) the encoders add is
            // stripped; the encoding follows the first matched glyph.
            if (wasHex) {
                buf.append(StringUtil.stripBoundary(font.mapGlyphName(replacement), '<', '>'));
            } else {
                buf.append(StringUtil.stripBoundary(font.encodeString(replacement), '(', ')'));
            }

            // add offset for the remaining text
            offset = e.getSecond().offset + e.getSecond().length;
        }

        // append the end of the text
        buf.append(text.substring(offset));
        return buf.toString();
    }

    public String getOriginalText() {
        return text;
    }

    public List<CharBox> getGlyphs(int offset, int length) {
        // The range must lie within the glyph list, or subList throws.
        return glyphs.subList(offset, offset + length);
    }

    @Override
    public String toString() {
        return this.getText();
    }

    public void release() {
        deduplicateReplacements();
        glyphs = CollectionUtils.clear(glyphs);
        font = null;
        text = null;
        cachedText = null;
    }
}
