package welroren.secsignersigg;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * exception during image-read operations.
 */
public class ImageReadException extends IOException
{
  /** throwables which were the reason for this exception */
  private Throwable cause;

  /** creates empty exception */
  public ImageReadException()
  {
    // empty exception
  }

  /**
   * creates exception with base message.
   */
  public ImageReadException(final String message)
  {
    super(message);
  }

  /**
   * creates exception with base message and cause.
   */
  public ImageReadException(final String message, final Throwable cause)
  {
    super(message);
    // Kept in an own field next to the message-only super constructor, so getCause and the
    // stack-trace output below rely on this field.
    this.cause = cause;
  }

  /**
   * returns cause for this exception or null.
   */
  @Override
  public synchronized Throwable getCause()
  {
    return this.cause;
  }

  /**
   * returns message of this exception, if exception is empty the
   * cause-message is returned if set.
   */
  @Override
  public String getMessage()
  {
    // The own message wins; the cause message is used only when no message was given.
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
    // Prints the cause trace after this one, because the cause is not passed to the superclass.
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
