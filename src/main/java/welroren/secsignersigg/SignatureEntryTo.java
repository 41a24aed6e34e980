/*
 * Describes one signature entry by index, name, reason, location, contact and a visibility flag,
 * with optional ContentItem attachments. The static create methods set index, name and reason and
 * pass at most one attachment to addAttachment. addAttachment allocates the list only on the first
 * non-null item, and getAttachments always returns a non-null, read-only list.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SignatureEntryTo extends TransferObject {

    private static final long serialVersionUID = -6112949895231558996L;

    private Integer index;

    private String name;

    private String reason;

    private String location;

    private String contact;

    /**
     * A primitive, so it defaults to false rather than null.
     */
    private boolean visible;

    private List<ContentItem> attachments;

    /**
     * addAttachment ignores the null attachment, so the entry starts without an attachment list.
     */
    public static SignatureEntryTo create(Integer index, String name, String reason) {
        return create(index, name, reason, null);
    }

    public static SignatureEntryTo create(Integer index, String name, String reason, ContentItem attachment) {
        final SignatureEntryTo sigEntryTo = new SignatureEntryTo();
        sigEntryTo.setIndex(index);
        sigEntryTo.setName(name);
        sigEntryTo.setReason(reason);
        sigEntryTo.addAttachment(attachment);
        return sigEntryTo;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(final Integer index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(final String contact) {
        this.contact = contact;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addAttachment(final ContentItem attachment) {
        // Null is skipped rather than stored, so the list never holds nulls and is never created
        // for one.
        if (attachment == null) {
            return;
        }
        if (attachments == null) {
            attachments = new ArrayList<>(1);
        }
        attachments.add(attachment);
    }

    /**
     * When nothing was added, returns an immutable empty list. Otherwise it returns an
     * unmodifiable view: adds through it throw, while later addAttachment calls still show up.
     */
    @NotNull
    public List<ContentItem> getAttachments() {
        if (attachments == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(attachments);
    }

}
