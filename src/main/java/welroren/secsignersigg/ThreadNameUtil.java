package welroren.secsignersigg;

public class ThreadNameUtil
{
    /**
     * The current {@link Thread} {@link String} name of this thread without the preceding
     * "Thread-" as given by {@link Thread#getName()}.
     */
    public static String getCurrentThreadName()
    {
        return getThreadName(Thread.currentThread());
    }

    public static String getThreadName(final Thread thread)
    {
        final String threadName = thread.getName();
        final String prefixTobeRemoved = "Thread-";
        
        return threadName.startsWith(prefixTobeRemoved) ?
            threadName.substring(prefixTobeRemoved.length()) : threadName;
    }
}
