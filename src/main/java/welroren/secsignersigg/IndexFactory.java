package welroren.secsignersigg;

import java.util.Objects;

/**
 * Creates a {@link PageIndex}.
 */
public abstract class IndexFactory {

    /**
     * Creates an index out of given bytes.
     * If these bytes represent PDF content, an advanced index with PDF file support is created.
     * Other types of bytes are also indexed, but as raw bytes.
     *
     * @param bytes The bytes to index.
     * @return      The resulting index or <code>null</code> if the given PDF cannot be parsed.
     */
    public static PageIndex createIndex(byte[] bytes) {
        Objects.requireNonNull(bytes, "Cannot index data. Given data is null.");
        // Non-PDF data is always indexed as raw bytes. A PDF that fails to parse gives null.
        return (StringUtil.isPdf(bytes)) ? PageIndexer.indexBytes(bytes) : RawPageIndexer.indexBytes(bytes);
    }

}
