package welroren.secsignersigg;

/**
 * A task whose progress can be shown while it runs, such as a long REST request, and which can be
 * deferred to answer later.
 */
public interface ProgressTracking {

    void defer();

    /**
     * All three progress values are read from the task; nothing here relates the percent to
     * getProgress and getProgressMax.
     */
    float getProgressPercent();

    /**
     * Long, so counts beyond the int range fit.
     */
    long getProgress();

    long getProgressMax();

    String getTaskName();

    String getDisplayPath();

    String getDisplayName();

}
