// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora;

import io.agora.chat.ChatMessage;

import java.util.List;

public interface MessageListener {
    void onMessageReceived(List<ChatMessage> messages);

    default void onCmdMessageReceived(List<ChatMessage> messages) {}
}
