package app.im;

import kotlin.jvm.functions.Function1;

/** How many tasks are inside the gate. */
public final class PendingTaskCount implements Function1<ClosableGate, Integer> {
    public static final PendingTaskCount INSTANCE = new PendingTaskCount();

    @Override
    public Integer invoke(ClosableGate gate) {
        return gate.activeCount;
    }
}
