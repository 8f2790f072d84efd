package com.zb.live.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.zb.live.zb_live_sdk.ZbLiveSdkPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's part for the plug-in under Robolectric: the Flutter engine (its messenger,
 * platform-view registry and the Dart side answering getLoginAssertion) and Android starting and
 * destroying the activities the plug-in asks for.
 */
public final class FlutterHost implements BinaryMessenger, PlatformViewRegistry {
    public static final String CHANNEL = "zb_live_sdk/business";

    public final ZbLiveSdkPlugin plugin = new ZbLiveSdkPlugin();
    /** Every call the plug-in sent to Dart, in order. */
    public final List<MethodCall> toDart = new ArrayList<>();
    /**
     * What Dart answers to getLoginAssertion: a map {appId, assertion, expiresIn} is the assertion,
     * a string is an error code, null is no answer.
     */
    public Object loginReply = new HashMap<String, Object>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Consumer<String> out;
    private final Application application = RuntimeEnvironment.getApplication();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(application, this, this);
    private ActivityController<FragmentActivity> main;
    private ActivityController<? extends Activity> started;
    private int nextViewId;
    private PlatformView lastView;

    public FlutterHost(Consumer<String> out) {
        this.out = out;
    }

    /** Attaches the plug-in to the engine and to a FragmentActivity, as the Flutter app does. */
    public FlutterHost attach() {
        plugin.onAttachedToEngine(binding);
        main = Robolectric.buildActivity(FragmentActivity.class).setup();
        plugin.onAttachedToActivity(this::activity);
        idle();
        return this;
    }

    /** Detaches the plug-in and closes the activities (as the app's end does). */
    public void detach() {
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(binding);
        idle();
        if (started != null) started.pause().stop().destroy();
        started = null;
        main.pause().stop().destroy();
        idle();
    }

    public FragmentActivity activity() {
        return main.get();
    }

    /** The container activity Android started for the plug-in, or null. */
    public Activity container() {
        return started == null ? null : started.get();
    }

    /** A method call from Dart; the reply may come later (open). */
    public Reply call(String method, Object arguments) {
        Reply reply = new Reply(method);
        handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    /** Creates the platform view `zb_live_sdk/container` and shows it in the activity. */
    public PlatformView createView(Map<String, Object> creationParams) {
        PlatformView view = factories.get("zb_live_sdk/container")
                .create(activity(), nextViewId++, creationParams);
        ((ViewGroup) activity().findViewById(android.R.id.content))
                .addView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
        idle();
        lastView = view;
        return view;
    }

    /**
     * The WebView of the container shown: the full-screen one, else the last embedded one, else the
     * one an embedded container moved over the window (a full-page secondary page).
     */
    public android.webkit.WebView webView() {
        android.view.View root = container() instanceof com.zb.live.sdk.LiveContainerActivity
                ? container().findViewById(android.R.id.content)
                : lastView != null ? lastView.getView() : null;
        android.webkit.WebView view = root == null ? null : root.findViewById(com.zb.live.sdk.R.id.live_webview);
        return view != null || lastView == null ? view : activity().findViewById(com.zb.live.sdk.R.id.live_webview);
    }

    /** Prepares and creates the embedded container for the token; the page inside it. */
    public Page embed(long token, kotlin.jvm.functions.Function1<String, kotlin.Unit> pageOut) {
        Map<String, Object> args = new HashMap<>();
        args.put("token", token);
        call("prepareView", args);
        PlatformView view = createView(args);
        return new Page(this, view.getView().findViewById(com.zb.live.sdk.R.id.live_webview), pageOut);
    }

    /** Runs what is posted to the main thread, starts requested activities, ends finished ones. */
    public void idle() {
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(application).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().startsWith("com.zb.live.sdk.")) {
                shadowOf(application).getNextStartedActivity();
                Class<? extends Activity> type = activityClass(intent);
                started = Robolectric.buildActivity(type, intent).setup();
                out.accept("activity started: " + type.getSimpleName());
            } else if (started != null && started.get().isFinishing()) {
                out.accept("activity destroyed: " + started.get().getClass().getSimpleName());
                started.pause().stop().destroy();
                started = null;
            } else {
                return;
            }
        }
    }

    /**
     * Runs the main thread until the condition holds (work on other threads may post to it); the
     * main thread's clock moves on with the time waited.
     */
    public boolean await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
        }
        idle();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        toDart.add(call);
        out.accept("to Dart: " + call.method + " " + call.arguments);
        if (callback == null) return;
        if ("getLoginAssertion".equals(call.method)) {
            if (loginReply instanceof String) callback.error((String) loginReply, "refused", null);
            else if (loginReply != null) callback.success(loginReply);
        } else {
            callback.notImplemented();
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.put(viewTypeId, factory) == null;
    }

    /** The plug-in's answer to one call. */
    public final class Reply implements MethodChannel.Result {
        public final String method;
        public boolean done;
        public Object value;
        public String errorCode;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            done = true;
            value = result;
            out.accept("reply " + method + ": " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            done = true;
            errorCode = code;
            out.accept("reply " + method + ": error " + code + " (" + message + ")");
        }

        @Override
        public void notImplemented() {
            done = true;
            errorCode = "notImplemented";
            out.accept("reply " + method + ": not implemented");
        }
    }
}
