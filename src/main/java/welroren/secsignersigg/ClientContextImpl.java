package welroren.secsignersigg;

import java.io.File;

import welroren.common.GeneralOptions;

/**
 * Minimal client context: every storage related method returns null or does nothing.
 */
class ClientContextImpl implements ClientContext
{
    /**
     * Never assigned in this class, so getOptions returns null.
     */
    private GeneralOptions  options;

    /** Initalizes the logging of this context. */
    public static void initLogging()
    {
        // Only closes the current logger instance; nothing else is set up here.
        Logger.closeInstance();
    }

    /** Returns the common general options meant for any SecSigner component. */
    @Override
    public GeneralOptions getOptions()
    {
        return this.options;
    }

    /** No configuration directory is used; returns null. */
    @Override
    public String getConfigDir()
    {
        return null;
    }

    /** Does nothing. */
    @Override
    public void writeFile(byte[] data, String fileName)
    {
    }

    /** No temporary directory is used; returns null. */
    @Override
    public File getTempDir()
    {
        return null;
    }

   /** No document types are registered; returns null. */
    @Override
    public String getRegisteredExtension(String mime)
    {
        return null;
    }
}
