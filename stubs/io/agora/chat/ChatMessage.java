// Replacement of the Agora Chat SDK and its IM service (not served here): a small working in-process
// service with logins by token, chat rooms, message delivery and history paging. Called members only.
package io.agora.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ChatMessage {
    public enum Direct { SEND, RECEIVE }

    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Type { TXT, IMAGE, CUSTOM, CMD }

    private final String msgId;
    private final long msgTime;
    private final ChatType chatType;
    private final String from;
    private final String to;
    private final MessageBody body;
    private final Map<String, Object> ext;
    Direct direct = Direct.RECEIVE;

    /** A message as the service stores it: sent by from to a user or a room (to). */
    public ChatMessage(ChatType chatType, String from, String to, MessageBody body, Map<String, Object> ext, long msgTime) {
        this(UUID.randomUUID().toString(), chatType, from, to, body, ext, msgTime);
    }

    private ChatMessage(String msgId, ChatType chatType, String from, String to, MessageBody body, Map<String, Object> ext, long msgTime) {
        this.msgId = msgId;
        this.chatType = chatType;
        this.from = from;
        this.to = to;
        this.body = body;
        this.ext = ext == null ? new HashMap<>() : new HashMap<>(ext);
        this.msgTime = msgTime;
    }

    ChatMessage copyFor(String viewer) {
        ChatMessage copy = new ChatMessage(msgId, chatType, from, to, body, ext, msgTime);
        copy.direct = from.equals(viewer) ? Direct.SEND : Direct.RECEIVE;
        return copy;
    }

    public Direct direct() { return direct; }

    public ChatType getChatType() { return chatType; }

    public String getTo() { return to; }

    public String getFrom() { return from; }

    public String conversationId() { return chatType == ChatType.Chat ? (direct == Direct.SEND ? to : from) : to; }

    public String getMsgId() { return msgId; }

    public long getMsgTime() { return msgTime; }

    public Map<String, Object> ext() { return Collections.unmodifiableMap(ext); }

    public MessageBody getBody() { return body; }

    public Type getType() {
        if (body instanceof TextMessageBody) return Type.TXT;
        if (body instanceof ImageMessageBody) return Type.IMAGE;
        return Type.CUSTOM;
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = ext.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }
}
