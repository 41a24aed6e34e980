package welroren.secsignersigg;

import welroren.bo.DataType;

/**
 * Define a value object for the form field table/object.
 */
public class FormField3 extends FieldMetadata {


  /**
   * generated serialVersionUID.
   */
  private static final long serialVersionUID = 20221227001L;

  /**
   * The label connected to a form field.
   */
  private StringMapTo label;

  /**
   * The value of the form field.
   */
  private String value;

  private DataType dataType;



  /**
   * Gets the label of a form field.
   *
   * @return The label of a form field.
   */
  public StringMapTo getLabel() {

    return this.label;
  }

  /**
   * Sets the label of a form field.
   *
   * @param label The label of a form field.
   */
  public void setLabel( final StringMapTo label ) {

    this.label = label;
  }

  /**
   * Gets the value of the form field.
   *
   * @return The value of the form field.
   */
  public String getValue() {

    return this.value;
  }

  /**
   * Sets the value of the form field.
   *
   * @param value The value of the form field.
   */
  public void setValue( final String value ) {

    this.value = value;
  }


  /**
   * @return the dataType
   */
  public DataType getDataType() {
    return dataType;
  }

  /**
   * @param dataType the dataType to set
   */
  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  /**
   * dataType is described as null while no data type is set.
   */
  @Override
  public String toString() {
    return "FieldTO ["
        + "label=" + label
        + ", value=" + value
        + ", getSequence()=" + getSequence()
        + ", getName()=" + getName()
        + ", datatype=" + ( dataType == null ? null : dataType.getDescription() )
        + "]";
  }

  /**
   * The number of the page the field is placed on.
   */
  private Integer page;

  public Integer getPage() {
    return page;
  }

  public void setPage(Integer page) {
    this.page = page;
  }
}
