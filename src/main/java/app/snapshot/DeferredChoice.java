/*
 * Runs a prepare step that gets a one-shot answer callback, then reports whether that step
 * rejected. Only the first answer acts: true invokes open, while false sets the rejected flag and
 * invokes reject. Later answers are ignored. The result is read as soon as prepare returns, so it
 * is false only when a rejection arrives synchronously inside prepare. An answer given later, or
 * no answer at all, yields true.
 */
package app.snapshot;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class DeferredChoice {
    public static final boolean awaitPrompt(
        Function1<? super Function1<? super Boolean, Unit>, Unit> prepare,
        Function0<Unit> open,
        Function0<Unit> reject
    ) {
        Intrinsics.checkNotNullParameter(prepare, "prepare");
        Intrinsics.checkNotNullParameter(open, "open");
        Intrinsics.checkNotNullParameter(reject, "reject");
        // Ref holders let the local callback class change these flags after it is created, and let
        // this method read them back.
        Ref.BooleanRef rejected = new Ref.BooleanRef();
        Ref.BooleanRef answered = new Ref.BooleanRef();
        final class OnPrepared extends Lambda<Unit> implements Function1<Boolean, Unit> {
            OnPrepared() {
                super(1);
            }

            public final void handle(boolean accepted) {
                if (answered.element) {
                    return;
                }
                answered.element = true;
                if (accepted) {
                    open.invoke();
                } else {
                    rejected.element = true;
                    reject.invoke();
                }
            }

            @Override
            public Unit invoke(Boolean accepted) {
                this.handle(accepted);
                return Unit.INSTANCE;
            }
        }
        prepare.invoke(new OnPrepared());
        return !rejected.element;
    }
}
