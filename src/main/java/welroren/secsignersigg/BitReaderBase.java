package welroren.secsignersigg;

/**
 * Base of the bit readers of the JBIG2 decoders.
 */
public abstract class BitReaderBase {

    /**
     * Keeps the low 32 bits of a bit buffer that is shifted left as bytes are added.
     */
    protected long mask = 0xFFFFFFFFL;

    /**
     * Forgets the buffered bits.
     */
    public abstract void reset();
}
