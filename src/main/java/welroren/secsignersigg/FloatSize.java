/*
 * Immutable pair of float width and height, with a shared zero instance and a map form keyed
 * "width" and "height".
 */
package welroren.secsignersigg;

import java.util.HashMap;
import java.util.Map;

public class FloatSize {
  public final float width, height;

  public FloatSize(float width, float height) {
    this.width = width;
    this.height = height;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> m = new HashMap<>(2);
    m.put("width", width);
    m.put("height", height);
    return m;
  }

  public static final FloatSize ZERO = new FloatSize(0, 0);

}
