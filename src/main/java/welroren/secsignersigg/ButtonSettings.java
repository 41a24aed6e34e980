package welroren.secsignersigg;

/** The settings, that change the behavior and the appearance of a button.
  *
  */
public interface ButtonSettings {

    /**
     * Applies a style object of type SignerCallback; the setters below change type, default state
     * and signature keys.
     */
    public void setStyle (SignerCallback style);
    /** (Re)sets the button type.
     *
     * @param buttonType the type of the button.
     */
    public void setButtonType (int buttonType);
    /** Sets, whether the button is the default button.
      */
    public void setDefault (boolean value);

    /** Assigns a list of signature keys.
      *
      * @param keys are the values to set.
      */
    public void setItems (SignatureKeyInfo [] keys);

}
