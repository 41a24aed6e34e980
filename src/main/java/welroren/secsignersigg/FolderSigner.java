/*
 * Runs a polling loop that signs documents from a source folder tree and places the signatures and
 * the moved originals in a matching target tree, plus a drag & drop path for single PDF files. In
 * folder mode, a signature semaphore file clears a folder for signing; each pass signs only the
 * first cleared folder, depth-first, through signingHandler, and writes a finish semaphore into
 * every finished target folder. In batch mode, semaphore files in the source root name batch
 * subfolders that are signed together, moved to the target, and whose semaphores are renamed to
 * finish semaphores. Some signing failure statuses clear the running flag and may move files to a
 * defect folder, restore the semaphore, or call shutdownWithAlert, which mails an alert and exits.
 * The GUI listeners share pendingFiles and the processing flag with a background SigningTask.
 */
package welroren.secsignersigg;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import welroren.mail.SmtpHostPort;

/**
 * Watches the source folder for cleared folders or batch semaphores and signs the documents found there.
 */
public class FolderSigner implements java.lang.Runnable
{
    /**
     * Performs all signing and supplies the archive options. It is package-private so the
     * window-closing handler can close it before exit. run reads its options at the end of every
     * pass, so it must be set before run starts.
     */
    SigningHandler signingHandler;
    private File sourceDir;
    private File targetDir;
    /**
     * Root of the defect tree. It may be null; the code then derives no defect subfolders, and
     * mismatching documents stay in the source folder.
     */
    private File defectDir;
    /**
     * Pause between polling passes in seconds. run multiplies it by 1000 for Thread.sleep, so 30
     * gives a 30000 ms pause.
     */
    private int sleepSeconds;
    private ExtensionFileFilter fileFilter;
    private String defaultOrg;
    private String profile;
    private String signingMode;
    /**
     * Name of the file whose presence clears a folder for signing in folder mode. processFolder
     * deletes it before signing and never moves it to the target. The batch move also skips files
     * with this name.
     */
    private String signatureSemaphoreName;
    /**
     * Name of the file written into a target folder once that folder is finished. While it exists
     * there, collectClearedFolders refuses to sign the corresponding source folder again.
     */
    private String finishedSemaphoreName;
    private String signatureNamePrefix;
    private String signatureNameSuffix;
    private String signatureNameExtension;
    private int signatureFormat;

    /**
     * Chooses per pass between processSemaphores over the source root and the search for cleared
     * folders.
     */
    private boolean batchMode;
    /**
     * Marks a batch semaphore file in the source root. A file matches when its lowercased name
     * ends with this value as configured.
     */
    private String semaphoreSuffix;
    /**
     * Suffix for batch finish semaphores. When it is null, semaphoreSuffix is reused, which
     * processSemaphores only accepts if source and target differ.
     */
    private String finishSuffix;
    private boolean sortByModificationTime;
    private boolean deleteEmptySubdirs;
    /**
     * Loop condition of run. The failure handlers and the stop-after-signing option clear it, so
     * the current pass completes and the thread ends without another sleep.
     */
    private boolean running;


    private JTextArea logArea;
    /**
     * Busy flag shared between the GUI listeners and the background SigningTask. While it is true,
     * drops are ignored and the start button does nothing.
     */
    private boolean processing;
    private JButton startButton;
    /**
     * Files dropped onto the window and waiting to be signed, in drop order. SigningTask clears it
     * after a signing run.
     */
    private List<File> pendingFiles;
    /**
     * Package-private so the window-closing handler can dispose it before exiting.
     */
    JFrame frame;
    /**
     * Maps path prefixes to org values. signFiles uses the value of the longest key that prefixes
     * a folder's canonical path, and defaultOrg otherwise.
     */
    private HashMap<String, String> orgByPath;

    /**
     * Polls until running is false. Each pass either handles all batch semaphores or signs at most
     * one cleared folder, then checks the stop option and sleeps.
     */
    public void run()
    {
       try
       {
           while(running)
           {
           if(batchMode)
               processSemaphores(sourceDir, targetDir, defectDir);
           else
           {
           // The list is rebuilt on every pass, so folders cleared while the previous pass ran are
           // seen on the next one.
           List clearedFolders = new ArrayList();
           collectClearedFolders(sourceDir, this.targetDir, clearedFolders);

           // With a null comparator, List.sort falls back to File's natural ordering, which
           // compares the abstract pathnames.
           Comparator fileTimeComparator = null;
           if(sortByModificationTime)
           {
               fileTimeComparator = new ChildFileTimeComparator(signatureSemaphoreName);
               Logger.logInfo("Cleared folders will be sorted according to the modification time of " +
                              signatureSemaphoreName + ".");
           }
           else
               Logger.logInfo("Cleared folders will be sorted lexicographically based on their path names.");

           clearedFolders.sort(fileTimeComparator);

           Logger.logInfo("Sorted list of cleared folders: " + clearedFolders);

           if(!clearedFolders.isEmpty())
           {
               // Only the head of the sorted list is handled per pass. The others keep their
               // semaphores and are found again on later passes, one per pass.
               File clearedFolder = (File) clearedFolders.get(0);
               String clearedFolderPath = clearedFolder.getAbsolutePath();
               String sourceFolderPath = sourceDir.getAbsolutePath();

               // The cleared folder's path must start with the source root path, because the
               // remainder is reused as the relative path. A folder that fails this check is only
               // logged and is not signed.
               if(0 != clearedFolderPath.indexOf(sourceFolderPath))
                       Logger.logError("The cleared folder '" + clearedFolderPath +
                                        "' does not seem to be below the source root folder '" +  sourceFolderPath + "'.");
               else
               {
                   // For example, with source /data/in and cleared folder /data/in/a/b, subPath is
                   // "/a/b". The target becomes /data/out/a/b for target root /data/out, and the
                   // defect folder becomes the same subpath below defectDir when that is set.
                   String subPath = clearedFolderPath.substring(sourceFolderPath.length());
                   File correspondingTargetFolder = new File(targetDir,  subPath);
                   File correspondingDefectFolder = null == defectDir ? null : new File(defectDir, subPath);


                   processFolder(clearedFolder, correspondingTargetFolder, correspondingDefectFolder);
               }
           }
           }

           // This runs after every pass in both modes, so with the option set the loop makes
           // exactly one pass.
           if( this.signingHandler.getArchiveOptions().isStopAfterSigning())
           {
               Logger.logInfo("Stop SecArchiveClient process according to configuration.");
               running = false;
           }

           if(running)
           {
            try
            {
                // Any failure of the sleep is logged and the loop simply continues with the next
                // pass.
                Thread.sleep(1000 * sleepSeconds);
            }
            catch (Exception ex)
            {
                Logger.logException(ex);
            }
           }

           }//while running
       }
       catch(Exception ex)
       {
           // The catch lies outside the while loop, so any exception escaping a pass ends the
           // polling thread for good.
           Logger.logException(ex);
       }
    }

