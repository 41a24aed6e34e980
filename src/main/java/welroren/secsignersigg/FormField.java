/*
 * Base for PDF form fields placed on a page. It draws an optional border shape into the page
 * content, then converts its bounds to PDF coordinates and registers itself with the document
 * writer as a form field. Shared helpers build the widget annotation dictionary, an appearance
 * XObject skeleton, and content-stream fragments for background, border and text, all styled from
 * this object's font, colour and border settings. Subclasses supply createField and createKids,
 * and may add entries through addTypeSpecificEntries.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class FormField extends PageElement {

  // Basic properties

  private String title;

  /**
   * Written as the widget's TU entry, and only when not empty.
   */
  private String alternateName;

  private String mappingName;

  // Border styling

  private RectangleShape borderStyle;

  // Text options

  private PdfFontFactory.StandardFontType font;

  private Color textColor;

  private Color backgroundColor;

  private Color borderColor;

  /**
   * Border thickness in appearance units. At 0, the default, buildBackground draws nothing at all.
   */
  private int borderWidth;

  // Field options

  protected boolean visible;

  /**
   * Default constructor.
   */
  public FormField() {
    super();
  }

  @Override
  public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder builder) {
    super.appendContent(documentBuilder, page, builder);
    // The border shape is given the field's current bounds on every call, so it follows any later
    // move or resize.
    if (borderStyle != null) {
      borderStyle.setBounds(getBounds());
      borderStyle.appendContent(documentBuilder, page, builder);
    }
  }

  @Override
  public void writeObjects(PdfDocumentBuilder documentBuilder, PdfPage page, PdfDocumentWriter writer) throws ParseException, PdfException {
    // The base call runs validate before the field is registered.
    super.writeObjects(documentBuilder, page, writer);

    // Bounds in PDF coordinates
    PdfRectangle rect = PdfRectangle.fromRectangle(page.convertRectangle(getBounds()));

    // Create entry
    writer.addFormField(this, page.getPageWidth(), rect);
  }

  // Form-field creation

  public abstract PdfDictionary createField(PdfDocumentWriter writer, int pageIndex, PdfRectangle rect) throws ParseException;

  protected abstract List<PdfDictionary> createKids(PdfDocumentWriter context, PdfDictionary field, PdfRectangle rect) throws ParseException;

  /**
   * Builds a form XObject dictionary whose BBox spans from 0,0 to the field's width and height,
   * with an identity matrix, so its content draws in field-local coordinates. Its resources hold
   * the field's font. Example: a 120x20 field gets BBox [0 0 120 20].
   */
  protected PdfDictionary createAppearance(PdfDocumentWriter writer, PdfRectangle rect) {
    PdfArray bbox = new PdfArray(new float[]{0F, 0F, rect.width, rect.height});
    PdfArray matrix = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});
    PdfDictionary appearanceStream = new PdfDictionary(writer.getDocument());
    appearanceStream.putEntry("Type", PdfName.XOBJECT);
    appearanceStream.putEntry("BBox", bbox);
    appearanceStream.putEntry("Matrix", matrix);
    appearanceStream.putEntry("FormType", PdfInteger.ONE);
    appearanceStream.putEntry("Subtype", PdfName.FORM);

    PdfDictionary fontResources = new PdfDictionary(writer.getDocument());
    writer.addFont(fontResources, getFont(), true);

    PdfDictionary resources = new PdfDictionary(writer.getDocument());
    resources.putEntry("Font", fontResources);
    appearanceStream.putEntry("Resources", resources);
    return appearanceStream;
  }

  /**
   * Builds the widget annotation for a field on the given page: page link, default appearance,
   * rectangle, title, modification date, name, optional alternate name, field type, Ff fixed at
   * zero and F set to the caller's annotation flags. The subclass hook runs midway, and createKids
   * runs last on the finished widget.
   */
  protected PdfDictionary createWidget(String alternateType, PdfDocumentWriter writer, int pageIndex, PdfRectangle rect, int flags) throws ParseException {
    // Current offset
    PdfPageObject page = writer.getPage(pageIndex);
    // The page offset shifts the rectangle into writer coordinates. The second corner lies width
    // to the right of llx and height below lly. Example: llx 50, lly 700, size 100x20, offset 0,0
    // gives [50 700 150 680].
    float pageOffsetX = page.getOffsetX();
    float pageOffsetY = page.getOffsetY();

    // Create the rectangle
    PdfArray r = new PdfArray(new float[]{rect.llx + pageOffsetX, rect.lly + pageOffsetY, rect.llx + pageOffsetX + rect.width, rect.lly + pageOffsetY - rect.height});

    // Default appearance string defining the text style and color
    String defaultAppearance = buildDefaultAppearance();

    // Get current page dictionary
    PdfDictionary pageDict = writer.getPageDictionary(pageIndex);

    // Current date for PdfDate String
    Date modified = new Date();

    // Create dictionary
    PdfDictionary widget = new PdfDictionary(writer.getDocument());
    widget.putEntry("Type", PdfName.ANNOT);
    widget.putEntry("Subtype", PdfName.WIDGET);
    // P links the annotation back to its page dictionary by indirect reference.
    widget.putEntry("P", pageDict.toReference());
    widget.putEntry("DA", new PdfString(defaultAppearance));

    widget.putEntry("Rect", r);
    // The title is used as is, with no default.
    widget.putEntry("T", new PdfString(getTitle()));

    // Modification date
    widget.putEntry("M", PdfDateParser.toPdfDate(modified));
    // NM joins this object's hash code, the writer's hash code and the modification time in
    // milliseconds. Example: hashes 12 and 34 at time 5000 give 12-34-5000.
    widget.putEntry("NM", new PdfString(hashCode() + "-" + writer.hashCode() + "-" + modified.getTime()));

    // The hook runs before the type, flag and kid entries are set. It receives the page
    // dictionary, not the widget.
    addTypeSpecificEntries(writer, pageDict, rect, pageIndex, flags);

    // Add alternate name entry if available
    if (StringUtil.isNotEmpty(getAlternateName())) {
      widget.putEntry("TU", new PdfString(getAlternateName()));
    }

    // Field type
    widget.putEntry("FT", new PdfName("/" + alternateType));

    // Field flags
    widget.putEntry("Ff", PdfInteger.ZERO);

    // Annotation flags
    widget.putEntry("F", new PdfInteger(flags));

    // Let subclasses create the kids of this field
    createKids(writer, widget, rect);
    return widget;
  }

  /**
   * Empty hook for subclasses. Throwing ParseException from it aborts createWidget.
   */
  protected void addTypeSpecificEntries(final PdfDocumentWriter context, final PdfDictionary page, final PdfRectangle rect, final int index, final int flags) throws ParseException {
    // Base implementation of FormField does nothing
  }

  // Default appearance string for the text fields
  protected String buildDefaultAppearance() {
    // A font size of 0 in a default appearance string asks the viewer to size the text
    // automatically. The result is /key 0 Tf, followed by the RGB text colour and rg.
    PdfFontFactory.StandardFontType textFont = getFont();
    Color textColor = getTextColor();
    String fontKey = PdfDocumentWriter.fontKey(textFont);

    return "/" + fontKey + " 0 Tf " + ColorFormat.formatRgb(textColor) + " rg";
  }

  protected StringBuilder buildBackground(PdfRectangle rect) {
    StringBuilder builder = new StringBuilder();
    // Hidden fields, the default since visible starts false, get only an empty q Q pair and no
    // drawing.
    if (!this.visible) {
      builder.append("q Q\n");
      return builder;
    }
    int borderWidth = this.getBorderWidth();
    // With no border width nothing is drawn, not even the background. Otherwise the background
    // fills the whole box, then the border colour fills the outer box minus an inner box inset by
    // the width, using the even-odd rule f*. Example: 100x20 with width 2 gives an inner box of 2
    // 2 96 16, leaving a 2-unit frame.
    if (borderWidth > 0) {
      builder.append("q\n").append(ColorFormat.formatRgb(this.getBackgroundColor())).append(" rg\n").append("0 0 ").append(rect.width).append(" ").append(rect.height).append(" re f\n")
        .append("Q\n").append("q\n").append(ColorFormat.formatRgb(this.getBorderColor())).append(" rg\n").append("0 0 ").append(rect.width).append(" ").append(rect.height).append(" re\n")
        .append(borderWidth).append(" ").append(borderWidth).append(" ").append(rect.width - (2 * borderWidth)).append(" ").append(rect.height - (2 * borderWidth)).append(" re\n").append("f*\n")
        .append("Q\n");
    }
    return builder;
  }

  protected StringBuilder buildTextContent(String textContent, PdfRectangle rect, float offset, float padding, boolean multiline) {
    // Null text is drawn as an empty string.
    if (textContent == null) {
      textContent = "";
    }
    // The text is written as a hex string operand for Tj.
    String content = PdfHexString.toHexString(textContent, false, null);
    StringBuilder builder = new StringBuilder();
    // Font size for the text to fit into the rectangle
    float fontSize = FormTextField.computeFontSize(0, offset, padding, rect, textContent);
    float textOffset = FormTextField.centerOffset(fontSize, rect);
    String fontIdentifier = PdfDocumentWriter.fontKey(this.getFont());
    float textXPosition = 0.0f;
    // Multi-line text starts at x 0 and y textOffset. Single-line text starts at rect.llx and is
    // centred vertically.
    if (!multiline) {
      textXPosition = rect.llx;
    }

    float textYPosition = textOffset;
    if (!multiline) {
      // Example: lly 700, height 20, font size 10 and textOffset 0 give y = 700 - 15 + 0 = 685.
      textYPosition = rect.lly - ((rect.height + fontSize) / 2.0f) + textOffset;
    }

    // offset shifts only x. The run is wrapped in /Tx BMC ... EMC marked content, the form used
    // for text field appearances.
    builder.append("/Tx BMC\n").append("q\n").append("BT\n").append(ColorFormat.formatRgb(this.getTextColor())).append(" rg\n").append("1 0 0 1 ").append(textXPosition + offset).append(" ")
      .append(textYPosition).append(" Tm\n").append("/").append(fontIdentifier).append(" ").append(fontSize)
      .append(" Tf\n").append(content).append(" Tj\n").append("ET\n").append("Q\n").append("EMC\n").append("\n");
    return builder;
  }

  // Setters and getters

  public String getTitle() {
    return title;
  }

  public FormField setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getAlternateName() {
    return alternateName;
  }

  public FormField setAlternateName(String alternateName) {
    this.alternateName = alternateName;
    return this;
  }

  public String getMappingName() {
    return mappingName;
  }

  public FormField setMappingName(String mappingName) {
    this.mappingName = mappingName;
    return this;
  }

  public FormField setBorderStyle(RectangleShape borderStyle) {
    this.borderStyle = borderStyle;
    return this;
  }

  /**
   * An unset font falls back to Helvetica, just as text and border colours fall back to black and
   * background to white; passing null to a setter restores the default.
   */
  public PdfFontFactory.StandardFontType getFont() {
    if (font == null) {
      return PdfFontFactory.StandardFontType.Helvetica;
    }
    return font;
  }

  public FormField setFont(PdfFontFactory.StandardFontType font) {
    this.font = font;
    return this;
  }

  public Color getTextColor() {
    if (textColor == null) {
      return Color.BLACK;
    }
    return textColor;
  }

  public FormField setTextColor(Color textColor) {
    this.textColor = textColor;
    return this;
  }

  public Color getBackgroundColor() {
    if (backgroundColor == null) {
      return Color.WHITE;
    }
    return backgroundColor;
  }

  /**
   * Unlike the setters above, the colour and width setters return nothing and cannot be chained.
   */
  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public Color getBorderColor() {
    if (borderColor == null) {
      return Color.BLACK;
    }
    return borderColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  public int getBorderWidth() {
    return borderWidth;
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean isVisible) {
    visible = isVisible;
  }

}
