/*
 * Drives document signing through the process manager that the registry holds under "archive".
 * Each signing call checks the login flag and lazily builds the window. It then hands the signer
 * data and document batches to the manager, starts a mode and shows the window. Finally it turns
 * the manager's result code into a normal return or an exception. A card-removal callback sets
 * cardRemoved and finishes the manager with -27; from then on checkCardPresent throws. Batch
 * signing can be split into several stacks by total document size, and the per-batch results of
 * all stacks are gathered in batchResults.
 */
package welroren.secsignersigg;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * API to sign documents and document batches by means of the <code>ArchiveProcess</code>.
 */
public class ArchiveSigningApi implements SecPkiServices, SignerContext
{
  public void signDocuments (String name, SignedDocument[] documents, String pin, String signerName, String contactInfo)
  throws SecSignerException, SecSignerNoticeException
  {
    Logger.logInfo ("SecArchiveApi.signDocuments starts for batch '" + name + "' including " + (documents == null ? -1 : documents.length) + " documents.");
    // The optional copy to the temp directory happens before the login check, so documents are
    // written even when the call then fails for a missing login.
    writeDocumentsToTemp (documents);
    if (!loggedIn)
       throw new SecSignerException (-2,"Login muss vor Signatur aufgerufen werden." );
    SecSignerWindow ma = getWindow ();
    checkCardPresent ();
    // The registry creates and registers the manager on first lookup, and init resets it before
    // new batches are given.
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    pm.init ();
    pm.setSignerData (pin, signerName, contactInfo);
    DocumentBatch[] dt = new DocumentBatch[1];
    SignedDocument[] signedDocuments = documents;
    // Criteria 3 and 4 sort by name, ascending or reversed. The sort runs on a copy, so the
    // caller's array keeps its order. Any other criterion signs the documents in the given order.
    int sortFilesCrit = options.getSortFilesCriterion ();
    if (null != documents && (sortFilesCrit == 3 || sortFilesCrit == 4))
    {
      boolean reverse = sortFilesCrit == 4;
      Logger.logInfo ("Given documents will be sorted by name" + (reverse ? " in reverse order." : "."));
      for (SignedDocument d : documents)
        d.setSortKey (null, reverse);
      signedDocuments = new SignedDocument[documents.length];
      System.arraycopy (documents, 0, signedDocuments, 0, documents.length);
      Arrays.sort (signedDocuments);
    }
    dt[0] = new DocumentBatch (name, null, options);
    dt[0].setEntries (signedDocuments);
    pm.setBatches (dt);
    // Only documents that StringUtil.isPdf recognises are parsed. A failed compliance check shows
    // a dialog; it aborts signing only when PDF/A is required, otherwise it is just a warning.
    boolean checkPdf = options.isNonPdfWarning ();
    boolean pdfA = options.isPdfARequired ();
    if (checkPdf || pdfA)
    {
      int maxI = null == documents ? 0 : documents.length;
      for (int i = 0; i < maxI; i++)
      {
        byte[] doc = documents[i].getDocument ();
        if (StringUtil.isPdf (doc))
        {
          try
          {
            String title = documents[i].getDescription ();
            PdfDocument pd = new PdfDocument (doc);
            List <ComplianceIssue> mismatches = new ArrayList <ComplianceIssue> ();
            boolean isLevel1 = false;
            boolean isLevelA = false;
            if (!pd.findMatches (mismatches, false, isLevel1, isLevelA))
            {
              // The message id is chosen from the combination of the two level flags, and the same
              // pattern picks the trace message for a passing document below.
              int imsg = 10240010;
              if (!isLevel1 && isLevelA)
                imsg = 10240010;
              else if (!isLevel1 && !isLevelA)
                imsg = 10240011;
              else if (isLevel1 && isLevelA)
                imsg = 10240012;
              else if (isLevel1 && !isLevelA)
                imsg = 10240013;
              String errMsg = (title == null ? "" : "'" + title + "': ") + CertificateMessages.getMessage (imsg);
              for (ComplianceIssue v : mismatches)
                errMsg += "\n" + v.getDescription ();
              pm.getEnvironment ().getDialogs ().createMessageDialog ((Window) ma, errMsg).setVisible (true);
              if (pdfA)
                throw new SecSignerException (-1, errMsg);
            }
            else
            {
              int imsg = 10250034;
              if (!isLevel1 && isLevelA)
                imsg = 10250034;
              else if (!isLevel1 && !isLevelA)
                imsg = 10250035;
              else if (isLevel1 && isLevelA)
                imsg = 10250036;
              else if (isLevel1 && !isLevelA)
                imsg = 10250037;
              Logger.logTrace ((title == null ? "" : "'" + title + "': ") + CertificateMessages.getMessage (imsg));
            }
            pd.releaseResources (true);
          }
          catch (Exception pe)
          {
            throw new SecSignerException (-1, "Cannot parse PDF document when checking for PDF/A compliance: " + pe);
          }
        }
      }
    }
    // The samples option decides whether the manager first shows samples of the given documents or
    // signs them directly.
    if (options.isShowSamplesDialog ())
      pm.startMode ("SampleGivenDocs");
    else
      pm.startMode ("SignGivenDocs");
    checkCardPresent ();
    ma.setVisible (true);
    // Result code -3 becomes a notice exception, any other non-zero code an error carrying the
    // manager's message. When the manager gives no message, message 24090009 is used.
    int rc = pm.getResultCode ();
    if (rc == -3)
      throw new SecSignerNoticeException (pm.getResultMessage ());
    else if (rc != 0)
    {
      String rcs = pm.getResultMessage ();
      throw new SecSignerException (rc,(rcs != null) ? rcs : CertificateMessages.getMessage (24090009));
    }
    checkCardPresent ();
    System.gc ();
    Logger.logInfo ("SecArchiveApi.signDocuments completed successfully.");
  }

