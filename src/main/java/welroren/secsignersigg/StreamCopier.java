/*
 * Copies an input stream to an output stream on a daemon thread in 4000-byte chunks. Along the way
 * it can report progress to a listener, block while paused, and pace writes to a byte rate when
 * bytesPerSecond is nonzero. When reading ends or fails, the output is closed unless it is
 * System.out, and the finished flag is set. A paired copier checks that flag to treat its own
 * IOException as the other direction having closed.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopier extends Thread {

    private InputStream input;
    private OutputStream output;
    private String name;
    private StreamCopier pairedCopier;

    private boolean finished;
    private boolean paused;
    private CopyProgressListener progressListener;
    private long reportInterval = 10000;
    private long bytesCopied;
    private long lastReportedBytes;
    private long bytesPerSecond; 

    public StreamCopier(final InputStream in, final OutputStream out, final String n) {
        input = in;
        output = out;
        name = n;
        // Daemon status must be set before start(), and it lets the JVM exit while a copy is still
        // blocked reading.
        setDaemon(true);
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        Logger.logTrace(name + " start moving");
        try {
            byte[] buffer = new byte[4000];
            int length;
            // read returns -1 only at end of stream, so a zero-length read keeps the loop going.
            while(0 <= (length = input.read(buffer))) {

                // UPDATE
                if (null != progressListener) { // is there something to show
                    bytesCopied += length; // update counter
                    // Integer division counts crossed interval boundaries: with an interval of
                    // 10000, going from 9000 to 12000 bytes gives 1 - 0 and triggers a report.
                    if (bytesCopied/reportInterval - lastReportedBytes/reportInterval > 0) { // report once per interval
                        lastReportedBytes = bytesCopied;
                        progressListener.onBytesCopied(bytesCopied);
                    }
                }

                // WAIT FOR PAUSE
                if (paused) {
                    // wait() needs this object's monitor, and another thread must clear paused and
                    // notify on this object to resume. Interrupts are swallowed.
                    synchronized (this) {
                        while (paused) {
                            try {
                                this.wait();
                            }
                            catch (InterruptedException e) { }
                        }
                    }
                }

                // THROTTLING
                if(0 == bytesPerSecond) { // If not throttling - write at once
                    output.write(buffer, 0, length);
                } else { // If throttling - write stepwise
                    // Measure the elapsed time so the written amount follows the byte rate
                    long startTime = System.currentTimeMillis();
                    // Every 10 ms the allowance grows with elapsed time: at 4000 bytes per second,
                    // 10 ms permits 40 bytes. Only the bytes past index i are written, until the
                    // whole chunk is out.
                    for (int i = 0; i < length; ) {
                        try {
                            Thread.sleep(10);
                        } catch(Exception e) { }
                        long duration = System.currentTimeMillis()-startTime;
                        int bytesUntilNow = (int)(duration*bytesPerSecond/1000);
                        if(bytesUntilNow > length) {
                            bytesUntilNow = length;
                        }
                        // Write corresponding bytes allowed up until now
                        output.write(buffer, i, bytesUntilNow-i);
                        i = bytesUntilNow;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is ignored when the paired copier has already finished.
            boolean stillOpen = true;
            if (null != pairedCopier && pairedCopier.isFinished()) {
                Logger.logTrace("Ignored IOException at closed socket: " + e.getMessage());
                stillOpen = false;
            }
            if (stillOpen) {
                Logger.logError(name + "Error moving data: " + e);
                Logger.logException(e);
            }
        } finally {
            try {
                if(!System.out.equals(output)) output.close();
                // finished is set only when the close succeeds or the output is System.out.
                finished = true;
            } catch(IOException e) {
                Logger.logError(name + "Error closing stream: " + e);
            }
        }
        Logger.logTrace(name + " finished");
    }
}
