/*
 * Sets up the chat SDK once: it builds options holding only the app key, initialises the shared
 * client with the manager's application context, and reports the outcome to the login callback.
 */
package app.im;

import io.agora.chat.ChatClient;
import io.agora.chat.ChatOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Initializes the SDK for the app key. */
public final class InitSdkTask implements Function0<Unit> {
    public final String appKey;
    public final RoomController.LoginCallback callback;
    public final ImManager manager;

    public InitSdkTask(String appKey, RoomController.LoginCallback callback, ImManager manager) {
        this.appKey = appKey;
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public Unit invoke() {
        try {
            ChatOptions options = new ChatOptions();
            options.setAppKey(appKey);
            ChatClient.getInstance().init(manager.appContext, options);
            callback.onSuccess();
        } catch (Throwable error) {
            manager.logError("init failed", error);
            // Any throw from building options or from init is logged and reported as code -1 with
            // the throwable's message, which may be null.
            callback.onError(-1, error.getMessage());
        }
        return Unit.INSTANCE;
    }
}
