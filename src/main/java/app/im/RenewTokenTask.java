/*
 * Gives the new token to the shared chat client and reports success as soon as that call returns.
 * Success therefore means the SDK took the call without throwing.
 */
package app.im;

import io.agora.chat.ChatClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Gives the SDK a new token for the signed-in user. */
public final class RenewTokenTask implements Function0<Unit> {
    public final String token;
    public final ImManager.SdkGateway gateway;
    public final RoomController.LoginCallback callback;
    public final ImManager manager;

    public RenewTokenTask(String token, ImManager.SdkGateway gateway, RoomController.LoginCallback callback, ImManager manager) {
        this.token = token;
        this.gateway = gateway;
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public Unit invoke() {
        try {
            ChatClient.getInstance().renewToken(token);
            callback.onSuccess();
        } catch (Throwable error) {
            // A throw is logged through the manager and reported as code -1 with the throwable's
            // message.
            manager.logError("renewToken failed", error);
            callback.onError(-1, error.getMessage());
        }
        return Unit.INSTANCE;
    }
}
