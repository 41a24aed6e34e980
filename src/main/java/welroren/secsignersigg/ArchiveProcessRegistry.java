/*
 * Creates and caches the process managers of the archive client by name, handing each one the
 * signer settings passed to the constructor. Only the name "archive" is known; any other name is
 * logged and yields null.
 */
package welroren.secsignersigg;

import java.io.File;

import javax.swing.JPanel;

/**
 * Registry of the process managers of the archive client.
 */
public class ArchiveProcessRegistry extends ScreenRegistry
{
  public ArchiveProcessRegistry (SecPkiServices services, SecSigner signer, int mode, File dataDir, String configName,
    boolean debug, String serverUrl, String proxyHost, String ticket, boolean sampleMode, String outputDir)
  {
    super (services);
    this.signer = signer;
    this.mode = mode;
    this.dataDir = dataDir;
    this.configName = configName;
    this.debug = debug;
    this.serverUrl = serverUrl;
    this.proxyHost = proxyHost;
    this.ticket = ticket;
    this.sampleMode = sampleMode;
    this.outputDir = outputDir;
  }

   
  /**
   * Returns the cached manager if one is registered. Otherwise, for "archive" only, builds an
   * ArchiveProcess from the stored settings and initialises it. A null name returns null without
   * logging.
   */
  @Override
  public AbstractScreen findScreen (String name)
  {
    AbstractScreen ms = null;
    if (null != name)
    {
      ms = getScreen (name);
      if (null == ms)
      {
      if (name.equals ("archive"))
      {
        ms = new ArchiveProcess (this, mode, dataDir, configName, debug, serverUrl, proxyHost, ticket, sampleMode, outputDir);
        ms.init ();
      }
      else
        Logger.logInfo ("ProcessMgr '" + name + "' not defined in " + this);
      }
    }
    // This runs for cached managers as well as new ones, so a found manager is always registered
    // again under the same name.
    if (null != ms)
      registerScreen (name, ms);
    return ms;
  }

  /**
   * Only a non-null config name counts as configured; an empty name still counts.
   */
  public boolean isConfigured ()
  {
    return null != configName;
  }

  public SecSigner getSigner ()
  {
    return signer;
  }

  public void setPanel (JPanel p)
  {
    this.panel  = p;
  }
  
  public JPanel getPanel ()
  {
    return panel;
  }
  
  private SecSigner signer;
  
  private JPanel panel;

  private int mode;

  private File dataDir;

  private String configName;

  private boolean debug;

  private String serverUrl;

  private String proxyHost;

  private String ticket;

  private boolean sampleMode;

  private String outputDir;
}
