package welroren.secsignersigg;

/**
 * A rectangle given by two corners in any order, bound to a page. The dirty flag records changes
 * made after construction.
 */
public class AnnotationRect {
  private PdfPageObject anchor;

  private float x1;

  private float y1;

  private float x2;

  private float y2;
  private int rotation;
  private boolean dirty;

  /**
   * Construct a new rectangle on the given page from two corner points.
   *
   * @param anchor page to which the rectangle is bound
   * @param x1 horizontal position of the first corner
   * @param y1 vertical position of the first corner
   * @param x2 horizontal position of the opposite corner
   * @param y2 vertical position of the opposite corner
   * @param rotation rotation of the rectangle
   */
  public AnnotationRect(final PdfPageObject anchor, float x1, float y1, float x2, float y2, int rotation) {
    this.anchor = anchor;
    this.x1 = x1; 
    this.y1 = y1; 
    this.x2 = x2; 
    this.y2 = y2; 
    this.rotation = rotation;
  }

  public PdfPageObject getAnchor() {
    return anchor;
  }

  public void setAnchor(PdfPageObject anchor) {
    this.anchor = anchor;
  }

  /**
   * Width and height are truncated to int, so a span of 2.9 reports as 2.
   */
  public int getWidth() {
    if(x2 > x1) {
      return (int)(x2 - x1);
    }
    return (int)(x1 - x2);    
  }

  public int getHeight() {
    if(y2 > y1) {
      return (int)(y2 - y1);
    }
    return (int)(y1 - y2);    
  }
  
  public float getMinX() {
    return Math.min(x2, x1);
  }
 
  public float getMinY() {
    return Math.min(y2, y1);
  }

  public float getMaxX() {
    return Math.max(x2, x1);
  }
 
  public float getMaxY() {
    return Math.max(y2, y1);
  }

  public int getRotation() {
    return rotation;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
  }

  public void setBounds(float x1, float y1, float x2, float y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
    this.dirty = true;
  }

  /**
   * Keeps the corner with the smaller value and moves the other one. When the corners are equal,
   * x1 and y1 are the ones moved.
   */
  public void expand(float width, float height) {
    if(x2 > x1) {
      x2 = x1 + width;
    } else {
      x1 = x2 + width;
    }
    if(y2 > y1) {
      y2 = y1 + height;
    } else {
      y1 = y2 + height;
    }
    this.dirty = true;
  }

  public boolean isDirty() {
    return dirty;
  }
  
  /**
   * Rectangles with different rotations never overlap, and an empty "other" never does. Shared
   * edges count as overlap, so touching rectangles return true.
   */
  public final boolean overlaps(AnnotationRect other) {
    if(null == other) {
      return false;
    }
    if(getRotation() != other.getRotation()) {
      return false;
    }
    if(other.getWidth() == 0 || other.getHeight() == 0) {
      return false;
    }
    float minX = getMinX();
    float width = getMaxX() - minX; 
    float minXOth = other.getMinX();
    float widthOth = other.getMaxX()-minXOth; 
    if((minX >= minXOth && minX <= minXOth + widthOth) || (minXOth >= minX && minXOth <= minX + width)) {
      // x intervals are overlapping
      float minY = getMinY();
      float height = Math.abs(getMaxY() - minY); 
      float minYOth = other.getMinY();
      float heightOth = Math.abs(other.getMaxY() - minYOth); 
      if((minY >= minYOth && minY <= minYOth + heightOth) || (minYOth >= minY && minYOth <= minY + height)) {
        // x and y intervals are overlapping
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the rectangle of a posted signature position, before it is placed on a page: the
   * corner is taken from the position array (page, x, y) or from the integer coded position, the
   * size from the item's width and height. Returns null when there is no item.
   *
   * @param item the signature annotation data of the position, or null
   * @param markDirty if true, the rectangle is flagged as changed
   */
  public static AnnotationRect fromPosition(final welroren.pdf.PDFAnnotationDataItem item, boolean markDirty) {
    if (item == null) {
      return null;
    }
    int[] position = item.getPdfSigPositionArray() != null ? item.getPdfSigPositionArray() : item.calcPdfSigPositionArrayFromSigPosition();
    float x = position.length > 1 ? position[1] : 0;
    float y = position.length > 2 ? position[2] : 0;
    AnnotationRect rect = new AnnotationRect(null, x, y, x + Math.max(0, item.getPdfSigWidth()), y + Math.max(0, item.getPdfSigHeight()), 0);
    rect.dirty = markDirty;
    return rect;
  }
}
