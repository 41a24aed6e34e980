package welroren.secsignersigg;

/**
 *  Ein Markerinterface ohne Methoden.
 */
public interface Marker2 {

}
