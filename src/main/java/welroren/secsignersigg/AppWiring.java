/*
 * Declares four accessors through which callers obtain a ScreenRegistry, ServiceProvider,
 * DialogConfig and FrameProvider from one object.
 */
package welroren.secsignersigg;

/***************************************************************************************************/
public interface AppWiring
{
  public ScreenRegistry getContext();
  //
  public ServiceProvider getConfiguration();
  //
  public DialogConfig getStore();
  //
  public FrameProvider getSettings();
} // AppWiring
