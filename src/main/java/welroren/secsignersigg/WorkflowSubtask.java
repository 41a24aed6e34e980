/*
 * One step of a workflow action, identified by a name that must appear in the fixed subtaskOrder
 * list, plus display, access and state settings set one by one. The static list decides both which
 * names are allowed and the order used by compareBySubtaskOrder. hashCode depends only on the
 * name.
 */
package welroren.secsignersigg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkflowSubtask
{
    static final Map<String, Integer> subtaskOrder;
    static {
        // The counter advances once for every list element, so each name's number is its position:
        // "Info" 0, "Ident" 8, "CheckDocument" 11, "Sign" 15, "Verify" 18.
        final AtomicInteger i = new AtomicInteger(0);
        final Stream<String> names = Stream.of("Info", "PermalinkSignUp", "AlternativeAccessOptions", "OtpAccess",
                                               "EidAccess", "AlternativeActions", "Delegate", "Preview", "Ident", "", "",
                                               "CheckDocument", "Form", "Download", "Upload",
                                               "Sign", "Done", "Error", "Verify"
                                      );
        // For a name that occurs twice, the merge function keeps the first position. The later
        // position is still used up, so the numbering after it stays positional.
        subtaskOrder = names.collect(Collectors.toMap(Function.identity(), name -> i.getAndIncrement(), (first, second) -> first));
    }
    public static boolean isKnownSubtask(final String name)
    {
        if(name == null)
        {
            return false;
        }

        // Exact, case-sensitive match against the keys of subtaskOrder.
        return subtaskOrder.containsKey(name);
    }

    public static int compareBySubtaskOrder(final WorkflowSubtask subtask, final WorkflowSubtask other)
    {
        // Instances built through the constructor always have a known name, so both lookups find a
        // number. For example, "Sign" (15) against "Done" (16) gives a negative result, putting
        // Sign first.
        final Integer i = subtaskOrder.get(subtask.getName());
        final Integer j = subtaskOrder.get(other.getName());
        return i.compareTo(j);
    }

    /**
     * Fixed at construction after validation, so hashCode and the order lookup stay stable.
     */
    private final String name;
    private Long templateId;
    private boolean required;
    private boolean visible;
    private String label;
    private String description;
    private String title;
    private String url;
    private String path;
    private Integer timeout;
    private String message;
    private boolean enabled;
    private boolean mandatory;
    private Long ownerId;
    private String permission;
    private String content;
    private String role;
    private String subject;
    private String target;
    /**
     * Boxed, so null can mean unset, apart from true or false.
     */
    private Boolean skippable;
    /**
     * Stored and returned as the same list object, so changes through either reference show in
     * both.
     */
    private List<Long> documentIds;
    private boolean finished;
    private boolean locked;
    private String comment;

    public WorkflowSubtask(final String name) throws SecResultException
    {
        // Null or empty names are rejected before the list lookup, so a name must be non-empty and
        // also present in subtaskOrder.
        if (StringUtil.isNullOrEmpty(name))
        {
            throw new SecResultException("Cannot create workflow action subtask. Subtask name is null or empty.");
        }

        if (!isKnownSubtask(name))
        {
            throw new SecResultException("Cannot create workflow action subtask. Subtask name is not in the list of allowed subtask names: " + name);
        }

        this.name = name;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return "SubTask(" + getName() + ")";
    }

    public String getName()
    {
        return name;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public void setTemplateId(Long templateId)
    {
        this.templateId = templateId;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setTimeout(Integer timeout)
    {
        this.timeout = timeout;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    public void setOwnerId(Long ownerId)
    {
        this.ownerId = ownerId;
    }

    public void setPermission(String permission)
    {
        this.permission = permission;
    }

    public void setSkippable(Boolean skippable)
    {
        this.skippable = skippable;
    }

    public List<Long> getDocumentIds()
    {
        return documentIds;
    }

    public void setDocumentIds(List<Long> documentIds)
    {
        this.documentIds = documentIds;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
