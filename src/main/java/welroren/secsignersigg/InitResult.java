package welroren.secsignersigg;

/**
 * Das Ergebnisobjekt, das bei Smartcard Initialisierung gebildet wird.
 */
public class InitResult {
    /**
     * Der Ergebniswert oder null.
     */
    private String resultValue;
    /**
     * true, wenn die Ausfuehrung abgebrochen wurde.
     */
    private boolean canceled;
    /**
     * Das Fehlerobjekt bei Fehlern oder null.
     */
    private InitCanceledException error;

    /**
     * Erzeugt das Ergebnis.
     *
     * @param resultValue Der Ergebniswert oder null.
     * @param error       Das Fehlerobjekt bei Fehlern.
     * @param cancel      true, wenn die Ausfuehrung abgebrochen wurde.
     */
    public InitResult(String resultValue, InitCanceledException error, boolean cancel) {
      this.resultValue = resultValue;
      this.error = error;
      this.canceled = cancel;
    }
  
    /**
     * Liefert den Ergebniswert oder null.
     */
    public String getResultValue() {
      return this.resultValue;
    }
  
    /**
     * Liefert true, wenn die Ausfuehrung abgebrochen wurde.
     */
    protected boolean isCanceled() {
      return this.canceled;
    }
  
    /**
     * Wirft einen eventuellen Fehler weiter.
     *
     * @throws InitCanceledException das gesetzte Fehlerobjekt.
     */
    protected void throwIfError() throws InitCanceledException {
      if (null != this.error) {
        // The stored exception object itself is thrown, so its stack trace shows where it was
        // created.
        throw this.error;
      }
    }
  
  }