    /**
     * Searches the tree depth-first while building the matching target path in parallel. A cleared
     * folder is added and its subfolders are not searched, because processFolder handles them. An
     * uncleared or blocked folder has its subfolders searched instead.
     */
    private final void collectClearedFolders(File folderCandidate, File correspondingTargetFolder, List<File> clearedFolders)
    {
       boolean clearedToSign = new File(folderCandidate, signatureSemaphoreName).exists();

       if(clearedToSign)
       {
           // A finish semaphore in the matching target folder means the folder was already done.
           // The error is logged on every pass for as long as both files exist.
           if(new File(correspondingTargetFolder,  finishedSemaphoreName).exists())
           {
               clearedToSign = false;
               Logger.logError("Directory '" + folderCandidate.getAbsolutePath() +
                                "' is cleared to sign, but semaphore '" +
                                new File(correspondingTargetFolder, finishedSemaphoreName).getAbsolutePath() +
                                "' exists. Documents in directory will not be signed.");
           }
       }

       if (clearedToSign)
           clearedFolders.add(folderCandidate);
       else
       {
           // listFiles returns null for an unreadable or vanished folder, which is then treated
           // as having no subfolders.
           File[] subdirs = folderCandidate.listFiles();

           for (File subdir : null == subdirs ? new File[0] : subdirs)
           {
               if (subdir.isDirectory())
               {
                   // Building the target path from the subfolder's name keeps the source and
                   // target trees aligned through the recursion.
                   File correspondingTargetSubfolder = new File(correspondingTargetFolder, subdir.getName());
                   //recursive call
                   collectClearedFolders(subdir, correspondingTargetSubfolder, clearedFolders);
               }
           }
       }
    }