  public boolean[] signBatches (String[] batchNames, String[] batchDirs, String pin, String signerName, String contactInfo)
  throws SecSignerException, SecSignerNoticeException
  {
    ArchiveProcess pm = signStacks (batchNames, batchDirs, null, pin, signerName, contactInfo);
    // With more than one stack, signStacks fills batchResults with the results of all stacks in
    // order. Otherwise it leaves the field null and the manager's own results are returned.
    return null != batchResults ? batchResults : pm.getResults ();
  }

  private final ArchiveProcess signStacks (String[] batchNames, String[] batchDirs, boolean[] samplesSpec, String pin, String signerName,
    String signerContact)
      throws SecSignerException, SecSignerNoticeException, BatchMismatchException
  {
    Logger.logInfo ("SecArchiveApi.signDocuments starts for batches '" + describeBatches (batchNames) + "'. Documents will be searched in '" + describeBatches (batchDirs) + "'.");
    if (!loggedIn)
       throw new SecSignerException (-2,"Login muss vor Signatur aufgerufen werden." );
    // The directory array sets the batch count n; names and the samples array are optional, but
    // when given they must have exactly n entries.
    int n = null == batchDirs ? 0 : batchDirs.length;
    if (0 == n)
      throw new SecSignerException ("No batches provided");
    if (null != batchNames && batchNames.length != n)
      throw new SecSignerException ("Number of directories (" + n + ") provided does not match number of batches provided (" + batchNames.length + ").");
    if (null != samplesSpec && samplesSpec.length != n)
      throw new SecSignerException ("Number of directories (" + n + ") provided does not match boolean array provided for checking (" + samplesSpec.length + ").");
    SecSignerWindow ma = getWindow ();
    checkCardPresent ();
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    pm.setSignerData (pin, signerName, signerContact);
    String[][] bn = (String[][]) null, bd = (String[][]) null;
    boolean[][] sp = (boolean[][]) null;
    // Without maxDocMem there is one stack whose arrays are the caller's arrays themselves, which
    // may be null for names and samples.
    int nbt = 1; // Process all batches in one go unless maxDocMem is set
    String maxDocMem = options.getMaxDocMem ();
    if (null == maxDocMem)
    {
      bn = new String[1][];
      bn[0] = batchNames;
      bd = new String[1][];
      bd[0] = batchDirs;
      sp = new boolean[1][];
      sp[0] = samplesSpec;
    }
    else
    {
      // Split the batches into stacks so that the total size of the documents of a stack
      // does not exceed maxDocMem.
      long factor = 1;
      if (maxDocMem.toLowerCase ().endsWith ("k"))
        factor = 1024;
      else if (maxDocMem.toLowerCase ().endsWith ("m"))
        factor = 1024 * 1024;
      // A trailing k or m multiplies by 1024 or 1048576, so "512k" gives 524288 bytes. Any other
      // value is parsed as a plain number of bytes.
      long maxTotalSize = factor * Long.valueOf (factor > 1 ? maxDocMem.substring (0, maxDocMem.length () - 1) : maxDocMem);
      Logger.logInfo ("Do not sign more than a total of " + maxTotalSize + " bytes at once.");
      String sampledDocExt = options.getDocFileNameFilter ();
      if (null == sampledDocExt)
        sampledDocExt = options.getToBeSignedExtension ();
      int previousSplit = -1;
      long collected = 0;
      boolean noSpec = null == samplesSpec;
      boolean someToSample = noSpec;
      // A true flag at index bi closes the current stack before batch bi, so bi starts the next
      // stack. Index n closes the last stack.
      boolean[] lastBatchInStack = new boolean[n + 1];
      lastBatchInStack[n] = true; // The last batch always ends a stack
      for (int bi = 0; bi < n; bi++)
      {
        collected += FileUtils.totalSize (new File (batchDirs[bi]), sampledDocExt);
        // Example with a limit of 100 and sizes 60, 50, 30. At bi=1 the sum 110 exceeds 100, so
        // flag[1] is set, the sum restarts at zero, previousSplit becomes 0 and nbt becomes 2. The
        // stacks are then {0} and {1, 2}.
        lastBatchInStack[bi] = collected > maxTotalSize;
        if (lastBatchInStack[bi])
        {
          // A split directly after the previous one would leave a stack with no batch; at bi=0
          // this also catches a first batch that alone exceeds the limit.
          if (bi < previousSplit + 2)
            throw new SecSignerException ("Batch " + bi + " contains too much data. Increase value for 'maxdocmem' in config file or split batch.");
          // When a samples array is given, at least one batch before the split must be marked for
          // sampling. someToSample only collects the marks of batches before the current one.
          if (!someToSample)
            throw new SecSignerException ("Batches up to sample contain too much data. Increase value for 'maxdocmem' in config file or increase number of samples.");
          collected = 0;
          previousSplit = bi - 1;
          nbt++;
        }
        if (!noSpec)
          someToSample |= samplesSpec[bi];
      }
      Logger.logInfo ("Splitting batches in " + nbt + " stacks.");
      bn = new String[nbt][];
      bd = new String[nbt][];
      sp = new boolean[nbt][];
      int ib = 0, nbic = 0, bic = 0;
      // nbic counts the batches of the open stack and bic is the index of its first batch. After a
      // flag, the current batch begins the next stack, so nbic restarts at 1, not 0. In the
      // example, stack 0 is copied at bi=1 with nbic=1, and stack 1 at bi=3 with bic=1 and nbic=2.
      for (int bi = 0; bi <= n; bi++)
      {
        if (lastBatchInStack[bi])
        {
          Logger.logInfo ("Stack " + ib + " has " + nbic + " batches.");
          bd[ib] = new String[nbic];
          System.arraycopy (batchDirs, bic, bd[ib], 0, nbic);
          if (null != batchNames)
          {
            bn[ib] = new String[nbic];
            System.arraycopy (batchNames, bic, bn[ib], 0, nbic);
          }
          if (null != samplesSpec)
          {
            sp[ib] = new boolean[nbic]; 
            System.arraycopy (samplesSpec, bic, sp[ib], 0, nbic);
          }
          bic += nbic;
          nbic = 1;
          ib++;
        }
        else
          nbic++; // add this batch
      }
    }
    // Reset so that a single-stack run does not return the results of an earlier multi-stack run.
    batchResults = null;
    List <Boolean> collectedResults = new ArrayList <Boolean> ();
    for (int psi = 0; psi < nbt; psi++)
    {
      Logger.logInfo ("Sample/sign " + (nbt > 1 ? "stack " + psi : "batches"));
      pm.init ();
      // Each stack is run on the same manager, re-initialised so that it starts from an empty
      // state. Name and sample arrays may be null, as the stack split leaves them.
      pm.setBatches (pm.createBatches (bn[psi], bd[psi], sp[psi]));
      pm.startBatches ();
      checkCardPresent ();
      ma.setVisible (true);
      int rc = pm.getResultCode ();
      // Besides -3 and generic errors, -11 reports a batch mismatch with the manager's details.
      // Any non-zero code ends the loop, so later stacks are not signed.
      if (rc == -3)
        throw new SecSignerNoticeException (pm.getResultMessage ());
      else if (rc == -11)
        throw new BatchMismatchException (pm.getResultMessage (), pm.getResultDetails ());
      else if (rc != 0)
      {
        String rcs = pm.getResultMessage ();
        throw new SecSignerException (rc,(rcs != null) ? rcs : CertificateMessages.getMessage (24090009));
      }
      checkCardPresent ();
      boolean[] stackResults = pm.getResults ();
      if (null != stackResults)
        for (boolean r : stackResults)
          collectedResults.add (r);
      System.gc ();
      if (nbt > 1)
        Logger.logInfo ("Signed documents from stack " + psi + " sucessfully.");
    }
    if (nbt > 1)
    {
      batchResults = new boolean[collectedResults.size ()];
      for (int i = 0; i < batchResults.length; i++)
        batchResults[i] = collectedResults.get (i);
    }
    Logger.logInfo ("SecArchiveApi.signDocuments () completed successfully.");
    return pm;
  }

