/*
 * Tests Futures with SettableFuture: addCallback must pass a set value to onSuccess and a set
 * exception to onFailure, and getDone must throw IllegalStateException for a future not yet done.
 */
package app.futures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FuturesTest {
    @Test
    public void theCallbackHearsTheValueOrTheCause() {
        List<Object> heard = new ArrayList<>();
        FutureCallback<String> callback = new FutureCallback<String>() {
            @Override public void onSuccess(String result) { heard.add(result); }
            @Override public void onFailure(Throwable failure) { heard.add(failure); }
        };
        SettableFuture<String> ok = SettableFuture.create();
        // With the direct executor the callback runs on the thread that completes the future, so
        // heard is filled before the asserts.
        Futures.addCallback(ok, callback, MoreExecutors.directExecutor());
        ok.set("done");
        SettableFuture<String> failed = SettableFuture.create();
        Futures.addCallback(failed, callback, MoreExecutors.directExecutor());
        IllegalStateException cause = new IllegalStateException("boom");
        failed.setException(cause);
        assertEquals("done", heard.get(0));
        assertSame(cause, heard.get(1));
    }

    @Test
    public void getDoneRefusesAPendingFuture() {
        assertThrows(IllegalStateException.class, () -> Futures.getDone(SettableFuture.create()));
    }
}
