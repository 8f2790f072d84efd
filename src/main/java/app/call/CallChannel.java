package app.call;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/** 一对一通话通道。 */
public interface CallChannel {
    String getKind();

    String getCallId();

    boolean isActive();

    /** 发起通话控制请求。 */
    Object request(@NotNull String method, @NotNull String action,
                   @NotNull JSONObject params, @NotNull Continuation<? super JSONObject> continuation);

    /** 关闭通道。 */
    void close();
}
