/*
 * Asks the shared chat client's room manager to join roomId and passes the SDK's later result,
 * with its code and message unchanged, to the login callback. Returning Unit means only that the
 * join was requested, not that it finished.
 */
package app.im;

import io.agora.ValueCallBack;
import io.agora.chat.ChatClient;
import io.agora.chat.ChatRoom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Joins a chat room. */
public final class JoinRoomTask implements Function0<Unit> {
    public final String roomId;
    public final ImManager manager;
    public final RoomController.LoginCallback callback;

    public JoinRoomTask(String roomId, ImManager manager, RoomController.LoginCallback callback) {
        this.roomId = roomId;
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public Unit invoke() {
        try {
            ChatClient.getInstance().chatroomManager().joinChatRoom(roomId, new ValueCallBack<ChatRoom>() {
                @Override
                public void onSuccess(ChatRoom room) {
                    callback.onSuccess();
                }

                @Override
                public void onError(int code, String error) {
                    callback.onError(code, error);
                }
            });
        } catch (Throwable error) {
            manager.logError("joinChatRoom throw", error);
            callback.onError(-1, error.getMessage());
        }
        return Unit.INSTANCE;
    }
}
