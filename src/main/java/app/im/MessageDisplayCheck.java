/*
 * Predicate over chat messages that leaves the whole decision to the gateway's isDisplayable and
 * returns its answer boxed.
 */
package app.im;

import io.agora.chat.ChatMessage;

import kotlin.jvm.functions.Function1;

/** A chat the room shows. */
public final class MessageDisplayCheck implements Function1<ChatMessage, Boolean> {
    public final ImManager.SdkGateway gateway;

    public MessageDisplayCheck(ImManager.SdkGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public Boolean invoke(ChatMessage message) {
        return gateway.isDisplayable(message);
    }
}
