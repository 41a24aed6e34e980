package welroren.secsignersigg;

/**
 * Marker class without any members.
 */
public class SchemeMarker {

}