  /**
   * Returns the report of the archive process.
   * @return The report.
   * @throws SecSignerException If the archive process manager is missing.
   */
  public String getArchiveReport ()
  throws SecSignerException
  {
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    if (null == pm)
        throw new SecSignerException ("Archive process manager has vanished");
    return pm.getReport ();
  }
  
  private SecSignerWindow window;

  private ArchiveProcessRegistry processManagers;

  private SecArchiveOptions options;
  
  private ResourceJar resources;

  private DefaultComponentFactory buttonFactory;

  private DialogFactory dialogs;
  
  private boolean cardRemoved;
  
  private boolean loggedIn;
  
  /**
   * Results of all batches of the last multi-stack run, or null.
   */
  private boolean[] batchResults;
  
  /**
   * Title of the window created by getWindow ().
   */
  private String windowTitle;
  
  /**
   * Label passed to the window.
   */
  private String windowLabel;
  
  /**
   * Properties passed to the window.
   */
  private PropertyUtil properties;
  
  /**
   * Clears the login flag, disposes the window and cancels the manager before finishing it with
   * -1. The manager is then re-initialised and the logger instance closed. Nothing happens if no
   * manager is found.
   */
  public void close ()
  {
    Logger.logInfo ("SecArchiveApi.close starts.");
    loggedIn = false;
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    if (null != pm)
    {
      if (null != window)
        window.closeWindow ();
      pm.cancel ();
      pm.finish (-1, "Application closed", null);
      pm.init ();
      Logger.closeInstance ();
    }
  }
   
