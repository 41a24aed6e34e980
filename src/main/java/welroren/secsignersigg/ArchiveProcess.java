package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process manager of the archive client, created by ArchiveProcessRegistry under the name
 * "archive". It holds the document batches of one run, shows the sampling or signing view, signs
 * the documents of every batch with the registry's SecSigner and keeps the result code, message and
 * report that ArchiveSigningApi reads once the run has ended.
 */
public class ArchiveProcess extends AbstractScreen
{
  private int mode;
  private File dataDir;
  private String configName;
  private boolean debug;
  private String serverUrl;
  private String proxyHost;
  private String ticket;
  private boolean sampleMode;
  private String outputDir;

  private String pin;
  private String signerName;
  private String contactInfo;

  private DocumentBatch[] batches;
  private boolean[] results;
  private String currentMode;
  private boolean cancelled;

  private int resultCode;
  private String resultMessage;
  private String resultDetails;
  private StringBuilder report = new StringBuilder ();

  public ArchiveProcess (ArchiveProcessRegistry owner, int mode, File dataDir, String configName, boolean debug,
    String serverUrl, String proxyHost, String ticket, boolean sampleMode, String outputDir)
  {
    setOwner (owner);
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
   * Clears the batches and the result of the previous run.
   */
  @Override
  public void init ()
  {
    batches = null;
    results = null;
    currentMode = null;
    cancelled = false;
    resultCode = 0;
    resultMessage = null;
    resultDetails = null;
  }

  public void setSignerData (String pin, String signerName, String contactInfo)
  {
    this.pin = pin;
    this.signerName = signerName;
    this.contactInfo = contactInfo;
  }

  public void setBatches (DocumentBatch[] batches)
  {
    this.batches = batches;
    this.results = new boolean[null == batches ? 0 : batches.length];
  }

  public DocumentBatch[] getBatches ()
  {
    return batches;
  }

  /**
   * Creates one batch per directory from the documents in it that match the document filter of the
   * options. A batch whose sample flag is false needs no samples.
   */
  public DocumentBatch[] createBatches (String[] names, String[] dirs, boolean[] samples)
  throws SecSignerException
  {
    SecArchiveOptions options = getEnvironment ().getArchiveOptions ();
    String filter = options.getDocFileNameFilter ();
    if (null == filter)
      filter = options.getToBeSignedExtension ();
    int n = null == dirs ? 0 : dirs.length;
    DocumentBatch[] created = new DocumentBatch[n];
    for (int i = 0; i < n; i++)
    {
      File dir = new File (dirs[i]);
      String name = (null != names && null != names[i]) ? names[i] : dir.getName ();
      File[] files = dir.listFiles ();
      if (null == files)
        throw new SecSignerException ("Batch directory '" + dirs[i] + "' cannot be read.");
      List<SignedDocument> entries = new ArrayList<SignedDocument> ();
      for (File f : files)
      {
        if (f.isFile () && EnvPathUtils.hasExtensionInList (f.getName (), filter))
        {
          try
          {
            entries.add (new SignedDocument (f.getName (), FileUtil.readFileBytes (f)));
          }
          catch (IOException e)
          {
            throw new SecSignerException ("Cannot read document '" + f.getAbsolutePath () + "': " + e.getMessage ());
          }
        }
      }
      created[i] = new DocumentBatch (name, dir, options);
      created[i].setEntries (entries.toArray (new SignedDocument[entries.size ()]));
      if (null != samples && !samples[i])
      {
        created[i].setRequiredCount (0);
        created[i].setRequiredPercent (0);
      }
      Logger.logInfo ("Batch '" + name + "' holds " + entries.size () + " documents.");
    }
    return created;
  }

  /**
   * The environment is the archive API that serves this process' registry.
   */
  public ArchiveSigningApi getEnvironment ()
  {
    return (ArchiveSigningApi) getSignerContext ();
  }

  public String getText (int id)
  {
    return CertificateMessages.getMessage (id);
  }

  /**
   * Shows the view of the given mode: "SampleGivenDocs" lets the user view samples of the
   * documents first, "SignGivenDocs" goes to signing.
   */
  public void startMode (String mode)
  {
    currentMode = mode;
    Logger.logInfo ("Archive process starts mode " + mode + ".");
    display (mode);
  }

  public void startBatches ()
  {
    startMode (sampleMode ? "SampleGivenDocs" : "SignGivenDocs");
  }

  @Override
  public SecDialogPanel createView (String id)
  {
    TitledWizardPanel view;
    if ("SampleGivenDocs".equals (id))
      view = new DocumentViewPanel ();
    else if ("SignGivenDocs".equals (id))
      view = new SigningPanel ();
    else
      throw new NullPointerException ("View '" + id + "' not defined in " + this);
    view.setProcessMgr (this);
    return view;
  }

  /**
   * Signs the documents of all batches with the SecSigner of the registry, batch by batch. The
   * signatures are stored in the documents; the run ends with code 0 once every batch is signed.
   */
  public void signDocuments ()
  throws SecSignerException
  {
    SecSigner signer = ((ArchiveProcessRegistry) getOwner ()).getSigner ();
    if (null == signer)
      throw new SecSignerException (-2, "No SecSigner available for signing.");
    int n = null == batches ? 0 : batches.length;
    for (int b = 0; b < n && !cancelled; b++)
    {
      SignedDocument[] docs = batches[b].getEntries ();
      int z = null == docs ? 0 : docs.length;
      SignatureRecord[] records = new SignatureRecord[z];
      for (int i = 0; i < z; i++)
      {
        records[i] = new SignatureRecord ();
        records[i].setDocument (docs[i].getDocument ());
        records[i].setDocumentFileName (docs[i].getDescription4 ());
      }
      signer.sign (records, null, null, null, null, false);
      for (int i = 0; i < z; i++)
        docs[i].setSignature (records[i].getSignature ());
      results[b] = true;
      report.append ("Batch '").append (batches[b].getName ()).append ("': ").append (z)
        .append (" documents signed").append (null == signerName ? "" : " by " + signerName).append (".\n");
      Logger.logInfo ("Signed " + z + " documents of batch '" + batches[b].getName () + "'.");
    }
    if (cancelled)
      finish (-3, CertificateMessages.getMessage (24090009), null);
    else
      finish (0, null, null);
  }

  public void cancel ()
  {
    cancelled = true;
  }

  /**
   * Ends the run with the given result; the first result given stays.
   */
  public void finish (int code, String message, String details)
  {
    if (null != currentMode)
    {
      resultCode = code;
      resultMessage = message;
      resultDetails = details;
      currentMode = null;
    }
    if (null != message)
      report.append (message).append ('\n');
    Logger.logInfo ("Archive process finished with code " + code + (null == message ? "." : ": " + message));
  }

  public int getResultCode ()
  {
    return resultCode;
  }

  public String getResultMessage ()
  {
    return resultMessage;
  }

  public String getResultDetails ()
  {
    return resultDetails;
  }

  public boolean[] getResults ()
  {
    return results;
  }

  public String getReport ()
  {
    return report.toString ();
  }
}
