package welroren.secsignersigg;

/**
 * Marker interface.
 */
public interface Tagged {
}
