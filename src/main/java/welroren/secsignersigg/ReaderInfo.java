package welroren.secsignersigg;

import welroren.smartcard.pcsc.Pcsc;

/**
 * A holder for various pieces of information that were used to
 * to detect that a PCSC reader is available on the system.
 */
class ReaderInfo {

    /**
     * These values are stored as given and returned unchanged by the getters.
     */
    private Pcsc pcsc;
    private long handle;
    private String[] readerNames;


    /**
     * Constructor.
     *
     * @param pcsc The primary object for PCSC.
     * @param hContext The context handle for PCSC.
     * @param mszReaders The names of the readers.
     */
    public ReaderInfo(final Pcsc pcsc, final long hContext, final String[] mszReaders) {
        this.pcsc = pcsc;
        this.handle = hContext;
        this.readerNames = mszReaders;
    }


    /**
     * Returns true, if at least one card reader was detected.
     *
     * @return A flag for availability of card readers.
     */
    public boolean hasReaders() {
        // A null array counts as no readers.
        return null != this.readerNames && this.readerNames.length > 0;
    }


    /**
     * Returns the number of card readers.
     *
     * @return The number of available readers.
     */
    public int getReaderCount() {
        // Throws NullPointerException when the names are null; call hasReaders first.
        return this.readerNames.length;
    }


    /**
     * Returns the available names.
     *
     * @return An array of reader names.
     */
    public String[] getReaderNames() {
        // Returns the stored array itself, so changes by the caller affect this object.
        return this.readerNames;
    }


    /**
     * @return The value of the current handle.
     */
    public long getHandle() {
        return this.handle;
    }


    /**
     * @return The value of the current pcsc instance.
     */
    public Pcsc getPcsc() {
        return this.pcsc;
    }
}
