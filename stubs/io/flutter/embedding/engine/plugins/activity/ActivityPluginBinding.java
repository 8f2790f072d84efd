// Stand-in for the Flutter embedding (the host that loads this plug-in; not served by any registry):
// only the members the plug-in calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
