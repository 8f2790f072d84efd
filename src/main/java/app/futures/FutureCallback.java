/*
 * Receives a future's outcome: either its value or its failure.
 */
package app.futures;

public interface FutureCallback<V> {
  void onSuccess(V result);

  void onFailure(Throwable failure);
}
