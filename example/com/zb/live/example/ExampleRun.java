/*
 * Runs the plug-in end to end under Robolectric, driven by a scripted list of entries, against a
 * local replacement of the live API. After the file is loaded and a FlutterHost is attached with a
 * canned login answer, each entry is dispatched by its key. The targets are the server, the chat
 * room, a file-picker result, page actions through a Page bound to the current WebView,
 * platform-view creation, or a plug-in method call. toMap and unwrap turn parsed JSON into plain
 * maps and lists for the method channel.
 */
package com.zb.live.example;

import com.zb.live.stub.LiveApiServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example: the host's part for the plug-in, driven by a calls file named by -Dcalls=FILE, with
 * the live API replacement (stubs/) started on this machine. Each entry is {"method", "args"} (a
 * plug-in method as Flutter sends it) or {"createView": args} (Flutter creating the platform
 * view); the string "$API" in arguments stands for the replacement server's base URL. Every reply
 * and every call to Dart is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "example/calls.json");
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        try (LiveApiServer server = new LiveApiServer("demo-app")) {
            // The substitution is textual over the whole file before parsing, so every "$API"
            // occurrence is replaced while the server is open.
            JSONArray calls = new JSONArray(text.replace("$API", server.getBaseUrl()));
            FlutterHost host = new FlutterHost(System.out::println).attach();
            // The canned answer Dart gives to getLoginAssertion; its appId matches the id the
            // server was started with.
            Map<String, Object> assertion = new HashMap<>();
            assertion.put("appId", "demo-app");
            assertion.put("assertion", "demo-user");
            assertion.put("expiresIn", 300);
            host.loginReply = assertion;
            // Granted up front so checks for microphone and camera permission succeed under
            // Robolectric.
            org.robolectric.Shadows.shadowOf(host.activity().getApplication())
                    .grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
            // Both stay null until the first "action" entry; until then, entries that would print
            // the page print nothing.
            Page page = null;
            android.webkit.WebView pageView = null;
            // Keys are tested in a fixed order, so an entry with both "room" and "wait" runs only
            // the room branch.
            for (int i = 0; i < calls.length(); i++) {
                JSONObject call = calls.getJSONObject(i);
                if (call.has("room")) {
                    server.openRoom(call.getString("room"), 9000);
                } else if (call.has("message")) {
                    JSONObject message = call.getJSONObject("message");
                    // The recipient is the signed-in SDK account's user id, which must already
                    // exist and parse as a long.
                    server.sendPrivate(message.getLong("from"),
                            Long.parseLong(bridge.SdkRuntime.INSTANCE.account().userId()), message.getString("content"));
                } else if (call.has("pick")) {
                    // Completes the next pending activity-for-result with RESULT_OK and a file
                    // URI; with none pending this entry throws.
                    java.io.File picked = new java.io.File(host.activity().getFilesDir(), "picked.txt");
                    Files.write(picked.toPath(), call.getString("pick").getBytes(StandardCharsets.UTF_8));
                    org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(host.activity());
                    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                            new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
                    // A condition that never holds turns await into a fixed 500 ms run of the main
                    // looper, letting background work post its results.
                    host.await(() -> false, 500);
                    if (page != null) page.print();
                } else if (call.has("say") || call.has("roomEvent")) {
                    JSONObject say = call.has("say") ? call.getJSONObject("say") : call.getJSONObject("roomEvent");
                    // A "say" entry becomes a text message; a "roomEvent" becomes a custom message
                    // whose payload object travels as one JSON string.
                    io.agora.chat.MessageBody body = call.has("say") ? new io.agora.chat.TextMessageBody(say.getString("text"))
                            : new io.agora.chat.CustomMessageBody(say.getString("event"),
                                    java.util.Collections.singletonMap("payload", say.getJSONObject("payload").toString()));
                    io.agora.chat.ChatService.INSTANCE.sendToRoom(say.getString("room"), say.getString("from"), body,
                            java.util.Collections.singletonMap("nickname", "member " + say.getString("from")));
                    host.await(() -> false, 500);
                    if (page != null) page.print();
                } else if (call.has("answer")) {
                    for (Long id : server.getCalls().keySet()) server.answerCall(id);
                    host.await(() -> false, 3000);
                    if (page != null) page.print();
                } else if (call.has("wait")) {
                    host.await(() -> false, call.getLong("wait"));
                    if (page != null) page.print();
                } else if (call.has("action")) {
                    // A Page reads only scripts recorded after it was built, so it is rebuilt
                    // whenever the shown WebView changes.
                    if (host.webView() != pageView) {
                        pageView = host.webView();
                        page = new Page(host, pageView, line -> { System.out.println(line); return kotlin.Unit.INSTANCE; });
                    }
                    System.out.println("page " + call.getString("action") + " " + call.optJSONObject("params"));
                    // Async entries send without waiting for the answer; otherwise call waits up
                    // to 15 s and a missing answer is ignored.
                    if (call.optBoolean("async")) {
                        page.send(call.getString("action"), call.optJSONObject("params"));
                        host.idle();
                    } else {
                        page.call(call.getString("action"), call.optJSONObject("params"), 15_000);
                    }
                    page.print();
                } else if (call.has("createView")) {
                    System.out.println("create view " + call.get("createView"));
                    host.createView(toMap(call.getJSONObject("createView")));
                } else {
                    // Only an object argument reaches the plug-in as a map; absent or non-object
                    // args are passed as null.
                    Object args = call.opt("args");
                    System.out.println("call " + call.getString("method") + " " + (args == null ? "" : args));
                    FlutterHost.Reply reply = host.call(call.getString("method"),
                            args instanceof JSONObject ? toMap((JSONObject) args) : null);
                    // An "open" reply may come later, so the wait also ends on that method; a 5 s
                    // timeout is not an error.
                    host.await(() -> reply.done || "open".equals(reply.method), 5000);
                }
            }
            host.detach();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(JSONObject json) {
        return (Map<String, Object>) unwrap(json);
    }

    /**
     * Recursively converts objects to HashMap and arrays to ArrayList, mapping JSONObject.NULL to
     * null; e.g. {"a":[1,null]} becomes {a=[1, null]}.
     */
    private static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject json = (JSONObject) value;
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(json.opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(unwrap(((JSONArray) value).opt(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
