package welroren.secsignersigg;

/**
 * Marker interface for sign processes; declares no methods.
 */
public interface SignatureProcessMarker {

}
