package welroren.secsignersigg;

/** Marker interface without methods. */
public interface Marker4 {
}