  /**
   * Called when the window is closed; it finishes the manager with -12, while close uses -1.
   */
  protected void onApplicationClosed ()
  {
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    if (null != pm)
    {
      pm.cancel ();
      pm.finish (-12, "Application closed", null);
    }
  }
  
  /**
   * Called before and after the window is shown, so a card removed during signing turns into a -27
   * exception here.
   */
  private final void checkCardPresent ()
  throws SecSignerException
  {
    if (cardRemoved)
    {
      window.setVisible (false);
      throw new SecSignerException (-27,"Die Signaturkurte wurde entfernt. Neues Login erforderlich." );
    }
  }
  
  public void onSmartCardRemoved ()
  {
    Logger.logInfo ("Smart card removed!");
    // No method of this class clears the flag, so every later signing call fails in
    // checkCardPresent.
    cardRemoved = true;
    ArchiveProcess pm = (ArchiveProcess) processManagers.findScreen ("archive");
    if (null != pm)
    {
      pm.cancel ();
      getWindow ().setVisible (false);
      pm.finish (-27, CertificateMessages.getMessage (24090008), null);
    }
  }
  
  /**
   * The window and its icon are built on first use with the title, label and properties held in
   * the fields. If the icon image cannot be created, the window keeps the default icon.
   */
  private final SecSignerWindow getWindow ()
  {
    if (null == window)
    {
      window = new SecSignerWindow (this, windowTitle, windowLabel, properties);
      Image image = ImageBase.createAwtImage(getResources ().getEntryBytes ("gfx/secArchIcon.gif"));
      if (null != image)
        window.setIconImage (image);
     }
    return window;
  }
  
