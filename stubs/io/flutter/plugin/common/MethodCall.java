// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// only the members the plug-in calls.
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
