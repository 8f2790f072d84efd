// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora.chat;

import io.agora.ChatRoomChangeListener;
import io.agora.ValueCallBack;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatRoomManager {
    private final List<ChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> joined = new CopyOnWriteArraySet<>();

    ChatRoomManager() {
    }

    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callback) {
        ChatClient.callbacks.execute(() -> {
            String user = ChatClient.getInstance().getCurrentUser();
            if (user == null) {
                callback.onError(201, "not logged in");
            } else if (!ChatService.INSTANCE.join(roomId, user)) {
                callback.onError(603, "room not found");
            } else {
                joined.add(roomId);
                callback.onSuccess(new ChatRoom(roomId));
            }
        });
    }

    public void leaveChatRoom(String roomId) {
        String user = ChatClient.getInstance().getCurrentUser();
        if (user != null) ChatService.INSTANCE.leave(roomId, user);
        joined.remove(roomId);
    }

    public void addChatRoomChangeListener(ChatRoomChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChatRoomListener(ChatRoomChangeListener listener) {
        listeners.remove(listener);
    }

    void leaveAll(String user) {
        for (String roomId : joined) ChatService.INSTANCE.leave(roomId, user);
        joined.clear();
    }

    void destroyed(String roomId) {
        if (!joined.remove(roomId)) return;
        // The room ID is passed as the room name too, where the SDK gives the room's own name.
        for (ChatRoomChangeListener listener : listeners) listener.onChatRoomDestroyed(roomId, roomId);
    }
}
