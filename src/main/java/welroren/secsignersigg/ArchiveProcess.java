package welroren.secsignersigg;

import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JProgressBar;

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
  /**
   * init does not clear the report, so lines of earlier runs stay in it.
   */
  private StringBuilder report = new StringBuilder ();

  /**
   * Where getBatch resumes; only init resets it.
   */
  private int batchIndex;
  private SignatureRecord signatureRecord;
  private SignedFile[] dossiers;
  private boolean dossierLocked;
  private Date startTime = new Date ();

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
    batchIndex = 0;
    signatureRecord = null;
    dossiers = null;
    startTime = new Date ();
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
    // Kept the same length as the batches, or zero for null, because signDocuments and
    // finishSigning index it by batch.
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
    // Without a document filter, the to-be-signed extension selects the files.
    if (null == filter)
      filter = options.getToBeSignedExtension ();
    int n = null == dirs ? 0 : dirs.length;
    DocumentBatch[] created = new DocumentBatch[n];
    for (int i = 0; i < n; i++)
    {
      File dir = new File (dirs[i]);
      // names and samples may each be null as a whole. When given, they must be at least as long
      // as dirs, else indexing them throws.
      String name = (null != names && null != names[i]) ? names[i] : dir.getName ();
      File[] files = dir.listFiles ();
      // listFiles gives null for a path that is no readable directory. This aborts the whole call,
      // and the batches made so far are dropped.
      if (null == files)
        throw new SecSignerException ("Batch directory '" + dirs[i] + "' cannot be read.");
      List<SignedDocument> entries = new ArrayList<SignedDocument> ();
      for (File f : files)
      {
        // Subdirectories are skipped. The entries follow the order of listFiles, which guarantees
        // none.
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
      // A false flag clears both sample requirements; other batches keep the ones from the
      // options.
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
    // Throws ClassCastException when the signer context is no ArchiveSigningApi.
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
    // The cancel flag is checked only between batches. A batch being signed is finished, and later
    // ones stay false in the results.
    for (int b = 0; b < n && !cancelled; b++)
    {
      SignedDocument[] docs = batches[b].getEntries ();
      int z = null == docs ? 0 : docs.length;
      SignatureRecord[] records = new SignatureRecord[z];
      for (int i = 0; i < z; i++)
      {
        records[i] = new SignatureRecord ();
        records[i].setDocument (docs[i].getDocument ());
        records[i].setDocumentFileName (docs[i].getDescription ());
      }
      signer.sign (records, null, null, null, null, false);
      // Signatures are copied back by index, so records[i] must stay aligned with docs[i].
      for (int i = 0; i < z; i++)
        docs[i].setSignature (records[i].getSignature ());
      // Needs results at least as long as batches, which setBatches ensures.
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
    // Only the first call while a mode is active sets the result. It clears the mode, so later
    // calls keep the first code, but their message is still appended and logged.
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

  /**
   * The record checked in a sample run; null when the documents of the batches are viewed.
   */
  public SignatureRecord getSignatureRecord ()
  {
    return signatureRecord;
  }

  public void setSignatureRecord (SignatureRecord signatureRecord)
  {
    this.signatureRecord = signatureRecord;
  }

  /**
   * Records whether the sampled document matched its image.
   */
  public void setConsistent (boolean consistent)
  {
    report.append ("Sample ").append (null == signatureRecord ? "" : "'" + signatureRecord.getDocumentFileName () + "' ")
      .append (consistent ? "consistent" : "NOT consistent").append (".\n");
  }

  /**
   * Returns the first batch that still needs samples, with its index on the next document to view.
   */
  public DocumentBatch getBatch (JProgressBar progress)
  throws SecSignerException
  {
    int n = null == batches ? 0 : batches.length;
    if (null != progress)
      progress.setMaximum (n);
    // batchIndex is a field, so batches that need nothing are skipped for good. Once it passes the
    // end, every call throws until init.
    for (; batchIndex < n; batchIndex++)
    {
      if (null != progress)
        progress.setValue (batchIndex);
      DocumentBatch batch = batches[batchIndex];
      if (batch.getEntryCount () > 0 && !batch.canFinish ())
      {
        batch.getNextIndex ();
        return batch;
      }
    }
    throw new SecSignerException ("No document batch needs further samples.");
  }

  /**
   * The directory path of the current batch.
   */
  public String getFileName ()
  {
    if (null == batches || 0 == batches.length)
      return null;
    // Math.min keeps the index in range after getBatch ran past the end: with 3 batches and
    // batchIndex 3, batch 2 is used.
    return batches[Math.min (batchIndex, batches.length - 1)].getFile ().getPath ();
  }

  /**
   * The first page shown of a document: -3 has the view take the first selected page index of the
   * options.
   */
  public int getInitialPage ()
  {
    return -3;
  }

  /**
   * Opens the document in the viewer of the system, from a temporary file of the document's type.
   */
  public void openDocument (String name, byte[] document)
  throws IOException
  {
    String ext = EnvPathUtils.getExtensionOrDefault (null == name ? "" : new File (name).getName (), "pdf");
    File tmp = File.createTempFile ("archive", "." + ext);
    // The file is kept until the JVM exits, since the system viewer opens it after this method
    // returns.
    tmp.deleteOnExit ();
    FileUtils.writeFile (tmp, document);
    Desktop.getDesktop ().open (tmp);
  }

  /**
   * Goes on from sampling to signing.
   */
  public void startSigning (Window owner)
  {
    startMode ("SignGivenDocs");
  }

  /**
   * The common directory of the batches, else the data directory.
   */
  public File getFolder ()
  {
    // Only the parent of the first batch is used; the directories of the other batches are not
    // compared.
    if (null != batches && batches.length > 0 && null != batches[0].getFile ().getAbsoluteFile ().getParentFile ())
      return batches[0].getFile ().getAbsoluteFile ().getParentFile ();
    return dataDir;
  }

  /**
   * The dossiers to sign: one per batch, holding a record per document of the batch. They are
   * made from the batches when first asked for.
   */
  public SignedFile[] getDossiers ()
  {
    // Built once and cached. setBatches does not reset the cache; only init and setDossiers
    // replace it.
    if (null == dossiers)
    {
      int n = null == batches ? 0 : batches.length;
      dossiers = new SignedFile[n];
      for (int b = 0; b < n; b++)
      {
        SignedDocument[] docs = batches[b].getEntries ();
        int z = null == docs ? 0 : docs.length;
        SignatureRecord[] records = new SignatureRecord[z];
        for (int i = 0; i < z; i++)
        {
          records[i] = new SignatureRecord ();
          records[i].setDocument (docs[i].getDocument ());
          // Here the record name is the path inside the batch directory, while signDocuments uses
          // the bare description.
          records[i].setDocumentFileName (new File (batches[b].getFile (), docs[i].getDescription ()).getPath ());
        }
        dossiers[b] = new SignedFile (batches[b].getFile (), true, false, batches[b].getName ());
        dossiers[b].setRecords (records);
      }
    }
    return dossiers;
  }

  public void setDossiers (SignedFile[] dossiers)
  {
    this.dossiers = dossiers;
  }

  public String getDossierLabel (int index)
  {
    SignedFile[] d = getDossiers ();
    // An index out of range gives an empty label instead of an exception.
    if (index < 0 || index >= d.length)
      return "";
    return null != d[index].getLabel () ? d[index].getLabel () : d[index].getFile ().getName ();
  }

  /**
   * While locked, the dossiers are not selected anew.
   */
  public void setDossierLocked (boolean locked)
  {
    this.dossierLocked = locked;
  }

  /**
   * The signature purpose of the options.
   */
  public String getSignatureReason ()
  throws SecSignerException
  {
    String reason = getEnvironment ().getArchiveOptions ().getSignaturePurpose ();
    if (null == reason)
      throw new SecSignerException ("No signature purpose configured.");
    return reason;
  }

  public Date getStartTime ()
  {
    return startTime;
  }

  /**
   * Marks every batch signed and ends the run.
   */
  public void finishSigning ()
  {
    // The loop guard allows results to be null, as it is after init.
    for (int b = 0; null != results && b < results.length; b++)
      results[b] = true;
    finish (0, null, null);
  }

  public void appendProtocolLine (String line)
  {
    report.append (line).append ('\n');
  }
}
