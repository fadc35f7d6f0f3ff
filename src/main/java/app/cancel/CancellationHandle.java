/*
 * Tracks a one-way cancelled flag and, on cancel2, runs the registered listener and cancels a
 * lazily created platform CancellationSignal outside the lock. The waiting flag marks callbacks in
 * progress, and setCancelListener blocks until it clears, so a listener swap never overlaps a
 * running callback. A listener set after cancellation is called at once.
 */
package app.cancel;

import android.os.Build;
import android.os.CancellationSignal;

public final class CancellationHandle {
  private boolean cancelled;
  private boolean waiting;
  /**
   * Typed as Object so no CancellationSignal type is needed below API 16; it is created only by
   * getCancellationSignal.
   */
  private Object cancellationSignal;
  private CancelListener listener;

  public CancellationHandle() {
  }

  /**
   * Caller must hold this monitor, because wait() releases it while sleeping.
   */
  private void awaitIdle() {
    while (waiting) {
      try {
        wait();
      } catch (InterruptedException ex) {
        // try again
      }
    }
  }

  public void cancel2() {
    CancelListener listenerToCall;
    Object cancellationSignalToCall;
    synchronized (this) {
      if (cancelled) {
        return;
      }
      cancelled = true;
      waiting = true;
      listenerToCall = listener;
      cancellationSignalToCall = cancellationSignal;
    }
    // Callbacks run without the lock; finally clears waiting and wakes threads in awaitIdle even
    // if a callback throws.
    try {
      if (listenerToCall != null) {
        listenerToCall.onCancel();
      }
      if (cancellationSignalToCall != null && Build.VERSION.SDK_INT >= 16) {
        ((CancellationSignal) cancellationSignalToCall).cancel();
      }
    } finally {
      synchronized (this) {
        waiting = false;
        notifyAll();
      }
    }
  }

  public Object getCancellationSignal() {
      if (Build.VERSION.SDK_INT < 16) {
        return null;
      }
      synchronized (this) {
        if (cancellationSignal == null) {
          cancellationSignal = new CancellationSignal();
          // A signal created after cancel2 has already run is cancelled here at once.
          if (cancelled) {
            ((CancellationSignal) cancellationSignal).cancel();
          }
        }
        return cancellationSignal;
      }
    }

  public boolean isCancelled() {
    synchronized (this) {
      return cancelled;
    }
  }

  public void setCancelListener(CancelListener listener) {
    synchronized (this) {
      awaitIdle();
      if (this.listener == listener) {
        return;
      }
      this.listener = listener;
      if (!cancelled || listener == null) {
        return;
      }
    }
    listener.onCancel();
  }

  public void throwIfCancelled() {
    if (isCancelled()) {
      throw new CancellationException();
    }
  }

  public interface CancelListener {
    void onCancel();
  }
}