    /** Recursively signs the documents of a folder, moves its other files to the corresponding
       target folder and writes the finish semaphore there.
       @return false if the folder or one of its subfolders was not finished. */
    private final boolean processFolder(File folder, File correspondingTargetFolder, File correspondingDefectFolder)
    {
        // The listing is taken once, so it still contains the semaphore after the semaphore is
        // deleted below; later steps exclude that entry by name.
        File[] children = folder.listFiles();
        int numberChildren = null == children ? 0 : children.length;
        String signatureSemaphorePath = null;

        for(int i = 0; i < numberChildren; i ++)
        {
            // Deleting the semaphore first keeps collectClearedFolders from picking this folder
            // again on a later pass. Its path is kept only when the restore option is on, and
            // signFiles can restore it only in that case.
            if(children[i].getName().equals(signatureSemaphoreName))
            {
                try
                {
                    if(this.signingHandler.getArchiveOptions().isRestoreSemaphoreIfCanceled())
                        signatureSemaphorePath = children[i].getAbsolutePath();

                    children[i].delete();
                }
                catch(Exception ex)
                {
                    Logger.logError("Could not delete semaphore file signature file '" + children[i].getAbsolutePath() +
                                    "' and stop working on corresponding directory: " + ex);
                }

                // Only the first file with the semaphore name is handled.
                break;
            }
        }

        List documentFiles = new ArrayList();
        List normalFiles = new ArrayList();
        List subdirs = new ArrayList();
        // When the folder and its target are the same path, no files are moved and the folder is
        // never deleted.
        boolean isOutputFolder = !folder.getAbsolutePath().equals(correspondingTargetFolder.getAbsolutePath());

        for(int i = 0; i < numberChildren; i ++)
        {
            File child = children[i];

            if(child.isDirectory())
            {
                subdirs.add(child);
                continue;
            }

            // Document files also land in normalFiles when isOutputFolder is true. The originals
            // are therefore moved next to their signatures after signing succeeds.
            if(this.fileFilter.accept(child))
                documentFiles.add(child);

            if(isOutputFolder)
            {
               if(!child.getName().equals(signatureSemaphoreName))
                  normalFiles.add(child);
            }
        }


        int numberOfSubdirs = subdirs.size();

        // Subfolders are finished before this folder's own files. The first failing subfolder
        // aborts the parent: the parent's documents are not signed, its files are not moved and it
        // gets no finish semaphore.
        for(int i = 0; i < numberOfSubdirs; i ++)
        {
            File subdir = (File) subdirs.get(i);
            File correspondingTargetSubfolder = new File(correspondingTargetFolder, subdir.getName());
            File correspondingDefectSubfolder = null == correspondingDefectFolder ? null : new File(correspondingDefectFolder, subdir.getName());

            //recursive call
            if(!processFolder(subdir, correspondingTargetSubfolder, correspondingDefectSubfolder))
                return false;
        }

        // Passing the real folder lets signFiles pick the org by path and apply its failure
        // handling to this folder.
        boolean success = signFiles(documentFiles, folder, correspondingTargetFolder, correspondingDefectFolder, signatureSemaphorePath);

        if(!success)
        {
            return false;
        }

        int numberOfFilesToMove = normalFiles.size();

        for(int i = 0; i < numberOfFilesToMove; i ++)
        {
            File fileToMove = (File) normalFiles.get(i);

            // The target folder is created only when there is at least one file to move.
            correspondingTargetFolder.mkdirs();

            try
            {
                File newPath = new File(correspondingTargetFolder, fileToMove.getName());

                FileUtils.moveFile(fileToMove,  newPath);
            }
            catch(Exception ex)
            {
                Logger.logError("Could not move file '" + fileToMove.getAbsolutePath() +
                                "' to directory '" + correspondingTargetFolder.getAbsoluteFile() +
                                "' and stop working on corresponding directory: " + ex);
                // Stopping at the first failed move leaves the remaining files in the source and
                // writes no finish semaphore, although the signatures are already written.
                return false;
            }
        }

        if(isOutputFolder)
        {
           if(deleteEmptySubdirs)
           {
                // File.delete removes only an empty directory. Deletion therefore fails and is
                // logged when anything remains, such as a subfolder that was itself not deleted.
                folder.delete();

                if(folder.exists())
                    Logger.logError("Could not delete subdirectory '" + folder.getAbsolutePath() + "': ");
                else
                    Logger.logTrace("Deleted subdirectory '" + folder.getAbsolutePath() + "'.");
           }
        }

        // A finish semaphore is written for every processed folder, each subfolder included. A
        // write failure is only logged, and the folder still counts as done.
        File finishedSemaphore = new File(correspondingTargetFolder,  this.finishedSemaphoreName);

        try
        {
            FileUtils.writeFile(finishedSemaphore, new byte[0]);
            Logger.logTrace("Wrote sempahore '" + finishedSemaphore.getAbsolutePath() + "'.");
        }
        catch (java.io.IOException ex)
        {
            Logger.logError("Could not write sempahore '" + finishedSemaphore.getAbsolutePath() + "': " + ex);
        }
        return true;
    }

