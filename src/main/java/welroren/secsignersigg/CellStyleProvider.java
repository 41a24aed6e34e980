/*
 * Supplies cell texts, fonts and foreground and background colours as two-dimensional arrays.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;

public interface CellStyleProvider {

  String[][] getTexts();

  Font[][] getFonts();

  Color[][] getForegroundColors();

  Color[][] getBackgroundColors();

}
