package welroren.secsignersigg;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * exception in case of wrong image-type specified.
 */
public class UnsupportedImageTypeException extends Exception
{
  /** throwables which were the reason for this exception */
  private Throwable cause;

  /** creates empty exception */
  public UnsupportedImageTypeException()
  {
    // empty exception
  }

  /**
   * creates exception with base message.
   */
  public UnsupportedImageTypeException(final String message)
  {
    super(message);
  }

  /**
   * returns message of this exception, if exception is empty the
   * cause-message is returned if set.
   */
  @Override
  public String getMessage()
  {
    // No constructor sets the cause field, so it stays null and this falls back to the plain
    // message.
    if (super.getMessage() == null)
    {
      if (this.cause != null)
        return this.cause.getMessage();
    }
    return super.getMessage();
  }

  /** sends stack-trace to print-stream. */
  @Override
  public void printStackTrace(final PrintStream out)
  {
    super.printStackTrace(out);
    // Always false here, because the cause field is never assigned; only the own trace gets
    // printed.
    if (this.cause != null)
      this.cause.printStackTrace(out);
  }

  /** sends stack-trace to print-writer. */
  @Override
  public void printStackTrace(final PrintWriter out)
  {
    super.printStackTrace(out);
    if (this.cause != null)
      this.cause.printStackTrace(out);
  }
}