        /** @return false if reading, signing or writing failed, true otherwise. */
    private final boolean signFiles(List<File> documentFiles, File folder, File targetFolder, File defectFolder, String signatureSemaphorePath)
    {

        // All files are read before anything is signed, so one unreadable file aborts the whole
        // folder with nothing signed.
        int numberOfFiles = documentFiles.size();
        List signedDocumentStructs = new ArrayList();

        for(int i = 0; i < numberOfFiles; i ++)
        {
            File file = documentFiles.get(i);

            try
            {
                byte[] content = FileUtil.readFileBytes(file);
                signedDocumentStructs.add(new SignedDocument(file.getName(), content));
            }
            catch(java.io.IOException ex)
            {
                    Logger.logError("Could not read content from file '" + file.getAbsolutePath() +
                                    "' and stop working on corresponding directory: " + ex);
                return false;
            }
        }

        // With no document files, signing is skipped and the method returns true, so a folder
        // holding only other files is still finished.
        if(!signedDocumentStructs.isEmpty())
        {
            try
            {
                SignedDocument[] signedDocuments = (SignedDocument[])
                        signedDocumentStructs.toArray(new SignedDocument[0]);

                // A null folder marks a call from SigningTask. The "Drag & drop" label then stands
                // in for the path, both in the handler call and in the error message.
                String folderPath = null == folder ? "Drag & drop" : folder.getAbsolutePath();

                // defaultOrg applies unless a real folder matches a prefix in orgByPath.
                String org = defaultOrg;

                // Wenn die Zuordnung aktiviert ist
                if (null != folder && null != orgByPath && orgByPath.keySet() != null)
                {
                    // Die Zuordnung wird durchlaufen
                    String matchedKey = null;
                    for (Map.Entry<String, String> entry : orgByPath.entrySet())
                    {
                        // The longest matching prefix wins, so with overlapping prefixes the
                        // most specific one is used whatever the map iteration order.
                        if (folder.getCanonicalPath().startsWith(entry.getKey()) &&
                            (null == matchedKey || entry.getKey().length() > matchedKey.length()))
                        {
                            matchedKey = entry.getKey();
                            org = entry.getValue();
                            Logger.logTrace("Using org '" + org + "' for directory '" + folder.getCanonicalPath() + "'");
                        }
                    }
                }

                // The handler fills in each SignedDocument's signature, which the loop below reads
                // back.
                signingHandler.signDocuments(folderPath, signedDocuments, org, profile, this.signingMode);

                int numberSignedDocuments = signedDocuments.length;

                for(int j = 0; j < numberSignedDocuments; j ++)
                {
                    byte[] signature = signedDocuments[j].getSignature();
                    // Both flags come from the same check on the signature bytes.
                    boolean useFormat4SignedName = StringUtil.isPdf(signature);
                    boolean signatureIsPdfFile = StringUtil.isPdf(signature);
                    String signatureFileName = SignatureFileNames.buildSignatureFileName(
                              signedDocuments[j].getDescription(),
                              signatureFormat,
                              useFormat4SignedName,
                              signatureIsPdfFile,
                              signatureNamePrefix,
                              signatureNameSuffix,
                              signatureNameExtension
                    );
                    // Signature files go into the target folder, which is created on demand just
                    // before writing.
                    File signatureFile = new File(targetFolder, signatureFileName);

                    try
                    {
                        targetFolder.mkdirs();
                        FileUtils.writeFile(signatureFile, signature);
                    }
                    catch(Exception ex)
                    {
                        Logger.logError("Could not write signature file '" +
                                        signatureFile.getAbsolutePath() + "' and stop working on corresponding directory: " + ex);

                        // On a write failure, the signatures not yet written are dropped and false
                        // is returned. Signature files written before the failure stay in place.
                        signedDocumentStructs.clear();
                        return false;
                    }

                    // Each slot is released once its signature has been written.
                    signedDocuments[j] = null;
                }
            }
            catch(Exception ex)
            {
                // The log text is the formatted message for the folder, followed by the exception
                // message or by the exception's string form when the message is null.
                String logMessage = CertificateMessages.formatMessage(24090006,
                                        null == folder ? "Drag & drop" : folder.getAbsolutePath()) +
                                    (null == ex.getMessage() ? "" + ex : ex.getMessage());

                Logger.logError(logMessage);

                // Only the SecSignerException statuses listed below change control flow. Any other
                // exception is just logged, false is returned and polling continues.
                if (ex instanceof SecSignerException)
                {
                    switch (((SecSignerException) ex).getStatus())
                    {
                        // Status -11 is governed by isStopAtMismatch. The semaphore is removed,
                        // the folder's files go to the defect folder without deleting the source
                        // folder, polling stops, and the program exits if the option is set.
                        case -11:
                        {
                            if (null != folder)
                            {
                                File mismatchSignature = new File(folder, this.signatureSemaphoreName);

                                // Remove the signature semaphore
                                if (mismatchSignature.exists() && !mismatchSignature.delete())
                                    Logger.logError("Could not delete semaphore file '" + mismatchSignature.getAbsolutePath() + "': " + ex);


                                // Without a defect folder, the files stay in the source folder.
                                if (null != defectFolder)
                                    // Move all processed files to the defect folder
                                    moveFilesToDefect(folder, defectFolder, false);
                            }

                            // Stop working
                            running = false;

                            // String status for logging and alerts
                            if (signingHandler.getArchiveOptions().isStopAtMismatch())
                                shutdownWithAlert(logMessage);
                        }
                        break;

                        // Statuses -3 and -16 only stop polling and, under isStopIfCanceled, exit;
                        // the semaphore is not restored.
                        case -3:
                        case -16:
                            // Stop working
                            running = false;

                            // String status for loggin and alerts
                            if (signingHandler.getArchiveOptions().isStopIfCanceled())
                                shutdownWithAlert(logMessage);
                            break;

                        // Status -27 is governed by isStopIfSmartcardRemoved. The semaphore is
                        // restored only when that option is set and a path was recorded, which
                        // needs the restore option to have been on when the semaphore was deleted.
                        // The folder is then found again on a later run.
                        case -27:
                        {
                            // Stop working
                            running = false;


                            if (signingHandler.getArchiveOptions().isStopIfSmartcardRemoved())
                            {
                                if (null != signatureSemaphorePath)
                                {
                                    try
                                    {
                                        // Creating the parent first lets the semaphore be written
                                        // even if the folder no longer exists.
                                        new File(signatureSemaphorePath).getParentFile().mkdirs();
                                        FileUtils.writeFile(signatureSemaphorePath, new byte[0]);
                                        Logger.logVerbose("Restored semaphore " + signatureSemaphorePath + "'.");
                                    }
                                    catch(IOException ex2)
                                    {
                                        Logger.logError("Could not restore semaphore '" + signatureSemaphorePath + "': " + ex2);
                                    }
                                }

                                String status;
                                status = logMessage;

                                // String status for loggin and alerts
                                shutdownWithAlert(status);
                            }
                            break;
                        }

                        // Status -12 takes the same steps as -27, but under isStopIfCanceled.
                        case -12:
                        {
                            // Stop working
                            running = false;

                            // String status for loggin and alerts
                            if (signingHandler.getArchiveOptions().isStopIfCanceled())
                            {
                                if (null != signatureSemaphorePath)
                                {
                                    try
                                    {
                                        new File(signatureSemaphorePath).getParentFile().mkdirs();
                                        FileUtils.writeFile(signatureSemaphorePath, new byte[0]);
                                        Logger.logVerbose("Restored semaphore " + signatureSemaphorePath + "'.");
                                    }
                                    catch(IOException ex2)
                                    {
                                        Logger.logError("Could not restore semaphore '" + signatureSemaphorePath + "': " + ex2);
                                    }
                                }

                                String status;
                                status = logMessage;

                                // String status for loggin and alerts
                                shutdownWithAlert(status);
                            }
                        }
                        break;
                    }
                }

                // Every failure ends in false, unless shutdownWithAlert exits first. processFolder
                // passes the false upward, so no enclosing folder is finished.
                return false;
            }
        } // End if(!signedDocumentStructs.isEmpty())

        signedDocumentStructs.clear();
        return true;
    }

