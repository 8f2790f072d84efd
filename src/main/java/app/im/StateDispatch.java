/*
 * Holds one room state captured at construction and passes it to whichever state callback it is
 * applied to. Reusing an instance delivers the same state every time.
 */
package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands one room state to the state callback. */
public final class StateDispatch implements Function1<Function1<? super ImManager.RoomState, Unit>, Unit> {
    public final ImManager.RoomState state;

    public StateDispatch(ImManager.RoomState state) {
        this.state = state;
    }

    @Override
    public Unit invoke(Function1<? super ImManager.RoomState, Unit> callback) {
        callback.invoke(state);
        return Unit.INSTANCE;
    }
}
