/*
 * Logs the shared chat client out, passing false, and returns the SDK's integer result code to the
 * caller unchanged.
 */
package app.im;

import io.agora.chat.ChatClient;

import kotlin.jvm.functions.Function0;

/** Logs the IM user out; the SDK's code. */
public final class SdkLogoutAction implements Function0<Integer> {
    public final ImManager.SdkGateway gateway;

    public SdkLogoutAction(ImManager.SdkGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public Integer invoke() {
        return ChatClient.getInstance().logout(false);
    }
}
