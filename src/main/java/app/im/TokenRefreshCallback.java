package app.im;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Calls the app's refresh callback (it fetches new IM credentials). */
public final class TokenRefreshCallback implements Function1<Function0<Unit>, Unit> {
    public static final TokenRefreshCallback INSTANCE = new TokenRefreshCallback();

    @Override
    public Unit invoke(Function0<Unit> callback) {
        callback.invoke();
        return Unit.INSTANCE;
    }
}
