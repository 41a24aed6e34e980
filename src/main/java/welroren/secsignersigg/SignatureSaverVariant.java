package welroren.secsignersigg;

import java.io.File;

/**
 * This class has a miniature thread that stores byte arrays to files.
 */
public class SignatureSaverVariant {
  /**
   * This class is the thread that saves the signature to file.
   */
  class SaveTask implements Runnable {
    /** The signature to store. */
    private byte[] signature;
    /** The file name to use as default. */
    private String fileName;
    /**
     * Creates a task that stores the given signature.
     * @param signature the signature to store
     * @param fileName the file name to use as default
     */
    SaveTask(byte[] signature, String fileName) {
      this.signature = signature;
      this.fileName = fileName;
    }
    /**
     * The method that is called when running the thread.
     */
    @Override
    public void run() {
      // Any failure is caught and logged at info level, so the thread never ends with an exception
      // and the caller gets no result back.
      try {
        SecFileChooser md = new SecFileChooser(null, CertificateMessages.getMessage(10350002), 1, 0, null);
        md.setDirectory(fileName);
        md.show();
        File f = md.getSelectedFile();
        // A null file means the user cancelled the dialog; nothing is written then.
        if (null != f) {
          FileUtils.writeFile(f, signature);
        }
      }
      catch (Exception ex) {
        Logger.logException(ex);
        Logger.logInfo("Could not save the signature to file: " + ex);
      }
    }
  }
}