  @Override
  public ContentView getSettings ()
  {
    return window.getContent ();
  }

  @Override
  public ScreenRegistry getContext ()
  {
    return processManagers;
  }

  @Override
  public SecPkiClient getConfiguration ()
  {
    return null;
  }

  @Override
  public SignerContext getStore ()
  {
    return this;
  }
  
  @Override
  public ResourceJar getResources ()
  {
    return resources;
  }
  
  @Override
  public GeneralOptions getOptions ()
  {
    return options;
  }
  
  /**
   * The factory of the message dialogs shown while signing.
   */
  public DialogFactory getDialogs ()
  {
    // Created on first request and then reused.
    if (null == dialogs)
      dialogs = new DialogFactoryImpl ();
    return dialogs;
  }

  public SecArchiveOptions getArchiveOptions ()
  {
    return options;
  }
  
  @Override
  public ComponentFactory getHandler ()
  {
    // Built on first request from the resources and options, then reused for all later calls.
    if (null == buttonFactory)
    {
      Logger.logInfo ("Creating button factory.");
      buttonFactory = new DefaultComponentFactory (resources, getOptions ());
      Logger.logInfo ("Button factory created.");
    }
    return buttonFactory;
  }
  
  /**
   * Writes the given documents to temporary files in the directory configured
   * by option writeAllDocsToDir, if that option is set.
   */
  private final void writeDocumentsToTemp (SignedDocument[] sampledDocuments)
  {
    // An unset directory option disables the copy.
    String tempDir = options.getWriteAllDocsToDir ();
    if (null != tempDir)
    {
      for (SignedDocument sampledDocument : sampledDocuments)
      {
        String fileName = sanitizeFileName (sampledDocument.getDescription ());
        FileOutputStream fos = null;
        try
        {
          // The sanitised description becomes the temp file prefix; with a null suffix Java
          // appends ".tmp". A failed write is logged and the loop goes on with the next document.
          File docFile = File.createTempFile (fileName, null, new File (tempDir));
          fos = new FileOutputStream (docFile);        
          fos.write (sampledDocument.getDocument ());
        }
        catch (Exception e)
        {
          Logger.logException (e);
          Logger.logError ("Could not write document " + fileName + ": " + e);
        }
        finally
        {
          if (null != fos)
          {
            try
            {
              fos.close ();
            }
            catch (Exception e)
            {
              Logger.logError ("Could not close document's file.");
            }
          }
        }
      }
    }
  }
  
  /**
   * Create file name from a string where only alphanumeric characters remain, the rest is dropped.
   * Names shorter than three characters are padded with underscores ('_').
   * If name is null "doc" is returned.
   * @param name The key to be included into the file name.
   * @return Sanitized file name (without any extension appended).
   */
  private static String sanitizeFileName (String name)
  {
    // Padding to three characters matters because File.createTempFile rejects shorter prefixes.
    // For example "Inv-1.pdf" gives "Inv1pdf" and "a!" gives "a__".
    if (null == name)
      return "doc";
    StringBuilder dfn = new StringBuilder ();
    char c;
    for (int i = 0;  i < name.length ();  i++)
    {
      c = name.charAt (i);
      if ((c < '0' || c > '9') &&
          (c < 'A' || c > 'Z') &&
          (c < 'a' || c > 'z'))
        continue;
      else
        dfn.append (c);
    }
    while (dfn.length () < 3)
      dfn.append ("_");
    return dfn.toString ();
  }
  
  /**
   * Formats an array for the log: {"a", null} gives "[ 'a' 'null' ]", and a null array gives
   * "null".
   */
  private static String describeBatches (String[] batches)
  {
    if (batches == null)
      return "null";
    StringBuilder sb = new StringBuilder ();
    sb.append ("[ ");
    for (String bd : batches)
      sb.append ("'" + (bd == null ? "null" : bd) + "' ");
    sb.append ("]");
    return sb.toString ();
  }
}
