// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// only the type the plug-in names.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
