// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// only the members the plug-in calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
