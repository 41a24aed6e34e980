package welroren.secsignersigg;

import java.awt.Color;

/**
 * Definiert projektspezifische Farben, um sie einheitlich nutzen zu können
 * und an nur einer Stelle anpassen zu können.
 */
public interface UiColors {

    /**
     * Hintergrundfarbe.
     */
    public final static Color backgroundColor = new Color( 0xf1, 0xf5, 0xf5 );
    
    /**
     * Liegt in der durch {@link #backgroundColor} und {@link #accentColor} definierten Farbskala.
     */
    public final static Color borderColor = new Color( 0xd1, 0xdd, 0xdf );
    
    /**
     * Akzentfarbe.
     */
    public final static Color accentColor = new Color( 0x68, 0x8f, 0x95 );
}
