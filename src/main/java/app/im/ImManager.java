/*
 * Connects the Agora chat SDK to app callbacks for one live room at a time. RoomController drives
 * connect, join and token state through the inner SdkGateway, which runs SDK calls through a
 * closable gate and tags each listener registration with a session generation. Incoming chat-room
 * messages must match the current snapshot's joined room (and, for history, its generation), are
 * de-duplicated by id, and are mapped into a raw custom-event map and a legacy map for
 * RoomBindingDispatcher. One-to-one messages are mapped and posted through eventQueue. When a new
 * room is joined, up to 100 history messages are paged in, sorted, planned and replayed with
 * delays, then closed with a history-complete event.
 */
package app.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.agora.ChatRoomChangeListener;
import io.agora.ConnectionListener;
import io.agora.MessageListener;
import io.agora.ValueCallBack;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatManager;
import io.agora.chat.ChatMessage;
import io.agora.chat.Conversation;
import io.agora.chat.CursorResult;
import io.agora.chat.CustomMessageBody;
import io.agora.chat.FetchMessageOption;
import io.agora.chat.ImageMessageBody;
import io.agora.chat.MessageBody;
import io.agora.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImManager {

    /**
     * Empty nested type with no members; the static Companion field below holds its one instance.
     */
    public static final class Companion {
        public Companion() {}
    }

    public static final Companion Companion = new Companion();

    public static final Object lock = new Object();
    public static volatile String currentAccount;
    /**
     * Gates logDebug, logWarn, logMessageDetails and logHistory; logError writes to the log
     * whatever this flag holds.
     */
    public static volatile boolean debugLogging;

    public final Context appContext;
    public final Handler mainHandler;

    public final AtomicBoolean connectFlag;
    /**
     * Ensures the single shared messageListener is attached once by addListener and detached once
     * by removeListeners, however often the connection and room listeners are swapped.
     */
    public final AtomicBoolean messageListenerAttached;
    /**
     * shutdown() flips this with compareAndSet, so a second call returns at once;
     * shutdownWithCallback sets it directly.
     */
    public final AtomicBoolean shutdownFlag;

    /**
     * Keyed by chat-room channel id; markIfNew returning false makes deliverChatRoomMessage drop
     * the message as a duplicate.
     */
    public final MessageDeduplicator seenMessageIds;
    /**
     * Keyed by "currentUser|from|to" for one-to-one custom messages, so one id seen under another
     * signed-in user still counts as new.
     */
    public final MessageDeduplicator seenCustomEventIds;
    /**
     * updateRoomIfChanged decides whether a JOINED snapshot starts a new history fetch.
     */
    public final RoomChangeTracker joinTracker;

    /**
     * Carries the room, one-to-one, custom-event and state callbacks; every setter of those
     * callbacks invalidates this queue.
     */
    public final GenerationalExecutor eventQueue;
    /**
     * Carries only the logout callback, which the token listener also uses to ask for fresh
     * credentials.
     */
    public final GenerationalExecutor callbackQueue;

    /**
     * Callback fields are volatile and read when an event is handled, so a setter changes the
     * target for events handled after it.
     */
    public volatile Function1<? super Map<String, ? extends Object>, Unit> roomMessageCallback;
    public volatile Function1<? super Map<String, ? extends Object>, Unit> imMessageCallback;
    public volatile Function1<? super Map<String, ? extends Object>, Unit> customEventCallback;
    public volatile Function1<? super RoomState, Unit> stateCallback;
    public volatile Function0<Unit> logoutCallback;

    /**
     * SDK adapter that RoomController drives; also used directly here for history fetches, leaving
     * rooms and disposal.
     */
    public final SdkGateway sdkGateway;
    public final RoomBindingDispatcher callbackDispatcher;
    public final SessionLogoutGate logoutGate;
    /**
     * Source of the RoomSnapshot that every delivery check compares against (joined room,
     * generation, user id, status).
     */
    public final RoomController roomController;

    /**
     * One listener instance reused across sessions; incoming SDK message batches enter the class
     * here.
     */
    public final MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessageReceived(List<ChatMessage> messages) {
            // Null or empty batches return before any logging.
            if (messages == null || messages.isEmpty()) return;
            logMessageDetails("onMessageReceived", messages);
            for (ChatMessage message : messages) {
                ChatMessage.Direct dir = message.direct();
                // Outgoing messages (SEND direction) are skipped; only received ones are routed.
                if (dir == ChatMessage.Direct.SEND) continue;
                ChatMessage.ChatType type = message.getChatType();
                // Chat-room messages take the live path (no history channel or generation);
                // one-to-one Chat goes to dispatchMappedMessage; any other chat type is ignored.
                if (type == ChatMessage.ChatType.ChatRoom) {
                    deliverChatRoomMessage(message, null, null, false);
                } else if (type == ChatMessage.ChatType.Chat) {
                    dispatchMappedMessage(message);
                }
            }
        }

        @Override
        public void onCmdMessageReceived(List<ChatMessage> messages) {
            // Command messages are only logged, and only when debugLogging is on.
            logMessageDetails("onCmdMessageReceived", messages);
        }
    };

    /**
     * Builds the queues and collaborators, then registers the RoomController listeners that turn
     * controller events into history fetches and state callbacks.
     */
    public ImManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());

        this.connectFlag = new AtomicBoolean(false);
        this.messageListenerAttached = new AtomicBoolean(false);
        this.shutdownFlag = new AtomicBoolean(false);

        this.seenMessageIds = new MessageDeduplicator();
        this.seenCustomEventIds = new MessageDeduplicator();
        this.joinTracker = new RoomChangeTracker();

        // Posts to the main looper, so both GenerationalExecutors run their work on the main
        // thread.
        Executor mainExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };
        this.eventQueue = new GenerationalExecutor(mainExecutor);
        this.callbackQueue = new GenerationalExecutor(mainExecutor);

        this.sdkGateway = new SdkGateway();
        // The supplier reports the currently joined room and generation, giving the dispatcher the
        // live binding to check each observeRoom call against.
        this.callbackDispatcher = new RoomBindingDispatcher(
                eventQueue,
                new Function0<RoomBindingDispatcher.RoomBinding>() {
                    @Override
                    public RoomBindingDispatcher.RoomBinding invoke() {
                        // roomController is read when the supplier runs rather than when it is
                        // built, which matters because roomController is assigned further down
                        // this constructor.
                        RoomController.RoomSnapshot s = roomController.getSnapshot();
                        return new RoomBindingDispatcher.RoomBinding(
                                s.getJoinedRoomId(),
                                s.getGeneration());
                    }
                });

        // The logout action and the logged-in probe both use sdkGateway; the first executor is a
        // dedicated single thread and the second delivers on the main thread.
        this.logoutGate = new SessionLogoutGate(
                new SdkLogoutAction(sdkGateway),
                new SdkLoggedInProbe(sdkGateway),
                Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "live-im-replacement-logout");
                        // A daemon thread does not keep the process's JVM alive on its own.
                        t.setDaemon(true);
                        return t;
                    }
                }),
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                });

        // Created last, after the gateway, dispatcher and gate it relies on exist.
        this.roomController = new RoomController(sdkGateway, new RoomControllerLog(this));
        roomController.setTokenWillExpireListener(new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean expired) {
                // Both the expired and the about-to-expire case end in the same request below;
                // only the log text differs.
                logDebug(expired
                        ? "token expired; requesting fresh credentials"
                        : "token will expire");
                // Posts TokenRefreshCallback with the current logoutCallback, so the app's logout
                // callback doubles as the request for new credentials.
                callbackQueue.post(logoutCallback, TokenRefreshCallback.INSTANCE);
                return Unit.INSTANCE;
            }
        });
        roomController.setLogoutListener(new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer code) {
                // Terminal logout codes are logged as errors and nothing else happens here.
                logError("terminal IM logout code=" + code.intValue(), null);
                return Unit.INSTANCE;
            }
        });
        roomController.setSnapshotListener(new Function1<RoomController.RoomSnapshot, Unit>() {
            @Override
            public Unit invoke(RoomController.RoomSnapshot snapshot) {
                // History is fetched only when a JOINED snapshot names a room and
                // updateRoomIfChanged reports a change of room or generation, so repeated
                // snapshots for the same join fetch once.
                if (snapshot.getStatus() == RoomController.RoomStatus.JOINED) {
                    String joinedRoomId = snapshot.getJoinedRoomId();
                    if (joinedRoomId != null && joinTracker.updateRoomIfChanged(joinedRoomId, snapshot.getGeneration())) {
                        sdkGateway.fetchHistory(joinedRoomId, snapshot.getGeneration());
                    }
                }
                // Every snapshot, joined or not, is turned into a RoomState and posted to
                // stateCallback.
                final RoomState state = buildRoomState(snapshot);
                eventQueue.post(stateCallback, new StateDispatch(state));
                return Unit.INSTANCE;
            }
        });
    }

    // ── Internal coercion helpers ──────────────────────────────────────────

    public final Integer toIntOrNull(Object value) {
        // Integers pass through; other Numbers are truncated by intValue (3.9 gives 3); strings
        // are trimmed and parsed (" 12 " gives 12, "1.5" gives null); anything else gives null.
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            String text = StringsKt.trim((CharSequence) value).toString();
            return StringsKt.toIntOrNull(text);
        }
        return null;
    }

    /**
     * Same rules as toIntOrNull but widened to long; " 42 " gives 42L and 7.8 gives 7L.
     */
    public final Long toLongOrNull(Object value) {
        if (value instanceof Long) return (Long) value;
        if (value instanceof Integer) return (long) ((Number) value).intValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof String) {
            String text = StringsKt.trim((CharSequence) value).toString();
            return StringsKt.toLongOrNull(text);
        }
        return null;
    }

    // ── Connection lifecycle ───────────────────────────────────────────────

    public final void connect(String appKey, String userId, String token) {
        // All three credentials must be non-blank; otherwise the connect is skipped with a warning
        // and RoomController is not called.
        if (!StringsKt.isBlank((CharSequence) appKey) &&
                !StringsKt.isBlank((CharSequence) userId) &&
                !StringsKt.isBlank((CharSequence) token)) {
            roomController.startConnect(
                    new RoomController.JoinRequest(appKey, userId, token));
        } else {
            logWarn("connect skipped — missing credentials");
        }
    }

    /**
     * Same non-blank check as connect, but a missing credential is skipped without a log line.
     */
    public final void connectDelayed(String appKey, String userId, String token, long delayMs) {
        if (!StringsKt.isBlank((CharSequence) appKey) &&
                !StringsKt.isBlank((CharSequence) userId) &&
                !StringsKt.isBlank((CharSequence) token)) {
            roomController.startConnectDelayed(
                    new RoomController.JoinRequest(appKey, userId, token),
                    delayMs);
        }
    }

    // ── State accessors ────────────────────────────────────────────────────

    public final RoomState getRoomState() {
        // Builds a fresh RoomState from the current snapshot, the same mapping the snapshot
        // listener posts to stateCallback.
        return buildRoomState(roomController.getSnapshot());
    }

    public final String getActiveUserId() {
        // Returns null unless the connection state is CONNECTED, even when the snapshot still
        // holds a user id.
        RoomController.RoomSnapshot joined = roomController.getSnapshot();
        if (joined.getConnectionState() != RoomController.ConnectionState.CONNECTED) {
            return null;
        }
        return joined.getUserId();
    }

    // ── JSON / callback mapping helpers ───────────────────────────────────

    public final JSONObject parseJsonOrEmpty(String text) {
        // Null, blank or malformed text yields an empty object, so callers' optString calls return
        // "" instead of failing.
        if (text == null || StringsKt.isBlank((CharSequence) text)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Clears the message callbacks and the logout callback, then invalidates both queues.
     */
    public final void clearAllCallbacks() {
        clearMessageCallbacks();
        logoutCallback = null;
        callbackQueue.invalidate();
    }

    public final void clearMessageCallbacks() {
        roomMessageCallback = null;
        imMessageCallback = null;
        customEventCallback = null;
        stateCallback = null;
        // Invalidating here covers all four callbacks that travel on eventQueue.
        eventQueue.invalidate();
    }

    /**
     * Chat-room delivery used for live messages (historyGeneration null, historyOnly false) and
     * for history replay (both set, historyOnly true); each message may reach customEventCallback,
     * roomMessageCallback or both.
     */
    public final void deliverChatRoomMessage(ChatMessage message,
                                             String historyChannelId,
                                             Long historyGeneration,
                                             boolean historyOnly) {
        // History passes its channel in; live messages use the recipient, falling back to the
        // conversation id.
        String channelId = historyChannelId != null
                ? historyChannelId
                : (message.getTo() != null ? message.getTo() : message.conversationId());
        if (channelId == null) return;
        RoomController.RoomSnapshot room = roomController.getSnapshot();
        String active = room.getJoinedRoomId();
        // Messages are dropped while no room is joined or when they belong to another room, e.g.
        // joined "r1" and a message for "r2".
        if (active == null) {
            logDebug("drop chat-room message no-active-room=true");
            return;
        }
        if (!Intrinsics.areEqual(active, channelId)) {
            logDebug("drop chat-room message room-mismatch=true");
            return;
        }
        // History fetched for an older join is dropped: a batch tagged generation 3 arriving after
        // the room moved to generation 4 never reaches a callback.
        if (historyGeneration != null && room.getGeneration() != historyGeneration.longValue()) {
            logDebug("drop chat-room history stale-generation=true");
            return;
        }
        // Only live messages are recorded, so a history replay does not mark ids and a later live
        // copy of the same id still passes; live messages without an id all share the key "" in
        // their channel.
        if (!historyOnly) {
            String messageId = message.getMsgId() != null ? message.getMsgId() : "";
            if (!seenMessageIds.markIfNew(channelId, messageId)) {
                logDebug("drop chat-room message duplicate-id=true");
                return;
            }
        }

        // Non-null only for custom bodies; the raw custom-event map goes to customEventCallback,
        // bound to this channel and generation.
        Map<String, Object> custom = buildCustomPayload(
                message,
                "chatroom",
                room.getUserId(),
                historyOnly,
                channelId);
        if (custom != null) {
            callbackDispatcher.observeRoom(
                    channelId,
                    room.getGeneration(),
                    customEventCallback,
                    custom);
        }

        // Null for bodies that are neither text nor custom, for blank text, and for custom events
        // without a legacy mapping; then only the custom callback above may have fired.
        Map<String, Object> legacy = mapLegacyMessage(message);
        if (legacy == null) return;
        // Copied into a mutable map before the routing keys are added, since mapLegacyMessage
        // returns a read-only Map type.
        Map<String, Object> payload = new LinkedHashMap<>(legacy);
        payload.put("channelId", channelId);
        payload.put("messageId", message.getMsgId());
        // isMine compares the sender with the snapshot's user id.
        payload.put("isMine", Intrinsics.areEqual(message.getFrom(), room.getUserId()));
        payload.put("isHistory", historyOnly);
        callbackDispatcher.observeRoom(channelId, room.getGeneration(), roomMessageCallback, payload);
    }

    /**
     * One-to-one delivery: custom bodies first go, de-duplicated, to customEventCallback; toast
     * events stop there, and everything else is mapped to a flat map for imMessageCallback.
     */
    public final void dispatchMappedMessage(ChatMessage message) {
        Map<String, Object> ext = message.ext();
        Map<String, Object> attrs = ext != null ? ext : MapsKt.<String, Object>emptyMap();
        MessageBody body = message.getBody();
        String text;
        int msgType;

        if (body instanceof CustomMessageBody) {
            final String currentUserId = roomController.getSnapshot().getUserId();
            // A null current user or sender turns into the text "null" inside the key; it still
            // separates entries consistently.
            String dedupKey = currentUserId + "|" + message.getFrom() + "|" + message.getTo();
            String messageId = message.getMsgId() != null ? message.getMsgId() : "";
            if (seenCustomEventIds.markIfNew(dedupKey, messageId)) {
                final Map<String, Object> payload = buildCustomPayload(message, "chat", currentUserId, false, null);
                if (payload != null) {
                    // currentUserId is captured now and checked again when the queued task runs.
                    eventQueue.post(customEventCallback, new Function1<Function1<? super Map<String, ? extends Object>, Unit>, Unit>() {
                        @Override
                        public Unit invoke(Function1<? super Map<String, ? extends Object>, Unit> callback) {
                            // Skip delivery if the signed-in user changed meanwhile.
                            if (Intrinsics.areEqual(roomController.getSnapshot().getUserId(), currentUserId)) {
                                callback.invoke(payload);
                            }
                            return Unit.INSTANCE;
                        }
                    });
                }
            }

            Map<String, String> params = ((CustomMessageBody) body).getParams();
            // Toast custom events return here, so they never produce an imMessageCallback entry.
            if (CustomEventPayloads.isToastEvent(params != null ? params : MapsKt.<String, String>emptyMap())) return;
        }

        // msgType comes from ext "msg_type", then "msgType"; a number is truncated to int, a
        // numeric string is parsed ("3" gives 3), a non-numeric string gives 1, and with no key a
        // non-text body gives 2 and a text body 1.
        Object mr = attrs.get("msg_type");
        if (mr == null) {
            mr = attrs.get("msgType");
        }
        if (mr instanceof Number) {
            msgType = ((Number) mr).intValue();
        } else if (mr instanceof String) {
            Integer parsed = StringsKt.toIntOrNull((String) mr);
            if (parsed != null) {
                msgType = parsed.intValue();
            } else {
                msgType = 1;
            }
        } else if (!(body instanceof TextMessageBody)) {
            msgType = 2;
        } else {
            msgType = 1;
        }

        // Text bodies use their trimmed text; images use the remote URL, then the thumbnail URL,
        // then extractText over ext; other bodies use extractText directly.
        if (body instanceof TextMessageBody) {
            String raw = ((TextMessageBody) body).getMessage();
            text = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
            if (text == null) text = "";
        } else if (body instanceof ImageMessageBody) {
            String content = "";
            String remote = ((ImageMessageBody) body).getRemoteUrl();
            String remoteUrl = remote != null ? StringsKt.trim((CharSequence) remote).toString() : null;
            if (remoteUrl == null) remoteUrl = "";
            if (StringsKt.isBlank((CharSequence) remoteUrl)) {
                String thumb = ((ImageMessageBody) body).getThumbnailUrl();
                content = (thumb != null ? StringsKt.trim((CharSequence) thumb).toString() : null);
                if (content == null) content = "";
            } else {
                content = remoteUrl;
            }
            if (StringsKt.isBlank((CharSequence) content)) {
                text = extractText(attrs);
            } else {
                text = content;
            }
        } else {
            text = extractText(attrs);
        }

        // Logs whether URLs and content are present and the ext key names, not the URL values
        // themselves.
        if (body instanceof ImageMessageBody) {
            String remoteUrl = ((ImageMessageBody) body).getRemoteUrl();
            String thumbnailUrl = ((ImageMessageBody) body).getThumbnailUrl();
            String extKeys = CollectionsKt.joinToString(attrs.keySet(), ", ", "", "", -1, "...", null);
            logDebug("private image mapped id=" +
                    message.getMsgId() +
                    " contentPresent=" +
                    !StringsKt.isBlank((CharSequence) text) +
                    " remoteUrlPresent=" +
                    !(remoteUrl == null || StringsKt.isBlank((CharSequence) remoteUrl)) +
                    " thumbnailUrlPresent=" +
                    !(thumbnailUrl == null || StringsKt.isBlank((CharSequence) thumbnailUrl)) +
                    " extKeys=" +
                    extKeys);
        }

        // A missing sender or recipient becomes ""; isMine compares the sender with the current
        // snapshot user.
        String from = message.getFrom() != null ? message.getFrom() : "";
        String to = message.getTo();
        final Map<String, Object> payload = MapsKt.mapOf(
                TuplesKt.to("id", message.getMsgId()),
                TuplesKt.to("fromUserId", from),
                TuplesKt.to("toUserId", to != null ? to : ""),
                TuplesKt.to("content", text),
                TuplesKt.to("msgType", msgType),
                TuplesKt.to("isMine", Intrinsics.areEqual(from, roomController.getSnapshot().getUserId())),
                TuplesKt.to("createdAt", message.getMsgTime())
        );
        // Unlike the custom path above, this post does not recheck the signed-in user when it
        // runs.
        eventQueue.post(imMessageCallback, new Function1<Function1<? super Map<String, ? extends Object>, Unit>, Unit>() {
            @Override
            public Unit invoke(Function1<? super Map<String, ? extends Object>, Unit> callback) {
                callback.invoke(payload);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Sends the history-complete event carrying the replayed chat count, but only if the room is
     * still JOINED with the same room id and generation the history was fetched for.
     */
    public final void pushRoomStatus(String channelId, long generation, int count) {
        RoomController.RoomSnapshot room = roomController.getSnapshot();
        if (room.getStatus() != RoomController.RoomStatus.JOINED ||
                !Intrinsics.areEqual(room.getJoinedRoomId(), channelId) ||
                room.getGeneration() != generation) {
            return;
        }
        // The callback is read once here so the null check and the dispatch use the same value.
        Function1<? super Map<String, ? extends Object>, Unit> callback = roomMessageCallback;
        if (callback != null) {
            callbackDispatcher.observeRoom(
                    channelId,
                    generation,
                    callback,
                    HistoryReplayPlanner.buildHistoryCompleteEvent(channelId, generation, count));
        }
    }

    // ── Room + lifecycle ───────────────────────────────────────────────────

    public final void bindRoom(String roomId, long generation) {
        // Blank room ids are ignored; others are passed to RoomController with the caller's
        // generation.
        if (!StringsKt.isBlank((CharSequence) roomId)) {
            roomController.joinRoom(roomId, generation);
        }
    }

    public final List<String> toStringList(Object value) {
        // Anything other than a JSONArray gives an empty list; JSON nulls and entries blank after
        // trimming are dropped and other values are stringified, so [" a ", "", null, 5] gives
        // ["a", "5"].
        if (!(value instanceof JSONArray arr)) return CollectionsKt.emptyList();
        Iterable<Integer> indices = (Iterable<Integer>) RangesKt.until(0, arr.length());
        List<String> destination = new ArrayList<>();
        for (int index : indices) {
            Object item = arr.opt(index);
            String sv = null;
            if (item != null && !Intrinsics.areEqual(item, JSONObject.NULL)) {
                String candidate = StringsKt.trim((CharSequence) item.toString()).toString();
                if (candidate.length() > 0) sv = candidate;
            }
            if (sv != null) destination.add(sv);
        }
        return destination;
    }

    public final void cancelPendingJoin(long pendingGeneration) {
        // Passes the generation through so RoomController can match it against its pending join.
        roomController.cancelJoin(pendingGeneration);
    }

    // ── Logging ────────────────────────────────────────────────────────────

    public final void logError(String prefix, Throwable error) {
        // Only the throwable's simple class name is appended, not its message or stack trace.
        String errorSuffix = error != null
                ? (" throwableClass=" + error.getClass().getSimpleName())
                : null;
        String message = errorSuffix != null
                ? prefix + errorSuffix
                : prefix;
        Log.e("ImManager", message);
    }

    public final void logDebug(String message) {
        if (debugLogging) {
            Log.i("ImManager", message);
        }
    }

    /**
     * Per-message summary for incoming batches; chat-room messages also log their text, event,
     * params and ext in chunked parts.
     */
    public final void logMessageDetails(String source, List<? extends ChatMessage> messages) {
        if (!debugLogging) return;
        // A null list logs count=0 and then iterates an empty list.
        int messageCount = messages != null ? messages.size() : 0;
        logDebug(source + " count=" + messageCount);
        for (ChatMessage m : (messages != null ? messages : CollectionsKt.<ChatMessage>emptyList())) {
            String body = m.getBody() != null ? m.getBody().getClass().getSimpleName() : null;
            logDebug(source +
                    " id=" +
                    m.getMsgId() +
                    " chatType=" +
                    m.getChatType() +
                    " direction=" +
                    m.direct() +
                    " type=" +
                    m.getType() +
                    " body=" +
                    body +
                    " from=" +
                    m.getFrom() +
                    " to=" +
                    m.getTo());
            if (m.getChatType() == ChatMessage.ChatType.ChatRoom) {
                String messageId = source + " id=" + m.getMsgId();
                MessageBody mb = m.getBody();
                if (mb instanceof TextMessageBody) {
                    logLongValue(messageId, "text", ((TextMessageBody) mb).getMessage());
                } else if (mb instanceof CustomMessageBody) {
                    logLongValue(messageId, "event", ((CustomMessageBody) mb).event());
                    logLongValue(messageId, "params", ((CustomMessageBody) mb).getParams());
                }
                logLongValue(messageId, "attributes", m.ext());
            }
        }
    }

    /**
     * Replaces line breaks with spaces so each part stays on one log line; a 1700-character value
     * logs parts 1/3 and 2/3 of 800 characters and 3/3 of 100.
     */
    public final void logLongValue(String prefix, String name, Object value) {
        String text = (value != null ? value.toString() : null);
        if (text == null) text = "";
        text = StringsKt.replace(StringsKt.replace(text, '\n', ' ', false), '\r', ' ', false);
        // Logcat truncates long lines, so the value is logged in 800-char parts.
        List<String> chunks = StringsKt.chunked(text, 800);
        // An empty value still logs a single "part=1/1" line.
        if (chunks.isEmpty()) chunks = CollectionsKt.listOf("");
        int part = 0;
        for (String chunk : chunks) {
            part++;
            logDebug(prefix + " " + name + " part=" + part + "/" + chunks.size() + " value=" + chunk);
        }
    }

    public final void logWarn(String message) {
        if (debugLogging) {
            Log.w("ImManager", message);
        }
    }

    // ── Custom-event mapping ───────────────────────────────────────────────

    public final Map<String, Object> mapCustomEvent(ChatMessage message, CustomMessageBody body) {
        // Legacy mapping of a custom event: a blank event name gives null, common fields come from
        // the JSON in params "payload", then each known event adds its own fields; unknown events
        // give null.
        String event = body.event();
        if (event == null) event = "";
        if (StringsKt.isBlank((CharSequence) event)) return null;
        Map<String, String> params = body.getParams();
        if (params == null) params = MapsKt.emptyMap();
        // A missing or malformed "payload" param becomes an empty object, so every opt lookup
        // below yields its default.
        JSONObject payload = parseJsonOrEmpty(params.get("payload"));
        String nickname = payload.optString("nickname");
        // Nickname falls back to a fixed user label followed by the payload uid, then to the
        // sender id, then to the label alone.
        if (StringsKt.isBlank((CharSequence) nickname)) {
            Object uid = payload.opt("uid");
            if (uid != null && uid != JSONObject.NULL) {
                nickname = "用户" + uid;
            } else {
                nickname = message.getFrom();
                if (nickname == null) nickname = "用户";
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("customEvent", event);
        result.put("type", event);
        result.put("nickname", nickname);
        result.put("nick", nickname);
        result.put("sender_im_user_id", message.getFrom());
        result.put("senderImUserId", message.getFrom());
        Object uidValue = payload.opt("uid");
        // uid, user_id and session_id are stringified; an absent key or JSON null becomes a Java
        // null.
        uidValue = (uidValue != null) ? (Intrinsics.areEqual(uidValue, JSONObject.NULL) ? null : uidValue) : null;
        String uidStr = uidValue != null ? uidValue.toString() : null;
        result.put("uid", uidStr);
        Object userIdValue = payload.opt("user_id");
        userIdValue = (userIdValue != null) ? (Intrinsics.areEqual(userIdValue, JSONObject.NULL) ? null : userIdValue) : null;
        String userIdStr = userIdValue != null ? userIdValue.toString() : null;
        result.put("user_id", userIdStr);
        Object sessionIdValue = payload.opt("session_id");
        sessionIdValue = (sessionIdValue != null) ? (Intrinsics.areEqual(sessionIdValue, JSONObject.NULL) ? null : sessionIdValue) : null;
        String sessionIdStr = sessionIdValue != null ? sessionIdValue.toString() : null;
        result.put("session_id", sessionIdStr);
        // optString and optBoolean give "" and false for absent keys, so these fields are never
        // null here.
        result.put("room_role", payload.optString("room_role"));
        result.put("is_room_moderator", payload.optBoolean("is_room_moderator"));
        result.put("mute_scope", payload.optString("mute_scope"));
        result.put("role", payload.opt("role"));
        String avatarStr = payload.optString("avatar");
        // A blank avatar is stored as null rather than "".
        result.put("avatar", StringsKt.isBlank((CharSequence) avatarStr) ? null : avatarStr);
        result.put("level", payload.opt("level"));
        Object guardTypeValue = payload.opt("guard_type");
        // The snake_case key wins over the camelCase key only when it is absent; a present JSON
        // null still wins, since opt returns JSONObject.NULL rather than null.
        Object guardTypeResolved = guardTypeValue != null ? guardTypeValue : payload.opt("guardType");
        result.put("guard_type", guardTypeResolved);
        // The same resolved value is published under both key spellings.
        result.put("guardType", result.get("guard_type"));
        Object displayIdValue = payload.opt("display_id");
        Object displayIdResolved = displayIdValue != null ? displayIdValue : payload.opt("displayId");
        result.put("display_id", displayIdResolved);
        Object roomIdValue = params.get("room_id");
        // room_id is taken from the message params first and from the payload second.
        Object roomIdResolved = roomIdValue != null ? roomIdValue : payload.opt("room_id");
        result.put("room_id", roomIdResolved);
        // call_id is added only when the payload has that key.
        if (payload.has("call_id")) {
            result.put("call_id", payload.optString("call_id"));
        }

        // Events that fall through the switch get no legacy map; buildCustomPayload still carries
        // them to customEventCallback.
        switch (event) {
            case "follow": {
                // Follow events carry a fixed content text.
                result.put("content", "关注了主播");
                return result;
            }
            case "ticket": {
                result.put("order_id", payload.opt("order_id"));
                result.put("show_id", payload.opt("show_id"));
                result.put("theme", payload.optString("theme"));
                result.put("price", payload.opt("price"));
                result.put("buyer_count", payload.opt("buyer_count"));
                result.put("buyer_avatars", toStringList(payload.opt("buyer_avatars")));
                String ticketContent = payload.optString("content");
                // Ticket content falls back to a fixed text when the payload content is blank.
                result.put("content", StringsKt.isBlank((CharSequence) ticketContent) ? "购买了门票" : ticketContent);
                return result;
            }
            case "unmute":
            case "kick":
            case "mute": {
                // For moderation events uid is replaced by a Long when it parses ("42" gives 42L);
                // otherwise the raw payload value is kept, overriding the string set above.
                Long uidLong = toLongOrNull(payload.opt("uid"));
                result.put("uid", uidLong != null ? (Object) uidLong : payload.opt("uid"));
                return result;
            }
            case "room_moderation_changed": {
                result.put("action_id", payload.optString("action_id"));
                result.put("action", payload.optString("action"));
                return result;
            }
            case "program": {
                String name = payload.optString("name");
                // program_name falls back to a fixed label while name keeps the raw, possibly
                // empty, value.
                result.put("program_name", StringsKt.isBlank((CharSequence) name) ? "节目" : name);
                result.put("name", name);
                result.put("program_id", payload.opt("program_id"));
                Integer duration = toIntOrNull(payload.opt("duration"));
                // Duration comes from "duration", then "duration_sec", and defaults to 5 when
                // neither parses.
                if (duration == null) duration = toIntOrNull(payload.opt("duration_sec"));
                int durationResolved = duration != null ? duration.intValue() : 5;
                result.put("duration", durationResolved);
                return result;
            }
            case "exp": {
                result.put("exp", payload.opt("exp"));
                return result;
            }
            case "chat": {
                String content = StringsKt.trim((CharSequence) payload.optString("content")).toString();
                // Chat events with blank content return null, so the legacy callback gets nothing
                // for them.
                if (content.length() == 0) return null;
                result.put("content", content);
                return result;
            }
            case "gift": {
                result.put("gift_id", payload.opt("gift_id"));
                // First non-blank gift name from the payload, then from the message params.
                String giftName = null;
                // Gift name is the first non-blank of "gift_name" and "giftName" in the payload,
                // then the same two keys in params, else "".
                Iterator giftNames = SequencesKt.map(
                        CollectionsKt.asSequence(CollectionsKt.listOf(new String[]{"gift_name", "giftName"})),
                        new GiftNameFromJson(payload)).iterator();
                while (giftNames.hasNext()) {
                    String candidate = (String) giftNames.next();
                    if (!StringsKt.isBlank((CharSequence) candidate)) {
                        giftName = candidate;
                        break;
                    }
                }
                if (giftName == null) giftName = "";
                if (StringsKt.isBlank((CharSequence) giftName)) {
                    giftName = null;
                    Iterator paramNames = SequencesKt.map(
                            CollectionsKt.asSequence(CollectionsKt.listOf(new String[]{"gift_name", "giftName"})),
                            new GiftNameFromParams(params)).iterator();
                    while (paramNames.hasNext()) {
                        String candidate = (String) paramNames.next();
                        if (!StringsKt.isBlank((CharSequence) candidate)) {
                            giftName = candidate;
                            break;
                        }
                    }
                    if (giftName == null) giftName = "";
                }
                result.put("gift_name", giftName);
                result.put("giftName", giftName);
                Integer countVal = toIntOrNull(payload.opt("count"));
                // A missing or unparseable count defaults to 1.
                result.put("count", countVal != null ? countVal.intValue() : 1);
                result.put("full_screen", payload.optBoolean("full_screen"));
                String giftIcon = null;
                // Icon is the first non-blank of "gift_icon", "icon", "icon_url", else "".
                Iterator icons = SequencesKt.map(
                        CollectionsKt.asSequence(CollectionsKt.listOf(new String[]{"gift_icon", "icon", "icon_url"})),
                        new GiftIconFromJson(payload)).iterator();
                while (icons.hasNext()) {
                    String candidate = (String) icons.next();
                    if (!StringsKt.isBlank((CharSequence) candidate)) {
                        giftIcon = candidate;
                        break;
                    }
                }
                if (giftIcon == null) giftIcon = "";
                result.put("gift_icon", giftIcon);
                String animationUrl = null;
                // Animation URL is the first non-blank of the six listed keys in that order, else
                // "".
                Iterator urls = SequencesKt.map(
                        CollectionsKt.asSequence(CollectionsKt.listOf(new String[]{"svga_url", "mp4_url", "vap_url", "animation_url", "effect_url", "url"})),
                        new GiftUrlFromJson(payload)).iterator();
                while (urls.hasNext()) {
                    String candidate = (String) urls.next();
                    if (!StringsKt.isBlank((CharSequence) candidate)) {
                        animationUrl = candidate;
                        break;
                    }
                }
                if (animationUrl == null) animationUrl = "";
                result.put("animationUrl", animationUrl);
                result.put("content", "送出");
                return result;
            }
            case "like": {
                Integer likeCount = toIntOrNull(payload.opt("count"));
                // Like count defaults to 1 when absent or unparseable.
                result.put("count", likeCount != null ? likeCount.intValue() : 1);
                return result;
            }
            case "enter": {
                result.put("content", "来了");
                result.put("online", payload.opt("online"));
                return result;
            }
            case "guard": {
                // The payload key "renewed" is published as "renew".
                result.put("renew", payload.optBoolean("renewed"));
                return result;
            }
            default:
                break;
        }
        // Reached for unknown events; returning null leaves them on the raw custom-event channel
        // only.
        logDebug("custom event has no legacy mapping; raw channel only");
        return null;
    }

    /**
     * Returns null for non-custom bodies; for custom ones, null strings are replaced with ""
     * before CustomEventPayloads builds the map, which callers still null-check.
     */
    public final Map<String, Object> buildCustomPayload(ChatMessage message,
                                                        String source,
                                                        String currentUserId,
                                                        boolean historyOnly,
                                                        String roomId) {
        MessageBody body = message.getBody();
        CustomMessageBody custom = (body instanceof CustomMessageBody) ? (CustomMessageBody) body : null;
        if (custom == null) return null;
        String eventName = custom.event();
        Map<String, String> params = custom.getParams();
        return CustomEventPayloads.buildCustomEventPayload(
                eventName != null ? eventName : "",
                params != null ? params : MapsKt.<String, String>emptyMap(),
                message.getMsgId() != null ? message.getMsgId() : "",
                source,
                message.getFrom() != null ? message.getFrom() : "",
                message.getTo() != null ? message.getTo() : "",
                currentUserId,
                message.getMsgTime(),
                historyOnly,
                roomId);
    }

    /**
     * Custom bodies go to mapCustomEvent; text bodies become a "chat" map shaped like the custom
     * chat event; every other body type gives null.
     */
    public final Map<String, Object> mapLegacyMessage(ChatMessage message) {
        MessageBody body = message.getBody();
        if (body instanceof CustomMessageBody) {
            return mapCustomEvent(message, (CustomMessageBody) body);
        } else if (!(body instanceof TextMessageBody)) {
            return null;
        } else {
            String raw = ((TextMessageBody) body).getMessage();
            String trimmed = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
            if (trimmed == null) trimmed = "";
            // Text that is blank after trimming gives null, so no legacy callback fires for it.
            if (trimmed.length() == 0) return null;
            // Nickname comes from the "nickname" attribute, then the sender id, then a fixed user
            // label.
            String nickname = message.getStringAttribute("nickname", "");
            if (StringsKt.isBlank((CharSequence) nickname)) {
                String from = message.getFrom();
                nickname = (from != null) ? from : "用户";
            }
            Map<String, Object> ext = message.ext();
            if (ext == null) ext = MapsKt.emptyMap();
            // uid comes from ext "uid", then "user_id", stringified; both absent gives null.
            Object uidValue = ext.get("uid");
            if (uidValue == null) {
                uidValue = ext.get("user_id");
            }
            String uidStr = uidValue != null ? uidValue.toString() : null;
            return MapsKt.mapOf(
                TuplesKt.to("uid", uidStr),
                TuplesKt.to("room_role", ext.get("room_role")),
                TuplesKt.to("is_room_moderator", ext.get("is_room_moderator")),
                TuplesKt.to("level", ext.get("level")),
                TuplesKt.to("customEvent", "chat"),
                TuplesKt.to("type", "chat"),
                TuplesKt.to("nickname", nickname),
                TuplesKt.to("content", trimmed)
            );
        }
    }

    // ── Final shutdown ─────────────────────────────────────────────────────

    public final void shutdown() {
        // The compare-and-set lets only the first call proceed; callbacks are cleared before the
        // controller, the gateway (gate closed, listeners removed) and the logout gate are shut
        // down.
        if (!shutdownFlag.compareAndSet(false, true)) return;
        clearAllCallbacks();
        roomController.shutdown();
        sdkGateway.dispose();
        logoutGate.shutdown();
    }

    public final String extractText(Map<String, ? extends Object> attributes) {
        // First non-blank of "content", "url" and "image_url", each trimmed; {content: " ", url: "
        // u1 "} gives "u1", and no usable key gives "".
        Object contentValue = attributes.get("content");
        String contentStr = contentValue != null ? contentValue.toString() : null;
        String value = contentStr != null ? StringsKt.trim((CharSequence) contentStr).toString() : null;
        if (value == null) value = "";
        if (StringsKt.isBlank((CharSequence) value)) {
            Object urlValue = attributes.get("url");
            String urlStr = urlValue != null ? urlValue.toString() : null;
            value = urlStr != null ? StringsKt.trim((CharSequence) urlStr).toString() : null;
            if (value == null) value = "";
        }
        if (StringsKt.isBlank((CharSequence) value)) {
            Object imageValue = attributes.get("image_url");
            String imageStr = imageValue != null ? imageValue.toString() : null;
            value = imageStr != null ? StringsKt.trim((CharSequence) imageStr).toString() : null;
            if (value == null) value = "";
        }
        return value;
    }

    public final void renewConnection() {
        roomController.renewConnection();
    }

    public final void updateToken(String token) {
        // Blank tokens are ignored.
        if (!StringsKt.isBlank((CharSequence) token)) {
            roomController.updateToken(token);
        }
    }

    public final void setAutoReconnect(boolean enabled) {
        roomController.setAutoReconnect(enabled);
    }

    // ── Callback registration ──────────────────────────────────────────────

    public final void setCustomEventCallback(Function1<? super Map<String, ? extends Object>, Unit> callback) {
        // Each setter replaces its callback and invalidates the queue that carries it.
        customEventCallback = callback;
        eventQueue.invalidate();
    }

    public final void setLogoutCallback(Function0<Unit> callback) {
        logoutCallback = callback;
        callbackQueue.invalidate();
    }

    public final void setEventCallback(Function1<? super Map<String, ? extends Object>, Unit> callback) {
        imMessageCallback = callback;
        eventQueue.invalidate();
    }

    public final void setMessageCallback(Function1<? super Map<String, ? extends Object>, Unit> callback) {
        roomMessageCallback = callback;
        eventQueue.invalidate();
    }

    public final void setStateCallback(Function1<? super RoomState, Unit> callback) {
        stateCallback = callback;
        eventQueue.invalidate();
    }

    // ── Replacement logout + shutdown ──────────────────────────────────────

    public final void shutdownWithCallback(Function1<? super ShutdownResult, Unit> onComplete) {
        // Sets shutdownFlag, so a later shutdown() leaves the logout probe running. Leaves both the joined and the desired room, with
        // nulls dropped and a shared id left once. The leave requests must come before dispose,
        // which closes the queue that leaveRoom submits to. The final outcome arrives through
        // logoutGate.
        shutdownFlag.set(true);
        clearAllCallbacks();
        RoomController.RoomSnapshot snapshot = roomController.getSnapshot();
        Set<String> ids = SetsKt.setOfNotNull(new String[]{
                snapshot.getJoinedRoomId(),
                snapshot.getDesiredRoomId()});
        SdkGateway gateway = sdkGateway;
        for (String channelId : ids) {
            gateway.leaveRoom(channelId);
        }
        sdkGateway.dispose();
        // Here the controller is shut down after dispose, the reverse of the order in shutdown().
        roomController.shutdown();
        logoutGate.requestOutcome(new SdkShutdownCallback(onComplete));
    }

    public final RoomState buildRoomState(RoomController.RoomSnapshot snapshot) {
        // Enum names are lowercased with the root locale, e.g. CONNECTED gives "connected"; a null
        // error kind stays null.
        String account = snapshot.getConnectionState().name().toLowerCase(Locale.ROOT);
        String room = snapshot.getStatus().name().toLowerCase(Locale.ROOT);

        String userId = snapshot.getUserId();
        String desiredRoomId = snapshot.getDesiredRoomId();
        String joinedRoomId = snapshot.getJoinedRoomId();
        Integer errorCode = snapshot.getErrorCode();

        RoomController.ErrorKind errorKind = snapshot.getErrorKind();
        String errorKindStr = null;
        if (errorKind != null) {
            errorKindStr = errorKind.name().toLowerCase(Locale.ROOT);
        }

        return new RoomState(
                account, room, userId, desiredRoomId, joinedRoomId,
                errorCode, errorKindStr, snapshot.isRecoverable());
    }

    /**
     * Immutable view of a RoomSnapshot for the state callback; equality and hash cover all eight
     * fields.
     */
    public static final class RoomState {
        public final String account;
        public final String room;
        public final String userId;
        public final String desiredRoomId;
        public final String joinedRoomId;
        public final Integer errorCode;
        public final String errorKind;
        public final boolean recoverable;

        public RoomState(String account, String room, String userId,
                          String desiredRoomId, String joinedRoomId,
                          Integer errorCode, String errorKind, boolean recoverable) {
            this.account = account;
            this.room = room;
            this.userId = userId;
            this.desiredRoomId = desiredRoomId;
            this.joinedRoomId = joinedRoomId;
            this.errorCode = errorCode;
            this.errorKind = errorKind;
            this.recoverable = recoverable;
        }

        public final String getAccount() { return account; }
        public final String getDesiredRoomId() { return desiredRoomId; }
        public final Integer getErrorCode() { return errorCode; }
        public final String getErrorKind() { return errorKind; }
        public final String getJoinedRoomId() { return joinedRoomId; }
        public final boolean isRecoverable() { return recoverable; }
        public final String getRoom() { return room; }
        public final String getUserId() { return userId; }

        @Override
        public String toString() {
            return "State(" +
                    "account=" + account + ", room=" + room + ", userId=" + userId +
                    ", desiredRoomId=" + desiredRoomId + ", joinedRoomId=" + joinedRoomId +
                    ", errorCode=" + errorCode + ", errorKind=" + errorKind +
                    ", recoverable=" + recoverable + ")";
        }

        @Override
        public int hashCode() {
            // account and room are hashed without null checks; buildRoomState fills them from enum
            // names.
            int result = account.hashCode();
            result = result * 31 + room.hashCode();
            result = result * 31 + (userId != null ? userId.hashCode() : 0);
            result = result * 31 + (desiredRoomId != null ? desiredRoomId.hashCode() : 0);
            result = result * 31 + (joinedRoomId != null ? joinedRoomId.hashCode() : 0);
            result = result * 31 + (errorCode != null ? errorCode.hashCode() : 0);
            result = result * 31 + (errorKind != null ? errorKind.hashCode() : 0);
            result = result * 31 + Boolean.hashCode(recoverable);
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RoomState)) return false;
            RoomState peer = (RoomState) other;
            if (!Intrinsics.areEqual(account, peer.account)) return false;
            if (!Intrinsics.areEqual(room, peer.room)) return false;
            if (!Intrinsics.areEqual(userId, peer.userId)) return false;
            if (!Intrinsics.areEqual(desiredRoomId, peer.desiredRoomId)) return false;
            if (!Intrinsics.areEqual(joinedRoomId, peer.joinedRoomId)) return false;
            if (!Intrinsics.areEqual(errorCode, peer.errorCode)) return false;
            if (!Intrinsics.areEqual(errorKind, peer.errorKind)) return false;
            return recoverable == peer.recoverable;
        }
    }

    /**
     * Outcome passed to shutdownWithCallback's listener through logoutGate.
     */
    public static final class ShutdownResult {
        public final boolean success;
        public final int logoutCode;
        public final boolean stillLoggedIn;

        public ShutdownResult(boolean success, int logoutCode, boolean stillLoggedIn) {
            this.success = success;
            this.logoutCode = logoutCode;
            this.stillLoggedIn = stillLoggedIn;
        }

        public final int getLogoutCode() { return logoutCode; }
        public final boolean isStillLoggedIn() { return stillLoggedIn; }
        public final boolean isSuccess() { return success; }

        /** Final: the user is signed out; nothing more can change it. */
        public final boolean isTerminal() { return success || !stillLoggedIn; }

        @Override
        public String toString() {
            return "ReplacementShutdownResult(success=" + success +
                    ", logoutCode=" + logoutCode + ", stillLoggedIn=" + stillLoggedIn + ")";
        }

        @Override
        public int hashCode() {
            // Hash and equality cover all three fields, so results differing only in logoutCode
            // are unequal.
            int result = Boolean.hashCode(success);
            result = result * 31 + Integer.hashCode(logoutCode);
            result = result * 31 + Boolean.hashCode(stillLoggedIn);
            return result;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ShutdownResult)) return false;
            ShutdownResult peer = (ShutdownResult) other;
            if (success != peer.success) return false;
            if (logoutCode != peer.logoutCode) return false;
            return stillLoggedIn == peer.stillLoggedIn;
        }
    }

    /**
     * RoomController's SDK port: SDK work goes through serialQueue, and listener callbacks forward
     * only while their captured generation matches sessionGeneration.
     */
    public final class SdkGateway implements RoomController.ImSdk {
        /**
         * Bumped by addListener and removeListeners; listeners compare their captured value with
         * it before forwarding.
         */
        public volatile long sessionGeneration;

        /**
         * Kept so removeListeners can unregister the current registration.
         */
        public ConnectionListener connectionListener;

        public ChatRoomChangeListener chatRoomListener;

        /**
         * Set first in dispose and checked by history paging, page callbacks and delayed replays
         * so work already under way stops delivering.
         */
        public final AtomicBoolean disposed = new AtomicBoolean(false);

        /**
         * A null from tryRun is treated throughout as the gate being closed, and callers report -1
         * or log a skip.
         */
        public final ClosableGate serialQueue = new ClosableGate(null, null);

        public final void dispose() {
            // The flag is set before the gate closes, so page callbacks already in flight see it
            // and return.
            disposed.set(true);
            serialQueue.close();
            removeListeners();
        }

        /**
         * Runs the first page request on serialQueue; later pages follow from SDK callbacks
         * through fetchPageRequest.
         */
        public final void fetchHistory(String roomId, long generation) {
            if (serialQueue.tryRun(new Function0<Object>() {
                @Override
                public Object invoke() {
                    try {
                        FetchMessageOption option = new FetchMessageOption();
                        option.setDirection(Conversation.SearchDirection.UP);
                        // Fetches pages upward without saving them to the local store.
                        option.setIsSave(false);
                        // Starts with an empty cursor, no messages and no seen cursors; these
                        // three accumulate across the recursive page calls.
                        fetchPageRequest(roomId, generation, option, "", new ArrayList<>(), new LinkedHashSet<>());
                        return Unit.INSTANCE;
                    } catch (Throwable error) {
                        logError("asyncFetchHistoryMessages throw room=" + roomId, error);
                        // A synchronous failure still posts a completion event with count 0, so
                        // the room sees history as finished.
                        return mainHandler.post(() -> pushRoomStatus(roomId, generation, 0));
                    }
                }
            }) == null) {
                logWarn("historyMessages skipped room=" + roomId + " disposed=true");
            }
        }

        /**
         * One page step: stops on a repeated cursor or at 100 collected, otherwise requests up to
         * 50 more and recurses from the callback while the planner allows; every stop hands the
         * collected list to processHistoryPage.
         */
        public final void fetchPageRequest(String channelId, long generation, FetchMessageOption options, String cursor, List<ChatMessage> messages, Set<String> seenCursors) {
            if (disposed.get()) {
                return;
            }
            // The first call records the empty cursor, so a later empty next cursor counts as a
            // repeat and ends paging.
            if (!seenCursors.add(cursor)) {
                logWarn("historyMessages stopped room=" + channelId + " repeatedCursor=true collected=" + messages.size());
                processHistoryPage(channelId, generation, messages);
                return;
            }
            // Caps the total at 100: pages of 50 then 50 when full pages arrive; with 80 collected
            // the next page asks for 20, and at 100 it finishes.
            int pageSize = Math.min(50, 100 - messages.size());
            if (pageSize <= 0) {
                processHistoryPage(channelId, generation, messages);
                return;
            }
            logDebug("historyMessages request room=" + channelId + " pageSize=" + pageSize + " page=" + seenCursors.size() + " collected=" + messages.size() + " cursorPresent=" + (!StringsKt.isBlank((CharSequence) cursor)));
            try {
                ChatManager manager = ChatClient.getInstance().chatManager();
                manager.asyncFetchHistoryMessages(channelId, Conversation.ConversationType.ChatRoom, pageSize, cursor, options, new ValueCallBack<CursorResult<ChatMessage>>() {
                    @Override
                    public void onSuccess(CursorResult<ChatMessage> result) {
                        if (disposed.get()) return;
                        List<ChatMessage> data = result != null ? result.getData() : null;
                        if (data == null) data = CollectionsKt.emptyList();
                        messages.addAll(data);
                        String nextCursor = result != null ? result.getCursor() : null;
                        if (nextCursor == null) nextCursor = "";
                        int count = 0;
                        // The displayable count covers every message collected so far, not just
                        // this page.
                        for (ChatMessage chatMessage : messages) {
                            if (isDisplayable(chatMessage)) {
                                count++;
                            }
                        }
                        logDebug("historyMessages pageSuccess room=" + channelId + " page=" + seenCursors.size() + " received=" + data.size() + " collected=" + messages.size() + " chatCount=" + count + " hasNext=" + !StringsKt.isBlank((CharSequence) nextCursor));
                        // Paging continues only while isWithinLimits accepts the displayable
                        // count, the collected size and whether a next cursor exists, with 5 and
                        // 100 as the limits.
                        if (HistoryReplayPlanner.isWithinLimits(
                                count,
                                messages.size(),
                                !StringsKt.isBlank((CharSequence) nextCursor),
                                5,
                                100)) {
                            fetchPageRequest(channelId, generation, options, nextCursor, messages, seenCursors);
                        } else {
                            processHistoryPage(channelId, generation, messages);
                        }
                    }

                    @Override
                    public void onError(int code, String description) {
                        // A failed page still replays whatever earlier pages collected.
                        if (disposed.get()) return;
                        logWarn("historyMessages pageFailed room=" + channelId + " page=" + seenCursors.size() + " collected=" + messages.size() + " code=" + code + " message=" + (description != null ? description : ""));
                        processHistoryPage(channelId, generation, messages);
                    }
                });
            } catch (Throwable throwable) {
                logError("asyncFetchHistoryMessages throw room=" + channelId + " page=" + seenCursors.size(), throwable);
                processHistoryPage(channelId, generation, messages);
            }
        }

        /**
         * Counts as displayable: text with non-blank content, or a custom "chat" event whose
         * payload JSON has non-blank "content"; every other body does not.
         */
        public final boolean isDisplayable(ChatMessage message) {
            MessageBody body = message.getBody();
            if (body instanceof TextMessageBody) {
                String text = ((TextMessageBody) body).getMessage();
                return text != null && !StringsKt.isBlank((CharSequence) text);
            }
            if (body instanceof CustomMessageBody) {
                CustomMessageBody custom = (CustomMessageBody) body;
                if (!Intrinsics.areEqual(custom.event(), "chat")) return false;
                Map<String, String> params = custom.getParams();
                String payload = params != null ? params.get("payload") : null;
                String content = parseJsonOrEmpty(payload).optString("content");
                return !StringsKt.isBlank((CharSequence) content);
            }
            return false;
        }

        /**
         * True when the SDK reports an earlier login, or otherwise when it holds a non-blank
         * current user.
         */
        public final boolean hasLoggedInUser() {
            ChatClient client = ChatClient.getInstance();
            if (!client.isLoggedInBefore()) {
                String currentUser = client.getCurrentUser();
                if (currentUser == null || StringsKt.isBlank((CharSequence) currentUser)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Debug-only dump of the sorted history, one line per message with values cut to 2500
         * characters.
         */
        public final void logHistory(String channel, List<? extends ChatMessage> messages) {
            if (!debugLogging) {
                return;
            }
            logDebug("historyMessages room=" + channel + " fetched=" + messages.size() + " requested=100");
            int index = 0;
            for (ChatMessage message : messages) {
                int indexValue = index++;
                ChatMessage chatMessage = message;
                MessageBody body = chatMessage.getBody();
                String contentSummary;
                if (body instanceof TextMessageBody) {
                    contentSummary = "text=" + stringifyValue(((TextMessageBody) body).getMessage());
                } else if (body instanceof CustomMessageBody) {
                    CustomMessageBody custom = (CustomMessageBody) body;
                    contentSummary = "event=" + stringifyValue(custom.event()) + " params=" + stringifyValue(custom.getParams());
                } else {
                    String typeName = chatMessage.getBody() != null ? chatMessage.getBody().getClass().getSimpleName() : null;
                    contentSummary = "body=" + (typeName != null ? typeName : "");
                }
                String messageId = chatMessage.getMsgId() != null ? chatMessage.getMsgId() : "";
                String from = chatMessage.getFrom() != null ? chatMessage.getFrom() : "";
                String to = chatMessage.getTo() != null ? chatMessage.getTo() : "";
                logDebug("historyMessage index=" + indexValue + " id=" + messageId + " timestamp=" + chatMessage.getMsgTime() + " from=" + from + " to=" + to + " sdkType=" + chatMessage.getType() + " " + contentSummary + " attributes=" + stringifyValue(chatMessage.ext()));
            }
        }

        public final int pendingTaskCount() {
            // Reads the count while holding the gate's lock via runLocked.
            return ((Number) serialQueue.runLocked(PendingTaskCount.INSTANCE)).intValue();
        }

        /**
         * Logs out through the gate; SDK errors are swallowed and nothing runs once the gate is
         * closed.
         */
        @Override
        public void logout() {
            serialQueue.tryRun(new Function0<Object>() {
                @Override
                public Object invoke() {
                    try {
                        return ChatClient.getInstance().logout(false);
                    } catch (Throwable ignored) {
                        return Unit.INSTANCE;
                    }
                }
            });
        }

        /**
         * If the gate is closed the callback gets onError(-1, null) at once, so RoomController
         * still receives an answer.
         */
        @Override
        public void refreshLogin(String token, RoomController.LoginCallback callback) {
            if ((Unit) serialQueue.tryRun(new RenewTokenTask(token, this, callback, ImManager.this)) == null) {
                callback.onError(-1, null);
            }
        }

        @Override
        public void releaseListeners() {
            this.removeListeners();
        }

        /**
         * True only when the SDK's current user equals userId and the client is connected; any SDK
         * exception gives false.
         */
        @Override
        public boolean isLoggedInAs(String userId) {
            ChatClient client = ChatClient.getInstance();
            try {
                return Intrinsics.areEqual(client.getCurrentUser(), userId) && client.isConnected();
            } catch (Throwable e) {
                return false;
            }
        }

        @Override
        public void joinRoom(String roomId, RoomController.LoginCallback callback) {
            // Same closed-gate reply as refreshLogin: onError(-1, null).
            if ((Unit) serialQueue.tryRun(new JoinRoomTask(roomId, ImManager.this, callback)) == null) {
                callback.onError(-1, null);
            }
        }

        /**
         * Leave failures are logged only, and nothing runs once the gate is closed.
         */
        @Override
        public void leaveRoom(String roomId) {
            serialQueue.tryRun(new Function0<Object>() {
                @Override
                public Object invoke() {
                    try {
                        ChatClient.getInstance().chatroomManager().leaveChatRoom(roomId);
                    } catch (Throwable error) {
                        logError("leaveChatRoom failed", error);
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        /**
         * SDK initialisation is run on the main thread: inline when already there, otherwise
         * posted.
         */
        @Override
        public void initSdk(String appKey, RoomController.LoginCallback callback) {
            Runnable task = () -> {
                // disposed is checked when the task actually runs, since a posted task can run
                // after dispose.
                if (!disposed.get() && (Unit) serialQueue.tryRun(new InitSdkTask(appKey, callback, ImManager.this)) == null) {
                    callback.onError(-1, null);
                }
            };
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                task.run();
                return;
            }
            mainHandler.post(task);
        }

        @Override
        public void loginWithToken(String userId, String token, RoomController.LoginCallback callback) {
            if ((Unit) serialQueue.tryRun(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    String currentUser;
                    try {
                        currentUser = ChatClient.getInstance().getCurrentUser();
                    } catch (Throwable ignored) {
                        currentUser = null;
                    }
                    try {
                        // A different session may still be active; log it out before switching.
                        if (currentUser != null && !StringsKt.isBlank((CharSequence) currentUser)) {
                            ChatClient.getInstance().logout(false);
                        }
                        // The SDK result arrives through LoginCallbackWrapper; a synchronous throw
                        // is reported as onError(-1, message).
                        ChatClient.getInstance().loginWithToken(userId, token, wrapLoginCallback(callback));
                    } catch (Throwable error) {
                        logError("loginWithToken throw", error);
                        callback.onError(-1, error.getMessage());
                    }
                    return Unit.INSTANCE;
                }
            }) == null) {
                // A closed gate reports onError(-1, null) without touching the SDK.
                callback.onError(-1, null);
            }
        }

        /**
         * Each call bumps the generation and registers a fresh connection and room listener pair
         * tied to it, so listeners from earlier calls stop forwarding; the message listener is
         * attached only on the first call after a detach.
         */
        @Override
        public void addListener(RoomController.ImListener listener) {
            this.sessionGeneration += 1L;
            long generation = this.sessionGeneration;
            ConnectionListener connection = newConnectionListener(listener, generation);
            ChatRoomChangeListener room = newRoomListener(listener, generation);
            this.connectionListener = connection;
            this.chatRoomListener = room;
            ChatClient client = ChatClient.getInstance();
            client.addConnectionListener(connection);
            client.chatroomManager().addChatRoomChangeListener(room);
            if (messageListenerAttached.compareAndSet(false, true)) {
                client.chatManager().addMessageListener(messageListener);
            }
        }

        public final LoginCallbackWrapper wrapLoginCallback(RoomController.LoginCallback callback) {
            return new LoginCallbackWrapper(callback);
        }

        /**
         * Null becomes "", line breaks become spaces, and the result is cut to its first 2500
         * characters.
         */
        public final String stringifyValue(Object value) {
            String text = value != null ? value.toString() : null;
            if (text == null) text = "";
            text = StringsKt.replace(text, '\n', ' ', false);
            text = StringsKt.replace(text, '\r', ' ', false);
            return StringsKt.take(text, 2500);
        }

        /**
         * Sorts the collected messages, keeps the first 100, and lets HistoryReplayPlanner split
         * them into entries delivered at once and chats revealed on a delay schedule, followed by
         * a completion event.
         */
        public final void processHistoryPage(String channel, long generation, List<? extends ChatMessage> messages) {
            if (disposed.get()) {
                return;
            }
            List sortedMessages = CollectionsKt.take(
                CollectionsKt.sortedWith(messages, new HistoryThenComparator(new HistoryComparator())),
                100);
            logHistory(channel, sortedMessages);
            // 5 is passed as the planner's limit; messages are identified by MessageIdSelector and
            // filtered with isDisplayable through MessageDisplayCheck.
            RoomHistoryReplayPlan<ChatMessage> plan = HistoryReplayPlanner.planHistoryReplay(
                sortedMessages,
                5,
                MessageIdSelector.INSTANCE,
                new MessageDisplayCheck(this));
            for (ChatMessage message : (Iterable<ChatMessage>) plan.getEntries()) {
                // Entries go straight through the history path, which drops them if the room or
                // generation has moved on.
                deliverChatRoomMessage(message, channel, generation, true);
            }
            List chatMessages = plan.getChats();
            RoomHistoryRevealSchedule schedule = plan.getSchedule();
            // Chat messages are revealed one by one with the planned delays.
            int index = 0;
            for (Object item : chatMessages) {
                final int currentIndex = index++;
                final ChatMessage chatMessage = (ChatMessage) item;
                mainHandler.postDelayed(() -> {
                    if (!disposed.get()) {
                        deliverChatRoomMessage(chatMessage, channel, generation, true);
                    }
                }, ((Number) schedule.getMessageDelaysMs().get(currentIndex)).longValue());
            }
            // The completion task does not check disposed; pushRoomStatus's own room and
            // generation check decides whether it is delivered.
            mainHandler.postDelayed(
                () -> pushRoomStatus(channel, generation, chatMessages.size()),
                schedule.getCompletionDelayMs());
        }

        /**
         * Forwards the five connection events to the controller listener while this registration's
         * generation is current; onLogout drops the SDK's description text.
         */
        public final ConnectionListener newConnectionListener(RoomController.ImListener listener, long generation) {
            return new ConnectionListener() {
                // Events from a stale listener registration are ignored.
                private void dispatch(Function0<Unit> event) {
                    if (!disposed.get() && generation == sessionGeneration) {
                        event.invoke();
                    }
                }

                @Override
                public void onConnected() {
                    dispatch(() -> {
                        listener.onConnected();
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onDisconnected(int error) {
                    dispatch(() -> {
                        listener.onDisconnected(error);
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onLogout(int error, String description) {
                    dispatch(() -> {
                        listener.onLogout(error);
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onTokenExpired() {
                    dispatch(() -> {
                        listener.onTokenExpired();
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onTokenWillExpire() {
                    dispatch(() -> {
                        listener.onTokenWillExpire();
                        return Unit.INSTANCE;
                    });
                }
            };
        }

        /**
         * Only room destruction and removal from the room are forwarded, under the same generation
         * check; the other room events are ignored.
         */
        public final ChatRoomChangeListener newRoomListener(RoomController.ImListener listener, long generation) {
            return new ChatRoomChangeListener() {
                private void dispatch(Function0<Unit> event) {
                    if (!disposed.get() && generation == sessionGeneration) {
                        event.invoke();
                    }
                }

                @Override
                public void onAdminAdded(String roomId, String userId) {
                }

                @Override
                public void onAdminRemoved(String roomId, String userId) {
                }

                @Override
                public void onAllMemberMuteStateChanged(String roomId, boolean muted) {
                }

                @Override
                public void onAnnouncementChanged(String roomId, String announcement) {
                }

                @Override
                public void onChatRoomDestroyed(String roomId, String roomName) {
                    dispatch(() -> {
                        listener.onChatRoomDestroyed(roomId);
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onMemberExited(String roomId, String roomName, String userId) {
                }

                @Override
                public void onMuteListAdded(String roomId, List<String> userIds, long muteUntil) {
                }

                @Override
                public void onMuteListRemoved(String roomId, List<String> userIds) {
                }

                @Override
                public void onOwnerChanged(String roomId, String newOwner, String oldOwner) {
                }

                @Override
                public void onRemovedFromChatRoom(int reason, String roomId, String roomName, String userId) {
                    dispatch(() -> {
                        listener.onRemovedFromRoom(reason, roomId);
                        return Unit.INSTANCE;
                    });
                }

                @Override
                public void onWhiteListAdded(String roomId, List<String> userIds) {
                }

                @Override
                public void onWhiteListRemoved(String roomId, List<String> userIds) {
                }
            };
        }

        /**
         * Bumps the generation before unregistering, so events arriving during removal are already
         * ignored by the dispatch check.
         */
        public final void removeListeners() {
            this.sessionGeneration += 1L;
            ChatClient client = ChatClient.getInstance();
            // Removal failures are ignored during teardown.
            ConnectionListener connection = this.connectionListener;
            if (connection != null) {
                try {
                    client.removeConnectionListener(connection);
                } catch (Throwable ignored) {
                }
            }
            ChatRoomChangeListener room = this.chatRoomListener;
            if (room != null) {
                try {
                    client.chatroomManager().removeChatRoomListener(room);
                } catch (Throwable ignored) {
                }
            }
            // Detaches the shared message listener only if it is attached, so repeated removals
            // skip it.
            if (messageListenerAttached.compareAndSet(true, false)) {
                try {
                    client.chatManager().removeMessageListener(messageListener);
                } catch (Throwable ignored) {
                }
            }
            // Clearing the fields makes a second call skip the SDK removal calls for these
            // listeners.
            this.connectionListener = null;
            this.chatRoomListener = null;
        }
    }
}
