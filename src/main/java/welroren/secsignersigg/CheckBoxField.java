/*
 * Builds a PDF checkbox widget annotation with two appearance streams, and also writes the field's
 * alternate name as text into the page's content stream. createField calls createWidget. That
 * fills the widget dictionary, calls addTypeSpecificEntries to append text to the page contents,
 * and calls createKids to build the off and on form XObjects. createField then sets the state
 * entries and registers the widget with the writer. The checked flag, set through setChecked, must
 * be in place before createField runs. Every rectangle and bounding box uses rect.width for both
 * sides, so the box is always square.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckBoxField extends FormField {

    /**
     * Defaults to false. It is read only when createField and createKids run, so a later
     * setChecked does not change a widget that has already been built.
     */
    private boolean checked;

    @Override
    public void validate() {
        super.validate();

        if (getTitle() == null || getTitle().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        if (getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");
        if (getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public PdfDictionary createField(PdfDocumentWriter writer, int pageNumber, PdfRectangle rect) throws ParseException {
        // The value 4 is passed through createWidget and ends up as the widget's F entry.
        PdfDictionary annot = createWidget("Btn", writer, pageNumber, rect, 4);

        // The state is "/On" when the box is marked checked or the mapping name parses as the
        // boolean "true" (ignoring case); otherwise it is "/Off".
        String name = (checked || Boolean.parseBoolean(getMappingName())) ? "/On" : "/Off";
        annot.putEntry("AS", new PdfName(name));
        annot.putEntry("V", new PdfName(name));
        // createEntry runs only after AS and V are put, so the widget it receives already holds
        // its state.
        writer.createEntry(annot);
        return annot;
    }

    @Override
    protected PdfDictionary createWidget(String type, PdfDocumentWriter writer, int pageNumber, PdfRectangle rect, int flags) throws ParseException {
        PdfPageObject page = writer.getPage(pageNumber);
        // The page offsets are added to the rectangle's corner. For example, llx 100, lly 700,
        // offsets 10 and 0, and width 15 give Rect [110, 700, 125, 685].
        float offsetX = page.getOffsetX();
        float offsetY = page.getOffsetY();

        // The rectangle is square with side rect.width, shifted by the page offset; its y extends
        // downwards from lly.
        PdfArray bounds = new PdfArray(new float[]{rect.llx + offsetX, rect.lly + offsetY, rect.llx + offsetX + rect.width, rect.lly + offsetY - rect.width});

        String defaultAppearance = buildDefaultAppearance();
        // This is the page dictionary, not the widget: it supplies the P reference here and is the
        // dictionary handed to addTypeSpecificEntries.
        PdfDictionary object = writer.getPageDictionary(pageNumber);
        // One Date feeds both the M entry and the NM name, so the two agree on the creation time.
        Date now = new Date();

        PdfDictionary annot = new PdfDictionary(writer.getDocument());
        annot.putEntry("Type", PdfName.ANNOT);
        annot.putEntry("Subtype", PdfName.WIDGET);
        annot.putEntry("P", object.toReference());
        annot.putEntry("DA", new PdfString(defaultAppearance));
        annot.putEntry("Rect", bounds);
        annot.putEntry("T", new PdfString(getTitle()));
        annot.putEntry("M", PdfDateParser.toPdfDate(now));
        // NM joins the field's hash code, the writer's hash code and the time in milliseconds,
        // separated by dashes.
        annot.putEntry("NM", new PdfString(hashCode() + "-" + writer.hashCode() + "-" + now.getTime()));

        // This runs before FT, Ff, F and the appearances are added, and it edits the page's
        // content stream rather than the widget.
        addTypeSpecificEntries(writer, object, rect, pageNumber, flags);

        if (StringUtil.isNotEmpty(getAlternateName()))
            annot.putEntry("TU", new PdfString(getAlternateName()));

        annot.putEntry("FT", new PdfName("/" + type));

        // Ff is always zero here, whereas ChoiceField puts its own flag value after building its
        // widget.
        annot.putEntry("Ff", PdfInteger.ZERO);
        annot.putEntry("F", new PdfInteger(flags));

        createKids(writer, annot, rect);

        return annot;
    }

    @Override
    protected List<PdfDictionary> createKids(PdfDocumentWriter writer, PdfDictionary annot, PdfRectangle rect) throws ParseException {
        // The off stream holds only the background. The same builder c is then extended, so the on
        // stream is the background plus a mark.
        PdfDictionary off = createAppearance(writer, rect);
        List<PdfDictionary> apList = new ArrayList<PdfDictionary>(2);

        StringBuilder c = buildBackground(rect);
        off.setStreamData(c.toString().getBytes(StandardCharsets.UTF_8), true);
        writer.createEntry(off);
        apList.add(off);

        PdfDictionary on = createAppearance(writer, rect);

        // dProp is a fixed 5-unit inset added to the border width, keeping the check mark clear of
        // the border.
        int dProp = 5;
        int bProp = getBorderWidth();

        if (this.checked) {
            c.append("\n\n");
            c.append("q").append("\n");

            c.append(ColorFormat.formatRgb(getTextColor())).append(" RG").append("\n");

            c.append("2 w").append("\n");
            // With width 20 and border width 1, the stroke starts at (6, 10), dips to a third of
            // the width at y 6, and rises to (14, 14). It is drawn in the text color at line width
            // 2.
            c.append(bProp + dProp).append(" ").append(rect.width / 2).append(" m").append("\n");     // left center
            c.append(rect.width / 3).append(" ").append(bProp + dProp).append(" l").append("\n");     // left bottom
            c.append(rect.width - bProp - dProp).append(" ").append(rect.width - bProp - dProp).append(" l").append("\n"); // right top

            c.append("S").append(" Q").append("\n");
        } else {
            c.append("\n\n");
            c.append("q").append("\n");

            c.append(ColorFormat.formatRgb(getTextColor())).append(" RG").append("\n");

            // Without the flag, the on stream draws two corner-to-corner diagonals inset by 1
            // unit, for example (1,1)-(19,19) and (1,19)-(19,1) when the width is 20.
            c.append("1 1 m").append("\n");
            c.append(rect.width - 1).append(" ").append(rect.width - 1).append(" l").append("\n");
            c.append("1 ").append(rect.width - 1).append(" m").append("\n");
            c.append(rect.width - 1).append(" 1 l").append("\n");
            c.append("S").append(" Q").append("\n");
        }
        on.setStreamData(c.toString().getBytes(StandardCharsets.UTF_8), true);
        writer.createEntry(on);
        apList.add(on);

        // Both streams are registered with createEntry before their references go into the
        // appearance dictionary.
        PdfDictionary ap = createAppearanceDict(writer, on.toReference(), off.toReference());
        annot.putEntry("AP", ap);

        return apList;
    }

    /**
     * Adds the type specific entries.
     *
     * @param writer      the writer
     * @param object      the dictionary
     * @param rect        the rectangle
     * @param pageNumber  the page number
     * @param annotFlags  the annotation flags
     * @throws ParseException if parsing fails
     */
    @Override
    protected void addTypeSpecificEntries(PdfDocumentWriter writer, PdfDictionary object, PdfRectangle rect, int pageNumber, int annotFlags) throws ParseException {
        super.addTypeSpecificEntries(writer, object, rect, pageNumber, annotFlags);

        // Follows references until the page's Contents is a dictionary; no text is added if
        // Contents is neither a dictionary nor a reference.
        PdfObjectBase obj = object.getEntry("Contents");
        while (!(obj instanceof PdfDictionary)) {
            if (obj instanceof PdfReference) {
                obj = writer.loadObject(obj.getObjectNumber());
            } else {
                return;
            }
        }
        PdfDictionary resources = (PdfDictionary) obj;
        // The decoded stream gets the alternate-name text appended at the field's rectangle, using
        // rect.width as the width, and is stored back into the same object.
        byte[] data = resources.decodeStream();
        data = StringUtil.appendUtf8(data, buildTextContent(getAlternateName(), rect, rect.width, 0, false).toString());
        resources.setStreamData(data);

        // If the resolved contents object has the page's object number, the page dictionary is
        // registered again; otherwise the separate contents object is.
        if (resources.getObjectNumber() == object.getObjectNumber()) {
            writer.createEntry(object);
        } else {
            writer.createEntry(resources);
        }
    }

    @Override
    protected StringBuilder buildBackground(PdfRectangle rect) {
        StringBuilder c = new StringBuilder();

        // An invisible field gets only an empty save/restore pair, with no fill and no border.
        if (!visible) {
            c.append("q").append(" ").append("Q").append("\n");
            return c;
        }

        int bProp = getBorderWidth();

        // With a border width of zero nothing is drawn, not even the background fill.
        if (bProp > 0) {
            // fill
            c.append("q").append("\n");
            c.append(ColorFormat.formatRgb(getBackgroundColor())).append(" rg").append("\n");

            c.append("0 0 ").append(rect.width).append(" ").append(rect.width).append(" re f").append("\n");
            c.append("Q").append("\n");

            // mask border
            c.append("q").append("\n");
            c.append(ColorFormat.formatRgb(getBorderColor())).append(" rg").append("\n");

            c.append("0 0 ").append(rect.width).append(" ").append(rect.width).append(" re").append("\n");
            c.append(bProp).append(" ").append(bProp).append(" ").append(rect.width - 2 * bProp).append(" ").append(rect.width - 2 * bProp).append(" re").append("\n");
            c.append("f*").append("\n");

            c.append("Q").append("\n");
        }

        return c;
    }

    @Override
    protected PdfDictionary createAppearance(PdfDocumentWriter writer, PdfRectangle rect) {
        // BBox is width by width with an identity matrix, so stream coordinates run from 0 to
        // rect.width on both axes, matching the paths drawn in createKids and buildBackground.
        PdfArray bbox = new PdfArray(new float[]{0, 0, rect.width, rect.width});
        PdfArray matrix = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});
        PdfDictionary form = new PdfDictionary(writer.getDocument());
        form.putEntry("Type", PdfName.XOBJECT);
        form.putEntry("BBox", bbox);
        form.putEntry("Matrix", matrix);
        form.putEntry("FormType", PdfInteger.ONE);
        form.putEntry("Subtype", PdfName.FORM);

        // Each appearance gets its own Font resource dictionary, filled by writer.addFont with the
        // field's font.
        PdfDictionary fontResources = new PdfDictionary(writer.getDocument());
        writer.addFont(fontResources, getFont(), true);

        PdfDictionary resources = new PdfDictionary(writer.getDocument());
        resources.putEntry("Font", fontResources);
        form.putEntry("Resources", resources);

        return form;

    }

    private static PdfDictionary createAppearanceDict(PdfDocumentWriter writer, PdfReference on, PdfReference off) {
        // The normal (N) and down (D) dictionaries map On and Off to the same two streams, so a
        // pressed box looks the same as an unpressed one.
        PdfDictionary nDict = new PdfDictionary(writer.getDocument());
        nDict.putEntry("On", on);
        nDict.putEntry("Off", off);

        PdfDictionary dDict = new PdfDictionary(writer.getDocument());
        dDict.putEntry("On", on);
        dDict.putEntry("Off", off);

        PdfDictionary ap = new PdfDictionary(writer.getDocument());
        ap.putEntry("N", nDict);
        ap.putEntry("D", dDict);

        return ap;
    }

    /**
     * Defines whether the checkbox is to be checked.
     *
     * @param checked true to mark checked
     */
    public void setChecked(boolean checked) {
        // Only the flag is stored; no appearance is rebuilt until createField runs.
        this.checked = checked;
    }
}