    /** Shuts down the program after sending an alert email to the configured address.
        @param status Status code and message to be sent. */
    private final void shutdownWithAlert(String status)
    {
        String status2 = status;

        // String status for logging
        Logger.logError(status);

        SecArchiveOptions options = null;

        // Get the options for sending email
        options = this.signingHandler.getArchiveOptions();

        // Sendto a defined ?
        SmtpHostPort mailto = options.getEmailSendTo();

        // A mail is sent only when an SMTP target, a receiver containing '@', and a sender are all
        // configured. Otherwise the reason is logged and the exit below still happens.
        if (null != mailto)
        {
            // Store receiver email
            String to = options.getEmailReceiver();

            if (null == to)
                Logger.logError("No admin email recipient configured in SecArchiveClient configuration file.");
            else
            {
                if (!to.contains("@"))
                    Logger.logError("E-Mail recipient '" + to + " does not contain a '@' in SecArchiveClient configuration file.");
                else
                {
                    Logger.logInfo("Admin E-mail: " + to);

                    // Store email sender
                    String from = options.getEmailSender();

                    if (null == from)
                        Logger.logError("No E-Mail sender configured in SecArchiveClient configuration file.");
                    else
                    {
                        // If the TLS session cache cannot be created, the null context is still
                        // passed to sendMail.
                        TlsClientSessionCache TlsClientContext = null;
                        Random rand = new SecureRandom();

                        try
                        {
                            SecureRandomSource randsrc = new SecureRandomSource(rand);

                            //TLS-Kontext initalisieren
                            TlsClientContext = new TlsClientSessionCache(randsrc, 3600L);
                        }
                        catch(SecSignerException ex)
                        {
                            Logger.logError("Count not initialize SecArchiveClient TLS client context: " + ex);
                        }

                        int tlsVersionMin = options.getTlsMinVersionMinor();
                        int tlsVersionMax = options.getTlsMaxVersionMinor();

                        //Try to get latest error details
                        String msg = "";

                        // The archive report is appended in brackets when it can be fetched;
                        // otherwise the mail goes out without it.
                        try
                        {
                             msg = " [" + CertificateMessages.getMessage(61000004) + ": "
                                   + this.signingHandler.getArchiveReport() + "]";
                        }
                        catch(SecSignerException ex)
                        {
                        }

                        try
                        {
                            // The status plus the optional report form the body, and the subject
                            // is prefixed with "SecArchiveClient: ".
                            MailSender.sendMail(status2+msg, "SecArchiveClient: " + CertificateMessages.getMessage(91000000),
                                                to, null, from, null, null, mailto, TlsClientContext, tlsVersionMin, tlsVersionMax);
                        }
                        catch(Exception ex1)
                        {
                            Logger.logError("Cannot send e-mail: " + ex1);
                        }
                    }
                }
            }
        }

        // The exit status is 0 in every case, including after a mail failure, and callers never
        // continue past this call.
        System.exit(0);
    }

