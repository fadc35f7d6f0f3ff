package app.cancel;

import androidx.core.util.ObjectsCompat;

public class CancellationException extends RuntimeException {
  /**
   * Constructs a <code>CancellationException</code> with no detail message.
   */
  public CancellationException() {
    // Passes null, so the default message is chosen in one place, by the other constructor.
    this(null);
  }

  /**
   * Constructs a <code>CancellationException</code> with the
   * specified detail message.
   *
   * @param message the detail message
   */
  public CancellationException(String message) {
    super(ObjectsCompat.toString(message, "The operation has been canceled."));
  }
}
