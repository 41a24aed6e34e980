/*
 * Groups page elements and reports their combined bounds as the union of each member's rectangle.
 * The union starts from an empty rectangle at the origin.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class ElementGroup extends PageElement {

  private List<PageElement> elements;

  public ElementGroup() {
    super();
    this.elements = new ArrayList<PageElement>();
  }

  @Override
  public Rectangle getBounds() {
    Rectangle result = new Rectangle();
    for (PageElement element : elements) {
      Rectangle2D.union(result, element.getBounds(), result);
    }
    return result;
  }

}
