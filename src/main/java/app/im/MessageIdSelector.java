package app.im;

import io.agora.chat.ChatMessage;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.TextMessageBody;

import kotlin.jvm.functions.Function1;

/** History entries delivered at once: every message that is not a chat (chats are revealed). */
public final class MessageIdSelector implements Function1<ChatMessage, Boolean> {
    public static final MessageIdSelector INSTANCE = new MessageIdSelector();

    @Override
    public Boolean invoke(ChatMessage message) {
        if (message.getBody() instanceof TextMessageBody) return false;
        return !(message.getBody() instanceof CustomMessageBody
                && "chat".equals(((CustomMessageBody) message.getBody()).event()));
    }
}
