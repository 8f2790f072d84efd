/*
 * Adapts the controller's login callback to the SDK's callback type, passing success and each
 * error code and message straight through.
 */
package app.im;

import io.agora.CallBack;

/** The SDK's callback for a controller login callback. */
public final class LoginCallbackWrapper implements CallBack {
    public final RoomController.LoginCallback callback;

    public LoginCallbackWrapper(RoomController.LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        callback.onSuccess();
    }

    @Override
    public void onError(int code, String error) {
        callback.onError(code, error);
    }
}
