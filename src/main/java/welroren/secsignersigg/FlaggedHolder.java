package welroren.secsignersigg;

/**
 *  Holds a signature request queue together with a cancel flag.
 */
class FlaggedHolder {
  /** The reference to a signature queue. */
  private SignRequestQueue holder;

  /** The flag, if the call should be canceled. */
  private boolean canceled;



  /** Creates a holder for a not canceled signature queue. */
  protected FlaggedHolder(SignRequestQueue holder) {
    // A new holder always starts not canceled.
    this.holder = holder;
  }

  protected SignRequestQueue getHolder() {
    return this.holder;
  }

  /** Marks this action as canceled. */
  protected void cancel() {
    // The flag is only ever set, never cleared.
    this.canceled = true;
  }

  /** Returns true, if this action was canceled. */
  protected boolean isCanceled() {
    return this.canceled;
  }
}
