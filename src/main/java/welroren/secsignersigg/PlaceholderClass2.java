package welroren.secsignersigg;

/**
 * just a Placeholder
 */
public class PlaceholderClass2 {
}
