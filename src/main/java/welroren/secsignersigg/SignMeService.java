/*
 * Marker interface without methods, implemented by SignMeRemoteSigner as a common type.
 */
package welroren.secsignersigg;

public interface SignMeService {

}
