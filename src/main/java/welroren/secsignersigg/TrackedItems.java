package welroren.secsignersigg;

import java.util.HashSet;
import java.util.Set;

/**
 * Serializable transfer object holding a set of field metadata and a record id; the set is created
 * at construction, so it is never null.
 */
public class TrackedItems extends TransferObject {
  private static final long serialVersionUID = 20230125001L;
  private Set<FieldMetadata> items = new HashSet<FieldMetadata>();
  private Long recordId;

  /**
   * Returns the set of field metadata entries in this collection.
   *
   * @return the items; never null
   */
  public Set<FieldMetadata> getItems() {
    return items;
  }

  /**
   * Adds one field entry to this collection.
   *
   * @param item the item to append
   */
  public void addItem(FieldMetadata item) {
    // Set semantics: an entry equal to one already held is not added twice, and insertion order is
    // not kept.
    this.items.add(item);
  }

  /**
   * Return the record identifier.
   *
   * @return the record ID
   */
  public Long getRecordId() {
    return recordId;
  }

  /**
   * Store the record identifier.
   *
   * @param recordId record identifier
   */
  public void setRecordId(Long recordId) {
    this.recordId = recordId;
  }
}
