/*
 * Converts colour strings to java.awt.Color and back to hex text. parseColor splits rgb(...) and
 * rgba(...) forms into integer parts for parseRgbParts. Anything else gets a '#' if it lacks one
 * and goes to Color.decode. parseColorComponents and scaleComponents work on the 0..1 floats
 * derived from the result.
 */
package welroren.secsignersigg;

import java.awt.Color;

public class CssColors
  {
    private static float SHADE_FACTOR = 0.7f;

    public static Color parseColor(String color)
    {
      if (StringUtil.isNullOrEmpty(color))
        return Color.black;
      
      if (color.endsWith(")"))
      {
        String[] parts = null;
        
        // The prefix and ')' are cut off and the rest is split on ',' or ';', so "rgb(255, 0, 0)"
        // yields "255", " 0", " 0", which parseRgbParts trims.
        if (color.startsWith("rgb("))
          parts = color.substring(4,color.length() - 1).split("[,;]");
        else if (color.startsWith("rgba("))
          parts = color.substring(5,color.length() - 1).split("[,;]");
        if (parts != null) {
            return parseRgbParts(parts);
        }
      }
        
      if (color.charAt(0) != '#')
          color = '#' + color;
        
      return Color.decode(color);
    }

    public static float[] parseColorComponents(String color)
    {
      Color c = parseColor(color);
      return c.getRGBColorComponents(null);
    }

    public static String toHex(float[] colorParts)
    {
      if (colorParts == null || colorParts.length != 3)
          return "#000000";
      
      String colorString = "#";

      // Components are expected in 0..1: 0.5 times 255 truncates to 127, written "7f".
      colorString += String.format("%02x", (int) (colorParts[0] * 255));
      colorString += String.format("%02x", (int) (colorParts[1] * 255));
      colorString += String.format("%02x", (int) (colorParts[2] * 255));

      return colorString;
    }

    private static Color parseRgbParts(String[] parts)
    {
      if (parts.length != 3 && parts.length != 4)
        return Color.black;

      int r = Integer.parseInt(parts[0].trim());
      int g = Integer.parseInt(parts[1].trim());
      int b = Integer.parseInt(parts[2].trim());

      if (parts.length == 4)
      {
        int a = Integer.parseInt(parts[3].trim());
        return new Color(r, g, b, a);
      }

      return new Color(r,g,b);
    }

    public static float[] scaleComponents(float[] rgb)
    {
      if (rgb == null)
        return null;

      // Only the first three entries are darkened, and on a copy: 1.0 becomes 0.7, and a fourth
      // entry keeps its value.
      float[] result = rgb.clone();
      int end = Math.min(result.length, 3);

      for (int x = 0; x < end; x++)
        result[x] = Math.max(result[x] * SHADE_FACTOR, 0);

      return result;
    }
  }
