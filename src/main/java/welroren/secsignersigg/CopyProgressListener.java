/*
 * Callback that StreamCopier invokes with its cumulative copied-byte count.
 */
package welroren.secsignersigg;

public interface CopyProgressListener {

    void onBytesCopied(long bytes);
}
