package welroren.secsignersigg;

import welroren.common.GeneralOptions;

/**
 * The Context for Signer applications.
 */
public interface SignerContext
{
  /**
   * Returns the ResourceJAR.
   * @return the ResourceJAR.
   */
  ResourceJar getResources ();

  /**
   * Returns the general options.
   * @return the general options.
   */
  GeneralOptions getOptions ();

  /**
   * Returns the button factory.
   * @return the button factory.
   */
  ComponentFactory getHandler ();

}
