// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora.chat;

import android.content.Context;

import io.agora.CallBack;
import io.agora.ConnectionListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatClient {
    private static final ChatClient instance = new ChatClient();
    /** SDK callbacks come on this thread, as the SDK's own do. */
    static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "chat-callbacks");
        thread.setDaemon(true);
        return thread;
    });

    private final ChatManager chatManager = new ChatManager();
    private final ChatRoomManager chatroomManager = new ChatRoomManager();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile String appKey;
    private volatile String currentUser;
    private volatile boolean connected;

    public static ChatClient getInstance() {
        return instance;
    }

    /**
     * Only the app key is kept: the context and any other options are ignored, whereas the SDK
     * sets itself up from both.
     */
    public void init(Context context, ChatOptions options) {
        appKey = options.appKey;
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public ChatRoomManager chatroomManager() {
        return chatroomManager;
    }

    /**
     * True only after a login in this process, unlike the SDK, which also reports a login kept
     * from an earlier run.
     */
    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected;
    }

    public void loginWithToken(String userId, String token, CallBack callback) {
        callbacks.execute(() -> {
            if (appKey == null) {
                callback.onError(1, "sdk not initialized");
            } else if (!ChatService.INSTANCE.isValid(appKey, userId, token)) {
                callback.onError(202, "invalid token");
            } else {
                currentUser = userId;
                connected = true;
                callback.onSuccess();
                for (ConnectionListener listener : connectionListeners) listener.onConnected();
            }
        });
    }

    public void renewToken(String token) {
        callbacks.execute(() -> {
            if (currentUser != null && !ChatService.INSTANCE.isValid(appKey, currentUser, token)) {
                for (ConnectionListener listener : connectionListeners) listener.onTokenExpired();
            }
        });
    }

    /**
     * The unbindToken flag is ignored and 0 is returned every time, whereas the SDK unbinds the
     * push token when asked.
     */
    public int logout(boolean unbindToken) {
        String user = currentUser;
        if (user == null) return 0;
        chatroomManager.leaveAll(user);
        currentUser = null;
        connected = false;
        return 0;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    static void deliver(String userId, ChatMessage message) {
        if (!userId.equals(instance.currentUser)) return;
        List<ChatMessage> received = Collections.singletonList(message.copyFor(userId));
        callbacks.execute(() -> instance.chatManager.deliver(received));
    }

    static void tokenWillExpire(String userId) {
        if (!userId.equals(instance.currentUser)) return;
        callbacks.execute(() -> {
            for (ConnectionListener listener : instance.connectionListeners) listener.onTokenWillExpire();
        });
    }

    static void roomDestroyed(String userId, String roomId) {
        if (!userId.equals(instance.currentUser)) return;
        callbacks.execute(() -> instance.chatroomManager.destroyed(roomId));
    }
}
