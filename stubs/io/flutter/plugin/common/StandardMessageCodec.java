// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// only the members the plug-in calls (arguments stay decoded here).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
