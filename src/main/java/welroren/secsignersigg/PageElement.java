/*
 * Base for everything drawn on a page. It holds a bounds rectangle whose origin is the top left,
 * optional fill and stroke colours, and a name. It defines the hooks a page calls while writing:
 * first populateDictionary for XObjects, then appendContent and writeObjects, both of which run
 * validate first.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.ParseException;

public abstract class PageElement {

  /**
   * The position and size setters change this rectangle in place. setBounds stores the caller's
   * rectangle and getBounds returns it directly, so a change made through either side is shared.
   */
  private java.awt.Rectangle bounds;

  private String name;

  protected Color fillColor;

  protected Color strokeColor;

  /**
   * Default constructor.
   */
  protected PageElement() {
    // Start with empty bounds
    setBounds(new Rectangle());
  }

  public void validate() {
    // Base implementation does nothing
  }

  public boolean isXObject() {
    return false;
  }

  public void populateDictionary(PdfDictionary dict) {
    // Base implementation does nothing
  }

  public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder builder) {
    validate();
  }

  public void writeObjects(PdfDocumentBuilder documentBuilder, PdfPage page, PdfDocumentWriter writer) throws ParseException, PdfException {
    validate();
  }

  // Setters and getters

  public Rectangle getBounds() {
    return this.bounds;
  }

  public PageElement setBounds(Rectangle bounds) {
    this.bounds = bounds;
    return this;
  }

  public Point getLocation() {
    return getBounds().getLocation();
  }

  public PageElement setX(int x) {
    this.bounds.setLocation(x, this.bounds.y);
    return this;
  }

  public PageElement setY(int y) {
    this.bounds.setLocation(this.bounds.x, y);
    return this;
  }

  public int getWidth() {
    return this.bounds.width;
  }

  public PageElement setWidth(int width) {
    this.bounds.setSize(width, this.bounds.height);
    return this;
  }

  public int getHeight() {
    return this.bounds.height;
  }

  public PageElement setHeight(int height) {
    this.bounds.setSize(this.bounds.width, height);
    return this;
  }

  public PageElement setFillColor(Color color) {
    this.fillColor = color;
    return this;
  }

  public PageElement setStrokeColor(Color color) {
    this.strokeColor = color;
    return this;
  }

  /**
   * Package-private. When the name is null, the page assigns a counter-based name so content can
   * refer to the XObject.
   */
  final String getName() {
    return this.name;
  }

  final PageElement setName(String name) {
    this.name = name;
    return this;
  }

}
