package welroren.secsignersigg;

/**
 * Positioniert die Meldungszeile und die Buttons nahe dem unteren Fensterrand.
 */
@SuppressWarnings("serial")
public class BottomButtonsLayout extends WizardPanel {

  /**
   * @see welroren.secsignersigg.WizardPanel#onOpen()
   */
  @Override
  public void onOpen() {
      super.onOpen();
      // The message line sits below the buttons. The coordinates are absolute, so this relies on
      // the panel having no layout manager.
      messageLabel.setBounds(15, 505, 450, 16);
      // Next sits at the right edge and Back at the left, both at the same height.
      this.getNextButton().setBounds(536, 467, 74, 18);
      this.getBackButton().setBounds(15, 467, 74, 18);
  }
}
