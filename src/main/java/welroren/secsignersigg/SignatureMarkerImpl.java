/*
 * Service component that implements SignatureMarker3 and has no members.
 */
package welroren.secsignersigg;

@ServiceComponent
public class SignatureMarkerImpl implements SignatureMarker3 {
	
	
}
