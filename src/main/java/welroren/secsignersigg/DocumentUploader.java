package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

/** Opens a document with the program configured for its file name extension
  * or with the shell of the platform and waits for that program to end.
  *
  */
public class DocumentUploader {
    /** Stores the data to a temporary file and displays the file by
      * the external program/command/shell-statement.
      *
      * @param data     the document
      * @param fileName the name of the document, may be null
      * @param suffix   the suffix of the document,
      * may be null, if fileName ends with the suffix
      * @param mimeType the MIME type of the document, may be null
      * @param secMgr   the security manager, to get default settings.
      *
      * @throws java.io.IOException
      */
    public DocumentUploader (
      byte[] data, String fileName, String suffix, String mimeType,
      ClientContext secMgr)
      throws IOException
    {
        this (null, data, fileName, suffix, mimeType, secMgr);
    }

    public DocumentUploader (
      File   fileToShow, String mimeType,
      ClientContext secMgr)
      throws IOException
    {
        // Shows an existing file in place; no temporary copy is written.
        this (fileToShow.getAbsolutePath (), null, null, null, mimeType, secMgr);
    }

    public DocumentUploader (
      String pathNameString, String mimeType,
      ClientContext secMgr)
      throws IOException
    {
        this (pathNameString, null, null, null, mimeType, secMgr);
    }

    /** Stores the data to a temporary file and shows it or displays the file by
      * an external program/command/shell-statement.
      *
      * @param pathNameString   the full name of the document file to show,
      * may be null
      * @param data             the document, used if pathNameString is null
      * @param fileName         the name of the document, if it is a stored document
      * @param suffix           the suffix of the document, if it is a stored document,
      * may be null, if fileName ends with the suffix
      * @param mimeType         the MIME type of the document, may be null
      * @param secMgr           the security manager, to get default settings.
      *
      * @throws java.io.IOException
      */
    private DocumentUploader (
      String pathNameString, byte[] data, String fileName, String suffix, String mimeType,
      ClientContext secMgr)
      throws IOException
    {
        // A MIME type together with a security manager replaces the given suffix by the registered
        // extension. If that lookup gives null, the fallbacks below still apply.
        if (null != mimeType && null != secMgr) {
            suffix = secMgr.getRegisteredExtension (mimeType);
        }
        if (null == fileName && null != pathNameString) {
            fileName = pathNameString;
        }
        if (null == suffix && null != fileName) {
            // Fallback: use the file name suffix.
            final int lastPeriod = fileName.lastIndexOf ('.');
            // Requires a period after the first character: "a.pdf" gives ".pdf", while ".profile"
            // or a name without a period gives no suffix.
            if (0 < lastPeriod) {
                suffix = fileName.substring (lastPeriod);
            }
        }
        if (null == suffix && null != mimeType) {
            if (mimeType.equalsIgnoreCase ("application/pdf")) {
                suffix = ".pdf";
            } else if (mimeType.equalsIgnoreCase ("application/x-zip-compressed")) {
                suffix = ".zip";
            } else {
                // Any other MIME type gets an empty suffix, so the check below only rejects a
                // document with neither a suffix nor a MIME type.
                suffix = "";
            }
        }

        String fileNameString;
        if (null != pathNameString) {
            fileNameString = pathNameString;
        } else {
            if (null == secMgr) {
                throw new IOException ("secMgr is null, cannot write display-doc to temp file");
            }
            final File tempDir = secMgr.getTempDir ();
            final String baseName = baseFileName (fileName);
            // A usable base name writes the data under the document's own name in the temp
            // directory; otherwise a unique TMP file with the suffix is created.
            final File tempFile = (null == baseName)
              ? File.createTempFile ("TMP", suffix, tempDir)
              : new File (tempDir, baseName);
            fileNameString = tempFile.getAbsolutePath ();
            secMgr.writeFile (data, tempFile.getPath ());
            tempFile.deleteOnExit ();
        }

        Process child;
        if (null == suffix) {
            throw new IOException ("Cannot show the document, because it does not have a file name extension.");
        }
        final String openProgram = (null == secMgr)
          ? null
          : secMgr.getOptions ().getOpenProgramName (suffix.toLowerCase ());
        if (null != openProgram) {
            // Assumption: [prog] [file-path]
            final StringTokenizer tokens = new StringTokenizer (openProgram);
            // The configured command is split on whitespace and the path is appended as one
            // separate argument, so spaces in the path are kept. "viewer -r" gives {"viewer",
            // "-r", path}.
            final String[] command = new String [tokens.countTokens () + 1];
            int index = 0;
            while (tokens.hasMoreTokens ()) {
                command [index++] = tokens.nextToken ();
            }
            command [index] = fileNameString;
            child = Runtime.getRuntime ().exec (command);
        } else {
            final String osName = System.getProperty ("os.name");
            if (osName.startsWith ("Mac OS")) {
                if (EnvPathUtils.endsWithAny (fileNameString, ".jar", ".zip", ".gz")) {
                    throw new IOException ("cannot open file with filextension zip, jar, gz");
                }
                child = Runtime.getRuntime ().exec (new String[] { "open", fileNameString });
            } else if (osName.startsWith ("Windows")) {
                // start takes its first quoted argument as the window title; passing one keeps a
                // quoted path from being taken as the title.
                child = Runtime.getRuntime ().exec (
                  new String[] { "cmd.exe", "/c", "start", "\"SecSigner\"", fileNameString }
                );
            } else {
                throw new IOException ("Shell only known for Windows.");
            }
        }

        // Copies the output of the external process to the standard output.
        new StreamCopier (child.getInputStream (), System.out, "extProcOut").start ();
        // Both streams are drained on their own threads, so a child that writes much output does
        // not block on a full pipe before waitFor returns.
        new StreamCopier (child.getErrorStream (), System.out, "extProcErr").start ();
        try {
            child.waitFor ();
            child.exitValue ();
        } catch (final InterruptedException e) {
            Logger.logException (e);
            throw new IOException ("interrupted while waiting for the external display process to end: " + e.getMessage ());
        }
        child.getErrorStream ().close ();
        child.getInputStream ().close ();
    }

    /** @return the last name component of fileName, or null, if there is none. */
    private static String baseFileName (final String fileName) {
        if (null == fileName) {
            return null;
        }
        final String name = new File (fileName).getName ();
        if (0 == name.length () || ".".equals (name) || "..".equals (name)) {
            return null;
        }
        return name;
    }
}
