package welroren.secsignersigg;

/**
 * Class representing the result data (the result pdf).
 */
public final class PdfResult {
    /**
     * Holds the result document together with a flag showing how it was produced.
     */
    private final PdfDocument pdf;
    /**
     * True when the result was built by appending to the original bytes, not by rewriting the
     * document.
     */
    private final boolean incremental;

    /**
     * Initializes a new instance of {@link PdfResult}.
     *
     * @param pdf the result pdf document
     * @param incremental indicates if the result was built incrementally
     */
    public PdfResult(PdfDocument pdf, boolean incremental) {
        this.pdf = pdf;
        this.incremental = incremental;
    }

    /**
     * Indicates if the result was built incrementally.
     * @return true if the pdf is of incremental mode, otherwise false
     */
    public boolean isIncremental() {
        return this.incremental;
    }

    /**
     * Gets the result pdf.
     * @return the pdf
     */
    public PdfDocument getPdf() {
        return this.pdf;
    }
}
