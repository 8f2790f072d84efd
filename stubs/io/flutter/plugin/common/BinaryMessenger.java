// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// the messenger carries decoded method calls between the plug-in's channels and the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call from native code to Dart on the named channel; the reply (if wanted) goes to callback. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);

    /** Dart's calls on the named channel go to handler (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
