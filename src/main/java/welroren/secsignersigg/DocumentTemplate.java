/*
 * Describes a template document: its IDs, workflow and parent links, content and signature bytes,
 * access entries and flags. Only the workflow ID, parent, version and sort index have setters.
 * Three default methods derive values from the other getters: the media type from the document
 * name, the title from the description, and the size from the content length.
 */
package welroren.secsignersigg;

import java.util.Map;

import welroren.workflow.bo.WorkflPfDocAccess;

/**
 * Interface for template {@link WorkflDocument} document types.
 */
public interface DocumentTemplate {
    Long getDocumentId();

    Long getWorkflowId();

    void setWorkflowId(Long id);

    DocumentTemplate getParent();

    void setParent(DocumentTemplate parent);

    Long getOrgId();

    byte[] getDocumentData();

    Integer getVersion();

    void setVersion(Integer version);

    String getStoredFileName();

    String getName();

    Long getOwnerId();

    String getDocumentName();

    byte[] getDocumentContent();

    String getPath();

    String getDescription();

    byte[] getSignature();

    String getCode();

    String getLabel();

    Long getSortIndex();

    WorkflPfDocAccess getAccess(Long templateId);

    Map<Long, WorkflPfDocAccess> getAccessMap();

    /**
     * The result is boxed, so unlike isDeletable an implementation may return null here and from
     * isEnabled.
     */
    Boolean isSigned();

    Boolean isEnabled();

    boolean isDeletable();

    Long getCreatorId();

    Long getModifierId();

    void setSortIndex(Long sortIndex);

    Long getId();

    Long getRevision();

    /**
     * The media type that the document's name suggests, or null.
     */
    default String getMimeType() {
        return java.net.URLConnection.guessContentTypeFromName(getDocumentName());
    }

    /**
     * The title has no value of its own; it always equals getDescription().
     */
    default String getTitle() {
        return getDescription();
    }

    /**
     * The size of the document's content in bytes, or null without content.
     */
    default Long getSize() {
        byte[] content = getDocumentContent();
        // Reads the content once; for a 2048-byte array this returns 2048.
        return content == null ? null : Long.valueOf(content.length);
    }
}
