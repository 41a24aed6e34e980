package welroren.secsignersigg;

/**
 * Field Metadata can define meta information of form fields in document templates in categorized
 * form fields.
 */
public class FieldMetadata extends TransferObject {

  /**
   * The sequence number of this form field.
   */
  private Integer sequence;

  /**
   * The maximum number of characters for this form field.
   */
  private Integer length;

  /**
   * Is this form field required or can it be left behind.
   */
  private Boolean required;

  /**
   * The x-position of the display of this form field.
   */
  private Integer positionX;

  /**
   * The y-position of the display of this form field.
   */
  private Integer positionY;

  /**
   * The width of this form field.
   */
  private Integer width;

  /**
   * The height of this form field.
   */
  private Integer height;

  /**
   * The name of this form field.
   */
  private String name;

  /**
   * Gets the sequence number of this form field.
   *
   * @return The sequence number of this form field.
   */
  public Integer getSequence() {

    // All metadata properties are boxed and start as null, so an unset value can be told apart
    // from zero or false.
    return this.sequence;
  }

  /**
   * Sets the sequence number of this formfield.
   *
   * @param sequence The sequence number of this formfield.
   */
  public void setSequence( final Integer sequence ) {

    this.sequence = sequence;
  }

  /**
   * Gets the maxLength property.
   *
   * @return The maxLength property.
   */
  public Integer getLength() {

    // This value is the maximum number of characters, despite the property name length.
    return this.length;
  }

  /**
   * Sets the maxLength property.
   *
   * @param maxLength The maxLength property.
   */
  public void setLength( final Integer maxLength ) {

    this.length = maxLength;
  }

  /**
   * Flag expressing if the form field needs a value or not.
   *
   * @return <code>Boolean.TRUE</code> if the form field needs to have a value and
   * <code>Boolean.FALSE</code> or <code>null</code> otherwise.
   */
  public Boolean getRequired() {

    // null means the same as false, as the documentation states.
    return this.required;
  }

  /**
   * Flag expressing if the form field needs a value or not.
   *
   * @param required The required flag of the form field.
   *                 <code>Boolean.TRUE</code> if the form field needs to have a value and
   *                 <code>Boolean.FALSE</code> or <code>null</code> otherwise.
   */
  public void setRequired( final Boolean required ) {

    this.required = required;
  }

  /**
   * Getter method for the x position.
   *
   * @return x position.
   */
  public Integer getPositionX() {

    return this.positionX;
  }

  /**
   * Sets the x position.
   *
   * @param x x position.
   */
  public void setPositionX( final Integer x ) {

    this.positionX = x;
  }

  /**
   * Getter method for the y position.
   *
   * @return y position.
   */
  public Integer getPositionY() {

    return this.positionY;
  }

  /**
   * Sets the y position.
   *
   * @param y y position.
   */
  public void setPositionY( final Integer y ) {

    this.positionY = y;
  }

  /**
   * Getter method for the width of this field.
   *
   * @return Width.
   */
  public Integer getWidth() {

    return this.width;
  }

  /**
   * Setter method for the width of this field.
   *
   * @param fieldWidth Width.
   */
  public void setWidth( final Integer fieldWidth ) {

    this.width = fieldWidth;
  }

  /**
   * Getter method for the height of this field.
   *
   * @return Height.
   */
  public Integer getHeight() {

    return this.height;
  }

  /**
   * Setter method for the height of this field.
   *
   * @param fieldHeight Height.
   */
  public void setHeight( final Integer fieldHeight ) {

    this.height = fieldHeight;
  }

  /**
   * The name of the form field.
   *
   * @return The name of the form field.
   */
  public String getName() {

    return this.name;
  }

  /**
   * Sets the name of this form field.
   *
   * @param n The name of the form field.
   */
  public void setName( final String n ) {

    this.name = n;
  }
}
