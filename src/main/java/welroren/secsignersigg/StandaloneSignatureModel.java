package welroren.secsignersigg;

/**
 * Marks a signature model that runs without a host application's callback: when its
 * verification ends, the verification page goes back instead of resetting the model.
 */
public interface StandaloneSignatureModel extends SignatureModel {
}
