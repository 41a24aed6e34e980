package welroren.secsignersigg;

/**
 * A marker interface.
 */
public interface Marker {
}
