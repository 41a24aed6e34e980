/*
 * Turns a list of verification messages into a styled table for a CellStyleProvider consumer. Four
 * parallel arrays hold, row by row, the texts, background colors, text colors and fonts, and each
 * row has one or two cells. The constructor walks the messages once with two flags: groupOpen
 * marks that ordinary rows were added since the last break, and messageIsQuespair marks that a row
 * in the current group had a value, which changes how later label-only rows are laid out. Code-14
 * entries and headings close a group, but only code-14 adds a blank spacer row. When messages is
 * null every array stays null.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VerificationReportTable implements CellStyleProvider {

    private String[][] texts;
    private Color[][] backgroundColors;
    private Color[][] textColors;
    private Font[][] fonts;

    public VerificationReportTable(List<CertEntry> messages, String userLocale) {
        // Uses the Dialog font and allows one-column rows.
        this(messages, userLocale, false, false);
    }

    public VerificationReportTable(List<CertEntry> messages, String userLocale, boolean useCourier,
            boolean alwaysTwoColumns) {
        if (null != messages) {
            List<String[]> texts = new ArrayList<>();
            List<Color[]> backgroundColors = new ArrayList<>();
            List<Color[]> textColors = new ArrayList<>();
            List<Font[]> fonts = new ArrayList<>();
            
            // The base font is 12 point plain, and every cell font is derived from it.
            Font font = useCourier ? new Font("Courier New", Font.PLAIN, 12) : new Font("Dialog", Font.PLAIN, 12);
            
            boolean groupOpen = false;
            boolean messageIsQuespair = false;
            for (CertEntry verifyMsg : messages) {
                // Null entries are logged and skipped, adding no row.
                if (null == verifyMsg) {
                    Logger.logInfo("VerificationReportTable: verify message is null!");
                } else if (verifyMsg.isCode14()) {
                    // A code-14 entry adds one blank white row only when a group is open, so
                    // consecutive breaks or a break at the start add nothing.
                    if (groupOpen) {
                        groupOpen = false;
                        messageIsQuespair = false;
                        
                        texts.add(new String[] {""});
                        fonts.add(new Font[] {font.deriveFont(12.0f)});
                        backgroundColors.add(new Color[] {Color.WHITE});
                        textColors.add(new Color[] {Color.BLACK});
                    }
                } else if (verifyMsg.isHeading()) {
                    // Headings end the group without a spacer, so a following label-only row keeps
                    // its text as the label.
                    if (groupOpen) {
                        groupOpen = false;
                        messageIsQuespair = false;
                    }

                    texts.add(new String[] { StringUtil.unescapeHtmlEntities(verifyMsg.resolveText(userLocale)) });
                    // A non-empty subtext is appended to the heading in the same cell, after a
                    // space.
                    if (StringUtil.isNotEmpty(verifyMsg.resolveSubText(userLocale))) {
                        String[] resultingCell = texts.get(texts.size() - 1);
                        resultingCell[0] = resultingCell[0] + " " + verifyMsg.resolveSubText(userLocale);
                    }
                    // An explicit font size wins; otherwise bold headings get 16 and others 14,
                    // and a non-zero scale then derives the font once more.
                    Font[] size = new Font [] { font.deriveFont(verifyMsg.getFontSize() > 0 ? verifyMsg.getFontSize() : (verifyMsg.isBold() ? 16.0f : 14.0f)) };
                    if (0 != verifyMsg.getScale()) {
                        Arrays.setAll(size, i -> size[i].deriveFont(verifyMsg.getScale()));
                    }
                    fonts.add(size);
                    // Missing heading colors fall back to a white background and black text.
                    backgroundColors.add(
                            new Color[] { verifyMsg.getBackgroundColor() != null
                                    ? CssColors.parseColor(verifyMsg.getBackgroundColor())
                                    : Color.WHITE });
                    textColors.add(
                            new Color[] {
                                    verifyMsg.getTextColor() != null ? CssColors.parseColor(verifyMsg.getTextColor())
                                            : Color.BLACK });
                } else {
                    String lbl = StringUtil.unescapeHtmlEntities(verifyMsg.resolveText(userLocale));
                    String val = StringUtil.unescapeHtmlEntities(verifyMsg.resolveSubText(userLocale));
                    // Inside a group that already had a value, a label-only row moves its text to
                    // the value cell. For example, label "Valid" with a null value becomes an
                    // empty label and the value "Valid".
                    if (messageIsQuespair && val == null) {
                        val = lbl;
                        lbl = "";
                    }
                    // The row has one column when the value is null or shorter than two
                    // characters, unless alwaysTwoColumns is set. Value "OK" gives two cells,
                    // while value "X" gives one and the X is not shown. With alwaysTwoColumns, a
                    // null value fills the second cell with null.
                    boolean oneColumn = (val == null || val.length() < 2) && !alwaysTwoColumns;

                    texts.add(new String[oneColumn ? 1 : 2]);
                    texts.get(texts.size() - 1)[0] = lbl;
                    if (!oneColumn) {
                        texts.get(texts.size() - 1)[1] = val;
                    }

                    fonts.add(new Font[oneColumn ? 1 : 2]);
                    fonts.get(fonts.size() - 1)[0] = font;
                    if (!oneColumn) {
                        fonts.get(fonts.size() - 1)[1] = font;
                    }
                    // A positive message font size is applied to every cell of the row, and a
                    // non-zero scale is applied after it.
                    if (0 < verifyMsg.getFontSize()) {
                        Arrays.setAll(fonts.get(fonts.size() - 1), i -> fonts.get(fonts.size() - 1)[i].deriveFont(verifyMsg.getFontSize()));
                    }
                    if (0 != verifyMsg.getScale()) {
                        Arrays.setAll(fonts.get(fonts.size() - 1), i -> fonts.get(fonts.size() - 1)[i].deriveFont(verifyMsg.getScale()));
                    }
                    
                    if (!groupOpen) {
                        groupOpen = true;
                    }

                    backgroundColors.add(new Color[oneColumn ? 1 : 2]);
                    backgroundColors.get(backgroundColors.size() - 1)[0] = CssColors
                            .parseColor(verifyMsg.getBackgroundColor());
                    if (!oneColumn) {
                        backgroundColors.get(backgroundColors.size() - 1)[1] = CssColors
                                .parseColor(verifyMsg.getBackgroundColor());

                    }

                    textColors.add(new Color[oneColumn ? 1 : 2]);
                    textColors.get(textColors.size() - 1)[0] = verifyMsg.getTextColor() != null
                            ? CssColors.parseColor(verifyMsg.getTextColor())
                            : Color.BLACK;
                    if (!oneColumn) {
                        textColors.get(textColors.size() - 1)[1] = verifyMsg.getTextColor() != null
                                ? CssColors.parseColor(verifyMsg.getTextColor())
                                : Color.BLACK;
                    }
                    
                    // Any non-null value marks the group as having values, even one dropped by the
                    // one-column rule.
                    if (null != val) {
                        messageIsQuespair = true;
                    }
                }
            }

            // The lists become arrays of equal length, one entry per row, in message order.
            this.texts = texts.toArray(new String[0][]);
            this.backgroundColors = backgroundColors.toArray(new Color[0][]);
            this.textColors = textColors.toArray(new Color[0][]);
            this.fonts = fonts.toArray(new Font[0][]);
        }
    }

    /**
     * The getters return the internal arrays themselves, or null when the table was built from a
     * null list.
     */
    @Override
    public String[][] getTexts() {
        return texts;
    }

    @Override
    public Color[][] getForegroundColors() {
        return textColors;
    }

    @Override
    public Color[][] getBackgroundColors() {
        return backgroundColors;
    }

    @Override
    public Font[][] getFonts() {
        return fonts;
    }

}
