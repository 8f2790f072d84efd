// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
// This is the service side: the live API (and a test) issues user tokens and sends messages here.
package io.agora.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ChatService {
    public static final ChatService INSTANCE = new ChatService();

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<ChatMessage>> histories = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> members = new ConcurrentHashMap<>();
    private final Set<String> destroyed = new CopyOnWriteArraySet<>();
    private long lastTime;

    private ChatService() {
    }

    /** A login token for the user of the app (appKey). */
    public String issueToken(String appKey, String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(appKey + "/" + userId, token);
        return token;
    }

    boolean isValid(String appKey, String userId, String token) {
        return token != null && token.equals(tokens.get(appKey + "/" + userId));
    }

    /** Opens a room (again); its history starts empty. */
    public void openRoom(String roomId) {
        destroyed.remove(roomId);
        histories.putIfAbsent(roomId, Collections.synchronizedList(new ArrayList<>()));
        members.putIfAbsent(roomId, new CopyOnWriteArraySet<>());
    }

    boolean join(String roomId, String userId) {
        if (!histories.containsKey(roomId) || destroyed.contains(roomId)) return false;
        members.get(roomId).add(userId);
        return true;
    }

    void leave(String roomId, String userId) {
        Set<String> in = members.get(roomId);
        if (in != null) in.remove(userId);
    }

    /** Sends to a room: stored in its history and delivered to the other members logged in. */
    public ChatMessage sendToRoom(String roomId, String from, MessageBody body, Map<String, Object> ext) {
        ChatMessage message = new ChatMessage(ChatMessage.ChatType.ChatRoom, from, roomId, body, ext, nextTime());
        List<ChatMessage> history = histories.get(roomId);
        if (history == null) throw new IllegalArgumentException("no room " + roomId);
        history.add(message);
        for (String member : members.get(roomId)) if (!member.equals(from)) ChatClient.deliver(member, message);
        return message;
    }

    /** Sends one-to-one. */
    public ChatMessage sendToUser(String to, String from, MessageBody body, Map<String, Object> ext) {
        ChatMessage message = new ChatMessage(ChatMessage.ChatType.Chat, from, to, body, ext, nextTime());
        ChatClient.deliver(to, message);
        return message;
    }

    /** The user's token is about to expire: the user's client hears it. */
    public void tokenWillExpire(String userId) {
        ChatClient.tokenWillExpire(userId);
    }

    /** The service's clock: every message gets a later time than the one before. */
    private synchronized long nextTime() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    /** Closes a room: its members hear it was destroyed. */
    public void destroyRoom(String roomId) {
        destroyed.add(roomId);
        Set<String> in = members.remove(roomId);
        if (in != null) for (String member : in) ChatClient.roomDestroyed(member, roomId);
    }

    /**
     * A page of the room's history, newest first: at most pageSize messages before the cursor
     * (an index into the history; blank: the end). The next cursor is blank at the oldest.
     */
    CursorResult<ChatMessage> page(String roomId, int pageSize, String cursor) {
        List<ChatMessage> history = histories.getOrDefault(roomId, Collections.emptyList());
        synchronized (history) {
            int end = cursor == null || cursor.isEmpty() ? history.size() : Math.min(Integer.parseInt(cursor), history.size());
            int start = Math.max(0, end - pageSize);
            List<ChatMessage> data = new ArrayList<>();
            for (int i = end - 1; i >= start; i--) data.add(history.get(i));
            return new CursorResult<>(data, start == 0 ? "" : String.valueOf(start));
        }
    }
}
