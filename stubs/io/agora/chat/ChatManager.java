// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora.chat;

import io.agora.MessageListener;
import io.agora.ValueCallBack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager() {
    }

    public void addMessageListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only chat-room history is served here: any other conversation type gets error 205, unlike
     * the SDK, which also pages one-to-one and group history; the option argument is ignored.
     */
    public void asyncFetchHistoryMessages(String conversationId, Conversation.ConversationType type, int pageSize,
                                          String cursor, FetchMessageOption option,
                                          ValueCallBack<CursorResult<ChatMessage>> callback) {
        ChatClient.callbacks.execute(() -> {
            String user = ChatClient.getInstance().getCurrentUser();
            if (user == null) {
                callback.onError(201, "not logged in");
            } else if (type != Conversation.ConversationType.ChatRoom || pageSize <= 0) {
                callback.onError(205, "invalid request");
            } else {
                CursorResult<ChatMessage> page = ChatService.INSTANCE.page(conversationId, pageSize, cursor);
                List<ChatMessage> data = new java.util.ArrayList<>();
                for (ChatMessage message : page.getData()) data.add(message.copyFor(user));
                callback.onSuccess(new CursorResult<>(data, page.getCursor()));
            }
        });
    }

    void deliver(List<ChatMessage> messages) {
        for (MessageListener listener : listeners) listener.onMessageReceived(messages);
    }
}
