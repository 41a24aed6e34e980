package welroren.secsignersigg;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import welroren.common.PropertyUtil;
import welroren.smartcard.SmartCardRemovalListener;

/**
 * The <code>SecSignerWindow</code> is the main window of the archive client.
 * It defines an instance of <code>DialogManager</code> that handles all specific GUI components.
 */
@SuppressWarnings ("serial")
public class SecSignerWindow extends JFrame
{
  /**
   * Creates the window and its dialog manager.
   * @param client Provides access to application specific resources and services.
   * @param title Title of the window.
   * @param label Label of the window.
   * @param image Properties; if given, the panel is passed to the process registry.
   */
  public SecSignerWindow (ArchiveSigningApi client, String title, String label, PropertyUtil image)
  {
    // The name given here is replaced by the title set below.
    super ("SecArchiveClient");
    this.api = client;
    // Size and location are read from the API options, so api must be assigned first.
    applySizeAndLocation ();
    registerWindowListener ();
    DialogFactoryImpl dialogFactory = new DialogFactoryImpl ();
    // The dialog factory has to be configured before the DialogManager is built with it.
    dialogFactory.setConfig (client.getStore ());
    contentPanel = new DialogManager (client, this, dialogFactory);
    contentPanel.initLayout ();
    try
    {
      // The look and feel is set after the content panel has been created, so components built
      // before this keep the previous one; a failure is only logged.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      Logger.logInfo ("Cannot set look and feel: " + e);
    }
    setTitle (title);
    if (null != image)
    {
      properties = image;
      this.label = label;
      ((ArchiveProcessRegistry)client.getContext ()).setPanel (panel);
    }
    // The select area is 186 wide, and the content panel starts at x=186 with a width of 838, for
    // 1024 x 768 in all.
    contentPanel.setSelectBounds (0, 0, 186, 768);
    contentPanel.setPanelBounds (186, 0, 838, 768);
  }
  
  private final void applySizeAndLocation ()
  {
    SecArchiveOptions configSettings = api.getArchiveOptions ();
    int w = configSettings.getDialogWidth ();
    int h = configSettings.getDialogHeight ();
    if (0 != w && 0 != h)
    {
      Logger.logInfo ("SecArchive dialog size set to " + w + "x" + h);
      setSize (w, h);
    }
    else
    {
      Logger.logInfo ("SecArchive dialog maximized");
      setExtendedState (MAXIMIZED_BOTH);
    }
    w = configSettings.getDialogLocationX ();
    h = configSettings.getDialogLocationY ();
    Logger.logInfo ("SecArchive dialog location set to " + w + "," + h);
    setLocation (w, h);
    
  }
  
  private final void registerWindowListener ()
  {
    windowListener = new WindowCloseHandler (this);
    addWindowListener (windowListener);
  }

  public void closeWindow ()
  {
    // The listener is removed before dispose, so closing here does not trigger onClosed and the
    // process is not finished with -12.
    removeWindowListener (windowListener);
    dispose ();
    if (null != signer)
      signer.close ();
  }
   
  protected void onClosed ()
  {
    api.onApplicationClosed ();
  }

  public ContentView getContent ()
  {
   return contentPanel;
  }

  /**
   * Dialog manager handling the content of the window.
   */
  private DialogManager contentPanel;
  
  class SmartCardListener implements SmartCardRemovalListener
  {
    @Override
    public void smartCardRemoved ()
    {
      // frame has to be set before a removal event arrives; otherwise this line throws
      // NullPointerException.
      frame.api.onSmartCardRemoved ();
    }
    
    SecSignerWindow frame;
  }
  
  /**
   * Main SecSigner controller.
   */
  private SecSigner signer;
  
  /**
   * Client that created the <code>SecSignerWindow</code>.
   */
  private ArchiveSigningApi api;
  
  private WindowCloseHandler windowListener;

  private JPanel panel = new JPanel ();

  private String label;

  private PropertyUtil properties;
}
