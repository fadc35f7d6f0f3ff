/*
 * Adapts an Android Handler into an Executor, so each task is posted to the handler's queue and
 * runs on its thread.
 */
package app.cancel;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import androidx.core.util.Preconditions;

/**
 * Factory methods for creating instances of {@link java.util.concurrent.Executor} from
 * existing {@link android.os.Handler} instances.
 */
public final class HandlerExecutors {
  public static Executor fromHandler(Handler handler) {
    return new HandlerExecutor(handler);
  }

  private static class HandlerExecutor implements Executor {
    private final Handler handler;

    HandlerExecutor(Handler handler) {
      this.handler = Preconditions.checkNotNull(handler);
    }

    @Override
    public void execute(Runnable r) {
      // Handler.post returns false when its looper is quitting, so the task is rejected with an
      // exception instead of being lost.
      if (!handler.post(Preconditions.checkNotNull(r))) {
        throw new RejectedExecutionException(handler + " is shutting down");
      }
    }
  }
}
