package welroren.secsignersigg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses an old log file with gzip and deletes the original afterwards.
 */
public class LogArchiver extends Thread {

    private File logFile;

    public LogArchiver(File logFile) {
        this.logFile = logFile;
    }

    @Override
    public void run() {
        InputStream lis = null;
        OutputStream los = null;
        try {
            Logger.logVerbose("Zipping yesterday's log file " + logFile.getAbsolutePath());
            lis = new FileInputStream(logFile);
            // The .gz file is written next to the log file, and an existing one is overwritten.
            los = new GZIPOutputStream(new FileOutputStream(logFile
                    .getAbsolutePath()
                    + ".gz"));

            StreamUtils.copyStream(lis, los);
            // Closing writes the gzip trailer; a failure here must keep the original log.
            los.close();
        } catch (Exception exc) {
            Logger.logError("Could not zip yesterday's log file " + logFile.getAbsolutePath() + ": "
                    + exc.getMessage());

            // On failure the original log is kept and is not deleted.
            return;
        } finally {
            if (null != lis) {
                try {
                    lis.close();
                } catch (IOException e) {
                    Logger.logError("Could not close yesterday's log file "
                            + logFile.getAbsolutePath() + " after zipping it: " + e.getMessage());
                }
            }
            if (null != los) {
                try {
                    los.close();
                } catch (IOException e) {
                    Logger.logError("Could not close the zipped yesterday's log file "
                            + logFile.getAbsolutePath() + ".gz: " + e.getMessage());
                }
            }
        }
        Logger.logVerbose("Deleting yesterday's log file " + logFile.getAbsolutePath()
                + " since the zipping has finished.");
        // The result of delete is ignored. The original is deleted only after the gzip stream was
        // closed successfully, so the gzip trailer is already written.
        logFile.delete();
    }
}
