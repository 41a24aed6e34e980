package welroren.secsignersigg;

import welroren.common.GeneralOptions;

/**
 * Sign unit factory for the Java GUI
 */
public class SignUnitFactory extends SignUnitFactoryBase {
  /**
   * Create new instance
   * @param aProps Properties for the new instance
   * @param aResources resources to load
   * @param aCallback callback to use
   * @throws SignerException if the initialization fails. 
   */
  public SignUnitFactory(GeneralOptions aProps,
      ResourceJar aResources, SignUnitCallback aCallback)
  throws SignerException {
    super(aProps, aCallback, false, null);
    // The server JAR is loaded from the given resources right after base initialisation; failures
    // surface as TokenException.
    loadServerJar(aResources);
  }
  
  @Override
  protected void setDriverDirectory(String aUrl) {
    // Not supported here.
  }
  
  /**
   * Mark the object as accepted.
   */
  public void markAccepted() throws TokenException {
    // Sets the accepted state in the base factory.
    setDriverEnabled(true);
  }
  
}
