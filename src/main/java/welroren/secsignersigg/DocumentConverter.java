package welroren.secsignersigg;

/**
 * Converts the content of a document from one file type into another, e.g. an office document
 * into PDF before it is added to a workflow.
 */
public interface DocumentConverter {

    /**
     * @param source     content of the document
     * @param sourceType file extension of the content, e.g. "docx"
     * @param targetType file extension of the result, e.g. "pdf"
     * @return the converted content
     * @throws ServiceException if the document cannot be converted
     */
    byte[] convert(byte[] source, String sourceType, String targetType) throws ServiceException;
}
