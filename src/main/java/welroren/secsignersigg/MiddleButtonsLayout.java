package welroren.secsignersigg;

/**
 * Positioniert die Schaltknöpfe "Weiter" und "Zurück" auf gleicher Höhe.
 */
@SuppressWarnings("serial")
public class MiddleButtonsLayout extends WizardPanel {

  /**
   * @see welroren.secsignersigg.WizardPanel#onOpen()
   */
  @Override
  public void onOpen() {
      // The superclass runs first so that these fixed bounds override whatever it set.
      super.onOpen();
      // Both buttons share y=382 and differ only in x.
      this.getNextButton().setBounds(406, 382, 74, 18);
      this.getBackButton().setBounds(15, 382, 74, 18);
  }
}
