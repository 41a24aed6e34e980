package welroren.secsignersigg;

import java.util.HashSet;
import java.util.Set;

/**
 * A field group defines a set of form fields.
 */
public class FieldGroup extends TransferObject {

  /**
   * The identifier.
   */
  private Long id;

  /**
   * An optional page reference for the field group.
   */
  private Integer pageNumber;

  /**
   * The number of pages of the field group.
   */
  private Integer pageCount;

  /**
   * Collected form fields and placeholders.
   */
  private Set<FieldMetadata> fields = new HashSet<>();

  /**
   * Getter method for the fields of this group object.
   *
   * @return Set of fields in this group.
   */
  public Set<FieldMetadata> getFields() {

    // The live set is returned, so callers changing it change this group.
    return this.fields;
  }

  /**
   * Adds a field to the fields within this object.
   *
   * @param field field to add to this group.
   */
  public void addField( final FieldMetadata field ) {

    // A HashSet drops a field equal to one already held, so equality of FieldMetadata decides
    // duplicates.
    this.fields.add( field );
  }

  /**
   * Setter method for an optional page reference for the field group.
   *
   * @param pageNumber An optional page reference.
   */
  public void setPageNumber( final Integer pageNumber ) {

    // There is no getter for pageNumber or pageCount in this class.
    this.pageNumber = pageNumber;
  }

  /**
   * Sets the number of pages of the field group.
   *
   * @param pageCount The number of pages this field group can refer to.
   */
  public void setPageCount( final Integer pageCount ) {

    this.pageCount = pageCount;
  }

  /**
   * Returns the identifier of this field group.
   *
   * @return The identifier of this field group.
   */
  public Long getId() {

    return this.id;
  }

  /**
   * Sets the identifier of this field group.
   *
   * @param id The identifier of this field group.
   */
  public void setId( final Long id ) {

    this.id = id;
  }
}
