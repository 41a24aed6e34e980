/*
 * Formats an AWT color as three space-separated 0-to-1 channel fractions, giving black for null.
 */
package welroren.secsignersigg;

import java.awt.Color;

public class ColorFormat
{
	public static String formatRgb(Color color)
	{
		if (color == null)
		{
			return "0 0 0";
		}
		return (((float)color.getRed()/255)+" "+((float)color.getGreen()/255)+" "+((float)color.getBlue()/255));
	}
}
