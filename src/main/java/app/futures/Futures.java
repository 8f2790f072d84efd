/*
 * Attaches FutureCallback listeners to Guava ListenableFutures. addCallback registers a
 * CallbackRunnable on the given executor. When the future completes, the runnable reads the result
 * through getDone and routes it to exactly one of onSuccess or onFailure.
 */
package app.futures;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class Futures {

  public static <V> void addCallback(
      ListenableFuture<V> listenableFuture, FutureCallback<? super V> callback, Executor executor) {
    Preconditions.checkNotNull(callback);
    listenableFuture.addListener(new CallbackRunnable<>(listenableFuture, callback), executor);
  }

  public static <V> V getDone(Future<V> future) throws ExecutionException {
    // Throws IllegalStateException on an unfinished future instead of waiting. On a done future
    // getUninterruptibly returns at once, and a failed future surfaces as ExecutionException.
    Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }

  public static final class CallbackRunnable<V> implements Runnable {
    public final Future<V> future;
    public final FutureCallback<? super V> callback;

    public CallbackRunnable(Future<V> future, FutureCallback<? super V> callback) {
      this.future = future;
      this.callback = callback;
    }

    @Override
    public void run() {
      // Futures that expose their failure directly skip the full get.
      Throwable failure;
      if (future instanceof InternalFutureFailureAccess
          && (failure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future)) != null) {
        callback.onFailure(failure);
        return;
      }

      final V value;
      try {
        value = getDone(future);
      } catch (ExecutionException e) {
        // The ExecutionException is unwrapped so the callback gets the future's own failure. A
        // cancelled future instead throws CancellationException, which the Throwable branch passes
        // on unchanged.
        callback.onFailure(e.getCause());
        return;
      } catch (Throwable t) {
        callback.onFailure(t);
        return;
      }

      // Called outside the try, so an exception thrown by onSuccess is not also reported to
      // onFailure.
      callback.onSuccess(value);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this).addValue(callback).toString();
    }
  }
}