    /** Signs the batches whose semaphores are found in the source folder, moves the batch
       folders to the target folder and renames the semaphores to finish semaphores. On a
       document/image mismatch the mismatching batch is moved to 'defectFolder' if given. */
    private final void processSemaphores(File sourceFolder, File targetFolder, File defectFolder)
    {
        // A null listing, for example an unreadable source root, yields zero candidates.
        File[] files = sourceFolder.listFiles();
        int numberChildren = null == files ? 0 : files.length;

        boolean targetIsDifferent = !sourceFolder.getAbsolutePath().equals(targetFolder.getAbsolutePath());

        // Without a separate finish suffix, start and finish semaphores could not be told apart.
        if(!targetIsDifferent)
        {
            // For example, with source equal to target and semaphoreSuffix ".sem", a null or
            // ".sem" finish suffix would give the finish semaphore the same name as the start
            // semaphore. The whole pass is then disabled by clearing the listing.
            if(null == this.finishSuffix || this.semaphoreSuffix.equals(this.finishSuffix))
            {
                Logger.logError("Source and target directory are equal, and no separate suffix for 'finish semaphore' is given. Documents in directory will not be signed.");
                files = null;
                numberChildren = 0;
            }
        }

        List batchNames = new ArrayList();
        List batchFolders = new ArrayList();

        for(int i = 0; i < numberChildren; i ++)
        {
            // Only plain files can be semaphores; directories are skipped here.
            if(!files[i].isFile())
                continue;

            String semaphoreName = files[i].getName();

            // For example, with semaphoreSuffix ".sem", the file "batch1.sem" matches. Cutting off
            // the suffix length gives the batch name "batch1", whose folder is expected at
            // source/batch1.
            if(semaphoreName.toLowerCase().endsWith(this.semaphoreSuffix))
            {
                String finishSemaphoreName = EnvPathUtils.stripExtension(semaphoreName) +
                                             (null == this.finishSuffix ? this.semaphoreSuffix : this.finishSuffix);

                File finishSemaphore = new File(targetFolder, finishSemaphoreName);

                // An existing finish semaphore in the target blocks the batch on every pass for as
                // long as both files exist.
                if(finishSemaphore.exists())
                    Logger.logError("Semaphore '" + files[i].getAbsolutePath() +
                                    "' clears corresponding directory to sign, but semaphore '" +
                                    finishSemaphore.getAbsolutePath() + "' exists. Documents in directory will not be signed.");

                else
                {
                    String batchName = semaphoreName.substring(0, semaphoreName.length() - this.semaphoreSuffix.length());
                    File correspondingFolder = new File(sourceFolder, batchName);

                    // A semaphore without a matching directory is only warned about and stays in
                    // place.
                    if(!correspondingFolder.exists())
                        Logger.logWarning("Semaphore '" + files[i].getAbsolutePath() +
                                          "' exists, but no corresponding subdirectory can be found.");
                    else if(!correspondingFolder.isDirectory())
                        Logger.logWarning("Semaphore '" + files[i].getAbsolutePath() + "' exists, but corresponding file '" +
                                          batchName + "' is not a directory.");
                    else
                    {
                        // Names and absolute paths are added in pairs, so index j refers to the
                        // same batch in both arrays and in executed.
                        batchNames.add(batchName);
                        batchFolders.add(correspondingFolder.getAbsolutePath());
                        File[] fileList = correspondingFolder.listFiles();
                        int numberOfFiles = null == fileList ? 0 : fileList.length;
                        Logger.logVerbose("Semaphore '" + files[i].getAbsolutePath() + "' exists, adding corresponding dir '" +
                                          batchName + "' with " + numberOfFiles + " files to signature stack.");
                    }
                }
            }
        }

        if(!batchFolders.isEmpty())
        {
            String[] batchNamesArr = (String[]) batchNames.toArray(new String[0]);
            String[] batchFoldersArr = (String[]) batchFolders.toArray(new String[0]);
            // Holds one flag per batch. Unless the handler returns results, all flags stay false
            // and no batch is finalized, which is the outcome for any exception other than a
            // mismatch.
            boolean[] executed = new boolean[batchNamesArr.length];
            java.util.Arrays.fill(executed, false);

           try
           {
               executed = this.signingHandler.signBatches( batchNamesArr,
                                                           batchFoldersArr,
                                                           this.defaultOrg,
                                                           this.profile,
                                                           this.signingMode);
           }
           catch(Exception ex)
           {
                Logger.logError(CertificateMessages.formatMessage(24090006, sourceFolder.getAbsolutePath()) +
                                (null == ex.getMessage() ? "" + ex : ex.getMessage()));

                if (ex instanceof SecSignerException)
                {
                    // Statuses -12 and -27 return before finalization, so no batch is moved and
                    // all semaphores remain in place.
                    if(((SecSignerException) ex).getStatus() == -12)
                    {
                        // Stop working
                        running = false;

                        if (this.signingHandler.getArchiveOptions().isStopIfCanceled())
                           shutdownWithAlert(CertificateMessages.getMessage(24090007) + CertificateMessages.getMessage(24090000));
                        
                        return;
                    }

                    if (((SecSignerException)ex).getStatus() == -27)
                    {
                        // Stop working
                        this.running = false;

                        if (this.signingHandler.getArchiveOptions().isStopIfSmartcardRemoved())
                            shutdownWithAlert(CertificateMessages.getMessage(24090008) + CertificateMessages.getMessage(24090000));

                        return;
                    }
                }

                // On a mismatch, executed is rebuilt and targetIsDifferent is forced to false. It
                // becomes true only if some other batch counts as already signed.
                if (ex instanceof BatchMismatchException)
                {
                    String mismatchBatchName = ((BatchMismatchException)ex).getBatchName();
                    targetIsDifferent = false;
                    int numberOfFolders = batchFoldersArr.length;

                    Logger.logError("A mismatch between a document and its scanned image has been found in batch '" +
                                    mismatchBatchName + "'.");

                    for(int j = 0; j < numberOfFolders; j ++)
                    {
                        executed[j] = false;
                        File folder = new File(batchFoldersArr[j]);
                        // The mismatching batch is moved to a defect subfolder of the same name,
                        // and the source folder is deleted only if deleteEmptySubdirs is on and
                        // the folder ends up empty; that batch is never marked executed. Other
                        // batches are marked executed only when isAlreadySigned accepts their
                        // folder, and the rest keep their semaphores.
                        boolean isUnsigned = mismatchBatchName.equals(batchNamesArr[j]);
                        boolean isSigned = isUnsigned || isAlreadySigned(folder);

                        if(isUnsigned || isSigned)
                        {
                              if(isUnsigned)
                              {
                                   if(null != defectFolder)
                                       moveFilesToDefect(folder, new File(defectFolder, folder.getName()), this.deleteEmptySubdirs);
                              }
                              else
                              {
                                   executed[j] = true;
                                   targetIsDifferent = true;
                              }
                        }
                    }

                    // Stop working
                    running = false;
                }
            }


            // Finalizes each batch marked executed: it moves the batch's files, optionally deletes
            // the source folder, and turns the semaphore into a finish semaphore.
            int numberOfFolders = batchNamesArr.length;

            for(int j = 0; j < numberOfFolders; j ++)
            {
                if(!executed[j])
                    continue;

                String batchName = batchNamesArr[j];
                File signatureSemaphore = new File(sourceFolder, batchName + this.semaphoreSuffix);
                File correspondingFolder = new File(sourceFolder, batchName);

                // A batch whose semaphore or folder has vanished since the scan is skipped.
                if(!signatureSemaphore.exists() || !correspondingFolder.exists())
                    continue;

                boolean success = true;
                File[] srcFiles = correspondingFolder.listFiles();
                int numberOfSrcFiles = null == srcFiles ? 0 : srcFiles.length;
                // The target subfolder has the batch's name below the target root.
                File correspondingTargetFolder = new File(targetFolder, batchName);

                try
                {
                    correspondingTargetFolder.mkdirs();
                }
                catch(Exception ex)
                {
                    Logger.logError("Could not create subdir '" + correspondingTargetFolder.getAbsolutePath() +
                                    "' and stop working on corresponding directory: " + ex);
                    success = false;
                }

                //move files if necessary
                if(success)
                {
                    // When targetIsDifferent is false, the files stay in the source batch folder.
                    if(targetIsDifferent)
                    {
                        Logger.logTrace("Will try to move " + numberOfSrcFiles + " files to '" +
                                        correspondingTargetFolder.getAbsolutePath() + "'.");

                        for(int k = 0; k < numberOfSrcFiles; k ++)
                        {
                            File file = srcFiles[k];

                            // A nested directory marks the batch as failed, which blocks the
                            // finish semaphore, but the remaining files are still moved.
                            if(file.isDirectory())
                            {
                                Logger.logError("File '" + file.getAbsolutePath() +  "' is a directory '" +
                                                targetFolder.getAbsoluteFile() + "' and will not be moved and no finish-semaphore will be created.");
                                success = false;
                            }
                            else if(!file.getName().equals(this.signatureSemaphoreName))
                            {
                                try
                                {
                                    File newFile = new File(correspondingTargetFolder, file.getName());
                                    Logger.logTrace("Moving '" + file.getAbsolutePath() + "' to '" + newFile.getAbsolutePath() + "'.");
                                    FileUtils.moveFile(file, newFile);
                                }
                                catch(Exception ex)
                                {
                                    Logger.logError("Could not move file '" + file.getAbsolutePath() +
                                                    "' to directory '" + targetFolder.getAbsoluteFile() +
                                                    "' and stop working on corresponding directory: " + ex);
                                    success = false;
                                }
                            }
                        }
                    }
                }

                //delete subdirs if necessary
                if(success && this.deleteEmptySubdirs)
                {
                    try
                    {
                        // The folder is deleted only when it is empty after the move. Each
                        // leftover entry is logged, and the thrown IOException turns success
                        // false, which blocks the finish semaphore.
                        if(targetIsDifferent)
                        {
                            //Delete the directory only if it is empty.
                            File[] filesInSubDir = correspondingFolder.listFiles();

                            if ((null != filesInSubDir) && (filesInSubDir.length > 0))
                            {
                                for (File file : filesInSubDir)
                                {
                                    Logger.logError("Cannot delete the directory \"" + correspondingFolder.getAbsolutePath() +
                                                    "\" because of this file in it: \"" + file.getAbsolutePath() + "\".");
                                }

                                throw new java.io.IOException("Cannot delete the directory \"" +
                                                              correspondingFolder.getAbsolutePath() +
                                                              "\" because it is not empty.");
                            }
                            else
                            {
                                Logger.logTrace("Deleting directory '" + correspondingFolder.getAbsolutePath() + "'.");
                                correspondingFolder.delete();
                            }
                        }
                        else
                            Logger.logWarning("Subdirectories will not be deleted: No target directory has been specified.");
                    }
                    catch(Exception ex)
                    {
                        Logger.logError("Could not delete directory '" + correspondingFolder.getAbsolutePath() + "': " + ex);
                        success = false;
                    }
                }

                // The finish semaphore is produced by moving the source semaphore. With finish
                // suffix ".done", for example, source/batch1.sem becomes target/batch1.done. With
                // a null finishSuffix and equal folders the rename would change nothing, so it is
                // skipped.
                if(success && (null != this.finishSuffix || targetIsDifferent))
                {
                    File finishSemaphore;

                    finishSemaphore = new File(targetFolder, batchNamesArr[j] +
                                               ((null == this.finishSuffix) ? this.semaphoreSuffix : this.finishSuffix));

                    try
                    {
                        FileUtils.moveFile(signatureSemaphore, finishSemaphore);
                        Logger.logTrace("Renamed '" + signatureSemaphore.getAbsolutePath() + "' to '" +
                                        finishSemaphore.getAbsolutePath() + "'.");
                    }
                    catch(IOException ex)
                    {
                        // A rename failure is only logged. The start semaphore stays, so the batch
                        // is considered again on the next pass.
                        Logger.logError("Could not write rename '" + finishSemaphore.getAbsolutePath() + "': " + ex);
                    }
                }
            }
        }
    }
    /** Moves the contents of 'sourceFolder' to 'targetFolder', creating the target folder if
      necessary, and deletes the source folder if 'deleteSourceIfEmpty' is set. */
    private static void moveFilesToDefect(File sourceFolder, File targetFolder, boolean deleteSourceIfEmpty)
    {
        // Null arguments leave everything untouched.
        if(null == sourceFolder || null == targetFolder)
            return;

        // A missing source or one that is not a directory is only logged. listFiles then returns
        // null and nothing is moved.
        if(!sourceFolder.exists())
            Logger.logError("Directory '" + sourceFolder.getAbsolutePath() + "' does not exist.");

        if(!sourceFolder.isDirectory())
            Logger.logError("'" + sourceFolder.getAbsolutePath() + "' is not a directory.");

        File[] filesToMove = sourceFolder.listFiles();
        int numberOfFilesToMove = null == filesToMove ? 0 : filesToMove.length;

        for(int i = 0; i < numberOfFilesToMove; i ++)
        {
            String name = filesToMove[i].getName();

            try
            {
                // The target is created before each move. Each failure is logged and the loop goes
                // on with the next entry.
                targetFolder.mkdirs();
                File defectFile = new File(targetFolder, name);
                File sourceFile = new File(sourceFolder, name);
                FileUtils.moveFile(sourceFile, defectFile);
            }
            catch(Exception ex)
            {
                Logger.logError("Could not move file '" + name +
                                "' to defect directory '" + targetFolder.getAbsolutePath() + "': " + ex);
            }
        }

        if(deleteSourceIfEmpty)
        {
            // File.delete removes the folder only if every entry was moved out of it.
            sourceFolder.delete();
        }
    }


