package welroren.secsignersigg;

/**
 * Shows the state of a card or signing operation to the user: messages, errors, warnings and
 * progress steps, and tells whether the user has canceled.
 */
public interface SignerStatusCallback {

  void showMessage(String message);

  void showError(int type, String message);

  void showWarning(int type, String message);

  void showInfo(int type, String message);

  void showProgress(int step, String message);

  void clearMessages();

  void confirm();

  void cancel();

  void setEvent(Session event);

  boolean isCancelled();
}
