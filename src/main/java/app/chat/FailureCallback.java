/*
 * Reports a failed call to the client's failure listener with the endpoint and the milliseconds
 * elapsed since its CallTag was created. ChatApiClient.newCallTag builds one per attempt with the
 * generation current at that moment, and invoke adapts the two-argument function form to
 * handleFailure.
 */
package app.chat;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Lambda;

import okhttp3.Call;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public final class FailureCallback extends Lambda implements Function2 {
   public final long generation;
   public final ChatApiClient outer;
   public final Endpoint endpoint;
   public final long startNanos;

   public FailureCallback(long generation, ChatApiClient outer, Endpoint endpoint, long startNanos) {
      super(2);
      this.generation = generation;
      this.outer = outer;
      this.endpoint = endpoint;
      this.startNanos = startNanos;
   }

   public final void handleFailure(Call call, IOException failure) {
      // Nothing is reported for a cancelled call, a call whose generation was bumped by cancelAll
      // since it started, or an interrupted thread.
      if (!call.isCanceled() && this.generation == ChatApiClient.generation(this.outer).get() && !Thread.currentThread().isInterrupted()) {
         // errors thrown by the listener are ignored
         try {
            Function3 listener = ChatApiClient.failureListener(this.outer);
            if (listener != null) {
               listener.invoke(this.endpoint, failure, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos));
            }
         } catch (Throwable ignored) {
         }
      }
   }

   @Override
   public Object invoke(Object call, Object failure) {
      this.handleFailure((Call) call, (IOException) failure);
      return Unit.INSTANCE;
   }
}