    /**
     * Counts a folder as signed when it is null, empty or unlistable, or when any entry's
     * lowercased name ends with "-signed.pdf" or ".pkcs7". For example, a folder holding "a.pdf"
     * and "a-signed.PDF" counts as signed, while one holding only "a.pdf" does not.
     */
    private static boolean isAlreadySigned(File folder)
    {
        if(null == folder)
            return true;

        File[] alreadySignatures = folder.listFiles();
        int numberOfSignatures = null == alreadySignatures ? 0 : alreadySignatures.length;

        if (numberOfSignatures <= 0)
        {
            return true;
        }

        for(int i = 0; i < numberOfSignatures; i ++)
        {
            String lowerCaseName = alreadySignatures[i].getName().toLowerCase();

            if(lowerCaseName.endsWith("-signed.pdf"))
            {
                return true;
            }
            if(lowerCaseName.endsWith(".pkcs7"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares absolute paths ignoring case; a null list contains nothing.
     */
    private static boolean containsPath(String path, List<File> files)
    {
        int fileCount = null == files ? 0 : files.size();

        for (int i = 0; i < fileCount; ++i)
            if (files.get(i).getAbsolutePath().equalsIgnoreCase(path))
                return true;

        return false;
    }

    /** Adds dropped PDF files to the drag & drop GUI file list. */
    class DropHandler implements DropTargetListener
    {
        /**
         * The outer instance whose pending list, log area and busy flag the drop updates.
         */
        FolderSigner owner;

        public void dragEnter(DropTargetDragEvent e)
        {
        }

        public void dragOver(DropTargetDragEvent e)
        {
        }

        public void drop(DropTargetDropEvent event)
        {
            // While a signing run is busy, the drop is neither accepted nor rejected.
            if(!owner.processing)
                try
                {
                   // The first drop after a finished run clears the previous log text.
                   if(owner.pendingFiles.isEmpty())
                       owner.logArea.setText("");

                   Transferable transferable = event.getTransferable();
                   DataFlavor[] flavors = transferable.getTransferDataFlavors();

                   for (DataFlavor flavor : flavors)
                   {
                       // Only the first file-list flavor is handled; if there is none, the drop is
                       // neither accepted nor rejected.
                       if (flavor.isFlavorJavaFileListType())
                       {
                           // Indicate that we accept the drop and report what type of
                           // drop it is (we do not distinguish between types of drop.)
                           event.acceptDrop(event.getDropAction());
                           // Get the list of dropped files
                           java.util.List files = (java.util.List)
                                transferable.getTransferData(flavor);
                           // Only the first dropped file is handled
                           File localFile = (File) files.get(0);
                           String fileName = localFile.getAbsolutePath();
                           // A file is taken only if it is a regular file, not already pending,
                           // and its lowercased extension contains "pdf", so ".PDF" is accepted.
                           if (localFile.isFile() && !containsPath(fileName, owner.pendingFiles) &&
                               EnvPathUtils.getExtensionWithDot(fileName).toLowerCase().contains("pdf"))
                           {
                             owner.pendingFiles.add(localFile);
                             owner.logArea.setText(owner.logArea.getText() + fileName + "\n");
                           }
                           // The drop is reported complete even when the file was skipped.
                           event.dropComplete(true);
                           return;
                       }
                   }
                }
                catch (Throwable tr)
                {
                   tr.printStackTrace();
                   // Any failure, including a failure to read the transfer data, rejects the drop.
                   event.rejectDrop();
                }
             }

        public void dropActionChanged(DropTargetDragEvent e)
        {
        }

        public void dragExit(DropTargetEvent e)
        {
        }
    }

    /** Signs the dropped files and resets the GUI's busy state afterwards. */
    class SigningTask implements Runnable
    {
        /**
         * Executes on the background thread started by StartListener, so the GUI stays responsive
         * while signing.
         */
        public void run()
        {
            int numberOfFiles = null == pendingFiles ? 0 : pendingFiles.size();

            if(numberOfFiles > 0)
            {

                // The null folder selects the "Drag & drop" label and defaultOrg, with no defect
                // folder and no semaphore restore; signatures go to targetDir.
                signFiles(pendingFiles, null, targetDir, null, null);
                // The list is cleared whatever the result, so files that failed must be dropped
                // again.
                pendingFiles.clear();

                logArea.setText(CertificateMessages.formatMessage(10600015, ""));
                // Clearing the flag re-enables drops and the start button.
                processing = false;
            }
        }
    }

    /** Sets the GUI to 'busy' and starts signing the dropped files unless the GUI is already busy. */
    class StartListener implements ActionListener
    {
        FolderSigner owner;

        public void actionPerformed(ActionEvent e)
        {
            int numberOfFiles = null == owner.pendingFiles ? 0 : owner.pendingFiles.size();

            // Signing starts only when not busy, when the event comes from the start button, and
            // when at least one file is pending.
            if(!owner.processing && e.getSource() == owner.startButton && numberOfFiles > 0)
            {
                // The flag is set before the thread starts, so a second click or a drop during
                // signing is ignored.
                owner.processing = true;
                owner.logArea.setText("");
                new Thread(owner.new SigningTask()).start();
            }
        }
    }
}
